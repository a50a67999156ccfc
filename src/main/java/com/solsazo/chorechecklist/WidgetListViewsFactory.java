/*
 * Builds the rows of a home-screen collection widget from the chores in the lists chosen for one
 * widget, and lets taps check or uncheck those chores in memory until they are saved. The
 * constructor reads the widget id and its list-selection key, then registers a receiver for the
 * tap broadcast. A tap for this widget records the row position, sets newTap and broadcasts an
 * update request. On the next onDataSetChanged, the tapped chore is toggled in place; when the
 * static saveChanges flag is set, changed chores are instead written back through DataHelper and
 * the rows are rebuilt by due-date group. getViewAt renders each row as a separator or a chore.
 */
package com.solsazo.chorechecklist;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.solsazo.common.ApplicationUtility;
import com.solsazo.common.DateTime;

import java.util.ArrayList;

/**
 * Acts both as a BroadcastReceiver and as the collection factory; its own onReceive does the same
 * work as the inner mIntentListener.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class WidgetListViewsFactory extends BroadcastReceiver  implements RemoteViewsService.RemoteViewsFactory {

	/**
	 * Rows in display order, with separator rows placed before each group; the toggle branch of
	 * onDataSetChanged keeps it, and every other call rebuilds it.
	 */
	private ArrayList<WidgetListItem> widgetListItems =  new ArrayList<WidgetListItem>();
	private Context context = null;
	private ApplicationUtility applicationUtility;
	private ChoreChecklistApplication choreChecklistApplication;
	/**
	 * Position of the last tapped row, -1 when there is none; it is reset after a save.
	 */
	private int currentPosition = -1;
	private int appWidgetId;
	private String selectedListsForWidgetKey;
	/**
	 * Whether this instance is currently counted in hasChangesInWidgetsCount, so checkChanges
	 * adjusts the counter only when this state flips.
	 */
	private boolean widgetHasChanges =  false;
	/**
	 * Set only by a tap and cleared by onDataSetChanged, so a reload for another reason cannot
	 * toggle the same chore a second time.
	 */
	private boolean newTap = false;
	/**
	 * Static, so one flag is shared by every factory instance; it is cleared by
	 * saveChangesInWidget and when a reload finds no rows.
	 */
	public static boolean saveChanges = false;
	/**
	 * Static count of instances with unsaved toggles, kept by checkChanges and zeroed after any
	 * save.
	 */
	public static int hasChangesInWidgetsCount = 0;

	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing id becomes INVALID_APPWIDGET_ID, and only an id equal to this widget's passes,
		// so taps on other widgets are ignored.
		int receivedAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);          
		if ("com.solsazo.WIDGET_ACTION_AFTER".equals(intent.getAction()) && receivedAppWidgetId == appWidgetId) {
			currentPosition = intent.getIntExtra("currentPosition", -1);
			newTap = true;
	    	
			// Only the tap position is recorded here; the actual refresh happens when the update
			// broadcast leads to onDataSetChanged.
			Intent widgetActionUpdate = new Intent("com.solsazo.WIDGET_ACTION_AFTER_UPDATE");
			widgetActionUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			context.sendBroadcast(widgetActionUpdate);
		}
	}

	@Override
	public int getCount() {
		
		// The count includes separator rows.
		return widgetListItems.size();
	}

	public WidgetListViewsFactory(Context context, Intent intent) {
		this.context = context;	
		appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		applicationUtility = new ApplicationUtility(context);
		choreChecklistApplication = (ChoreChecklistApplication)ChoreChecklistApplication.getInstance();
		// The same key is used to load routines for display and to look up list names when saving.
		selectedListsForWidgetKey = choreChecklistApplication.getSelectedListsForWidgetKey(appWidgetId);
		setupIntentListener();
	}

	private BroadcastReceiver mIntentListener;
	private void setupIntentListener() {
		
		// The null guard keeps this to one registration per instance; onDestroy unregisters it
		// with the same context.
		if (mIntentListener == null) {
			
			mIntentListener = new BroadcastReceiver() {

		        @Override
				public void onReceive(Context context, Intent intent) {
					int receivedAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID); 
					if ("com.solsazo.WIDGET_ACTION_AFTER".equals(intent.getAction()) && receivedAppWidgetId == appWidgetId) {
						
						currentPosition = intent.getIntExtra("currentPosition", -1);
						newTap = true;
				    	
						Intent widgetActionUpdate = new Intent("com.solsazo.WIDGET_ACTION_AFTER_UPDATE");
						widgetActionUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
						context.sendBroadcast(widgetActionUpdate);
					}
				}
		    };
						    
		    IntentFilter filter = new IntentFilter();
		    filter.addAction("com.solsazo.WIDGET_ACTION_AFTER");  
		    context.registerReceiver(mIntentListener, filter);
		}
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public RemoteViews getViewAt(int position) {
		// A position past the end, which can follow a shrinking reload, gets a null view.
		if (widgetListItems == null || position >= widgetListItems.size())
			return null;
		
		// Defaults to 14; separators use one point less, so 13 by default.
		float widgetTextSize = applicationUtility.getPreferences().getFloat(PreferencesActivity.WIDGET_TEXT_SIZE, 14);
		WidgetListItem widgetListItem = widgetListItems.get(position);
		RemoteViews rv;
		// Separator rows are recognised by the name "[SEPARATOR]", and their label is carried in
		// the note field.
		if (widgetListItem.chore.getName().equalsIgnoreCase("[SEPARATOR]")) {
			rv = new RemoteViews(context.getPackageName(), R.layout.separator_widget);
			rv.setTextViewText(R.id.separatorTextView, widgetListItem.chore.getNote());
			
			rv.setFloat(R.id.separatorTextView, "setTextSize", widgetTextSize - 1); //Smaller separator text, From WIDGET_TEXT_SIZE preference.
			rv.setTextColor(R.id.separatorTextView, applicationUtility.getColor(PreferencesActivity.WIDGET_SEPARATOR_TEXT_COLOR, R.color.normal_text)); //From WIDGET_SEPARATOR_TEXT_COLOR preference. Default: normal_text color.
			rv.setInt(R.id.separatorTextView, "setBackgroundColor", applicationUtility.getColor(PreferencesActivity.WIDGET_SEPARATOR_COLOR, R.color.separator_background)); //From WIDGET_SEPARATOR_COLOR preference. Default: separator background color.
		} else {
			rv = new RemoteViews(context.getPackageName(), R.layout.chore_scrollable_widget);
			if (widgetListItem.chore.isDone()) {
				rv.setImageViewResource(R.id.checkImageButton, R.drawable.new_checkbox_on_background);
				// Unchecked rows set the flags back to 0, which clears the strike-through left on
				// a reused view.
				rv.setInt(R.id.choreTextView, "setPaintFlags", Paint.STRIKE_THRU_TEXT_FLAG);
			} else {
				rv.setImageViewResource(R.id.checkImageButton, R.drawable.new_checkbox_off_background);
				rv.setInt(R.id.choreTextView, "setPaintFlags", 0);
			}
			

			rv.setInt(R.id.widgetLinearLayoutInside, "setBackgroundColor", applicationUtility.getColor(PreferencesActivity.WIDGET_BACKGROUND_COLOR, R.color.widget_background));
			// The alarm time string is put directly in front of the chore name, with nothing
			// between them.
			rv.setTextViewText(R.id.choreTextView, widgetListItem.chore.getAlarmTimeString() + widgetListItem.chore.getName());
			rv.setTextColor(R.id.choreTextView, widgetListItem.color); //From WIDGET_*_ITEM_COLOR preferences. Colors: overdue_text, group_background, etc...
			rv.setFloat(R.id.choreTextView, "setTextSize", widgetTextSize);
			
			// The bar shows only for progress strictly between 0 and 100; for example, 40 shows
			// it, while 0 or 100 hides it.
			if (widgetListItem.chore.getProgress() > 0 && widgetListItem.chore.getProgress() < 100) {
				rv.setInt(R.id.choreProgressBar, "setMax", 100);
				rv.setInt(R.id.choreProgressBar, "setProgress", widgetListItem.chore.getProgress());
				rv.setViewVisibility(R.id.choreProgressBar, View.VISIBLE);
			} else {
				rv.setViewVisibility(R.id.choreProgressBar, View.GONE);
			}

	    	if (widgetListItem.chore.getPriority() > 0)
	    		rv.setViewVisibility(R.id.highPriorityIndicator, View.VISIBLE);
	    	else
	    		rv.setViewVisibility(R.id.highPriorityIndicator, View.INVISIBLE);

			// The list colour is stored under the list's file name plus "_Color"; 0 means none is
			// set, so the indicator is hidden.
			int listColor = applicationUtility.getPreferences().getInt(widgetListItem.chore.getHelper().getFileName() + "_Color", 0);
			if (listColor != 0) {
				rv.setInt(R.id.listColorIndicator, "setColorFilter", listColor);
				rv.setViewVisibility(R.id.listColorIndicator, View.VISIBLE);
			} else {
				rv.setViewVisibility(R.id.listColorIndicator, View.INVISIBLE);
			}

			// The platform merges this fill-in intent with the collection's click template; the
			// receivers read back the same "currentPosition" key and check the widget id.
			Intent fillInIntent = new Intent();
			fillInIntent.putExtra("currentPosition", position);
			fillInIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			rv.setOnClickFillInIntent(R.id.checkImageButton, fillInIntent);
			rv.setOnClickFillInIntent(R.id.choreTextView, fillInIntent);
		}
		return rv;
	}
	
	/**
	 * An empty group adds nothing, not even its separator; otherwise it adds one labelled
	 * separator and then each chore, all in the group colour.
	 */
	private void convertToWidgetListItem(ArrayList<Chore> chores, String preferenceKey, int defaultColorRes, int groupNameRes) {
		if (chores.size() > 0) {
			int groupColor = applicationUtility.getColor(preferenceKey , defaultColorRes); //From preferenceKey(e.g.: WIDGET_OVERDUE_ITEM_COLOR).
			widgetListItems.add(new WidgetListItem(new Chore("[SEPARATOR]", applicationUtility.getText(groupNameRes)),groupColor));
			for (int i = 0; i < chores.size(); i++) {
				widgetListItems.add(new WidgetListItem(chores.get(i),groupColor));
			}
		}
	}
	
	@Override
	public void onCreate() {

	}

	@Override
	public void onDataSetChanged() {
		if (widgetListItems == null) {
			widgetListItems = new ArrayList<WidgetListItem>();
		} else if (widgetListItems.size() > 0) {
			// With no save pending, the tapped chore is toggled and the method returns before the
			// reload, so the in-memory toggles are not replaced by stored data.
			if (currentPosition > 0 && currentPosition < widgetListItems.size() && !saveChanges) {
				Chore chore = widgetListItems.get(currentPosition).chore;
				// Only a new tap toggles; a reload for another reason keeps the pending changes.
				if (chore != null && newTap) {
					if (chore.isDone()) {
						chore.undo();
						// Unchecking clears isChanged, so checking and then unchecking a chore
						// leaves nothing to save.
						widgetListItems.get(currentPosition).isChanged = false;
					} else {
						chore.checkChore(true, DateTime.now());
						if (chore.getAlarmTime() != null) {
							// Checking a chore that has an alarm also clears its pending
							// notification.
							applicationUtility.clearNotification(chore.getAlarmId());
						}
						widgetListItems.get(currentPosition).isChanged = true;
					}
				}
				// Cleared even when no toggle happened, so only a fresh tap can toggle again.
				newTap = false;
		    	
				// Updates the shared changed-widget counter after the toggle.
				checkChanges();
				
		    	//Widget - WidgetListViewsFactory - onDataSetChanged - updating widget contents
		    	return;
			} else if (currentPosition > 0 && saveChanges) {
				// Saving writes the toggles to storage, so the reload below sees them.
				saveChangesInWidget();
			}
		} else {
	    	//Resetting saveChanges since no Chores are present.
			saveChanges = false;
		}
    	
		// Everything is reloaded from storage; any in-memory toggle that was not saved is lost at
		// this point.
		widgetListItems.clear();
				
    	//Widget - WidgetListViewsFactory - onDataSetChanged - retrieving chores 
    	ArrayList<Routine> routines = ChoreChecklistHelper.loadRoutines(context, selectedListsForWidgetKey, false);
    	
    	ArrayList<Chore> overdue =  new ArrayList<Chore>();
    	ArrayList<Chore> dueToday =  new ArrayList<Chore>();
    	ArrayList<Chore> dueLater =  new ArrayList<Chore>();
    	ArrayList<Chore> noDueDate =  new ArrayList<Chore>();
    	
    	// Fills the four lists; the order of the calls below sets the group order on screen:
    	// overdue, today, later, no due date.
    	ChoreChecklistHelper.groupChores(routines, overdue, dueToday, dueLater, noDueDate, applicationUtility, false);

    	//Widget - WidgetListViewsFactory - onDataSetChanged - converting chores to widgets
    	convertToWidgetListItem(overdue, PreferencesActivity.WIDGET_OVERDUE_ITEM_COLOR, R.color.overdue_text, R.string.labelOverdue);
    	convertToWidgetListItem(dueToday, PreferencesActivity.WIDGET_ITEM_COLOR, R.color.group_background, R.string.labelDueToday);
		    	
    	DateTime processedDate;
    	int dueLaterColor = 0;
		// When SHOW_OVERDUE_DUE_TODAY is true, the whole due-later section is skipped, but the
		// no-due-date group is still added.
		if (dueLater.size() > 0 && !applicationUtility.getPreferences().getBoolean(PreferencesActivity.SHOW_OVERDUE_DUE_TODAY, false)) {
			boolean weekStartsOnSunday = applicationUtility.getPreferences().getBoolean(PreferencesActivity.WEEK_STARTS_ON_SUNDAY, true);

			DateTime dueThisWeek =  DateTime.today();
			// For example, if getDayOfWeek returns 3, the limit is today plus 5 days when the week
			// starts on Sunday, or plus 6 days otherwise; before() then treats earlier dates as
			// this week.
			dueThisWeek.addDays((weekStartsOnSunday ? 0 : 1) + (8 - DateTime.today().getDayOfWeek()));
			// Starting from today means the first due-later chore not due today opens a separator.
			processedDate =  DateTime.today();

			boolean dueThisMonth = applicationUtility.getPreferences().getBoolean(PreferencesActivity.SHOW_CHORES_DUE_IN_CURRENT_MONTH, false);
			for(Chore chore : dueLater) {
				//--Based on preference calculation
				if (dueThisMonth) {
					DateTime monthLimitDate = DateTime.today();
					// If fewer than 7 days remain, the limit moves to the 7th of next month; for
					// example, on the 25th of a 30-day month 5 < 7 applies. Otherwise only
					// current-month chores pass. Either break ends the loop for all remaining
					// chores.
					if (monthLimitDate.getDaysInMonth() - monthLimitDate.getDayOfMonth() < 7) {
						monthLimitDate.addMonths(1);
						monthLimitDate = new DateTime(monthLimitDate.getYear(), monthLimitDate.getMonth(), 7);
						if (chore.getDueDate().after(monthLimitDate, true))
							break;
					}
					else if (chore.getDueDate().getMonth() != monthLimitDate.getMonth())
						break;
				}
				
		    	// Read and parsed for every chore; the default "0" disables it, and for example
		    	// "2" stops at the first chore due after two months from today.
		    	int monthsLimit =  Integer.parseInt(applicationUtility.getPreferences().getString(PreferencesActivity.HIDE_CHORES_DUE_IN_MONTHS, "0"));
		    	if (monthsLimit > 0) {
		    		DateTime monthsLimitDate =  DateTime.today();
		    		monthsLimitDate.addMonths(monthsLimit);
		    		if (chore.getDueDate().after(monthsLimitDate, true))
		    			break;
		    	}

		    	// Same-date chores share a separator only when they are next to each other in
		    	// dueLater.
		    	if (!processedDate.isSame(chore.getDueDate(), true)) {
		    		//Start a new date group with its own separator.
			    	processedDate =  chore.getDueDate();
			    	String dueLaterDate;
			    	if (DateTime.tomorrow().isSame(processedDate, true)) {
		    			dueLaterDate = applicationUtility.getText(R.string.labelDueTomorrow);
			    	} else {
			    		dueLaterDate = DateTime.format(DateTime.DateTimeFormatType.LongDate, processedDate);
			    	}

			    	// The colour is chosen once per date group and reused for that group's chores.
			    	if (chore.getDueDate().before(dueThisWeek, true))
			    		dueLaterColor = applicationUtility.getColor(PreferencesActivity.WIDGET_DUE_THIS_WEEK_ITEM_COLOR, R.color.due_this_week_text);
			    	else
			    		dueLaterColor = applicationUtility.getColor(PreferencesActivity.WIDGET_DUE_LATER_ITEM_COLOR, R.color.duelater_text);
			    	
			    	widgetListItems.add(new WidgetListItem(new Chore("[SEPARATOR]",dueLaterDate), dueLaterColor));
	    		}
		    	widgetListItems.add(new WidgetListItem(chore,dueLaterColor));
			}
		}
    	
    	// The no-due-date group reuses the due-later colour preference and default.
    	convertToWidgetListItem(noDueDate, PreferencesActivity.WIDGET_DUE_LATER_ITEM_COLOR, R.color.duelater_text, R.string.labelNoDueDate);
	}

	/**
	 * Loads each selected list, copies every changed widget chore onto its stored chore by local
	 * id, and recalculates its due date. Lists that changed have their progress reset and are
	 * saved, then WIDGET_SYNC is broadcast. The state reset at the end runs even when checkChanges
	 * finds nothing.
	 */
	private void saveChangesInWidget() {
		if (checkChanges()) {
	    	ChoreChecklistApplication choreChecklistApplication =  (ChoreChecklistApplication)ChoreChecklistApplication.getInstance();
	    	ArrayList<String> selectedListNames =  choreChecklistApplication.getSelectedListNames(selectedListsForWidgetKey);
	    	DataHelper dbHelper =  new DataHelper(choreChecklistApplication.getApplicationContext());
	    	if (selectedListNames != null) {
	    		String selectedListName;
	    		Checklist selectedList;
	    		for (int i = 0; i < selectedListNames.size(); i++) {
	    			selectedListName = selectedListNames.get(i);
	    			// Null or empty list names are skipped.
	    			if (selectedListName != null && !selectedListName.equalsIgnoreCase("")) {
	    				boolean changesMade =  false;
	    				selectedList =  new Checklist(selectedListName);
		    			dbHelper.loadList(selectedListName, true, selectedList);
		    			for (Routine routine : selectedList.getRoutines()) {
				    		for (Chore dbChore : routine.getChores()) {
				    			for (WidgetListItem widgetListItem : widgetListItems) {
				    				if (widgetListItem != null && widgetListItem.chore != null && !widgetListItem.chore.getName().equalsIgnoreCase("[SEPARATOR]") && widgetListItem.isChanged && widgetListItem.chore.getLocalId().equalsIgnoreCase(dbChore.getLocalId())) {
				    		    		// The overdue test uses the stored due date, read before
				    		    		// the clone overwrites it.
				    		    		if (dbChore.getDueDate() != null && dbChore.getDueDate().before(DateTime.today(), true)) {
				    		    			//Overdue chore: clone the widget copy and re-calculate due date.
				    		    			dbChore.clone(widgetListItem.chore);
				    		    			dbChore.calculateDueDate(true);
				    		    		} else {
				    	    			//Otherwise clone the widget copy and re-calculate due date.
				    		    			dbChore.clone(widgetListItem.chore);
					    					dbChore.calculateDueDate(false);
				    		    		}
				    		    		changesMade = true;
				    		    		// Only the first matching row is applied to each stored
				    		    		// chore.
				    		    		break;
				    				}
				    			}
				    		}
		    			}
	    				if (changesMade) {
				    		selectedList.resetProgress();
				    		dbHelper.saveList(selectedList);
	    				}
	    			}
	    		}
	    	}
	        //Notify listeners that the widget changes were saved.
	        Intent intent = new Intent("com.solsazo.WIDGET_SYNC");
	        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
	        context.sendBroadcast(intent);
		}
		// These run whether or not anything was saved; the shared counter is set to zero for all
		// widgets, not just reduced by this one.
		currentPosition = -1;
		saveChanges = false;
		widgetHasChanges = false;
		if (hasChangesInWidgetsCount != 0)
			hasChangesInWidgetsCount = 0;
	}
	
	/**
	 * Reports whether any row is marked changed, and changes the shared counter only on a
	 * transition. For example, two calls in a row with changes add 1 once; a later call with none
	 * subtracts 1.
	 */
	private boolean checkChanges() {
    	boolean hasChanges = false;
    	for (WidgetListItem widgetListItem : widgetListItems) {
			if (widgetListItem.isChanged) {
				hasChanges = true;
				break;
			}
		}
    	
    	if (!widgetHasChanges && hasChanges) {
    		//Widget has changes. Add to Widget changes counter.
    		hasChangesInWidgetsCount = hasChangesInWidgetsCount + 1;
    	} else if (widgetHasChanges && !hasChanges) {
    		//Widget had changes that are gone now. Decrease Widget changes counter.
    		hasChangesInWidgetsCount = hasChangesInWidgetsCount - 1;
    	}
    	widgetHasChanges = hasChanges; 
    	
    	return hasChanges;
	}

	@Override
	public void onDestroy() {
		//Persist pending changes before the factory goes away.
		saveChangesInWidget();
		// Rows are dropped after the save above, which still needs them.
		widgetListItems.clear();
		context.unregisterReceiver(mIntentListener);
	}
	
	@Override
	public long getItemId(int position) {
		// Positions serve as ids; hasStableIds returns false, so ids may change after a reload.
		return position;
	}

	@Override
	public RemoteViews getLoadingView() {
		// Null asks the host for its default loading view.
		return null;
	}

	@Override
	public int getViewTypeCount() {
		// Two layouts are returned: separator_widget and chore_scrollable_widget.
		return 2;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	/**
	 * Pairs a chore with its display colour; isChanged marks a chore checked in the widget but not
	 * yet saved.
	 */
	private class WidgetListItem {
		Chore chore;
		int color;
		boolean isChanged =  false;
		WidgetListItem(Chore chore, int color) {
			this.chore =  chore;
			this.color = color;
		}
	}
}
