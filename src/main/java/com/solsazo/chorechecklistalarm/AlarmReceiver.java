/*
 * Runs when a scheduled alarm fires. It rebuilds the Alarm from the marshalled bytes AlarmService
 * put in the intent and shows a notification only on the weekdays its dayPattern allows. For a
 * repeating alarm, it reschedules the alarm whole intervals later. Chore alarms get Done and
 * Snooze actions that go to AlarmActionReceiver, and tapping the notification opens the checklist
 * activity for the list.
 */
package com.solsazo.chorechecklistalarm;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.solsazo.chorechecklist.ChoreChecklistActivity;
import com.solsazo.chorechecklist.ChoreChecklistWidgetActivity;
import com.solsazo.chorechecklist.PreferencesActivity;
import com.solsazo.chorechecklist.R;
import com.solsazo.common.ApplicationUtility;
import com.solsazo.common.DateTime;

public class AlarmReceiver extends BroadcastReceiver {
	 
    @Override
    public void onReceive(Context context, Intent intent) {

    	Log.w("AlarmReceiver", "entering onReceive");
    	
        NotificationManagerCompat nm = NotificationManagerCompat.from(context);
        byte[] byteArray = intent.getByteArrayExtra("alarm");
        // Intents without the alarm bytes are ignored, with no notification and no rescheduling.
        if(byteArray == null){
            return;
        }

		// Defaults to true; snoozed alarms are started with false so they do not reschedule.
		boolean repeat = intent.getBooleanExtra("repeat", true);
		
		// get alarm data from intent
		Parcel parcel = Parcel.obtain();
		parcel.unmarshall(byteArray, 0, byteArray.length);
		// The position is rewound after unmarshall so createFromParcel reads from the first field.
		parcel.setDataPosition(0);
		Alarm alarm = Alarm.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		String alarmMessage = alarm.getAlarmMessage();
		String listName = alarm.getListName();
		String choreId = alarm.getChoreId();
		boolean useVibrate = alarm.isUseVibrate();
		boolean useSound = alarm.isUseSound();
		Uri soundUri = alarm.getSoundUri();
		String dayPattern = alarm.getDayPattern();
		int alarmId = alarm.getAlarmId();
		
		// determine if it is the same day as day of week
        int dayOfWeek = DateTime.today().getDayOfWeek();
		// dayPattern is read as seven characters, one per weekday, at index dayOfWeek-1. For
		// example, dayOfWeek 3 reads the character at index 2. Null, empty or all zeros mean every
		// day. When the day does not match, nothing is shown; the next alarm is set either way.
		if( dayPattern == null || 
			dayPattern.isEmpty() || 
			dayPattern.equals("0000000") || 
			dayPattern.substring(dayOfWeek-1, dayOfWeek).equalsIgnoreCase("1")){
			// prepare remote view
			RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.statusbar);
			contentView.setTextViewText(R.id.TextViewStatusTitle, listName);
			contentView.setTextViewText(R.id.TextViewStatus, alarmMessage);
			contentView.setTextViewText(R.id.TextViewStatusDate, DateTime.format(DateTime.DateTimeFormatType.ShortDate, DateTime.today()));
			ApplicationUtility applicationUtility = new ApplicationUtility(context);
			// The same preference colour is applied to all three text views of the custom layout.
			int color = applicationUtility.getColor(PreferencesActivity.NOTIFICATION_BAR_TEXT_COLOR, R.color.overdue_text);
			contentView.setTextColor(R.id.TextViewStatus, color);
			contentView.setTextColor(R.id.TextViewStatusDate, color);
			contentView.setTextColor(R.id.TextViewStatusTitle, color);

		    @SuppressWarnings("deprecation")
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.mipmap.chorechecklist)
                    .setContentTitle(listName)
                    .setContentText(alarmMessage)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(alarmMessage));
		    
		    // add options
		    if(!choreId.isEmpty()){
                Intent doneIntent = new Intent(context, AlarmActionReceiver.class);
                doneIntent.putExtra("alarm", alarm);
                notificationBuilder.addAction(R.drawable.finished, "Done", PendingIntent.getBroadcast(context, alarmId, doneIntent, PendingIntent.FLAG_ONE_SHOT));
                Intent snoozeIntent = new Intent(context, AlarmActionReceiver.class);
                snoozeIntent.putExtra("alarm", alarm);
                // The snooze preference is stored as a string of minutes and defaults to 5.
                snoozeIntent.putExtra("snoozeInterval", Integer.parseInt(applicationUtility.getPreferences().getString(PreferencesActivity.SNOOZE_INTERVAL, "5")));
                // Both actions target AlarmActionReceiver, and extras do not make PendingIntents
                // distinct, so the snooze uses a different request code to keep it from reusing
                // the Done intent.
                notificationBuilder.addAction(R.drawable.blank, "Snooze", PendingIntent.getBroadcast(context, alarmId+7, snoozeIntent, PendingIntent.FLAG_ONE_SHOT));
		    }
		    
		    // build notification
		    Notification statusBarNotification = notificationBuilder.build();
		    // Fields set after build override what the builder produced; here the custom layout
		    // replaces the builder's content view.
		    statusBarNotification.contentView = contentView;
		    statusBarNotification.when = System.currentTimeMillis();
		    statusBarNotification.tickerText = listName;
		    statusBarNotification.defaults |= Notification.DEFAULT_LIGHTS;
		    statusBarNotification.flags |= Notification.FLAG_SHOW_LIGHTS;
		    statusBarNotification.priority |= NotificationCompat.PRIORITY_HIGH;
		    if(useVibrate){
		        statusBarNotification.defaults |= Notification.DEFAULT_VIBRATE;
		    }
		    
		    // A chosen sound URI is played; without one the system default sound is used.
		    if(useSound){
		        if(soundUri!=null){
		            statusBarNotification.sound=soundUri;
		        }else{
		            statusBarNotification.defaults |= Notification.DEFAULT_SOUND;
		        }
		    }
		    
		    // setup notification action activity
            Intent notificationActionActivity;
            if(applicationUtility.getPreferences().getBoolean(PreferencesActivity.OPEN_WIDGETVIEW, false)){
		        notificationActionActivity = new Intent(context, ChoreChecklistWidgetActivity.class);
		    }else{
                notificationActionActivity = new Intent(context, ChoreChecklistActivity.class);
		    }
		    notificationActionActivity.putExtra("listName", listName);
		    
		    // Clear top and single top bring an existing instance of the activity forward instead
		    // of stacking a new one.
		    notificationActionActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
		    // The offset request code keeps this apart from the action intents, and
		    // FLAG_UPDATE_CURRENT refreshes the listName extra on an existing one; the
		    // notification itself is posted under alarmId, which AlarmActionReceiver uses to clear
		    // it.
		    statusBarNotification.contentIntent = PendingIntent.getActivity(context, alarmId+17, notificationActionActivity, PendingIntent.FLAG_UPDATE_CURRENT);
		    
		    // show notification
		    nm.notify(alarmId, statusBarNotification);
		}
		    
		    // set next alarm
		    if(alarm.getIntervalInDays()>0 && repeat){
			    AlarmService alarmService = new AlarmService(context);
			    // Stopped before the time below moves, since the id is derived from the time and
			    // would no longer find the stored record.
			    alarmService.stopAlarm(alarm.getAlarmId()); // remove the existing alarm first
	    		DateTime alarmTime = alarm.getAlarmTime();
	    		// alarm time needs to be in the future
	    		do{
	    			// Adds at least one interval, then repeats until the time is not before now.
	    			// For example, with a 2-day interval, last due three days ago at 08:00 and now
	    			// at 10:00, one step gives yesterday 08:00, still past, and the next gives
	    			// tomorrow 08:00.
	    			alarmTime.addDays(alarm.getIntervalInDays());
	    		}while(alarmTime.before(DateTime.now(),false));
	    		alarm.setAlarmTime(alarmTime);
				// The single-argument startAlarm schedules with repeat true, so the next firing
				// repeats again.
				alarmService.startAlarm(alarm);
	    		alarmService.closeDatabase();
				Log.w("AlarmReceiver", "start repeating alarm: " + DateTime.format(DateTime.DateTimeFormatType.LongDateTime,alarmTime));
		    }
		Log.w("AlarmReceiver", "exiting onReceive");
	}
    
}
