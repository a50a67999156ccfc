/*
 * Configuration screen shown when a widget is placed. It reads the widget id, opens the list
 * chooser at once and again on each button tap, and stores the choice under a preference name
 * unique to that widget. When lists are chosen, it maps the provider's class name to a widget
 * class, returns RESULT_OK with the id, broadcasts a force refresh to that class, then finishes.
 * The result stays RESULT_CANCELED until then, so leaving the screen any other way cancels
 * placement.
 */
package com.solsazo.chorechecklist;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.solsazo.common.ApplicationUtility;
import com.solsazo.common.DataHelper;
import com.solsazo.common.OnListSelectedListener;

import java.util.ArrayList;

public class WidgetConfigureActivity extends AppCompatActivity {

	int appWidgetId;
	AppWidgetProviderInfo appWidgetProviderInfo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.widget_configure);
		
		Intent intent = getIntent(); 
		Bundle extras = intent.getExtras();
		appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
		if (extras != null) {
			appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
		// Holds null for an invalid id; the listener reads it only after checking the id is valid.
		appWidgetProviderInfo = appWidgetManager.getAppWidgetInfo(appWidgetId);
		Button button = (Button) findViewById(R.id.buttonChooseList);
		button.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				chooseList();
			}
		});
		
		// The chooser opens straight away; the button only reopens it.
		chooseList();

		// chooseList only opens the chooser and registers a listener, so this cancelled result
		// holds until onListSelected replaces it with RESULT_OK.
		setResult(RESULT_CANCELED);
	}
	
	private void chooseList()
	{
		ArrayList<String> files = DataHelper.getFiles();
		ApplicationUtility applicationUtility = new ApplicationUtility(this);
		// A null file list means the lists could not be loaded: an alert is shown and no chooser
		// opens.
		if (files == null)
		{
			applicationUtility.showAlertDialog(R.string.messageFailToLoadList);
			return;
		}
		
		ChoreChecklistApplication application = (ChoreChecklistApplication) ChoreChecklistApplication.getInstance();
		// The preference name is per widget; for widget 12 it is SELECTED_LISTS_FOR_WIDGETVIEW
		// followed by "_12".
		application.chooseListsFor(this, PreferencesActivity.SELECTED_LISTS_FOR_WIDGETVIEW + "_" + Integer.toString(appWidgetId), R.string.labelChooseListsForWidget);
		application.setOnListSelectedListener(new OnListSelectedListener() {
			public void onListSelected() {
				if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
				{
					String widgetClassName = appWidgetProviderInfo.provider.getShortClassName();
					Class<?> widgetClass;
					// endsWith works whether or not the short class name keeps its leading package
					// dot; any name not matched falls back to ChoreChecklistWidget.
					if (widgetClassName.endsWith("ScrollableWidget"))
						widgetClass = ScrollableWidget.class;
					else if (widgetClassName.endsWith("ChoreChecklistFourByFourWidget"))
						widgetClass = ChoreChecklistFourByFourWidget.class;
					else if (widgetClassName.endsWith("ChoreChecklistExtraLargeWidget"))
						widgetClass = ChoreChecklistExtraLargeWidget.class;
					else if (widgetClassName.endsWith("ChoreChecklistLargeWidget"))
						widgetClass = ChoreChecklistLargeWidget.class;
					else if (widgetClassName.endsWith("ChoreChecklistMediumWidget"))
						widgetClass = ChoreChecklistMediumWidget.class;
					else
						widgetClass = ChoreChecklistWidget.class;
					
					Intent resultValue = new Intent(WidgetConfigureActivity.this, widgetClass);
					resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
					resultValue.setAction("com.solsazo.FORCE_WIDGET_REFRESH");
					setResult(RESULT_OK, resultValue);
					// The same intent is broadcast so the chosen provider's onReceive takes its
					// force-refresh path and shows the new lists.
					sendBroadcast(resultValue);
				}
				// Finishes even with an invalid id, in which case the result stays cancelled.
				finish();
			}
		});
	}
}
