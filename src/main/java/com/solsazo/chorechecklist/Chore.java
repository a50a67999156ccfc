/*
 * Models a checklist chore: its scheduling dates, progress, routine, reminder settings and
 * location, plus the logic that works out its next due date and when its progress resets. Checking
 * a chore backs up finishedDate, dueDate and progress before marking it done, and records the
 * completion in the report store when that store exists; unchecking or undo deletes that report
 * and restores the backups. The public calculateDueDate methods pick a base date and a start date,
 * then the private overload steps forward by the routine's frequency, and vacation ranges are
 * skipped by restarting after them. fromXml/toXml and the Parcel pair move the same fields in and
 * out. fromXml dereferences the routine, so setRoutine must be called first.
 */
package com.solsazo.chorechecklist;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.solsazo.common.DateTime;
import com.solsazo.common.Item;
import com.solsazo.common.Utility;
import com.solsazo.services.CommonXmlFormatConstants;

import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class Chore extends Item {
	private String localId;
	private String note;
	private String dayPattern;
	private DateTime finishedDate;
	/**
	 * Copy of finishedDate taken on each check; unchecking or undo restores it, or null when there
	 * was none.
	 */
	private DateTime finishedDateBackup;
	private DateTime dueDate;
	private DateTime dueDateBackup;
	/**
	 * Due date calculation keeps moving until it is strictly after this date.
	 */
	private DateTime skippedDueDate;
	private DateTime startDate;
	private DateTime endDate;
	/**
	 * Only exactly 100 counts as done in isDone; a non-manual check sets 100 and resetProgress
	 * sets 0.
	 */
	private int progress;
	private int progressBackup;
	private Routine routine;

	private boolean reminderEnabled;
	private int reminderHour;
	private int reminderMinute;
	private int reminderDuration;

	private boolean reminderNotificationBar=true;
	private boolean reminderSound;
	private boolean reminderVibrate;
	private Uri reminderSoundUri;

	/**
	 * Chooses the base for the next due date: true counts from the current dueDate, false from
	 * finishedDate.
	 */
	private boolean calculateFromDueDate=true;

	private Attribute location;

	/**
	 * Selects the week rule in getNextDueDate: 1-4 the nth occurrence of the pattern's first set
	 * day, 5 its last occurrence, 6 the last day of the month; 0 or less uses plain date
	 * arithmetic.
	 */
	private int weekNumber=0;
	/**
	 * One-based month for the yearly week rule; every use subtracts 1 before getFirstDayOfMonth,
	 * so March is passed as 2.
	 */
	private int monthNumber=0;

	private int priority=0;

	private ChoreChecklistHelper helper;
	private boolean manualChecked = false;
	/**
	 * Stays null in the lite version, so every report write is guarded by a null check.
	 */
	private ReportDBAdapter reportDBAdapter;

	/**
	 * Shared by every chore; 0 resets an every-day chore at midnight, any other value resets it at
	 * that hour.
	 */
	public static int resetProgressHour = 0;

	/**
	 * Builds the report adapter from the application singleton only when not running as the lite
	 * version.
	 */
	public Chore(){
		ChoreChecklistApplication app = (ChoreChecklistApplication)ChoreChecklistApplication.getInstance();
		if(!ChoreChecklistApplication.isLiteVersion){
			reportDBAdapter = new ReportDBAdapter(app.getApplicationContext());
		}
	}

	public String getLocalId() {
		return localId;
	}
	public void setLocalId(String localId) {
		this.localId = localId;
	}
	public String getNote() {
		return note;
	}
	public void setNote(String note) {
		this.note = note;
	}
	public String getDayPattern() {
		return dayPattern;
	}
	public void setDayPattern(String dayPattern) {
		this.dayPattern = dayPattern;
	}
	public DateTime getFinishedDate() {
		return finishedDate;
	}
	public void setFinishedDate(DateTime finishedDate) {
		this.finishedDate = finishedDate;
	}
	public DateTime getDueDate() {
		return dueDate;
	}
	public void setDueDate(DateTime dueDate) {
		this.dueDate = dueDate;
	}
	public DateTime getSkippedDueDate() {
		return skippedDueDate;
	}
	public void setSkippedDueDate(DateTime skippedDueDate) {
		this.skippedDueDate = skippedDueDate;
	}
	public DateTime getStartDate() {
		return startDate;
	}
	public void setStartDate(DateTime startDate) {
		this.startDate = startDate;
	}
	public DateTime getEndDate() {
		return endDate;
	}
	public void setEndDate(DateTime endDate) {
		this.endDate = endDate;
	}
	public int getProgress() {
		return progress;
	}
	public void setProgress(int progress) {
		this.progress = progress;
	}
	public Routine getRoutine() {
		return routine;
	}
	public void setRoutine(Routine routine) {
		this.routine = routine;
	}
	public boolean isReminderNotificationBar() {
		return reminderNotificationBar;
	}

	public boolean isReminderSound() {
		return reminderSound;
	}
	public boolean isReminderVibrate() {
		return reminderVibrate;
	}
	public Uri getReminderSoundUri() {
		return reminderSoundUri;
	}
	public boolean isCalculateFromDueDate() {
		return calculateFromDueDate;
	}
	public void setReminderNotificationBar(boolean reminderNotificationBar) {
		this.reminderNotificationBar = reminderNotificationBar;
	}

	public void setReminderSound(boolean reminderSound) {
		this.reminderSound = reminderSound;
	}
	public void setReminderSoundUri(Uri reminderSoundUri) {
		this.reminderSoundUri = reminderSoundUri;
	}
	public void setReminderVibrate(boolean reminderVibrate) {
		this.reminderVibrate = reminderVibrate;
	}

	public Attribute getLocation() {
		return location;
	}
	public void setLocation(Attribute location) {
		this.location = location;
	}

	public int getWeekNumber() {
		return weekNumber;
	}
	public void setWeekNumber(int weekNumber) {
		this.weekNumber = weekNumber;
	}
	public int getMonthNumber() {
		return monthNumber;
	}
	public void setMonthNumber(int monthNumber) {
		this.monthNumber = monthNumber;
	}
	public int getPriority() {
		return priority;
	}
	public void setPriority(int priority) {
		this.priority = priority;
	}

	public ChoreChecklistHelper getHelper() {
		return helper;
	}

	public void setHelper(ChoreChecklistHelper helper) {
		this.helper = helper;
	}

	public boolean isManualChecked() {
		return manualChecked;
	}

	public void setManualChecked(boolean manualChecked) {
		this.manualChecked = manualChecked;
	}

	/**
	 * Chains to the no-argument constructor first so the report adapter is set up before the name
	 * and note.
	 */
	public Chore(String name, String note){
		this();
		this.setName(name);
		this.setNote(note);
	}

	public void checkChore(boolean isChecked, DateTime checkDate){
		checkChore(isChecked, checkDate, false);
	}

	/**
	 * Checking stores backups, sets finishedDate and writes a report; unchecking deletes the
	 * report and restores the backups. Each check overwrites the backups, so only the most recent
	 * check can be reverted.
	 */
	public void checkChore(boolean isChecked, DateTime checkDate, boolean isManualChecked){
		if(isChecked){
			if(this.finishedDate != null){
				this.finishedDateBackup =  new DateTime(this.finishedDate.getDate());
			}
			if(this.dueDate != null){
				this.dueDateBackup = new DateTime(this.dueDate.getDate());
			}
			this.progressBackup = this.progress;

			// For daily routines the day comes from checkDate but the hour and minute from the
			// current clock, seconds 0; resetProgress compares finishedDate with the reset hour to
			// the minute.
			if(this.routine!=null && this.routine.isDaily()==true){
				this.finishedDate = new DateTime(checkDate.getYear(), checkDate.getMonth(), checkDate.getDayOfMonth(), DateTime.now().getHourOfDay(), DateTime.now().getMinute(), 0);
			}else{
				// Other routines copy checkDate whole, time included.
				this.finishedDate = new DateTime(checkDate.getDate());
			}

			// A manual check keeps the current progress.
			if(!isManualChecked){
				this.progress = 100;
			}

			if(reportDBAdapter != null){
				if(!reportDBAdapter.isOpen()){
					reportDBAdapter.open();
				}
				// Insert or update report

				// A chore without due date is reported as due on the day it is done.
				DateTime reportDueDate = isManualChecked || this.dueDate == null ? checkDate : this.dueDate;
				// A return of -1 means no row was inserted, so the existing row for this chore and
				// due date is updated instead.
				if(reportDBAdapter.insert(this.getLocalId(), reportDueDate, checkDate)==-1){
					reportDBAdapter.update(this.getLocalId(), reportDueDate, checkDate);
				}
				reportDBAdapter.close();
			}
		}else{
			if(reportDBAdapter != null){
				if(!reportDBAdapter.isOpen()){
					reportDBAdapter.open();
				}
				// Delete report
				reportDBAdapter.deleteByCompletionDate(this.getLocalId(), this.finishedDate);
				reportDBAdapter.close();
			}

			if(this.finishedDateBackup != null){
				this.finishedDate = new DateTime(this.finishedDateBackup.getDate());
			}else{
				this.finishedDate = null;
			}

			// Without a backup the current dueDate is kept, not cleared.
			if(this.dueDateBackup != null){
				this.dueDate = new DateTime(this.dueDateBackup.getDate());
			}

			// With no prior check, progressBackup is 0, so progress drops to 0.
			this.progress = this.progressBackup;
		}

	}

	/**
	 * Same restore as the unchecking branch of checkChore, without recording anything new.
	 */
	public void undo(){
		if(reportDBAdapter != null){
			if(!reportDBAdapter.isOpen()){
				reportDBAdapter.open();
			}
			// Delete report
			reportDBAdapter.deleteByCompletionDate(this.getLocalId(), this.finishedDate);
			reportDBAdapter.close();
		}

		if(this.finishedDateBackup != null){
			this.finishedDate = new DateTime(this.finishedDateBackup.getDate());
		}else{
			this.finishedDate = null;
		}

		if(this.dueDateBackup != null){
			this.dueDate = new DateTime(this.dueDateBackup.getDate());
		}

		this.progress = this.progressBackup;
	}

	public boolean isReminderEnabled() {
		return reminderEnabled;
	}

	public void setReminderEnabled(boolean reminderEnabled) {
		this.reminderEnabled = reminderEnabled;
	}

	public int getReminderHour() {
		return reminderHour;
	}

	public void setReminderHour(int reminderHour) {
		this.reminderHour = reminderHour;
	}

	public int getReminderMinute() {
		return reminderMinute;
	}

	public void setReminderMinute(int reminderMinute) {
		this.reminderMinute = reminderMinute;
	}

	public int getReminderDuration() {
		return reminderDuration;
	}

	public void setReminderDuration(int reminderDuration) {
		this.reminderDuration = reminderDuration;
	}

	public void setCalculateFromDueDate(boolean calculateFromDueDate) {
		this.calculateFromDueDate = calculateFromDueDate;
	}

	public boolean isDone(){
		if(this.progress == 100){
			return true;
		}
		return false;
	}

	/**
	 * No routine, or a frequency of zero or less, means the chore never repeats.
	 */
	public boolean isOneTimeChore(){
		if(this.routine == null || this.routine.getFrequencyNumber() <= 0){
			return true;
		}
		return false;
	}

	/**
	 * Works on a copy of dueDate. A reminderDuration of zero or less keeps the due day and sets
	 * reminderHour:reminderMinute; otherwise it moves back that many minutes, so a due time of
	 * 10:00 with 30 gives 9:30.
	 */
	public DateTime getAlarmTime(){
		if(this.dueDate == null){
			return null;
		}

		DateTime alarmTime = new DateTime(this.dueDate.getDate());

		if(this.getReminderDuration() <= 0){ // At exact date.
			alarmTime.setTime(this.getReminderHour(), this.getReminderMinute());
		}else{
			alarmTime.addMinutes(this.getReminderDuration() * -1);
		}

		return alarmTime;
	}

	/**
	 * Returns the formatted alarm time plus one trailing space, or an empty string when reminders
	 * are off, there is no due date, or the alarm day is before today.
	 */
	public String getAlarmTimeString(){
		String dateString = "";
		DateTime time = this.getAlarmTime();

		if(this.isReminderEnabled() && time != null && !time.before(DateTime.today(), true)){
			dateString = DateTime.formatTime(true, time);
		}

		// Also covers formatTime returning null, so the caller never gets null.
		if(dateString != null && !dateString.equalsIgnoreCase("")){
			dateString += " ";
		}else{
			dateString = "";
		}

		return dateString;
	}

	/**
	 * The id depends only on the alarm time; a chore with no due date gets 0.
	 */
	public int getAlarmId() {
		// Alarm id is taken from the alarm time
		DateTime dateTime = this.getAlarmTime();

		if(dateTime != null){
			return dateTime.getDateTimeId(false);
		}
		return 0;
	}

	/**
	 * Attributes are read in an order that matters: startDate, endDate, skippedDueDate, dayPattern
	 * and finishedDate must be set before a daily routine recalculates dueDate. The name attribute
	 * must be present, and numeric attributes that do not parse throw NumberFormatException.
	 */
	@Override
	public void fromXml(Node node) {
		NamedNodeMap nodeMap = node.getAttributes();

		// A missing id, or the literal text null, gets a fresh random UUID so the local id is
		// never empty.
		if(nodeMap.getNamedItem("id")!=null && !nodeMap.getNamedItem("id").getNodeValue().equalsIgnoreCase("null")){
			this.setLocalId(nodeMap.getNamedItem("id").getNodeValue());
		}else{
			this.setLocalId(UUID.randomUUID().toString());
		}

		if(nodeMap.getNamedItem(CommonXmlFormatConstants.ServerID)!=null && !nodeMap.getNamedItem(CommonXmlFormatConstants.ServerID).getNodeValue().equalsIgnoreCase("null")){
			this.setId(nodeMap.getNamedItem(CommonXmlFormatConstants.ServerID).getNodeValue());
		}

		this.setName(Utility.HtmlDecode(nodeMap.getNamedItem("name").getNodeValue()));

		if((nodeMap.getNamedItem("note")!=null)){
			this.setNote(Utility.HtmlDecode(nodeMap.getNamedItem("note").getNodeValue()));
		}
		
		if(nodeMap.getNamedItem("finishedDate") != null){
			// Dates may be stored in either the long date or long date-time form; isLongDate picks
			// the parser, always in the US locale.
			this.setFinishedDate(DateTime.parse(DateTime.isLongDate(nodeMap.getNamedItem("finishedDate").getNodeValue()) ? 
					DateTime.DateTimeFormatType.LongDate : DateTime.DateTimeFormatType.LongDateTime, 
					nodeMap.getNamedItem("finishedDate").getNodeValue(),
					java.util.Locale.US));
		}

		if((nodeMap.getNamedItem("dayPattern")!=null)){
			this.setDayPattern(nodeMap.getNamedItem("dayPattern").getNodeValue());
		}

		if(nodeMap.getNamedItem("skippedDueDate")!=null){
			this.setSkippedDueDate(DateTime.parse(DateTime.isLongDate(nodeMap.getNamedItem("skippedDueDate").getNodeValue()) ? 
					DateTime.DateTimeFormatType.LongDate : DateTime.DateTimeFormatType.LongDateTime,
					nodeMap.getNamedItem("skippedDueDate").getNodeValue(),
					java.util.Locale.US));
		}

		if(nodeMap.getNamedItem("startDate")!=null){
			this.setStartDate(DateTime.parse(DateTime.isLongDate(nodeMap.getNamedItem("startDate").getNodeValue()) ? 
					DateTime.DateTimeFormatType.LongDate : DateTime.DateTimeFormatType.LongDateTime,
					nodeMap.getNamedItem("startDate").getNodeValue(),
					java.util.Locale.US));
		}
		if(nodeMap.getNamedItem("endDate")!=null){
			this.setEndDate(DateTime.parse(DateTime.isLongDate(nodeMap.getNamedItem("endDate").getNodeValue()) ? 
					DateTime.DateTimeFormatType.LongDate : DateTime.DateTimeFormatType.LongDateTime,
					nodeMap.getNamedItem("endDate").getNodeValue(),
					java.util.Locale.US));
		}

		// Only one year is added, so an end date more than a year in the past stays in the past.
		if(endDate != null && endDate.before(DateTime.today(), true) && startDate != null){
			// Move a passed start and end date forward by one year
			startDate.addYears(1);
			this.setStartDate(startDate);
			endDate.addYears(1);
			this.setEndDate(endDate);
		}

		if(nodeMap.getNamedItem("weekNumber")!=null){
			this.setWeekNumber(Integer.parseInt((nodeMap.getNamedItem("weekNumber").getNodeValue())));
		}

		if(nodeMap.getNamedItem("monthNumber")!=null){
			this.setMonthNumber(Integer.parseInt((nodeMap.getNamedItem("monthNumber").getNodeValue())));
		}

		if(nodeMap.getNamedItem("calculateFromDueDate")!=null){
			this.setCalculateFromDueDate(Boolean.parseBoolean(nodeMap.getNamedItem("calculateFromDueDate").getNodeValue()));
		}

		if(nodeMap.getNamedItem("dueDate")!=null){
			this.setDueDate(DateTime.parse(DateTime.isLongDate(nodeMap.getNamedItem("dueDate").getNodeValue()) ? 
					DateTime.DateTimeFormatType.LongDate : DateTime.DateTimeFormatType.LongDateTime,
					nodeMap.getNamedItem("dueDate").getNodeValue(),
					java.util.Locale.US));
		}

		// A daily routine always replaces the stored dueDate with a freshly calculated one.
		if(this.routine.isDaily()){
			this.calculateDueDate();
		}

		if((nodeMap.getNamedItem("progress")!=null)){
			this.setProgress(Integer.parseInt((nodeMap.getNamedItem("progress").getNodeValue())));
		}

		if((nodeMap.getNamedItem("priority")!=null)){
			this.setPriority(Integer.parseInt((nodeMap.getNamedItem("priority").getNodeValue())));
		}

		if((nodeMap.getNamedItem("reminderEnabled")!=null)){
			this.setReminderEnabled(Boolean.parseBoolean((nodeMap.getNamedItem("reminderEnabled").getNodeValue())));
		}

		if((nodeMap.getNamedItem("reminderHour")!=null)){
			this.setReminderHour(Integer.parseInt((nodeMap.getNamedItem("reminderHour").getNodeValue())));
		}

		if((nodeMap.getNamedItem("reminderMinute")!=null)){
			this.setReminderMinute(Integer.parseInt((nodeMap.getNamedItem("reminderMinute").getNodeValue())));
		}

		if((nodeMap.getNamedItem("reminderDuration")!=null)){
			this.setReminderDuration(Integer.parseInt((nodeMap.getNamedItem("reminderDuration").getNodeValue())));
		}

		if((nodeMap.getNamedItem("reminderNotificationBar")!=null)){
			this.setReminderNotificationBar(Boolean.parseBoolean(nodeMap.getNamedItem("reminderNotificationBar").getNodeValue()));
		}

		if((nodeMap.getNamedItem("reminderSound")!=null)){
			this.setReminderSound(Boolean.parseBoolean(nodeMap.getNamedItem("reminderSound").getNodeValue()));
		}

		if((nodeMap.getNamedItem("reminderVibrate")!=null)){
			this.setReminderVibrate(Boolean.parseBoolean(nodeMap.getNamedItem("reminderVibrate").getNodeValue()));
		}

		if((nodeMap.getNamedItem("reminderSoundUri")!=null)){
			this.setReminderSoundUri(Uri.parse(nodeMap.getNamedItem("reminderSoundUri").getNodeValue()));
		}

                ChoreChecklistApplication app = (ChoreChecklistApplication)ChoreChecklistApplication.getInstance();
		// An unknown location name falls back to the first location in the list.
		if(nodeMap.getNamedItem("location")!=null && !nodeMap.getNamedItem("location").getNodeValue().equalsIgnoreCase("null")){
			String locationName = Utility.HtmlDecode(nodeMap.getNamedItem("location").getNodeValue());
			this.setLocation(findAttribute(app.getLocations(), locationName));
		}
	}

	/**
	 * Matches names case-insensitively and returns the first match. A null name or no match
	 * returns element 0, so an empty list throws IndexOutOfBoundsException.
	 */
	public Attribute findAttribute(ArrayList<Attribute> attributeList, String attributeName){
		Attribute attribute = null;

		if(attributeName != null){
			for(Attribute attributeInList : attributeList){
				if(attributeInList.getName().equalsIgnoreCase(attributeName)){
					attribute = attributeInList;
					break;
				}
			}
		}

		if(attribute == null){
			attribute = attributeList.get(0); // Uncategorized item
		}
		
		return attribute;
	}

	public void calculateDueDate(){
		this.calculateDueDate(false);
	}

	/**
	 * Steps dueDate back to the last occurrence before today, then recalculates with ignoredOnce
	 * set. The finished-after-previous test is then skipped, and the vacation loop can move the
	 * date past the vacation.
	 */
	public void calculateDueDateForVacation(){
		if(this.routine.getFrequencyNumber() <= 0){ // Is a one time chore.
			return;
		}

		// Step the due date back until it lies before today,
		// so the vacation dates can be skipped from there.
                if(this.dueDate != null){
                    DateTime startDate = this.getPreviousDueDate(this.dueDate);
                    // Compares by date only; the loop stops at the first occurrence strictly
                    // before today.
                    while (!startDate.before(DateTime.today(), true)) {
                            startDate = this.getPreviousDueDate(startDate);
                    }
                    this.dueDate = startDate;
                }

		this.calculateDueDate(true);
	}

	/**
	 * One-time chores keep their due date unchanged. The base date is copied so the private
	 * overload can mutate it. If the chosen base is null, stepping starts from startDate itself.
	 */
	public void calculateDueDate(boolean ignoredOnce){
		if(this.routine.getFrequencyNumber() <= 0){ // Is a one time chore.
			return;
		}

		DateTime previousDueDate = null;

		if(this.isCalculateFromDueDate()){
			if(this.dueDate != null){
				previousDueDate = new DateTime(this.dueDate.getDate());
			}
		}else{
			if(this.finishedDate != null){
				previousDueDate = new DateTime(this.finishedDate.getDate());
			}
		}

		// We don't want to calculate for past dates.
		// So we always start from today or start date if it is after today. 
		// (In case if we delay a chore to the starting date.)
		DateTime startDate = // We don't want to change existing value of this.startDate.
				this.startDate != null && this.startDate.after(DateTime.today(), true)
				? new DateTime(this.startDate.getDate())
				: DateTime.today();

		DateTime dueDate = calculateDueDate(ignoredOnce, previousDueDate, startDate);

		if(this.routine.hasVacationDate()){
			// Check vacation date to skip those dates.
			while (!dueDate.before(this.routine.getVacationStartDate(), true) && !dueDate.after(this.routine.getVacationEndDate(), true)) {
				startDate = new DateTime(this.routine.getVacationEndDate().getDate());
				if(this.routine.isDaily()){
					startDate.addDays(1);
				}
				// Then we need to recalculate dueDate from start date.
				dueDate = calculateDueDate(ignoredOnce, dueDate, startDate);
			}
		}

		this.dueDate = new DateTime(dueDate.getDate());
	}

	/**
	 * For non-daily routines, previousDueDate is advanced in place and returned. Daily routines
	 * build a new date from startDate and ignore previousDueDate and ignoredOnce.
	 */
	private DateTime calculateDueDate(boolean ignoredOnce, DateTime previousDueDate, DateTime startDate){
		if(!this.routine.isDaily()){
			// Keeps stepping forward one interval until the date lies after the start date and
			// past the skipped due date. Unless ignoredOnce is set, the chore must also not be
			// finished after the occurrence before it. A null previous date starts from startDate
			// itself. The end date takes no part here: a date past it makes isInactiveChore true.
			while (previousDueDate == null
					|| !previousDueDate.after(startDate, true)
					|| (this.weekNumber > 0 && previousDueDate.before(startDate, true))
					|| (this.isFinishedAfterPreviousDueDate(previousDueDate) && !ignoredOnce)
					|| (this.skippedDueDate != null && !previousDueDate.after(this.skippedDueDate, true))
					) {

				if(previousDueDate == null){
					previousDueDate = new DateTime(startDate.getDate());
				}

				int interval = this.routine.getFrequencyNumber();
				if(interval > 0 && this.routine.getFrequencyType() != null){
					switch (this.routine.getFrequencyType()) {
					case Daily:
						previousDueDate.addDays(interval);
						break;
					case Weekly:
						previousDueDate.addWeeks(interval);
						break;
					case Monthly:
						if(this.weekNumber <= 0){ // Using date number
							previousDueDate.addMonths(interval);
						}else{ // Exception case: using week number and day of week of a certain month.
							// Starts from the first of previousDueDate's month and takes that
							// month's week-rule date, moving the month by the interval until the
							// candidate is strictly after previousDueDate. A date that is itself
							// the current candidate therefore moves to the next interval's month.
							DateTime monthDate = DateTime.getFirstDayOfMonth(previousDueDate.getYear(), previousDueDate.getMonth());
							DateTime exceptionDueDate = new DateTime(previousDueDate.getDate());

							while(!exceptionDueDate.after(previousDueDate, true)){
								exceptionDueDate = this.getNextDueDate(monthDate, this.weekNumber, this.dayPattern);
								monthDate.addMonths(interval);
							}
							// Set value back
							previousDueDate = new DateTime(exceptionDueDate.getDate());
						}
						break;
					case Yearly:
						if(this.weekNumber <= 0 || this.monthNumber <= 0){ // Using date number
							previousDueDate.addYears(interval);
						}else{ // Exception case: using week number and day of week of a certain month.
							// Uses the fixed monthNumber rather than previousDueDate's month,
							// stepping whole years by the interval.
							DateTime monthDate = DateTime.getFirstDayOfMonth(previousDueDate.getYear(), this.monthNumber - 1);
							DateTime exceptionDueDate = new DateTime(previousDueDate.getDate());

							while(!exceptionDueDate.after(previousDueDate, true)){
								exceptionDueDate = this.getNextDueDate(monthDate, this.weekNumber, this.dayPattern);
								monthDate.addYears(interval);
							}
							// Set value back
							previousDueDate = new DateTime(exceptionDueDate.getDate());
						}
						break;
					default:
						break;
					}
				}
			}
		}else{
			// Daily routine has different way to calculate due date.
			DateTime nextDueDate = new DateTime(startDate.getDate());
			// When endDate is set and not after the start, startDate is returned as it is.
			if( this.endDate == null || this.endDate.after(nextDueDate, true)){
				if(this.dayPattern != null && !this.dayPattern.equalsIgnoreCase("")){
					// Steps back a day so the first pass of the loop can land on startDate itself.
					nextDueDate.addDays(-1);
					while (nextDueDate.before(startDate, true)
							|| (nextDueDate.isSame(startDate, true) && (this.finishedDate != null && this.finishedDate.isSame(nextDueDate, true)))
							|| (this.skippedDueDate != null && !nextDueDate.after(this.skippedDueDate, true))) {
						// Repeat by day pattern - Duplicate day pattern because it looks like 1110001,
						// and not set the end date we need to go to next week.
						int dayOfWeek = nextDueDate.getDayOfWeek();
						String dayPattern = this.dayPattern + this.dayPattern;
						for(int i=dayOfWeek; i < dayOfWeek + 7; i++){
							if(dayPattern.substring(i, i + 1).equalsIgnoreCase("1")){
								nextDueDate.addDays(i - dayOfWeek + 1);
								break;
							}
						}
					}
				}else{
					// With no pattern every day is due: today, or tomorrow if it was already
					// finished today.
					if(this.finishedDate != null && this.finishedDate.isSame(startDate, true)){
						// Add only 1 day if it is finished for today.
						nextDueDate.addDays(1);
					}

					// Lands on the day after a skipped due date that is not yet passed.
					if(this.skippedDueDate != null && !nextDueDate.after(this.skippedDueDate, true)){
						nextDueDate = new DateTime(this.skippedDueDate.getDate());
						nextDueDate.addDays(1);
					}
				}
			}
			return nextDueDate;
		}
		return previousDueDate;
	}

	/**
	 * Returns a date in monthDate's month, which must be the first of that month; only the first
	 * set day in dayPattern is used. Weeks 1-4 give the nth occurrence of that day, 5 the last
	 * occurrence and 6 the last day. Any other week number returns null.
	 */
	private DateTime getNextDueDate(DateTime monthDate, int weekNumber, String dayPattern){
		if(weekNumber < 5){
			int dayOfWeek = dayPattern.indexOf("1") + 1; // Because dayOfWeek is from 1 - 7
			DateTime exceptionDueDate = new DateTime(monthDate.getDate());
			int dayOfWeekOfMonthDay = monthDate.getDayOfWeek();

			// Example: the month starts on day 3, the target is day 5, week 2: add 5-3+7 = 9 days,
			// giving the 10th.
			if(dayOfWeek > dayOfWeekOfMonthDay){
				exceptionDueDate.addDays(dayOfWeek - dayOfWeekOfMonthDay + (weekNumber -1) * 7);
			}else if(dayOfWeek < dayOfWeekOfMonthDay){
				// Example: the month starts on day 3, the target is day 2, week 2: add 2+7-3+7 =
				// 13 days, giving the 14th.
				exceptionDueDate.addDays(dayOfWeek + 7 - dayOfWeekOfMonthDay + (weekNumber -1) * 7);
			}else{ // dayOfWeek == dayOfWeekOfMonthDay
				exceptionDueDate.addDays((weekNumber - 1) * 7);
			}
			return exceptionDueDate;
		}else if(weekNumber == 5){
			// The last week
			int dayOfWeek = dayPattern.indexOf("1") + 1; // Because dayOfWeek is from 1 - 7
			DateTime lastDayOfMonth = DateTime.getLastDayOfMonth(monthDate.getYear(), monthDate.getMonth());
			DateTime exceptionDueDate = new DateTime(lastDayOfMonth.getDate());
			int dayOfWeekOfLastDay = lastDayOfMonth.getDayOfWeek();

			// Example: the last day is day 4. Target day 6 moves back 6-4-7 = -5 days; target day
			// 2 moves back 2 days.
			if(dayOfWeek > dayOfWeekOfLastDay){
				exceptionDueDate.addDays(dayOfWeek - dayOfWeekOfLastDay - 7);
			}else{
				exceptionDueDate.addDays(dayOfWeek - dayOfWeekOfLastDay);
			}
			return exceptionDueDate;
		}else if(weekNumber == 6){
			// The last day
			return DateTime.getLastDayOfMonth(monthDate.getYear(), monthDate.getMonth());
		}
		return null;
	}

	/**
	 * True when the chore was finished strictly after, by date, the occurrence before dueDate. The
	 * forward loop then keeps stepping, so a chore already done this interval moves to the next
	 * one.
	 */
	private boolean isFinishedAfterPreviousDueDate(DateTime dueDate){
		DateTime previousDueDate = this.getPreviousDueDate(dueDate);
		if(this.finishedDate != null && this.finishedDate.after(previousDueDate, true)){
			return true;
		}
		return false;
	}

	/**
	 * Moves one interval back on a copy. A daily frequency with a partial day pattern ignores the
	 * interval and moves to the previous set day in the pattern.
	 */
	private DateTime getPreviousDueDate(DateTime dueDate){
		DateTime previousDueDate = new DateTime(dueDate.getDate());

		int interval = this.routine.getFrequencyNumber();
		if(interval > 0 && this.routine.getFrequencyType() != null){
			switch (this.routine.getFrequencyType()) {
			case Daily:
				if(this.dayPattern != null && !this.dayPattern.equalsIgnoreCase("") && !this.dayPattern.equalsIgnoreCase("1111111")){
					// Repeat by day pattern - Duplicate day pattern e.g. 1010001,
					// because of pass due date we need to go back to previous week
					int count = 0;
					while (count < 1) {
						int dayOfWeek = previousDueDate.getDayOfWeek();
						String dayPattern = this.dayPattern + this.dayPattern;
						// Scans the doubled pattern backwards from the day before today's slot in
						// its second copy. Example: pattern 1010001 on day 3 finds i = 8 and adds
						// 8-3-7 = -2 days, giving day 1.
						for(int i=dayOfWeek + 6; i >= 1; i--){
							if(dayPattern.substring(i - 1, i).equalsIgnoreCase("1")){
								previousDueDate.addDays(i - dayOfWeek - 7);
								count += 1;
								break;
							}
						}
					}
				}else{
					previousDueDate.addDays(interval * -1);
				}
				break;
			case Weekly:
				previousDueDate.addWeeks(interval * -1);
				break;
			case Monthly:
				if(this.weekNumber <= 0){
					previousDueDate.addMonths(interval * -1);
				}else{// Exception case: using week number and day of week of a certain month.
					// Steps back the interval, then replaces the date with that month's week-rule
					// date, so the result keeps the nth-weekday rule.
					previousDueDate.addMonths(interval * -1);
					DateTime monthDate = DateTime.getFirstDayOfMonth(previousDueDate.getYear(), previousDueDate.getMonth());
					previousDueDate = this.getNextDueDate(monthDate, this.weekNumber, this.dayPattern);
				}
				break;
			case Yearly:
				if(this.weekNumber <= 0 || this.monthNumber <= 0){
					previousDueDate.addYears(interval * -1);
				}else{// Exception case: using week number and day of week of a certain month.
					previousDueDate.addYears(interval * -1);
					DateTime monthDate = DateTime.getFirstDayOfMonth(previousDueDate.getYear(), this.monthNumber - 1);
					previousDueDate = this.getNextDueDate(monthDate, this.weekNumber, this.dayPattern);
				}
				break;
			}
		}
		return previousDueDate;
	}

	/**
	 * Values are single-quoted, and each attribute opens by closing the previous value's quote;
	 * the final append closes the last one. Besides building text, this may assign a new local id
	 * and may calculate a missing dueDate, which needs the routine to be set. Dates are always
	 * written in the long date-time form, in the US locale.
	 */
	@Override
	public String toXml() {
		StringBuilder xmlBuilder = new StringBuilder();
		xmlBuilder.append("\t\t<chore ");
		if(this.getId()!=null){
			xmlBuilder.append(CommonXmlFormatConstants.ServerID + "='");
			xmlBuilder.append(this.getId());
			xmlBuilder.append("' ");
		}

		if(this.getLocalId() == null || this.getLocalId().equalsIgnoreCase("") || this.getLocalId().equalsIgnoreCase("null")){
			this.setLocalId(UUID.randomUUID().toString());
		}
		xmlBuilder.append(" id='");
		xmlBuilder.append(this.getLocalId());

		xmlBuilder.append("' name='");
		xmlBuilder.append(Utility.HtmlEncode(this.getName()));

		if(this.getNote()!=null && !this.getNote().equalsIgnoreCase("")){
			xmlBuilder.append("' note='");
			xmlBuilder.append(Utility.HtmlEncode(this.getNote()));
		}

		if(this.getDayPattern()!=null && !this.getDayPattern().equalsIgnoreCase("")){
			xmlBuilder.append("' dayPattern='");
			xmlBuilder.append(Utility.HtmlEncode(this.getDayPattern()));
		}

		if(this.getFinishedDate()!=null){
			xmlBuilder.append("' finishedDate='");
			xmlBuilder.append(DateTime.format(DateTime.DateTimeFormatType.LongDateTime, this.getFinishedDate(), java.util.Locale.US));
		}

		if(this.getSkippedDueDate()!=null){
			xmlBuilder.append("' skippedDueDate='");
			xmlBuilder.append(DateTime.format(DateTime.DateTimeFormatType.LongDateTime, this.getSkippedDueDate(), java.util.Locale.US));
		}

		if(this.getStartDate()!=null){
			xmlBuilder.append("' startDate='");
			xmlBuilder.append(DateTime.format(DateTime.DateTimeFormatType.LongDateTime, this.getStartDate(), java.util.Locale.US));
		}

		if(this.getEndDate()!=null){
			xmlBuilder.append("' endDate='");
			xmlBuilder.append(DateTime.format(DateTime.DateTimeFormatType.LongDateTime, this.getEndDate(), java.util.Locale.US));
		}

		if(this.getWeekNumber()>0){
			xmlBuilder.append("' weekNumber='");
			xmlBuilder.append(Integer.toString(this.getWeekNumber()));
		}

		if(this.getMonthNumber()>0){
			xmlBuilder.append("' monthNumber='");
			xmlBuilder.append(Integer.toString(this.getMonthNumber()));
		}

		// Gives a repeating chore without a due date one before saving; a one-time chore keeps
		// none and omits the attribute.
		if(this.getDueDate() == null){
			calculateDueDate();
		}

		if(this.getDueDate()!=null){
			xmlBuilder.append("' dueDate='");
			xmlBuilder.append(DateTime.format(DateTime.DateTimeFormatType.LongDateTime, this.getDueDate(), java.util.Locale.US));
		}

		xmlBuilder.append("' progress='");
		xmlBuilder.append(Integer.toString(this.getProgress()));

		xmlBuilder.append("' priority='");
		xmlBuilder.append(Integer.toString(this.getPriority()));

		xmlBuilder.append("' reminderEnabled='");
		xmlBuilder.append(this.isReminderEnabled());

		xmlBuilder.append("' reminderHour='");
		xmlBuilder.append(Integer.toString(this.getReminderHour()));

		xmlBuilder.append("' reminderMinute='");
		xmlBuilder.append(Integer.toString(this.getReminderMinute()));

		xmlBuilder.append("' reminderDuration='");
		xmlBuilder.append(Integer.toString(this.getReminderDuration()));

		xmlBuilder.append("' reminderNotificationBar='");
		xmlBuilder.append(this.isReminderNotificationBar());

		xmlBuilder.append("' reminderSound='");
		xmlBuilder.append(this.isReminderSound());

		xmlBuilder.append("' reminderVibrate='");
		xmlBuilder.append(this.isReminderVibrate());

		if(this.getReminderSoundUri()!=null){
			xmlBuilder.append("' reminderSoundUri='");
			xmlBuilder.append(this.getReminderSoundUri().toString());
		}

		xmlBuilder.append("' calculateFromDueDate='");
		xmlBuilder.append(this.isCalculateFromDueDate());

		if(this.getLocation()!=null){
			xmlBuilder.append("' location='");
			xmlBuilder.append(Utility.HtmlEncode(this.getLocation().getName()));
		}

		xmlBuilder.append("'/>\n");
		return xmlBuilder.toString();
	}

	/**
	 * Writes must stay in the same order as the reads in CREATOR, which reads id, name and active
	 * first, as written by the parent. The backups, progressBackup, helper and manualChecked are
	 * not written, so undo on a recreated chore clears finishedDate and sets progress to 0.
	 */
	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		super.writeToParcel(parcel, flags);
		parcel.writeString(this.localId);
		parcel.writeString(this.note);
		parcel.writeString(this.dayPattern);
		// Null dates are written as empty strings; CREATOR turns an empty string back into null.
		parcel.writeString(this.finishedDate != null ? DateTime.format(DateTime.DateTimeFormatType.LongDateTime, this.finishedDate) : "");
		parcel.writeString(this.skippedDueDate != null ? DateTime.format(DateTime.DateTimeFormatType.LongDateTime, this.skippedDueDate) : "");
		parcel.writeString(this.dueDate != null ? DateTime.format(DateTime.DateTimeFormatType.LongDateTime, this.dueDate) : "");
		parcel.writeString(this.startDate != null ? DateTime.format(DateTime.DateTimeFormatType.LongDateTime, this.startDate) : "");
		parcel.writeString(this.endDate != null ? DateTime.format(DateTime.DateTimeFormatType.LongDateTime, this.endDate) : "");

		parcel.writeInt(this.weekNumber);
		parcel.writeInt(this.monthNumber);

		parcel.writeInt(this.progress);

		parcel.writeInt(this.priority);

		parcel.writeInt(this.reminderEnabled ? 1 : 0);
		parcel.writeInt(this.reminderHour);
		parcel.writeInt(this.reminderMinute);
		parcel.writeInt(this.reminderDuration);
		parcel.writeInt(this.reminderNotificationBar ? 1 : 0);
		parcel.writeInt(this.reminderSound ? 1 : 0);
		parcel.writeInt(this.reminderVibrate ? 1 : 0);
		parcel.writeParcelable(this.reminderSoundUri, flags);

		parcel.writeInt(this.calculateFromDueDate ? 1 : 0);

		parcel.writeParcelable(this.location, flags);
		parcel.writeParcelable(this.routine, flags);
	}

	public static final Parcelable.Creator<Chore> CREATOR = new Parcelable.Creator<Chore>() {
		@Override
		public Chore createFromParcel(Parcel parcel) {
			// Uses the no-argument constructor, so a recreated chore gets its own report adapter.
			Chore chore = new Chore();
			chore.setId(parcel.readString());
			chore.setName(parcel.readString());
			chore.setActive(parcel.readInt() == 1 ? true : false);
			chore.setLocalId(parcel.readString());
			chore.setNote(parcel.readString());
			chore.setDayPattern(parcel.readString());
			String finishedDate = parcel.readString();
			chore.setFinishedDate(finishedDate.equalsIgnoreCase("") ? null : DateTime.parse(DateTime.DateTimeFormatType.LongDateTime, finishedDate));
			String skippedDueDate = parcel.readString();
			chore.setSkippedDueDate(skippedDueDate.equalsIgnoreCase("") ? null : DateTime.parse(DateTime.DateTimeFormatType.LongDateTime, skippedDueDate));
			String dueDate = parcel.readString();
			chore.setDueDate(dueDate.equalsIgnoreCase("") ? null : DateTime.parse(DateTime.DateTimeFormatType.LongDateTime, dueDate));
			String startDate = parcel.readString();
			chore.setStartDate(startDate.equalsIgnoreCase("") ? null : DateTime.parse(DateTime.DateTimeFormatType.LongDateTime, startDate));
			String endDate = parcel.readString();
			chore.setEndDate(endDate.equalsIgnoreCase("") ? null : DateTime.parse(DateTime.DateTimeFormatType.LongDateTime, endDate));

			chore.setWeekNumber(parcel.readInt());
			chore.setMonthNumber(parcel.readInt());

			chore.setProgress(parcel.readInt());

			chore.setPriority(parcel.readInt());

			chore.setReminderEnabled(parcel.readInt() == 1 ? true : false);
			chore.setReminderHour(parcel.readInt());
			chore.setReminderMinute(parcel.readInt());
			chore.setReminderDuration(parcel.readInt());
			chore.setReminderNotificationBar(parcel.readInt() == 1 ? true : false);
			chore.setReminderSound(parcel.readInt() == 1 ? true : false);
			chore.setReminderVibrate(parcel.readInt() == 1 ? true : false);
			chore.setReminderSoundUri((Uri)parcel.readParcelable(Uri.class.getClassLoader()));

			chore.setCalculateFromDueDate(parcel.readInt() == 1 ? true : false);

			chore.setLocation((Attribute)parcel.readParcelable(Attribute.class.getClassLoader()));
			chore.setRoutine((Routine)parcel.readParcelable(Routine.class.getClassLoader()));

			return chore;
		}

		@Override
		public Chore[] newArray(int size) {
			return new Chore[size];
		}
	};

	/**
	 * Copies references, so the DateTime, Uri and location objects are shared, and an in-place
	 * change such as addYears shows in both chores. The routine, server id, active flag, helper,
	 * manualChecked and the backups are not copied.
	 */
	public void clone(Chore item){
		this.setLocalId(item.getLocalId());
		this.setName(item.getName());
		this.setNote(item.getNote());

		this.setDayPattern(item.getDayPattern());

		this.setFinishedDate(item.getFinishedDate());
		this.setSkippedDueDate(item.getSkippedDueDate());
		this.setDueDate(item.getDueDate());
		this.setStartDate(item.getStartDate());
		this.setEndDate(item.getEndDate());
		this.setWeekNumber(item.getWeekNumber());
		this.setMonthNumber(item.getMonthNumber());
		this.setProgress(item.getProgress());
		this.setPriority(item.getPriority());
		this.setReminderEnabled(item.isReminderEnabled());
		this.setReminderHour(item.getReminderHour());
		this.setReminderMinute(item.getReminderMinute());
		this.setReminderDuration(item.getReminderDuration());
		this.setReminderNotificationBar(item.isReminderNotificationBar());
		this.setReminderSound(item.isReminderSound());
		this.setReminderVibrate(item.isReminderVibrate());
		this.setReminderSoundUri(item.getReminderSoundUri());

		this.setCalculateFromDueDate(item.isCalculateFromDueDate());

		this.setLocation(item.getLocation());
	}

	/**
	 * Does nothing unless a routine with a frequency type is set, the chore is done and
	 * finishedDate exists. A routine repeating every single day resets by the reset hour; other
	 * routines reset by their due dates, and dueDate must then be non-null.
	 */
	public void resetProgress(){
		if(this.routine == null){
			// Skip for a item with no routine.
			return;
		}
		if(this.finishedDate == null){
			return;
		}
		if(this.progress != 100){
			return;
		}
		if(this.routine.getFrequencyType() == null){
			return;
		}

		if(this.routine.getFrequencyType() == Routine.FrequencyType.Daily && this.routine.getFrequencyNumber() == 1){
			// Get today
			DateTime date = DateTime.today();

			// With no reset hour, anything finished on an earlier calendar day is reset.
			if(resetProgressHour == 0) {
				if(this.finishedDate.before(DateTime.today(), true)) {
					this.progress = 0;
				}
			}
			else {
				// Get today reset time
				DateTime todayResetTime = new DateTime(date.getYear(), date.getMonth(), date.getDayOfMonth(), resetProgressHour, 0, 0);
				// Example with reset hour 4: finished yesterday at 23:00 and now 03:00, today's
				// 04:00 is not yet reached and yesterday's 04:00 is before the finish, so the
				// chore stays done until 04:00.
				if (this.finishedDate.before(todayResetTime, false) && !DateTime.now().before(todayResetTime, false)) {
					this.progress = 0;
				}

				// Get yesterday reset date for the case that a chore is finished after midnight
				DateTime yesterday = DateTime.yesterday();
				DateTime yesterdayResetTime =
						new DateTime(yesterday.getYear(), yesterday.getMonth(), yesterday.getDayOfMonth(), resetProgressHour, 0, 0);
				if(this.finishedDate.before(yesterdayResetTime, false)){
					this.progress = 0;
				}
			}
		}else{
			// About half an interval before the due date
			DateTime secondPossibleDueDate = new DateTime(this.dueDate.getDate());
			switch (routine.getFrequencyType()) {
			case Daily:
				// The halfway point rounds up for odd counts: every 3 days gives 2 days before the
				// due date, every 4 days gives 2.
				int dueDays = this.routine.getFrequencyNumber() % 2 == 0 ? this.routine.getFrequencyNumber() / 2 : this.routine.getFrequencyNumber() / 2 + 1;
				secondPossibleDueDate.addDays(dueDays * -1);
				break;
			case Weekly:
				// Each week of interval counts as 3 days back.
				int weeklyDueDays = this.routine.getFrequencyNumber() * -1 * 3;
				secondPossibleDueDate.addDays(weeklyDueDays);
				break;
			case Monthly:
				if(this.routine.getFrequencyNumber()==1){
					secondPossibleDueDate.addWeeks(-2);
				}else{
					// Integer division runs before Math.round, so every 3 months gives 1 month
					// plus the 2 weeks added below, about 1.5 months.
					int dueMonths = Math.round(this.routine.getFrequencyNumber() / 2);
					secondPossibleDueDate.addMonths(dueMonths * -1);
					if (this.routine.getFrequencyNumber() % 2 != 0){
						secondPossibleDueDate.addWeeks(-2);
					} // Add 2 weeks
				}

				break;
			case Yearly:
				// Each year of interval counts as 6 months back.
				int yearlyDueMonths = this.routine.getFrequencyNumber() * -1 * 6;
				secondPossibleDueDate.addMonths(yearlyDueMonths);
				break;
			}


			// Previous due date, one full interval before the due date
			if(isCalculateFromDueDate()){
				DateTime possibleDueDate = new DateTime(this.dueDate.getDate());

				switch (routine.getFrequencyType()) {
				case Daily:
					possibleDueDate.addDays(this.routine.getFrequencyNumber() * -1);
					break;
				case Weekly:
					possibleDueDate.addWeeks(this.routine.getFrequencyNumber() * -1);
					break;
				case Monthly:
					possibleDueDate.addMonths(this.routine.getFrequencyNumber() * -1);
					break;
				case Yearly:
					possibleDueDate.addYears(this.routine.getFrequencyNumber() * -1);
					break;
				}

				// Reset when (1) the previous due date has passed and is after the finished date, OR
				// (2) the previous due date has passed, is not after the finished date and today is after the half interval date, OR
				// (3) today is after the due date.
				if((possibleDueDate.before(DateTime.today(), true) && (possibleDueDate.after(this.finishedDate, true)
						|| (!possibleDueDate.after(this.finishedDate, true) && DateTime.today().after(secondPossibleDueDate, true))))
						|| DateTime.today().after(this.dueDate, true)){
					this.progress = 0;
				}
			}else{
				// Counting from finishedDate, the reset happens once today is after the halfway
				// date.
				if(DateTime.today().after(secondPossibleDueDate, true)){
					this.progress = 0;
				}
			}
		}
	}

	/**
	 * True when the chore was last finished before the second occurrence preceding dueDate,
	 * meaning at least one whole occurrence was missed. Example weekly, due on the 15th: it steps
	 * back to the 8th and then the 1st, so a finish before the 1st returns true.
	 */
	public boolean skippedMultipleTimes(){
		if(this.routine == null){
			// Skip for a item with no routine.
			return false;
		}
		if(routine.getFrequencyType() == null){
			return false;
		}

		if(this.dueDate == null){
			return false;
		}

		DateTime previousDueDate = this.getPreviousDueDate(this.dueDate);

		if(this.routine.hasVacationDate()){
			// Skip vacation date
			int count = 0;
			// Only occurrences outside the vacation count, so the loop stops on the second
			// non-vacation occurrence before dueDate.
			while (count < 2) {
				if(previousDueDate.before(this.routine.getVacationStartDate(), true) || previousDueDate.after(this.routine.getVacationEndDate(), true)){
					// Only increase count when it is not vacation date
					count += 1;
				}
				if(count < 2){
					previousDueDate = this.getPreviousDueDate(previousDueDate);
				}
			}
		}else{
			previousDueDate = this.getPreviousDueDate(previousDueDate);
		}

		// Finished before the earlier previous due date
		if(this.finishedDate != null && this.finishedDate.before(previousDueDate, true)){
			return true;
		}
		return false;
	}

	/**
	 * Both tests compare by date only; a chore past its end date or before its start date counts
	 * as inactive.
	 */
	public boolean isInactiveChore(){
		if(this.getEndDate() != null && this.getDueDate() != null && this.getDueDate().after(this.getEndDate(), true)){
			return true; // End date has passed.
		}else if(this.getStartDate() != null && DateTime.today().before(this.getStartDate(), true)){
			return true; // Start date hasn't arrived.
		}
		return false;
	}

	public boolean isDueToday(){
		if(!this.isDone()){
			// Because && binds tighter than ||, the skippedDueDate test applies only to the
			// tomorrow case. A daily chore due tomorrow counts as due today once the current hour
			// is past a nonzero reset hour. Example: with hour 4, this applies from 05:00. This
			// needs dueDate non-null, and the routine as well when dueDate is not today.
			if(this.getDueDate().isSame(DateTime.today(), true) ||
					(this.getRoutine().isDaily() && this.getDueDate().isSame(DateTime.tomorrow(), true)
					&& resetProgressHour > 0 && DateTime.now().getHourOfDay() > resetProgressHour)
					&& (this.skippedDueDate == null || this.skippedDueDate.before(DateTime.today(), true))){
				return true;
			}
		}
		return false;
	}
}
