/*
 * Runs the chore model end to end under Robolectric. The static builders (routine, chore, day,
 * saveList, loadList) make chores linked back to their routine, then write or read them as list
 * files through DataHelper. The other test classes in this package reuse them. The tests check the
 * XML round trip, due dates for each frequency, progress reset on load, grouping by due date, and
 * reminder alarms with their notification actions. Chore.resetProgressHour is static state shared
 * by every test, so the @After method sets it back after each one.
 */
package com.solsazo.chorechecklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.solsazo.chorechecklist.Routine.FrequencyType;
import com.solsazo.chorechecklistalarm.AlarmActionReceiver;
import com.solsazo.chorechecklistalarm.AlarmReceiver;
import com.solsazo.common.ApplicationUtility;
import com.solsazo.common.DateTime;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Scanner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * The chore model as the app joins it: list files, due dates, progress reset, grouping, alarms.
 */
@RunWith(RobolectricTestRunner.class)
public class ChoreModelTest {
	/**
	 * The Robolectric application, cast so the tests can call its list-selection, alarm and
	 * onCreate methods directly.
	 */
	private ChoreChecklistApplication app = (ChoreChecklistApplication) RuntimeEnvironment.getApplication();

	@After
	public void resetHour() {
		// resetProgressHour is a static field. progressResetsOnLoadAndResetHourIsReadAtStart
		// leaves it at 4, so it is put back to 0 after every test to keep that value out of the
		// next one.
		Chore.resetProgressHour = 0;
	}

	/**
	 * Copies the chores into a new ArrayList because Arrays.asList is fixed-size and the routine's
	 * list must be able to grow or shrink. Each chore gets setRoutine so code that starts from a
	 * chore can reach its routine's frequency and vacation.
	 */
	static Routine routine(String name, FrequencyType type, int number, Chore... chores) {
		Routine routine = new Routine();
		routine.setName(name);
		routine.setFrequencyType(type);
		routine.setFrequencyNumber(number);
		routine.setChores(new ArrayList<Chore>(Arrays.asList(chores)));
		for (Chore chore : chores) {
			chore.setRoutine(routine);
		}
		return routine;
	}

	/**
	 * Passes null as the second constructor argument. A null dueDate gives a chore with no date,
	 * which the grouping and e-mail tests use.
	 */
	static Chore chore(String name, DateTime dueDate) {
		Chore chore = new Chore(name, null);
		chore.setDueDate(dueDate);
		return chore;
	}

	/**
	 * Offsets today by the given number of days, so day(0) is today, day(-1) yesterday and day(7)
	 * a week on.
	 */
	static DateTime day(int daysFromToday) {
		DateTime date = DateTime.today();
		date.addDays(daysFromToday);
		return date;
	}

	/**
	 * Wraps the routines in a Checklist of that name and saves it. As the round-trip test reads
	 * back, the file is name + ".xml" under DataHelper.FULLPATH.
	 */
	static void saveList(Context context, String name, Routine... routines) {
		Checklist checklist = new Checklist(name);
		checklist.setRoutines(new ArrayList<Routine>(Arrays.asList(routines)));
		new DataHelper(context).saveList(checklist);
	}

	/**
	 * Fills a fresh Checklist from the list file of that name, so each call returns objects
	 * separate from those that were saved.
	 */
	static Checklist loadList(Context context, String name) {
		Checklist checklist = new Checklist(name);
		new DataHelper(context).loadList(name, true, checklist);
		return checklist;
	}

