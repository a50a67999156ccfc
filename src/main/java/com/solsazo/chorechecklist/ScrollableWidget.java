/*
 * Builds and refreshes a home-screen widget whose body is a remote list fed by
 * MyRemoteViewsService. onReceive lets the base provider dispatch first, then refreshWidget picks
 * a path by action: the after-update action reloads only the widget named in the extra, the
 * force-refresh action reloads every instance of the provider, and any other action rebuilds all
 * views through updateWidget and keeps the application's stored widget ids in step. updateWidget
 * sets the title, colours, text size, empty view and five click PendingIntents for each widget,
 * pushes the views, then asks the list to reload. Both helpers take the provider class as a
 * parameter rather than fixing it.
 */
package com.solsazo.chorechecklist;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

import com.solsazo.common.ApplicationUtility;
import com.solsazo.common.DateTime;

import java.util.ArrayList;

public class ScrollableWidget extends AppWidgetProvider  {

	/**
	 * Rebuilds the views for the ids the system passes; no ComponentName is needed here.
	 */
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		updateWidget(context, appWidgetManager, appWidgetIds, ScrollableWidget.class, null);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// The base class dispatches standard widget broadcasts (an update reaches onUpdate) before
		// refreshWidget runs, and refreshWidget runs for every action.
		super.onReceive(context, intent);
		refreshWidget(context, intent, ScrollableWidget.class);
	}
	
	protected void refreshWidget(Context context, Intent intent, Class<?> cls)
	{
		ComponentName thisWidget = new ComponentName(context, cls);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		// Ids of every placed instance of the given provider class; when none are placed the array
		// is empty and the loops below do nothing.
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		int length = appWidgetIds.length;
		int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
		
		// Only the widget named in the extra is reloaded, and only if it belongs to this provider;
		// an id from another provider matches nothing, so no call is made.
		if (intent.getAction().equalsIgnoreCase("com.solsazo.WIDGET_ACTION_AFTER_UPDATE"))
		{
			appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			for (int i = 0; i < length; ++i) {
				if (appWidgetIds[i] == appWidgetId)
					appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_list_view);
			}
		}
		else if (intent.getAction().equalsIgnoreCase("com.solsazo.FORCE_WIDGET_REFRESH")) 
		{
			// Reloads list data for every instance without rebuilding the RemoteViews, so title,
			// colours and click targets stay as they were.
			for (int i = 0; i < length; ++i) {
				appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds[i], R.id.widget_list_view);
			}
		}
		else
		{
			// Every other action rebuilds all views. After an update (a widget placed, among others)
			// the provider's ids are stored; after a delete the deleted widget's stored choices go.
			updateWidget(context, appWidgetManager, appWidgetIds, cls, thisWidget);			
			ChoreChecklistApplication application = (ChoreChecklistApplication) ChoreChecklistApplication.getInstance();
			if (intent.getAction().equalsIgnoreCase(AppWidgetManager.ACTION_APPWIDGET_UPDATE))
				application.saveWidgetId(appWidgetIds);
			else if (intent.getAction().equalsIgnoreCase(AppWidgetManager.ACTION_APPWIDGET_DELETED)) {
				// Every stored id but the deleted one stays in use, whatever its provider.
				ArrayList<String> usedIds = application.getSelectedListNames(PreferencesActivity.WIDGET_IDS, false);
				// Removal is by string value, matching how ids are stored; example: stored ids "3"
				// and "7" with widget 7 deleted leaves only "3". An id that is not stored leaves
				// the list unchanged.
				usedIds.remove(Integer.toString(intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)));
				int[] usedWidgetIds = new int[usedIds.size()];
				for (int i = 0; i < usedWidgetIds.length; i++)
					usedWidgetIds[i] = Integer.parseInt(usedIds.get(i));
				application.removeUnusedWidgetIds(usedWidgetIds);
			}
		}
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void updateWidget(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, Class<?> cls, ComponentName thisWidget)
	{
		// Supplies the colour, text-size and string values read from preferences and resources
		// below.
		ApplicationUtility applicationUtility = new ApplicationUtility(context);

		// Perform this loop procedure for each App Widget that belongs to this provider
		int length = appWidgetIds.length;
		for (int i = 0; i < length; ++i) {
				int appWidgetId = appWidgetIds[i];

				RemoteViews views = new RemoteViews(context.getPackageName(), 
											R.layout.scrollable_widget);
				
				Intent intent; 
		        intent = new Intent(context, MyRemoteViewsService.class);
		        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);		  
		        // Turning the intent into its own URI and setting it as data makes each widget's
		        // service intent differ by data, which Intent comparison uses and extras do not,
		        // so each widget gets its own list adapter.
		        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
	            views.setRemoteAdapter(R.id.widget_list_view, intent);
	            
	            // The title shows today's date, so it changes only when the views are rebuilt.
	            views.setTextViewText(R.id.widget_title, DateTime.format(DateTime.DateTimeFormatType.LongDateNoYear, DateTime.today()));
	            // Calls setBackgroundColor on the remote view by name, with the stored colour or
	            // the resource default.
	            views.setInt(R.id.widgetLinearLayoutInside,
	            		"setBackgroundColor",
	            		applicationUtility.getColor(PreferencesActivity.WIDGET_BACKGROUND_COLOR, R.color.widget_background));
	            views.setTextColor(R.id.widget_title, applicationUtility.getColor(PreferencesActivity.WIDGET_TITLE_COLOR, R.color.group_background));
	            // A widget with no stored title size uses 14.
	            views.setFloat(R.id.widget_title, "setTextSize", applicationUtility.getPreferences().getFloat(PreferencesActivity.WIDGET_TEXT_SIZE, 14.0f));
	            
	            // The empty text is shown in place of the list whenever the adapter has no rows.
	            views.setEmptyView(R.id.widget_list_view,
	            		R.id.widget_empty_text);
	            
	            views.setTextViewText(R.id.widget_empty_text,
	            		applicationUtility.getText(R.string.messageEmptyWidget));
	            Intent intentMain;
	            // The lite build opens the widget activity from the title; the full build opens
	            // MainActivity.
	            if (ChoreChecklistApplication.isLiteVersion)
	            	intentMain = new Intent(context, ChoreChecklistWidgetActivity.class);
	            else
	            	intentMain = new Intent(context, MainActivity.class);
	            
				// NEW_TASK is needed to start an activity from a widget; CLEAR_TASK clears any
				// existing task first.
				intentMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intentMain.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				// Each widget uses five request codes, appWidgetId*5 through appWidgetId*5+4, so its
				// PendingIntents stay distinct; extras alone would not tell them apart. Example:
				// widget 2 uses codes 10 to 14.
				views.setOnClickPendingIntent(R.id.widget_title,
						PendingIntent.getActivity(context,
								appWidgetId * 5,
								intentMain,
								PendingIntent.FLAG_CANCEL_CURRENT));
				
				Intent widgetActivityIntent = new Intent(context, ChoreChecklistWidgetActivity.class);
				widgetActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				widgetActivityIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				// Icon and empty text open the same activity; this extra and the different request
				// code tell the icon tap apart.
				widgetActivityIntent.putExtra("quickChore", true);
				views.setOnClickPendingIntent(R.id.widget_icon,
						PendingIntent.getActivity(context,
								appWidgetId * 5 + 1,
								widgetActivityIntent,
								PendingIntent.FLAG_CANCEL_CURRENT));
				
				widgetActivityIntent = new Intent(context, ChoreChecklistWidgetActivity.class);
				widgetActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				widgetActivityIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				views.setOnClickPendingIntent(R.id.widget_empty_text,
						PendingIntent.getActivity(context,
								appWidgetId * 5 + 2,
								widgetActivityIntent,
								PendingIntent.FLAG_CANCEL_CURRENT));

				// The edit button broadcasts WIDGET_SAVE to WidgetActionReceiver;
				// FLAG_UPDATE_CURRENT keeps the pending intent and replaces its extras.
				Intent actionIntent = new Intent(context, WidgetActionReceiver.class);
				actionIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);			
				actionIntent.setAction("com.solsazo.WIDGET_SAVE");
				views.setOnClickPendingIntent(R.id.imageButtonEdit,
						PendingIntent.getBroadcast(context,
								appWidgetId * 5 + 3,
								actionIntent,
								PendingIntent.FLAG_UPDATE_CURRENT));
			    
				actionIntent = new Intent(context, WidgetActionReceiver.class);
				actionIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				actionIntent.setAction("com.solsazo.WIDGET_ACTION");
				// Each list row's fill-in intent is merged into this template when tapped, so
				// WidgetActionReceiver gets this widget's id plus whatever the row adds.
				views.setPendingIntentTemplate (R.id.widget_list_view, 
						PendingIntent.getBroadcast(context, appWidgetId * 5 + 4, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT));
	
				appWidgetManager.updateAppWidget(appWidgetIds[i], views);
				// Reloads the list data as well, since re-sending an unchanged adapter intent need
				// not refresh the rows.
				appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_list_view);
		}
	}
}
