/*
 * These tests drive ChoreChecklistActivity under Robolectric the way a user would. The @Before
 * method starts from MainActivity, creates the list "Home" with the one-time routine "Errands",
 * and then each test uses the menu, long-presses rows of the expandable routine list, and fills in
 * the detail screens the view opens. The helpers find the intent the view started, run that
 * activity on it, press Done, and pass its result code and intent back through receiveResult,
 * idling the main looper so the view reloads. Assertions mostly read the saved list back through
 * ChoreModelTest.loadList, so they check what was written. Routine and group index 0 is "Errands";
 * routines a test adds come after it.
 */
package com.solsazo.chorechecklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.solsazo.chorechecklist.Routine.FrequencyType;
import com.solsazo.common.ApplicationUtility;
import com.solsazo.common.DateTime;
import com.solsazo.services.ContentResolverHelper;
import com.solsazo.services.ListContent;
import com.solsazo.services.UriHelper;
import com.solsazo.stubs.CloudConnectorProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The routine view from the app's start with no lists, each job through the screens it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class ChoreChecklistActivityTest {
	private ChoreChecklistActivity activity;

	private static void idle() {
		// Runs the work queued on the main looper, so posted reloads, dialogs and adapter updates
		// have happened before the next step or assertion reads them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the app and makes the list "Home" with a one-time routine "Errands". */
	@Before
	public void newListFromTheStart() {
		// MainActivity is set up only to capture the intent it starts next, so the routine view is
		// built from the same intent it gets on app start.
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent next = shadowOf(main).getNextStartedActivity();
		activity = Robolectric.buildActivity(ChoreChecklistActivity.class, next).setup().get();
		shadowOf(activity).clickMenuItem(R.id.newList);
		// The new-list dialog's view is the EditText for the name; the positive button creates the
		// list.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(dialog).getView()).setText("Home");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Creating the list opens RoutineDetailActivity for its first routine; a null type leaves
		// the frequency controls as the screen shows them.
		routineDetail("Errands", null, 0);
	}

	/** The next activity of the given class that the routine view started. */
	private Intent started(Class<?> cls) {
		Intent intent;
		// Skips activities of other classes started earlier. If none of cls is queued,
		// getNextStartedActivity returns null and the loop throws, which fails the test.
		do {
			intent = shadowOf(activity).getNextStartedActivity();
		} while (!intent.getComponent().getClassName().equals(cls.getName()));
		return intent;
	}

	private void routineDetail(String name, FrequencyType type, int number) {
		routineDetail(name, type, number, null);
	}

	/**
	 * Fills RoutineDetailActivity as opened by the routine view, its extras parcelled as on a
	 * device, and hands its result back. A completion date is a mass change, confirmed.
	 */
	private void routineDetail(String name, FrequencyType type, int number, DateTime finished) {
		Intent intent = started(RoutineDetailActivity.class);
		ActivityController<RoutineDetailActivity> controller = openRoutineDetail(intent);
		RoutineDetailActivity detail = controller.get();
		((EditText) detail.findViewById(R.id.EditTextName)).setText(name);
		// The frequency radio enables the spinner, and the spinner is set to the enum ordinal, so
		// its item order must follow FrequencyType's order.
		if (type != null) {
			((RadioButton) detail.findViewById(R.id.RadioButtonFrequency)).setChecked(true);
			((Spinner) detail.findViewById(R.id.SpinnerFrequency)).setSelection(type.ordinal());
			((EditText) detail.findViewById(R.id.EditTextFrequency)).setText(Integer.toString(number));
		}
		// The completion date is given only as the button's text, in the long-date format.
		if (finished != null)
			((Button) detail.findViewById(R.id.DateButtonFinished)).setText(DateTime.format(DateTime.DateTimeFormatType.LongDate, finished));
		// Any completion date triggers the mass-change question, so the helper confirms it exactly
		// when one is given.
		routineDetailDone(controller, intent, finished != null);
	}

	private ActivityController<RoutineDetailActivity> openRoutineDetail(Intent intent) {
		Parcel parcel = Parcel.obtain();
		// A write-and-read round trip through a Parcel sends the extras through their Parcelable
		// code as on a device. setDataPosition(0) rewinds the parcel; without it createFromParcel
		// would read from the end.
		intent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		return Robolectric.buildActivity(RoutineDetailActivity.class, Intent.CREATOR.createFromParcel(parcel)).setup();
	}

	/** Presses Done, confirms a mass change if one is asked, and hands the result back. */
	private void routineDetailDone(ActivityController<RoutineDetailActivity> controller, Intent intent, boolean massChange) {
		RoutineDetailActivity detail = controller.get();
		detail.findViewById(R.id.ButtonCancel).performClick(); // Done on API 14 and above
		// Confirming when no question was asked would press the button of whatever dialog was
		// shown last.
		if (massChange)
			confirm();
		idle();
		controller.pause().stop().destroy(); // it finished
		// receiveResult matches the original intent to the request code the view used when it
		// started the activity, so the view's onActivityResult takes the right branch.
		shadowOf(activity).receiveResult(intent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
		idle();
	}

	/** Fills ChoreDetailActivity as opened by the routine view and hands its result back. */
	private void choreDetail(String name) {
		Intent intent = started(ChoreDetailActivity.class);
		// Unlike routineDetail, the chore screen gets its intent without a parcel round trip.
		ActivityController<ChoreDetailActivity> controller = Robolectric.buildActivity(ChoreDetailActivity.class, intent).setup();
		ChoreDetailActivity detail = controller.get();
		((EditText) detail.findViewById(R.id.EditTextName)).setText(name);
		detail.findViewById(R.id.ButtonCancel).performClick();
		idle();
		controller.pause().stop().destroy(); // it finished
		shadowOf(activity).receiveResult(intent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
		idle();
	}

	private View row(int group, int child) {
		ExpandableListView listView = (ExpandableListView) activity.findViewById(R.id.routineViewList);
		// Expanding the group gives its children views. A child of -1 selects the group row
		// itself.
		listView.expandGroup(group);
		long packed = child < 0 ? ExpandableListView.getPackedPositionForGroup(group) : ExpandableListView.getPackedPositionForChild(group, child);
		// Turns the group/child pair into a flat index over the visible rows. For example, group 1
		// child 0 is flat position 2 when group 0 shows no children.
		int flat = listView.getFlatListPosition(packed);
		// The ListView creates child views only after measure and layout; the tall 4000-pixel
		// height keeps every row of these small lists on screen.
		listView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		listView.layout(0, 0, 480, 4000);
		// getChildAt counts from the first visible row, not from the top of the list.
		return listView.getChildAt(flat - listView.getFirstVisiblePosition());
	}

	/** Long-presses a row and picks the context menu item with the given title. */
	private void contextItem(int group, int child, int titleRes) {
		ExpandableListView listView = (ExpandableListView) activity.findViewById(R.id.routineViewList);
		// Robolectric shows a context menu as an AlertDialog with a list, so the item is found by
		// comparing its text with the title resource.
		listView.showContextMenuForChild(row(group, child));
		idle();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = menu.getListView();
		String title = activity.getString(titleRes);
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (items.getAdapter().getItem(i).toString().equals(title)) {
				items.performItemClick(null, i, i);
			}
		}
		idle();
	}

	private String routineText(int group) {
		return ((TextView) row(group, -1).findViewById(R.id.routineTextView)).getText().toString();
	}

	private Checklist file() {
		// Reads "Home" from storage on every call, so each assertion sees what was last saved, not
		// a cached copy.
		return ChoreModelTest.loadList(RuntimeEnvironment.getApplication(), "Home");
	}

	@Test
	public void newListIsWrittenWithItsFirstRoutineAndTheSpinnerSwitches() {
		Checklist checklist = file();
		assertEquals(1, checklist.getRoutines().size());
		assertEquals("Errands", checklist.getRoutines().get(0).getName());
		Spinner spinner = (Spinner) activity.findViewById(R.id.routineViewListSpinner);
		assertEquals("Home", spinner.getSelectedItem().toString());

		shadowOf(activity).clickMenuItem(R.id.newList);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(dialog).getView()).setText("Work");
		// The same positive button as in setup creates "Work", which then opens its first
		// routine's screen.
		confirm();
		routineDetail("Office", FrequencyType.Weekly, 2);
		assertEquals("Work", spinner.getSelectedItem().toString());
		assertEquals("Office", routineText(0));
		// Position 0 is "Home" here; switching back must also store it as the last selected list,
		// checked below.
		spinner.setSelection(0);
		idle();
		assertEquals("Errands", routineText(0));
		assertEquals("Home", new ApplicationUtility(activity).getPreferences().getString(PreferencesActivity.LAST_SELECTED_LIST, ""));
	}

	@Test
	public void vacationMovesTheDueDatePastIt() {
		routineWithChore("Weekly", FrequencyType.Weekly, "Vacuum");
		// Index 1 is the routine just added, after "Errands".
		contextItem(1, -1, R.string.routineViewVacation);
		confirm(); // first day: today
		DateTime end = ChoreModelTest.day(10);
		((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(end.getYear(), end.getMonth(), end.getDayOfMonth());
		confirm();
		Routine routine = file().getRoutines().get(1);
		assertTrue(routine.getVacationEndDate().isSame(end, true));
		// The weekly chore due today steps by seven days, 7 then 14, and day(14) is the first step
		// after the vacation ends at day(10).
		assertTrue(routine.getChores().get(0).getDueDate().isSame(ChoreModelTest.day(14), true));
	}

	@Test
	public void routinesOfEachFrequencyAreAdded() {
		FrequencyType[] types = FrequencyType.values();
		// Adds one routine for each FrequencyType, each with number 1.
		for (FrequencyType type : types) {
			shadowOf(activity).clickMenuItem(R.id.addRoutine);
			routineDetail(type.name(), type, 1);
		}
		Checklist checklist = file();
		// Plus one for "Errands" from setup.
		assertEquals(types.length + 1, checklist.getRoutines().size());
		for (int i = 0; i < types.length; i++) {
			assertEquals(types[i], checklist.getRoutines().get(i + 1).getFrequencyType());
		}
		// The first FrequencyType value is expected to count as daily.
		assertTrue(checklist.getRoutines().get(1).isDaily());

		contextItem(0, -1, R.string.labelEditRoutine);
		// Editing replaces the routine in place: it is renamed and the count stays the same.
		routineDetail("Shopping", null, 0);
		assertEquals("Shopping", file().getRoutines().get(0).getName());
		assertEquals(types.length + 1, file().getRoutines().size());
	}

	@Test
	public void choreIsAddedAndEdited() {
		contextItem(0, -1, R.string.routineViewAddChore);
		choreDetail("Post office");
		assertEquals("Post office", file().getRoutines().get(0).getChores().get(0).getName());
		// Child 0 is the chore just added; editing it must not add a second one, as the size check
		// shows.
		contextItem(0, 0, R.string.labelEditChore);
		choreDetail("Bank");
		assertEquals("Bank", file().getRoutines().get(0).getChores().get(0).getName());
		assertEquals(1, file().getRoutines().get(0).getChores().size());
	}

	/** Adds a routine and a chore to it, due today as the routine view offers it. */
	private void routineWithChore(String routine, FrequencyType type, String chore) {
		shadowOf(activity).clickMenuItem(R.id.addRoutine);
		routineDetail(routine, type, 1);
		// The new routine is last, so size - 1 is both its routine index and its group index.
		contextItem(file().getRoutines().size() - 1, -1, R.string.routineViewAddChore);
		choreDetail(chore);
	}

	private void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void checkedOffChoresOpenBothReports() {
		routineWithChore("Daily", FrequencyType.Daily, "Dishes");
		routineWithChore("Weekly", FrequencyType.Weekly, "Vacuum");
		// Group 1 is the daily routine and group 2 the weekly one, each with its chore at child 0.
		row(1, 0).findViewById(R.id.finishedImageView).performClick();
		idle();
		row(2, 0).findViewById(R.id.finishedImageView).performClick();
		idle();
		// One confirm follows the second tap, for the completion date it asks for.
		confirm(); // completion date: today
		Checklist checklist = file();
		assertTrue(checklist.getRoutines().get(1).getChores().get(0).isDone());
		assertTrue(checklist.getRoutines().get(2).getChores().get(0).isDone());

		contextItem(2, -1, R.string.labelReport);
		// The weekly routine's report opens ReportActivity; the daily routine's report below opens
		// ReportDailyActivity.
		ActivityController<ReportActivity> reportController = Robolectric.buildActivity(ReportActivity.class, started(ReportActivity.class)).setup();
		ReportActivity report = reportController.get();
		ExpandableListView reportList = (ExpandableListView) report.findViewById(R.id.reportList);
		// The one finished chore gives one group with one row.
		assertEquals(1, reportList.getExpandableListAdapter().getGroupCount());
		assertEquals(1, reportList.getExpandableListAdapter().getChildrenCount(0));
		// Pausing and resuming before a date pick checks that the report still updates afterwards.
		reportController.pause().resume(); // another screen came in between
		report.findViewById(R.id.fromDateButton).performClick();
		confirm(); // the same date: the report is made again
		// Still one row, so building the report again does not duplicate its rows.
		assertEquals(1, reportList.getExpandableListAdapter().getChildrenCount(0));
		contextItem(1, -1, R.string.labelReport);
		ReportDailyActivity daily = Robolectric.buildActivity(ReportDailyActivity.class, started(ReportDailyActivity.class)).setup().get();
		assertEquals("Dishes", ((Spinner) daily.findViewById(R.id.choreSpinner)).getSelectedItem().toString());
	}

	/** Makes "Home" hold the routine, its chore done on the given days, and opens its report. */
	private <T extends Activity> T report(Class<T> screen, Routine routine, DateTime... done) {
		// Replaces "Home" with this single routine, which becomes group 0.
		ChoreModelTest.saveList(activity, "Home", routine);
		ReportDBAdapter records = new ReportDBAdapter(activity);
		records.open();
		for (DateTime day : done)
			records.insert(routine.getChores().get(0).getLocalId(), day, day);
		records.close();
		// The broadcast makes the routine view reload the list written behind its back, as
		// reminderDoneBroadcastReloadsTheList checks.
		LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(ChoreChecklistApplication.FORCE_WIDGET_REFRESH));
		idle();
		contextItem(0, -1, R.string.labelReport);
		return Robolectric.buildActivity(screen, started(screen)).setup().get();
	}

	/** Picks a date through a report's date button. */
	private void pick(Activity report, int button, DateTime date) {
		// The date button opens a DatePickerDialog; the date is set on it and then confirmed.
		report.findViewById(button).performClick();
		((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(date.getYear(), date.getMonth(), date.getDayOfMonth());
		confirm();
	}

	@Test
	public void reportExpectsTheOccurrenceOnTheLastDay() {
		Chore chore = ChoreModelTest.chore("Vacuum", ChoreModelTest.day(-14));
		// The only record is today's.
		Activity report = report(ReportActivity.class, ChoreModelTest.routine("Weekly", FrequencyType.Weekly, 1, chore), DateTime.today());
		pick(report, R.id.fromDateButton, ChoreModelTest.day(-20));
		ExpandableListView reportList = (ExpandableListView) report.findViewById(R.id.reportList);
		// The occurrences expected are day(-14), day(-7) and day(0), all on or after the picked
		// day(-20). Only today's is done, so 1 of 3, shown as 33%.
		assertEquals("Vacuum (1/3 33%)", ((Report) reportList.getExpandableListAdapter().getGroup(0)).getChoreName());
	}

	/** The dates of the daily report's shown day cells, in order. */
	private static void shownDays(View view, List<DateTime> days) {
		// Walks the view tree depth-first, so the dates come out in the order the cells are laid
		// out; hidden cells are skipped.
		if (view instanceof ReportDayTextView && view.getVisibility() == View.VISIBLE)
			days.add(((ReportDayTextView) view).getDueDate());
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			shownDays(((ViewGroup) view).getChildAt(i), days);
	}

	@Test
	public void dailyReportWithMondayWeeksShowsEachDayOfTheRange() {
		// Weeks start on Monday for this test.
		new ApplicationUtility(activity).savePreferences(PreferencesActivity.WEEK_STARTS_ON_SUNDAY, false);
		Activity daily = report(ReportDailyActivity.class, ChoreModelTest.routine("Daily", FrequencyType.Daily, 1, ChoreModelTest.chore("Dishes", DateTime.today())));
		int sunday = -13 - DateTime.today().getDayOfWeek(); // two weeks back or more
		// Sunday to Wednesday week after, Monday to Sunday, Wednesday to Tuesday
		for (int[] range : new int[][] {{0, 10}, {1, 7}, {3, 9}}) {
			// The end date is picked first, then the start.
			pick(daily, R.id.toDateButton, ChoreModelTest.day(sunday + range[1]));
			pick(daily, R.id.fromDateButton, ChoreModelTest.day(sunday + range[0]));
			List<DateTime> days = new ArrayList<DateTime>();
			shownDays(daily.findViewById(R.id.reportDetailLayout), days);
			// Every day of the range has a cell. For example, {0, 10} gives 11 cells, and the
			// first cell is the start date itself, not the start of its week.
			assertEquals(range[1] - range[0] + 1, days.size());
			assertTrue(days.get(0).isSame(ChoreModelTest.day(sunday + range[0]), true));
		}
	}

	@Test
	public void dailyReportLeavesDaysOffThePatternOutOfThePercentage() {
		Chore chore = ChoreModelTest.chore("Dishes", DateTime.today());
		chore.setDayPattern("0111111"); // not on Sundays
		// This week's start, used as week[0].
		int sunday = -6 - DateTime.today().getDayOfWeek();
		DateTime[] week = new DateTime[7];
		for (int i = 0; i < 7; i++)
			week[i] = ChoreModelTest.day(sunday + i);
		// A record on each of the seven days, including the Sunday the pattern excludes.
		Activity daily = report(ReportDailyActivity.class, ChoreModelTest.routine("Daily", FrequencyType.Daily, 1, chore), week);
		pick(daily, R.id.fromDateButton, week[0]);
		pick(daily, R.id.toDateButton, week[6]);
		((TabLayout) daily.findViewById(R.id.reportTabLayout)).getTabAt(1).select();
		idle();
		View graph = ((ViewGroup) daily.findViewById(R.id.reportGraphLayout)).getChildAt(0);
		// The percentage is read by reflection from the graph view. 100 means the Sunday record
		// counts neither as expected nor as done: 6 of 6 pattern days.
		assertEquals(100, ((int[]) ReflectionHelpers.getField(graph, "percentage"))[0]);
	}

	@Test
	public void routineEditRecalculatesItsChoresWithTheNewFrequency() {
		routineWithChore("Weekly", FrequencyType.Weekly, "Vacuum");
		Checklist checklist = file();
		// The next due date is then worked out from the completion date, not the old due date. The
		// list is saved directly and the view is told to reload it.
		checklist.getRoutines().get(1).getChores().get(0).setCalculateFromDueDate(false);
		new DataHelper(activity).saveList(checklist);
		LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(ChoreChecklistApplication.FORCE_WIDGET_REFRESH));
		idle();
		contextItem(1, -1, R.string.labelEditRoutine);
		// Every 2 weeks, completed at day(-1): day(-1) + 14 = day(13).
		routineDetail("Weekly", FrequencyType.Weekly, 2, ChoreModelTest.day(-1));
		assertTrue(file().getRoutines().get(1).getChores().get(0).getDueDate().isSame(ChoreModelTest.day(13), true));
	}

	@Test
	public void routineEditorKeepsItsChoresAndPickedToneAcrossARestart() {
		routineWithChore("Weekly", FrequencyType.Weekly, "Vacuum");
		contextItem(1, -1, R.string.labelEditRoutine);
		Intent intent = started(RoutineDetailActivity.class);
		// recreate() rebuilds the activity as a rotation would, so the chores it was given must
		// survive the restart.
		ActivityController<RoutineDetailActivity> controller = openRoutineDetail(intent).recreate(); // rotated
		RoutineDetailActivity detail = controller.get();
		((RadioButton) detail.findViewById(R.id.RadioButtonReminderOn)).setChecked(true);
		((Button) detail.findViewById(R.id.ButtonReminder)).setText("09:00");
		// The sound button starts a ringtone picker; its result is passed back with a picked tone.
		detail.findViewById(R.id.ButtonSound).performClick();
		Uri tone = Uri.parse("content://media/internal/audio/media/7");
		shadowOf(detail).receiveResult(shadowOf(detail).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
		// Changing the reminder of a routine with chores asks the mass-change question, which is
		// confirmed.
		routineDetailDone(controller, intent, true);
		Chore chore = file().getRoutines().get(1).getChores().get(0);
		assertTrue(chore.isReminderEnabled());
		// The routine's reminder and tone are expected to reach its chore.
		assertEquals(tone, chore.getReminderSoundUri());
	}

	@Test
	public void noRepeatAfterARefusedFrequencySavesAOneTimeRoutine() {
		shadowOf(activity).clickMenuItem(R.id.addRoutine);
		Intent intent = started(RoutineDetailActivity.class);
		ActivityController<RoutineDetailActivity> controller = openRoutineDetail(intent);
		RoutineDetailActivity detail = controller.get();
		((EditText) detail.findViewById(R.id.EditTextName)).setText("Once");
		((RadioButton) detail.findViewById(R.id.RadioButtonFrequency)).setChecked(true);
		((EditText) detail.findViewById(R.id.EditTextFrequency)).setText("-2");
		detail.findViewById(R.id.ButtonCancel).performClick(); // Done: an alert refuses it
		confirm();
		((RadioButton) detail.findViewById(R.id.RadioButtonNone)).setChecked(true);
		routineDetailDone(controller, intent, false);
		Routine routine = file().getRoutines().get(1);
		assertEquals("Once", routine.getName());
		assertEquals(0, routine.getFrequencyNumber());
		assertEquals(null, routine.getFrequencyType());
	}

	@Test
	public void skipMovesTheDueDateOnAWeek() {
		routineWithChore("Weekly", FrequencyType.Weekly, "Vacuum");
		contextItem(1, 0, R.string.labelSkip);
		Chore chore = file().getRoutines().get(1).getChores().get(0);
		// Skipping records today as the skipped due date and moves the weekly chore on by seven
		// days.
		assertTrue(chore.getSkippedDueDate().isSame(DateTime.today(), true));
		assertTrue(chore.getDueDate().isSame(ChoreModelTest.day(7), true));
	}

	@Test
	public void choreAndRoutineAreDeletedAfterConfirming() {
		routineWithChore("Weekly", FrequencyType.Weekly, "Vacuum");
		// Each delete takes effect only after its confirmation dialog is accepted.
		contextItem(1, 0, R.string.labelDeleteChore);
		confirm();
		assertEquals(0, file().getRoutines().get(1).getChores().size());
		contextItem(1, -1, R.string.routineViewDeleteRoutine);
		confirm();
		assertEquals(1, file().getRoutines().size());
	}

	@Test
	public void manualSortingMovesAChoreUp() {
		// Manual sorting must be on for the move-up item to act.
		new ApplicationUtility(activity).savePreferences(PreferencesActivity.ENABLE_MANUAL_SORTING, true);
		contextItem(0, -1, R.string.routineViewAddChore);
		choreDetail("Post office");
		contextItem(0, -1, R.string.routineViewAddChore);
		choreDetail("Bank");
		// Child 1 is "Bank", added second; moving it up makes it the first chore.
		contextItem(0, 1, R.string.routineViewMoveUp);
		assertEquals("Bank", file().getRoutines().get(0).getChores().get(0).getName());
	}

	@Test
	public void reminderDoneBroadcastReloadsTheList() {
		Checklist checklist = file();
		// Changed in storage only; the assertion shows the view picks it up after the broadcast.
		checklist.getRoutines().get(0).setName("Changed");
		new DataHelper(activity).saveList(checklist);
		LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(ChoreChecklistApplication.FORCE_WIDGET_REFRESH));
		idle();
		assertEquals("Changed", routineText(0));
	}

	/** The server's timestamp of "Home", through the app's own connector client. */
	private static String serverTimestamp(String user) {
		String authority = CloudConnectorProvider.AUTHORITY;
		// Uses the stub provider's lists URI and authority, the same ones the sync uses.
		ContentResolverHelper helper = new ContentResolverHelper(RuntimeEnvironment.getApplication(), Uri.parse("content://" + authority + "/" + UriHelper.URI_LIST), authority);
		for (ListContent list : helper.getListsName(user, "secret", "Chorechecklist", "Chorechecklist")) {
			if (list.getListName().equals("Home"))
				return list.getCurrentTimeStamp();
		}
		// Null when the server has no "Home" for this user.
		return null;
	}

	@Test
	public void menuChoosesListsOpensScreensAndTheLastStopSyncs() throws Exception {
		ChoreChecklistApplication app = (ChoreChecklistApplication) RuntimeEnvironment.getApplication();
		// Item 0 of each choice dialog is "Home", the only list; only the reminder choice is
		// asserted.
		for (int item : new int[] {R.id.chooseListsForReminder, R.id.chooseListsForAutoSync}) {
			shadowOf(activity).clickMenuItem(item);
			shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
			confirm();
		}
		assertEquals(Arrays.asList("Home"), app.getSelectedListNames(PreferencesActivity.SELECTED_LISTS_FOR_REMINDER));
		shadowOf(activity).clickMenuItem(R.id.listColors);
		// Each menu item must start an activity of that class; started() fails otherwise.
		started(ListColorActivity.class);
		shadowOf(activity).clickMenuItem(R.id.routineViewSettings);
		started(PreferencesActivity.class);
		shadowOf(activity).clickMenuItem(R.id.dueDateView);
		started(ChoreChecklistWidgetActivity.class);

		Robolectric.setupContentProvider(CloudConnectorProvider.class, CloudConnectorProvider.AUTHORITY);
		// A user name unique to each run, so nothing already on the stub server belongs to it.
		String user = "stop" + System.nanoTime() + "@example.com";
		shadowOf(activity).clickMenuItem(R.id.syncLists);
		AlertDialog signIn = (AlertDialog) ShadowDialog.getLatestDialog();
		// The sign-in form's first two children are the user and password fields.
		LinearLayout form = (LinearLayout) shadowOf(signIn).getView();
		((EditText) form.getChildAt(0)).setText(user);
		((EditText) form.getChildAt(1)).setText("secret");
		confirm();
		// Sync runs off the main thread; this waits up to 500 × 10 ms, about five seconds, for a
		// dialog other than sign-in to show the outcome.
		for (int i = 0; i < 500 && ShadowDialog.getLatestDialog() == signIn; i++) {
			Thread.sleep(10);
			idle(); // until the sync shows its outcome
		}
		String uploaded = serverTimestamp(user);

		contextItem(0, -1, R.string.routineViewAddChore);
		choreDetail("Post office");
		// Adding the chore must mark the list as saved, which the stop then syncs.
		assertTrue(ChoreChecklistApplication.listSaved);
		activity.onStop(); // the last screen stops
		String synced = uploaded;
		// Polls the server, again up to about five seconds, until the timestamp of "Home" differs
		// from the one first uploaded.
		for (int i = 0; i < 500 && uploaded.equals(synced = serverTimestamp(user)); i++) {
			Thread.sleep(10);
		}
		assertTrue(!uploaded.equals(synced));
	}
}
