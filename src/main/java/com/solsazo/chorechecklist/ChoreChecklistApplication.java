/*
 * Application-wide state and helpers for the chore checklist. onCreate sets the provider values
 * and creates dataHelper, so it must run before the location, sync and widget methods that use
 * them. Reminder scheduling runs setAlarms(listName) to setAlarms(), which loads the reminder
 * lists' routines, and then to the private setAlarms, which stops every alarm, builds merged
 * alarms through prepareAlarms and starts them. The remaining methods extend the base list
 * application's list selection and syncing, and keep widget ids and their per-widget preferences
 * up to date.
 */
package com.solsazo.chorechecklist;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.ArrayAdapter;

import com.solsazo.chorechecklistalarm.Alarm;
import com.solsazo.chorechecklistalarm.AlarmService;
import com.solsazo.common.ApplicationUtility;
import com.solsazo.common.DateTime;
import com.solsazo.common.ListApplication;
import com.solsazo.services.ParameterHelper;
import com.solsazo.services.UriHelper;

import java.util.ArrayList;
import java.util.Collections;

public class ChoreChecklistApplication extends ListApplication {
	
	public static final String WIDGET_ACTION = "com.solsazo.WIDGET_ACTION";
	public static final String WIDGET_ACTION_AFTER = "com.solsazo.WIDGET_ACTION_AFTER";
	public static final String WIDGET_ACTION_AFTER_UPDATE = "com.solsazo.WIDGET_ACTION_AFTER_UPDATE";
	public static final String WIDGET_SYNC = "com.solsazo.WIDGET_SYNC";
	public static final String WIDGET_SAVE = "com.solsazo.WIDGET_SAVE";
	public static final String FORCE_WIDGET_REFRESH = "com.solsazo.FORCE_WIDGET_REFRESH";
	public static final String FORCE_WIDGET_UPDATE = "com.solsazo.FORCE_WIDGET_UPDATE";
	public static final String SEPARATOR_NAME = "[SEPARATOR]";
	
	private DataHelper dataHelper;
	/**
	 * Cached location attributes; a null or empty list makes the next getLocations call reload
	 * them from dataHelper.
	 */
	private ArrayList<Attribute> locations = null;
	
	/**
	 * Reloads type 1 only when the cache is null or empty, then sorts it in place on every call,
	 * so callers get the cached list object itself.
	 */
	public ArrayList<Attribute> getLocations(){
		if(locations == null || locations.size() <= 0){
			locations = dataHelper.loadAttribute(1);//location attributes
		}
		if(locations != null)
			Collections.sort(locations);
		return locations;
	}
	
	/**
	 * Passing null or an empty list here forces a reload on the next getLocations call.
	 */
	public void setLocations(ArrayList<Attribute> _locations){ locations = _locations; }
	
	@Override
	public final void onCreate() {
		super.onCreate();
		
		PROVIDER_NAME = "com.solsazo.chorechecklistcloudconnector";
		CONTENT_URI = Uri.parse("content://" + PROVIDER_NAME + "/"+ UriHelper.URI_LIST);
		LIST_TYPE =  "Chorechecklist";
		
		dataHelper = new DataHelper(context);
		// The reset hour comes from preferences, defaulting to 0, and is stored in a static shared
		// by every Chore.
		Chore.resetProgressHour = applicationUtility.getPreferences().getInt(PreferencesActivity.RESET_PROGRESS, 0);
		
		// Sent only after setup, so widgets that refresh on this broadcast see the new provider
		// values and reset hour.
		context.sendBroadcast(new Intent(FORCE_WIDGET_REFRESH)); //send event to update and reset
	}
	
	public ArrayAdapter<CharSequence> getAttributeSpinnerAdapter(Context context, int attributeType){
		ArrayAdapter<CharSequence> spinnerAdapter = new ArrayAdapter<CharSequence>(context, android.R.layout.simple_spinner_item);
		refreshAttributeSpinnerAdapter(attributeType, spinnerAdapter);
		
		//add layout//
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		return spinnerAdapter;
	}
	
	/**
	 * Only attribute type 1 fills the adapter; any other type leaves it empty, because the list
	 * starts empty and the switch has no other case.
	 */
	public void refreshAttributeSpinnerAdapter(int attributeType, ArrayAdapter<CharSequence> spinnerAdapter){
		//clear old records//
		spinnerAdapter.clear();
		
		ArrayList<Attribute> attributes = new ArrayList<Attribute>();
		switch (attributeType)
		{
			case 1://location
				attributes = getLocations();
				break;
		}
		
		if(attributes != null)
			for(Attribute attribute : attributes){
				spinnerAdapter.add(attribute.getName());
			}
	}
	