	@Test
	public void listFileRoundTripKeepsServerIdRoutinesAndChores() throws Exception {
		// The angle brackets, ampersand and quotes in the name and note check that XML special
		// characters survive the save and load.
		Chore chore = chore("Mop <kitchen> & hall", day(3));
		chore.setNote("it's \"wet\"");
		chore.setLocation(app.getLocations().get(0));
		Routine routine = routine("Weekly", FrequencyType.Weekly, 2, chore);
		routine.setShowInWidget(false);
		routine.setVacationStartDate(day(10));
		routine.setVacationEndDate(day(12));
		Checklist checklist = new Checklist("Home");
		checklist.setId("server-7");
		checklist.setRoutines(new ArrayList<Routine>(Arrays.asList(routine)));
		new DataHelper(app).saveList(checklist);

		// The \A delimiter matches only at the start of input, so next() returns the whole file as
		// one token.
		String text = new Scanner(new File(com.solsazo.common.DataHelper.FULLPATH, "Home.xml")).useDelimiter("\\A").next();
		assertTrue(text.startsWith("<choreChecklist"));
		// The chore has a location from app.getLocations(), and saving also writes the locations
		// file next to the list file.
		assertTrue(new File(com.solsazo.common.DataHelper.FULLPATH, "system_location.xml").exists());

		Checklist loaded = loadList(app, "Home");
		assertEquals("server-7", loaded.getId());
		Routine loadedRoutine = loaded.getRoutines().get(0);
		assertEquals("Weekly", loadedRoutine.getName());
		assertEquals(FrequencyType.Weekly, loadedRoutine.getFrequencyType());
		assertEquals(2, loadedRoutine.getFrequencyNumber());
		assertFalse(loadedRoutine.isShowInWidget());
		assertTrue(loadedRoutine.getVacationEndDate().isSame(day(12), true));
		// The list name is not set on the routine before saving; the loader takes it from the list
		// file.
		assertEquals("Home", loadedRoutine.getListName());
		Chore loadedChore = loadedRoutine.getChores().get(0);
		assertEquals("Mop <kitchen> & hall", loadedChore.getName());
		assertEquals("it's \"wet\"", loadedChore.getNote());
		// The local id survives the reload, so report rows keyed by it still match the reloaded
		// chore.
		assertEquals(chore.getLocalId(), loadedChore.getLocalId());
		// Location 0 from app.getLocations() comes back as the uncategorized attribute.
		assertEquals(Attribute.UNCATEGORIZED, loadedChore.getLocation().getName());
		assertTrue(loadedChore.getDueDate().isSame(day(3), true));
		// Identity, not equality: the loader links each chore to the very routine object that
		// holds it.
		assertTrue(loadedChore.getRoutine() == loadedRoutine);
	}

