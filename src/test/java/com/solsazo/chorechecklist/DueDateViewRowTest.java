/*
 * Checks how the due-date view's row check box writes through to the list file and the report
 * database. reportRows counts the report records for a chore id, and choreRow builds a fresh view
 * for adapter position 1. Each step clicks a view, answers the dialog that opens, idles the main
 * looper, and reloads the list through ChoreModelTest to compare dates. The second test repeats
 * check-off and uncheck for both answers to the overdue question.
 */
package com.solsazo.chorechecklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solsazo.chorechecklist.Routine.FrequencyType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The due-date view's chore rows: the check box checks off (asking the completion date) and
 * unchecks (after confirming), writing the list file and the report rows.
 */
@RunWith(RobolectricTestRunner.class)
public class DueDateViewRowTest {

	/**
	 * Opens the report database, counts the rows for the chore id, and closes both the cursor and
	 * the adapter before returning, so repeated calls leave nothing open.
	 */
	private int reportRows(String choreId) {
		ReportDBAdapter reportDBAdapter = new ReportDBAdapter(RuntimeEnvironment.getApplication());
		reportDBAdapter.open();
		Cursor cursor = reportDBAdapter.setCursorToRecord(choreId);
		int count = cursor.getCount();
		cursor.close();
		reportDBAdapter.close();
		return count;
	}

	private View choreRow(ListView listView) {
		// row 0 is the "Due today" header
		return listView.getAdapter().getView(1, null, listView);
	}

	@Test
	public void checkBoxChecksOffAndUnchecksWithReportRows() {
		ChoreChecklistApplication app = (ChoreChecklistApplication) RuntimeEnvironment.getApplication();
		Chore chore = ChoreModelTest.chore("Vacuum", ChoreModelTest.day(0));
		ChoreModelTest.saveList(app, "Home", ChoreModelTest.routine("Weekly", FrequencyType.Weekly, 1, chore));
		app.addSelectedListNames(PreferencesActivity.SELECTED_LISTS_FOR_WIDGETVIEW, "Home");

		ChoreChecklistWidgetActivity activity = Robolectric.buildActivity(ChoreChecklistWidgetActivity.class).setup().get();
		ListView listView = (ListView) activity.findViewById(R.id.widgetList);
		View row = choreRow(listView);
		// The due line is "Due: " followed by the long date format of the chore's due date.
		assertEquals("Due: " + com.solsazo.common.DateTime.format(com.solsazo.common.DateTime.DateTimeFormatType.LongDate, ChoreModelTest.day(0)),
				((TextView) row.findViewById(R.id.dueDateTextView)).getText().toString());

		row.findViewById(R.id.finishedImageView).performClick();
		DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Accepts the date picker's preset date as the completion date.
		datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Chore saved = ChoreModelTest.loadList(app, "Home").getRoutines().get(0).getChores().get(0);
		assertTrue(saved.isDone());
		// Weekly and due today, so checking off moves the due date to day(7).
		assertTrue(saved.getDueDate().isSame(ChoreModelTest.day(7), true));
		// Each check-off adds one report row under the chore's local id.
		assertEquals(1, reportRows(chore.getLocalId()));
		// A static flag on the application, set when the list file has been written.
		assertTrue(ChoreChecklistApplication.listSaved);
		assertTrue(choreRow(listView).findViewById(R.id.finishedDateTextView).getVisibility() == View.VISIBLE);

		// Clicking the text of a done chore asks for confirmation before unchecking it.
		choreRow(listView).findViewById(R.id.choreTextView).performClick();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		saved = ChoreModelTest.loadList(app, "Home").getRoutines().get(0).getChores().get(0);
		assertFalse(saved.isDone());
		// Unchecking puts the due date back to today and removes the report row added at
		// check-off.
		assertTrue(saved.getDueDate().isSame(ChoreModelTest.day(0), true));
		assertEquals(0, reportRows(chore.getLocalId()));
	}

	@Test
	public void overdueChoreAsksWhetherItWasDoneForThePreviousCycle() {
		ChoreChecklistApplication app = (ChoreChecklistApplication) RuntimeEnvironment.getApplication();
		ChoreModelTest.saveList(app, "Home", ChoreModelTest.routine("Weekly", FrequencyType.Weekly, 1, ChoreModelTest.chore("Vacuum", ChoreModelTest.day(-1))));
		app.addSelectedListNames(PreferencesActivity.SELECTED_LISTS_FOR_WIDGETVIEW, "Home");
		ListView listView = (ListView) Robolectric.buildActivity(ChoreChecklistWidgetActivity.class).setup().get().findViewById(R.id.widgetList);

		// Yes: the next due date is one interval on; No: done for this cycle, one more.
		int[] answers = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE};
		// The chore was due at day(-1). Yes gives day(-1) + 7 = day(6), and No adds another week
		// to give day(13).
		int[] dueInDays = {6, 13};
		for (int i = 0; i < answers.length; i++) {
			choreRow(listView).findViewById(R.id.finishedImageView).performClick();
			((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals("No", question.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
			assertEquals("Yes", question.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
			question.getButton(answers[i]).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(ChoreModelTest.loadList(app, "Home").getRoutines().get(0).getChores().get(0).getDueDate().isSame(ChoreModelTest.day(dueInDays[i]), true));

			// Unchecks the chore after confirmation, which puts the due date back to day(-1), so
			// the next pass starts from the same overdue state.
			choreRow(listView).findViewById(R.id.finishedImageView).performClick();
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