	/**
	 * Insert (old null) counts only if the new chore has reminders on; delete (new null) or both
	 * null is never a change. With both present, toggling reminders counts; if both are enabled, a
	 * differing notification-bar, sound, vibrate, duration or alarm id counts. Example: both
	 * enabled, duration 10 versus 15, so true.
	 */
	public boolean hasAlarmChange(Chore oldValue, Chore newValue){
		if(oldValue != null && newValue != null){
			if(oldValue.isReminderEnabled() != newValue.isReminderEnabled())
				return true;
			if(newValue.isReminderEnabled()){
				if(oldValue.isReminderNotificationBar() != newValue.isReminderNotificationBar()
						|| oldValue.isReminderSound() != newValue.isReminderSound()
						|| oldValue.isReminderVibrate() != newValue.isReminderVibrate()
						|| oldValue.getReminderDuration() != newValue.getReminderDuration()
						|| oldValue.getAlarmId() != newValue.getAlarmId())
					return true;
			}else return false;
		}else if(newValue != null){//insert
			if(newValue.isReminderEnabled()) return true;
		}
		return false;
	}
	
	public void setAlarms(String listName){
		// String.replace removes every ".xml" in the name, not just the suffix, e.g. "home.xml"
		// becomes "home".
		if(listName.endsWith(".xml"))
			listName = listName.replace(".xml", "");
		
		boolean hasAlarms = false;
		ArrayList<String> selectedListNames = getSelectedListNames(PreferencesActivity.SELECTED_LISTS_FOR_REMINDER);
		if(selectedListNames != null && selectedListNames.size() > 0){
			for(String name : selectedListNames){
				// Matching ignores case and skips null or empty saved names; only a listed name
				// triggers a full reschedule.
				if(name != null && !name.equalsIgnoreCase("") && listName.equalsIgnoreCase(name)){
					hasAlarms = true;
					break;
				}
			}
		}
		if(hasAlarms) this.setAlarms();
	}
	
	public void setAlarms(){
		// A null result returns without calling stopAlarm, so existing alarms stay in place.
		ArrayList<Routine> routines = ChoreChecklistHelper.loadRoutines(context, PreferencesActivity.SELECTED_LISTS_FOR_REMINDER, false);
		if(routines != null)
			setAlarms(routines);
	}
	
	private void setAlarms(ArrayList<Routine> routines){
		AlarmService service = new AlarmService(context);
		// Stopping everything first makes rescheduling replace the old alarms instead of adding to
		// them.
		service.stopAlarm();//clear all first
		if(routines != null){
			ArrayList<Alarm> alarms = new ArrayList<Alarm>();
			ArrayList<Routine> dailyRoutines = new ArrayList<Routine>();
			
			// Non-daily routines are prepared before daily ones, so when times match, a daily
			// chore merges into the one-off alarm. The alarm created first keeps its own sound,
			// vibrate and list settings.
			for(Routine routine : routines){
				if(!routine.isDaily()){
					//alarm chores//
					if(routine.getChores() != null)
						prepareAlarms(alarms, routine);
				}else dailyRoutines.add(routine);
			}
			//alarm daily chores//
			if(dailyRoutines != null && dailyRoutines.size() > 0)
				for(Routine routine : dailyRoutines){
					if(routine.getChores() != null)
						prepareAlarms(alarms, routine);
				}
			
			//save alarms//
			if(!alarms.isEmpty()){
				for(Alarm alarm : alarms){
					service.startAlarm(alarm);
				}
			}
		}
		// Closed even when no alarms were started.
		service.closeDatabase();
	}
	
