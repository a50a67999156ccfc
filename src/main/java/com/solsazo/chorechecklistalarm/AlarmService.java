/*
 * Schedules alarms with AlarmManager and records each one in AlarmDBAdapter as its id plus the
 * Intent URI, so another AlarmService instance can cancel it later. The constructor opens the
 * database, so each instance must be finished with closeDatabase. One Intent targeting
 * AlarmReceiver is reused, and each startAlarm overwrites its extras.
 */
package com.solsazo.chorechecklistalarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Parcel;
import android.util.Log;

import com.solsazo.common.ApplicationUtility;

import java.net.URISyntaxException;

public class AlarmService {
	private Context context;
	public ApplicationUtility applicationUtility;
	private AlarmManager am;
	private Intent intent;
	private AlarmDBAdapter alarmDBAdapter;
	/**
	 * Durations in minutes; findDuration returns a zero-based index into this array.
	 */
	public static int[] DURATIONS = new int[]{ 
		10, 			// 10 mins (1) 
		15, 			// 15 mins (2) 
		20, 			// 20 mins (3) 
		25, 			// 25 mins (4) 
		30, 			// 30 mins (5)
		45,				// 45 mins (6)
		60, 			// 1 hour  (7)
		2*60,			// 2 hours (8)
		3*60,			// 3 hours (9)
		12*60,			// 12 hours (10)
		24*60, 			// 1 day   (11)
		48*60,			// 2 day   (12)
		7*24*60,		// 7 day   (13)
		14*24*60		// 14 day  (14)
	};
	
	public AlarmService(Context context) {
		this.context = context;
		intent = new Intent(context, AlarmReceiver.class);
		intent.setAction(Intent.ACTION_VIEW);
		am =(AlarmManager)(context.getSystemService( Context.ALARM_SERVICE ));
		applicationUtility = new ApplicationUtility(context);
		alarmDBAdapter = new AlarmDBAdapter(context);
		alarmDBAdapter.open();
	}
	
	// start alarm
	public void startAlarm(Alarm alarm){
		startAlarm(alarm, true);
	}
	
	public void startAlarm(Alarm alarm, boolean repeat) {
		// write alarm to intent and set intent
		Parcel pc = Parcel.obtain();
		alarm.writeToParcel(pc,0);
		pc.setDataPosition(0);
		// The Alarm travels as raw marshalled bytes, which AlarmReceiver unmarshals with
		// Alarm.CREATOR.
		intent.putExtra("alarm", pc.marshall());
		pc.recycle();
		intent.putExtra("repeat", repeat);

		int alarmId = alarm.getAlarmId();
		
		//add to database
		alarmDBAdapter.insertAlarm(new AlarmItem(alarmId, intent.toUri(0)));
		// FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, and
		// setting an alarm with an equal PendingIntent replaces the earlier one.
		PendingIntent sender = PendingIntent.getBroadcast(context, alarmId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		//Set the alarm
		am.set(alarm.getAlarmType(), alarm.getAlarmTime().getDate().getTime(), sender);
		Log.i("AlarmService", "Start alarm:"+alarmId+"-"+alarm.getAlarmMessage());
	 }
	
	// stop single alarm
	public void stopAlarm(int alarmId){
	     try {
	    	AlarmItem alarmItem = alarmDBAdapter.getAlarm(alarmId);
	    	// With no record for this id, nothing is cancelled.
	    	if(alarmItem==null)
	    		return;
	    	Intent _intent = Intent.parseUri(alarmItem.getAlarmUri(), 0);
			// The stored URI rebuilds an intent matching the scheduled one, and the same request
			// code yields a PendingIntent that cancel recognizes.
			PendingIntent sender = PendingIntent.getBroadcast(context, alarmId, _intent, PendingIntent.FLAG_UPDATE_CURRENT);
			am.cancel(sender);
			alarmDBAdapter.removeAlarm(alarmId);
	    	Log.i("AlarmService", "Stop alarm:"+alarmId);
		} catch (URISyntaxException e) {
	    	Log.i("AlarmService", "URISyntaxException:"+e.getMessage());
		}
	}
	
	// stop all alarm
	public void stopAlarm(){
		Cursor cursor = alarmDBAdapter.getAllAlarmsCursor();
		if(cursor.moveToFirst()){
			do{
				// Columns 1 and 2 are alarmId and alarmUri, following the column order in
				// getAllAlarmsCursor.
				int alarmId = cursor.getInt(1);
				String alarmUri = cursor.getString(2);
			     try {
					Intent _intent = Intent.parseUri(alarmUri, 0);
					PendingIntent sender = PendingIntent.getBroadcast(context, alarmId, _intent, PendingIntent.FLAG_UPDATE_CURRENT);
					am.cancel(sender);
			    	Log.i("AlarmService", "Stop alarm:"+alarmId);
				} catch (URISyntaxException e) {
			    	Log.i("AlarmService", "URISyntaxException:"+e.getMessage());
				}
			}while(cursor.moveToNext());
		}
		cursor.close();
		// All rows are deleted, including any whose URI failed to parse.
		alarmDBAdapter.removeAllAlarms();
	 }
	
	public static int findDuration(int timeInterval){
		for(int i=0; i<DURATIONS.length; i++){
			if(DURATIONS[i]==timeInterval)
				return i;
		}
		// For example, 60 returns 6, and 50, not in the table, returns -1.
		return -1;
	}
	
	public void closeDatabase(){
		alarmDBAdapter.close();
	}
}