	@Test
	public void dueDatesFollowEachFrequency() {
		// daily by day pattern: the next Monday, today included
		Chore daily = chore("Daily", null);
		daily.setDayPattern("0100000");
		routine("Daily", FrequencyType.Daily, 1, daily);
		daily.calculateDueDate();
		// Pattern position 1 maps to day of week 2, the same index = getDayOfWeek() - 1 rule used
		// in dailyReminderOffItsDayPatternShowsNothingButIsSetAgain.
		assertEquals(2, daily.getDueDate().getDayOfWeek());
		// The result lies in [today, today + 7), so today counts when it is the patterned day.
		assertTrue(!daily.getDueDate().before(day(0), true) && daily.getDueDate().before(day(7), true));

		// every two weeks from an overdue due date
		Chore weekly = chore("Weekly", day(-1));
		routine("Weekly", FrequencyType.Weekly, 2, weekly);
		weekly.calculateDueDate();
		// The new date steps from the old due date, not from today: day(-1) + 14 = day(13).
		assertTrue(weekly.getDueDate().isSame(day(13), true));

		// monthly on the second Tuesday
		Chore monthly = chore("Monthly", null);
		monthly.setWeekNumber(2);
		monthly.setDayPattern("0010000");
		routine("Monthly", FrequencyType.Monthly, 1, monthly);
		monthly.calculateDueDate();
		// Day of week 3 is Tuesday, and the second Tuesday always falls on days 8 to 14 of its
		// month.
		assertEquals(3, monthly.getDueDate().getDayOfWeek());
		assertTrue(monthly.getDueDate().getDayOfMonth() >= 8 && monthly.getDueDate().getDayOfMonth() <= 14);
		// Strictly after today and within about two months: this month's second Tuesday or next
		// month's.
		assertTrue(monthly.getDueDate().after(day(0), true) && monthly.getDueDate().before(day(62), true));

		// yearly on the last day of February
		Chore yearly = chore("Yearly", null);
		yearly.setWeekNumber(6);
		yearly.setMonthNumber(2);
		routine("Yearly", FrequencyType.Yearly, 1, yearly);
		yearly.calculateDueDate();
		// setMonthNumber(2) names February, while getMonth() returns 1 for it, so the getter
		// counts from zero.
		assertEquals(1, yearly.getDueDate().getMonth());
		// The day of the month equals the month's length, which is the last day whether February
		// has 28 or 29 days.
		assertEquals(yearly.getDueDate().getDaysInMonth(), yearly.getDueDate().getDayOfMonth());
		assertTrue(yearly.getDueDate().after(day(0), true) && yearly.getDueDate().before(day(367), true));

		// a due date inside the vacation moves past it
		Chore away = chore("Away", day(-1));
		Routine vacation = routine("Vacation", FrequencyType.Weekly, 1, away);
		vacation.setVacationStartDate(day(1));
		vacation.setVacationEndDate(day(10));
		away.calculateDueDate();
		// The normal next date, day(-1) + 7 = day(6), falls inside the vacation from day(1) to
		// day(10). One more week gives day(13), the first weekly date after the vacation.
		assertTrue(away.getDueDate().isSame(day(13), true));
	}

	@Test
	public void endDateAndFarVacationKeepTheWeeklyCycle() {
		// an end date a month away leaves the next week's due date, and the chore active
		Chore ending = chore("Ending", day(-1));
		ending.setEndDate(day(30));
		routine("Weekly", FrequencyType.Weekly, 1, ending);
		ending.calculateDueDate();
		// day(-1) + 7 = day(6), which lies well before the end date at day(30), so the end date
		// neither moves the due date nor deactivates the chore.
		assertTrue(ending.getDueDate().isSame(day(6), true));
		assertFalse(ending.isInactiveChore());

		// finished before the occurrence two back counts as skipped, a far vacation or not
		Chore skipped = chore("Skipped", day(6));
		// With a due date of day(6) on a weekly cycle, the earlier occurrences were day(-1) and
		// day(-8). day(-9) precedes both.
		skipped.setFinishedDate(day(-9));
		Routine routine = routine("Weekly", FrequencyType.Weekly, 1, skipped);
		assertTrue(skipped.skippedMultipleTimes());
		// The vacation lies wholly after the due date, so the skipped count is unchanged.
		routine.setVacationStartDate(day(100));
		routine.setVacationEndDate(day(110));
		assertTrue(skipped.skippedMultipleTimes());
	}

	@Test
	public void progressResetsOnLoadAndResetHourIsReadAtStart() {
		Chore yesterday = chore("Yesterday", day(-1));
		Chore today = chore("Today", day(0));
		Chore weekly = chore("Weekly", day(7));
		routine("Daily", FrequencyType.Daily, 1, yesterday, today);
		routine("Weekly", FrequencyType.Weekly, 1, weekly);
		// Yesterday's daily chore is checked at day(-1), and the other two now. Loading should
		// reset only the one checked before today.
		yesterday.checkChore(true, day(-1));
		today.checkChore(true, DateTime.now());
		weekly.checkChore(true, DateTime.now());
		saveList(app, "Reset", yesterday.getRoutine(), weekly.getRoutine());

		app.addSelectedListNames(PreferencesActivity.SELECTED_LISTS_FOR_WIDGETVIEW, "Reset");
		// Loads the routines of every list selected for the widget view, applying the progress
		// reset as they load.
		ArrayList<Routine> routines = ChoreChecklistHelper.loadRoutines(app, PreferencesActivity.SELECTED_LISTS_FOR_WIDGETVIEW, false);
		// The daily chore checked yesterday drops to 0, while today's daily chore and the weekly
		// chore keep 100.
		assertEquals(0, routines.get(0).getChores().get(0).getProgress());
		assertEquals(100, routines.get(0).getChores().get(1).getProgress());
		assertEquals(100, routines.get(1).getChores().get(0).getProgress());
		// Each loaded chore's helper records the list it came from, without the .xml suffix.
		assertEquals("Reset", routines.get(1).getChores().get(0).getHelper().getFileName());

		new ApplicationUtility(app).savePreferences(PreferencesActivity.RESET_PROGRESS, 4);
		// onCreate reads the RESET_PROGRESS preference into the static Chore.resetProgressHour.
		app.onCreate();
		assertEquals(4, Chore.resetProgressHour);
	}

