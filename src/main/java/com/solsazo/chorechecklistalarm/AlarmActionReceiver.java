/*
 * Handles the Done and Snooze buttons of an alarm notification. Snooze cancels the alarm and
 * schedules a one-off copy snoozeInterval minutes from now. Done marks the matching chore checked,
 * saves the list and tells open views to refresh. Both then remove the notification.
 */
package com.solsazo.chorechecklistalarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.solsazo.chorechecklist.Checklist;
import com.solsazo.chorechecklist.Chore;
import com.solsazo.chorechecklist.DataHelper;
import com.solsazo.chorechecklist.Routine;
import com.solsazo.common.ApplicationUtility;
import com.solsazo.common.DateTime;

public class AlarmActionReceiver extends BroadcastReceiver {
	
    @Override
    public void onReceive(Context context, Intent intent) {


    	int snooze = intent.getIntExtra("snoozeInterval", 0);
    	Alarm alarm = intent.getParcelableExtra("alarm");
		String listName = alarm.getListName();
		String choreId = alarm.getChoreId();
		// Read before snoozing changes the time, so the old alarm and its notification are the
		// ones stopped and cleared.
		int alarmId = alarm.getAlarmId();
		
		// snooze
		if(snooze>0){
			AlarmService alarmService = new AlarmService(context);
			// delete if exists
			alarmService.stopAlarm(alarmId);
			DateTime alarmTime = DateTime.now();
			alarmTime.addMinutes(snooze);
			alarm.setAlarmTime(alarmTime);
			// Repeat is false, so AlarmReceiver will not schedule the next interval from the
			// snoozed time.
			alarmService.startAlarm(alarm,false); // alarm id would be created from time
			alarmService.closeDatabase();
		}else{
			// done
			DataHelper dataHelper = new DataHelper(context);
			Checklist checklist = new Checklist(listName);
			dataHelper.loadList(listName, true, checklist);

			// check the chore
			for(Routine routine:checklist.getRoutines()){
				for(Chore chore:routine.getChores()){
					if(chore.getLocalId().equalsIgnoreCase(choreId)){
						chore.checkChore(true, DateTime.now());
						chore.calculateDueDate();
						// Break leaves only the inner loop, so later routines are still searched.
						break;
					}
				}
			}
			
			// save chore list
			dataHelper.saveList(checklist);

			// let other open list refresh the data
			Intent _intent = new Intent("com.solsazo.FORCE_WIDGET_REFRESH");
			_intent.putExtra("listName", listName);
			LocalBroadcastManager.getInstance(context).sendBroadcast(_intent);			
		}
		// clear notification
		new ApplicationUtility(context).clearNotification(alarmId);
    }
}