	private void prepareAlarms(ArrayList<Alarm> alarms, Routine routine){
		// Done one-time chores and chores without an alarm time are skipped.
		for(Chore chore : routine.getChores()){
			if(chore.isReminderEnabled()){
				if(chore.isOneTimeChore() && chore.isDone()) continue;//ignore
				
				DateTime alarmTime = chore.getAlarmTime();
				if(alarmTime != null){
					// A past time is dropped for non-daily routines. For daily ones it moves
					// forward a whole day at a time until it is no longer before now, e.g. 08:00
					// yesterday at 09:00 today becomes 08:00 tomorrow.
					if(alarmTime.before(DateTime.now(), false)){
						if(!routine.isDaily()) continue;//past and not repeating
						do{
							alarmTime.addDays(1);
						}while(alarmTime.before(DateTime.now(), false));
					}
					
					//set alarm//
					boolean hasMerged = false;
					// Alarms at the same time are combined: the message gets a new line with time
					// and chore name.
					for(Alarm existingAlarm : alarms){
						if(existingAlarm.getAlarmTime().isSame(alarmTime, false)){
							existingAlarm.setAlarmMessage(existingAlarm.getAlarmMessage() + "\n" + DateTime.formatTime(false, alarmTime) + "  " + chore.getName());
							// An empty id marks an alarm that covers more than one chore.
							existingAlarm.setChoreId("");//reset ID as >1
							hasMerged = true;
							break;
						}
					}
					
					if(!hasMerged){
						Alarm alarm = new Alarm();
						alarm.setAlarmMessage(DateTime.formatTime(false, alarmTime) + "  " + chore.getName());
						alarm.setChoreId(chore.getLocalId());
						alarm.setListName(routine.getListName());
						alarm.setAlarmTime(alarmTime);
						alarm.setUseSound(chore.isReminderSound());
						alarm.setUseVibrate(chore.isReminderVibrate());
						alarm.setSoundUri(chore.getReminderSoundUri());
						
						// Daily alarms repeat every 1 day and can carry the chore's day pattern.
						if(routine.isDaily()){
							alarm.setIntervalInDays(1);
							if(chore.getDayPattern() != null && chore.getDayPattern() != "")
								alarm.setDayPattern(chore.getDayPattern());
						}
						alarms.add(alarm);
						Log.i("Alarm","Prepare alarm:" + chore.getName() + " - " + DateTime.format(DateTime.DateTimeFormatType.LongDateTime, alarmTime));
					}
				}
			}
		}
	}
	
	/**
	 * Replaces one alarm with a fresh one built from the chore's current time. Unlike
	 * prepareAlarms, there is no past-time adjustment, interval or day pattern here.
	 */
	public void resetAlarm(int alarmId, Chore chore){
		AlarmService service = new AlarmService(context);
		service.stopAlarm(alarmId);//stop
		
		DateTime alarmTime = chore.getAlarmTime();
		Alarm alarm = new Alarm();
		alarm.setAlarmMessage(DateTime.formatTime(false, alarmTime) + "  " + chore.getName());
		alarm.setChoreId(chore.getLocalId());
		alarm.setListName(chore.getRoutine().getListName());
		alarm.setAlarmTime(alarmTime);
		alarm.setUseSound(chore.isReminderSound());
		alarm.setUseVibrate(chore.isReminderVibrate());
		alarm.setSoundUri(chore.getReminderSoundUri());
		
		service.startAlarm(alarm);
		service.closeDatabase();
	}
	
	@Override
	public void chooseListsForAction(Activity activity, String selectedListsKey){
		super.chooseListsForAction(activity, selectedListsKey);
		// The reminder key is compared ignoring case. The widget key uses a prefix match, so
		// per-widget keys of the form key_widgetId also refresh widgets.
		if(selectedListsKey.equalsIgnoreCase(PreferencesActivity.SELECTED_LISTS_FOR_REMINDER)){//if reminder changed, reset alarms
			this.setAlarms();
		}else if(selectedListsKey.startsWith(PreferencesActivity.SELECTED_LISTS_FOR_WIDGETVIEW)){
			activity.sendBroadcast(new Intent(FORCE_WIDGET_REFRESH));//send event to update and reset
		}
	}
	
	@Override
	public String getListContentForSyncing(String listXml, ParameterHelper params){
		// Loading the list from its XML gives its id, which is written into params for the caller
		// before the content is returned.
		Checklist list = new Checklist(listXml);
		dataHelper.loadList(true, list);
		params.listId = list.getId();
		
		return dataHelper.getContentForSyncing(DataHelper.FULLPATH, listXml);
	}
	
	@Override
	public void setListContentFromSyncing(String data, ParameterHelper params, String userId){
		// The last argument is true only when the stored sync user id differs from userId,
		// ignoring case.
		dataHelper.setContentFromSyncing(params.listName, params.listId, data, new Checklist(), (!getSyncUserId().equalsIgnoreCase(userId)));//set content for sync if userId different
	}
	
	/**
	 * Returns false when a duplicate exists, true when the name is free. A match needs equal
	 * trimmed names ignoring case and a different local id; done one-time chores never count.
	 * Example: "Dishes " against "dishes" with another id gives false.
	 */
	public static boolean checkForDuplicateChore(ApplicationUtility applicationUtility, String choreName, String choreId, ArrayList<Chore> allChores, boolean showAlertDialog){
		if(allChores != null && allChores.size() > 0)
			for(Chore chore : allChores){
				if(chore.getName().trim().equalsIgnoreCase(choreName.trim()) 
						&& !chore.getLocalId().equalsIgnoreCase(choreId) 
							&& !(chore.isOneTimeChore() && chore.isDone())){
					if(showAlertDialog)
						applicationUtility.showAlertDialog(R.string.messageDuplicateChores);
					return false;
				}
			}
		return true;
	}
	