	@Test
	public void groupsSplitByDueDateAndSortUpcoming() {
		Chore overdue = chore("Overdue", day(-2));
		Chore today = chore("Today", day(0));
		Chore later = chore("Later", day(5));
		Chore soon = chore("Soon", day(2));
		Chore noDate = chore("No date", null);
		Chore done = chore("Done", day(0));
		// Due today but at 100 progress, so it appears in no group.
		done.setProgress(100);
		Chore dailyTomorrow = chore("Daily tomorrow", day(1));
		Chore hidden = chore("Hidden", day(0));
		ArrayList<Routine> routines = new ArrayList<Routine>(Arrays.asList(
				routine("Weekly", FrequencyType.Weekly, 1, overdue, today, later, soon),
				routine("One time", null, 0, noDate, done),
				routine("Daily", FrequencyType.Daily, 1, dailyTomorrow),
				routine("Hidden", FrequencyType.Weekly, 1, hidden)));
		// A routine hidden from the widget contributes no chore to any group, even one due today.
		routines.get(3).setShowInWidget(false);
		ApplicationUtility applicationUtility = new ApplicationUtility(app);
		// With this preference false, the daily chore due tomorrow is left out of upcoming.
		applicationUtility.savePreferences(PreferencesActivity.SHOW_FUTURE_DAILY_CHORES, false);

		ArrayList<Chore> overdueChores = new ArrayList<Chore>(), todayChores = new ArrayList<Chore>();
		ArrayList<Chore> upcomingChores = new ArrayList<Chore>(), noDateChores = new ArrayList<Chore>();
		ChoreChecklistHelper.groupChores(routines, overdueChores, todayChores, upcomingChores, noDateChores, applicationUtility);
		assertEquals(Arrays.asList(overdue), overdueChores);
		assertEquals(Arrays.asList(today), todayChores);
		// Upcoming is sorted by due date, so soon (day 2) precedes later (day 5) although the
		// routine holds them the other way round.
		assertEquals(Arrays.asList(soon, later), upcomingChores);
		assertEquals(Arrays.asList(noDate), noDateChores);

		// the home-screen widgets keep future daily chores
		upcomingChores.clear();
		ChoreChecklistHelper.groupChores(routines, new ArrayList<Chore>(), new ArrayList<Chore>(), upcomingChores, new ArrayList<Chore>(), applicationUtility, false);
		// The extra false argument brings dailyTomorrow back, and at day(1) it sorts first.
		assertEquals(Arrays.asList(dailyTomorrow, soon, later), upcomingChores);
	}

