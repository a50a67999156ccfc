/*
 * Pairs an alarm id with the Intent URI string that AlarmDBAdapter stores, so AlarmService can
 * rebuild the PendingIntent to cancel it.
 */
package com.solsazo.chorechecklistalarm;

public class AlarmItem {
	private int alarmId;
	private String alarmUri;
	
	public AlarmItem(int alarmId, String alarmUri){
		this.alarmId = alarmId;
		this.alarmUri = alarmUri;
	}
	public int getAlarmId() {
		return alarmId;
	}
	public void setAlarmId(int alarmId) {
		this.alarmId = alarmId;
	}
	public String getAlarmUri() {
		return alarmUri;
	}
	public void setAlarmUri(String alarmUri) {
		this.alarmUri = alarmUri;
	}
	
}
