/*
 * Carries one scheduled reminder: its message, list and chore, time, repeat interval in days,
 * weekday pattern, and sound and vibration settings. AlarmService flattens it into a Parcel and
 * puts the marshalled bytes in an Intent, AlarmReceiver rebuilds it through CREATOR, and the
 * notification actions hand it to AlarmActionReceiver as a Parcelable. Its id is derived from its
 * time, so the time must be set before the id is read, and moving the time can change the id.
 */
package com.solsazo.chorechecklistalarm;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.solsazo.common.DateTime;

public class Alarm implements Parcelable {
	private String alarmMessage;
	private DateTime alarmTime;
	private int intervalInDays;
	/**
	 * Passed to AlarmManager as the alarm type; 0 is AlarmManager.RTC_WAKEUP, a wall-clock time
	 * that wakes the device.
	 */
	private int alarmType = 0;
	private String listName;
	private String dayPattern;
	private String choreId;
	private boolean useSound;
	private boolean useVibrate;
	private Uri soundUri;
	
	public boolean isUseSound() {
		return useSound;
	}
	public void setUseSound(boolean useSound) {
		this.useSound = useSound;
	}
	public boolean isUseVibrate() {
		return useVibrate;
	}
	public void setUseVibrate(boolean useVibrate) {
		this.useVibrate = useVibrate;
	}
	public String getAlarmMessage() {
		return alarmMessage;
	}
	public void setAlarmMessage(String alarmMessage) {
		this.alarmMessage = alarmMessage;
	}
	public DateTime getAlarmTime() {
		return alarmTime;
	}
	public void setAlarmTime(DateTime alarmTime) {
		this.alarmTime = alarmTime;
	}
	public int getIntervalInDays() {
		return intervalInDays;
	}
	public void setIntervalInDays(int intervalInDays) {
		this.intervalInDays = intervalInDays;
	}
	public int getAlarmType() {
		return alarmType;
	}
	public void setAlarmType(int alarmType) {
		this.alarmType = alarmType;
	}
	public Uri getSoundUri(){
		return soundUri;
	}
	public void setSoundUri(Uri uri){
		this.soundUri = uri;
	}
	public String getDayPattern() {
		return dayPattern;
	}
	public void setDayPattern(String dayPattern) {
		this.dayPattern = dayPattern;
	}
	public String getListName(){
		return this.listName;
	}
	public void setListName(String listName){
		this.listName = listName;
	}
	public int getAlarmId(){
		// Derived from alarmTime, so a null time throws here; AlarmService uses the result as both
		// the PendingIntent request code and the database key.
		return this.getAlarmTime().getDateTimeId(false);
	}
	public void setChoreId(String choreId) {
		this.choreId = choreId;
	}
	public String getChoreId() {
		return choreId;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel pc, int flags) {
		// The write order here must match the read order in createFromParcel field for field, or
		// values land in the wrong fields.
		pc.writeString(this.choreId);
		pc.writeString(this.listName);
		pc.writeString(this.dayPattern);
		pc.writeString(this.alarmMessage);
		// A null time is written as an empty string, which createFromParcel turns back into null.
		pc.writeString(this.alarmTime==null?"":DateTime.format(DateTime.DateTimeFormatType.LongDateTime,this.alarmTime));
		pc.writeInt(this.alarmType);
		pc.writeInt(this.intervalInDays);
		pc.writeInt(this.useSound?1:0);
		pc.writeInt(this.useVibrate?1:0);
		pc.writeParcelable(this.soundUri, flags);
	}
	
	public static final Creator<Alarm> CREATOR =
		new Creator<Alarm>(){

			@Override
			public Alarm createFromParcel(Parcel pc) {
				Alarm alarm = new Alarm();
				alarm.setChoreId(pc.readString());
				alarm.setListName(pc.readString());
				alarm.setDayPattern(pc.readString());
				alarm.setAlarmMessage(pc.readString());
				String dateString = pc.readString();
				alarm.setAlarmTime(dateString.equalsIgnoreCase("")?null:DateTime.parse(DateTime.DateTimeFormatType.LongDateTime, dateString));
				alarm.setAlarmType(pc.readInt());
				alarm.setIntervalInDays(pc.readInt());
				alarm.setUseSound(pc.readInt()==1);
				alarm.setUseVibrate(pc.readInt()==1);
				alarm.setSoundUri(pc.readParcelable(Uri.class.getClassLoader()));
				return alarm;
			}

			@Override
			public Alarm[] newArray(int size) {
				return new Alarm[size];
			}
		};

}