	@Test
	public void reminderListGetsItsAlarmWhoseNotificationChecksOff() {
		Chore chore = chore("Water plants", day(1));
		chore.setReminderEnabled(true);
		chore.setReminderHour(9);
		chore.setReminderMinute(30);
		saveList(app, "Garden", routine("Weekly", FrequencyType.Weekly, 1, chore));
		saveList(app, "Other", routine("Weekly", FrequencyType.Weekly, 1, chore("Not reminded", day(1))));
		// Only Garden is selected for reminders, so the reminded chore in Other must get no alarm.
		app.addSelectedListNames(PreferencesActivity.SELECTED_LISTS_FOR_REMINDER, "Garden");

		app.setAlarms();
		AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		ArrayList<ScheduledAlarm> alarms = new ArrayList<ScheduledAlarm>(shadowOf(alarmManager).getScheduledAlarms());
		assertEquals(1, alarms.size());
		DateTime alarmTime = day(1);
		alarmTime.setTime(9, 30);
		// The trigger time is the chore's due date at the reminder's hour and minute: day(1) at
		// 9:30.
		assertEquals(alarmTime.getDate().getTime(), alarms.get(0).triggerAtTime);

		Intent alarmIntent = shadowOf(alarms.get(0).operation).getSavedIntent();
		// Delivers the alarm by hand with the intent saved in its PendingIntent. The
		// notification's ticker is the list name.
		new AlarmReceiver().onReceive(app, alarmIntent);
		NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(notificationManager).getAllNotifications().get(0);
		assertEquals("Garden", notification.tickerText.toString());

		// Action 1 snoozes: a new alarm is set about five minutes ahead. The lower bound of four
		// minutes allows for time spent running the test.
		new AlarmActionReceiver().onReceive(app, shadowOf(notification.actions[1].actionIntent).getSavedIntent());
		long snoozed = shadowOf(alarmManager).peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis();
		assertTrue(snoozed > 4 * 60000 && snoozed <= 5 * 60000);

		// Action 0 checks the chore off and saves the list. The weekly due date moves from day(1)
		// to day(8), and no skipped date is recorded because the chore was done, not skipped.
		Intent doneIntent = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
		new AlarmActionReceiver().onReceive(app, doneIntent);
		Chore saved = loadList(app, "Garden").getRoutines().get(0).getChores().get(0);
		assertTrue(saved.isDone());
		assertTrue(saved.getDueDate().isSame(day(8), true));
		assertNull(saved.getSkippedDueDate());
	}

	@Test
	public void listFileNameWithItsSuffixSetsTheListsAlarms() {
		Chore chore = chore("Feed fish", day(1));
		chore.setReminderEnabled(true);
		chore.setReminderHour(8);
		saveList(app, "Pets", routine("Weekly", FrequencyType.Weekly, 1, chore));
		app.addSelectedListNames(PreferencesActivity.SELECTED_LISTS_FOR_REMINDER, "Pets");

		// The name is passed with its .xml suffix, as a list file name, and still matches the
		// selected list Pets.
		app.setAlarms("Pets.xml");
		assertEquals(1, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
	}

	@Test
	public void dailyReminderOffItsDayPatternShowsNothingButIsSetAgain() {
		Chore chore = chore("Dishes", day(0));
		chore.setReminderEnabled(true);
		chore.setReminderHour(9);
		char[] pattern = "1111111".toCharArray();
		// Clears only today's slot, so the chore is due every day except today.
		pattern[DateTime.today().getDayOfWeek() - 1] = '0';
		chore.setDayPattern(new String(pattern));
		saveList(app, "Kitchen", routine("Daily", FrequencyType.Daily, 1, chore));
		app.addSelectedListNames(PreferencesActivity.SELECTED_LISTS_FOR_REMINDER, "Kitchen");

		app.setAlarms();
		AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Unlike peek, get removes the alarm from the shadow's queue, so a later peek sees only
		// what the receiver sets.
		ScheduledAlarm alarm = shadowOf(alarmManager).getNextScheduledAlarm(); // as AlarmManager delivers it
		new AlarmReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
		// Today is off the pattern, so the receiver posts no notification.
		assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
		// The receiver still schedules the next reminder, later than the one just delivered.
		assertTrue(shadowOf(alarmManager).peekNextScheduledAlarm().triggerAtTime > alarm.triggerAtTime);
	}
}