	public boolean checkForChangesInWidget(ApplicationUtility applicationUtility, final Activity activity){
		// On Honeycomb and above, pending widget changes show a warning whose button closes the
		// activity. True tells the caller the dialog is handling it.
		if(ApplicationUtility.isAndroidHoneyCombAndAbove() && WidgetListViewsFactory.hasChangesInWidgetsCount > 0){
			applicationUtility.showWarningDialog(R.string.appDisplayName, R.string.messageSaveChangesInWidget, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					activity.finish();//close activity on next warning//
				}
			});
			return true;
		}
		return false;
	}
	
	public String getSelectedListsForWidgetKey(int widgetId){
		// The per-widget key is the shared key plus "_" and the id; it falls back to the shared
		// key when this widget has no lists of its own.
		String selectKey = PreferencesActivity.SELECTED_LISTS_FOR_WIDGETVIEW + "_" + Integer.toString(widgetId);
		ArrayList<String> selectedListNames = getSelectedListNames(selectKey);
		if(selectedListNames == null || selectedListNames.size() <= 0){
			selectKey = PreferencesActivity.SELECTED_LISTS_FOR_WIDGETVIEW;//if individual not setup, use main config
		}
		return selectKey;
	}
	
	/**
	 * True when any list shown on this widget is also selected for auto-sync.
	 */
	public boolean needSyncList(int widgetId){
		String selectKey = getSelectedListsForWidgetKey(widgetId);
		ArrayList<String> autoSelectedListNames = getSelectedListNames(PreferencesActivity.SELECTED_LISTS_FOR_AUTOSYNC);
		ArrayList<String> selectedListNames = getSelectedListNames(selectKey);
		if(autoSelectedListNames != null && selectedListNames != null && autoSelectedListNames.size() > 0 && selectedListNames.size() > 0){
			for(String listName : selectedListNames){
				if(autoSelectedListNames.contains(listName)) return true;
			}
		}
		return false;
	}
	
	public void saveWidgetId(int[] appWidgetIds){
		ArrayList<String> allSavedWidgetIds = getSelectedListNames(PreferencesActivity.WIDGET_IDS, false);
		for(int i = 0; i < appWidgetIds.length; i++){
			// The local list is updated as ids are added, so an id repeated in appWidgetIds is
			// stored once.
			if(!allSavedWidgetIds.contains(Integer.toString(appWidgetIds[i]))){
				allSavedWidgetIds.add(Integer.toString(appWidgetIds[i]));
				addSelectedListNames(PreferencesActivity.WIDGET_IDS, Integer.toString(appWidgetIds[i]));
			}
		}
	}
	
	public void removeUnusedWidgetIds(int[] appWidgetIds){
		ArrayList<String> allSavedWidgetIds = getSelectedListNames(PreferencesActivity.WIDGET_IDS, false);
		if(allSavedWidgetIds != null && allSavedWidgetIds.size() > 0){
			// The loop runs backwards, so removing an entry does not shift entries not yet
			// visited. Saved ids must parse as integers.
			for(int i=allSavedWidgetIds.size() - 1; i >=0; i--){
				String savedWidgetId = allSavedWidgetIds.get(i);
				boolean hasFound = false;
				for(int j = 0; j < appWidgetIds.length; j++){
					if(Integer.parseInt(savedWidgetId) == appWidgetIds[j]){
						hasFound = true;//still in use
						break;
					}
				}
				// A stale id loses its widget list selection and both quick-add preferences before
				// being dropped; the trimmed list is then written back.
				if(!hasFound){//remove data
					String prefsKey = PreferencesActivity.SELECTED_LISTS_FOR_WIDGETVIEW + "_" + savedWidgetId;//remove selected lists for this widget
					deleteSelectedListNamesByKey(prefsKey);
					
					//remove quick add//
					applicationUtility.deletePreferences(PreferencesActivity.QUICK_ADD_LIST + "_" + savedWidgetId);
					applicationUtility.deletePreferences(PreferencesActivity.QUICK_ADD_ROUTINE + "_" + savedWidgetId);
					
					allSavedWidgetIds.remove(savedWidgetId);
				}
			}
			//update
			updateSelectedListNames(PreferencesActivity.WIDGET_IDS, allSavedWidgetIds);
		}
	}
}
