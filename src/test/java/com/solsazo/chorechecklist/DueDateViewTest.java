/*
 * Drives the due-date view's context menu, progress timer and options menu over one list file
 * named Home. setUp saves three routines, each holding one chore: a weekly one due today, a daily
 * one due today, and one with no frequency due tomorrow. Each test opens
 * ChoreChecklistWidgetActivity on that list. row finds a chore's view, contextItem picks a menu
 * entry by its title, and saved reloads the file so every check reads what was written to disk.
 */
package com.solsazo.chorechecklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import com.solsazo.chorechecklist.Routine.FrequencyType;
import com.solsazo.common.ApplicationUtility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The due-date view's menus on the chores of a list file.
 */
@RunWith(RobolectricTestRunner.class)
public class DueDateViewTest {

	private final ChoreChecklistApplication app = (ChoreChecklistApplication) RuntimeEnvironment.getApplication();
	private ChoreChecklistWidgetActivity activity;

	@Before
	public void setUp() {
		ChoreModelTest.saveList(app, "Home",
				ChoreModelTest.routine("Weekly", FrequencyType.Weekly, 1, ChoreModelTest.chore("Vacuum", ChoreModelTest.day(0))),
				ChoreModelTest.routine("Daily", FrequencyType.Daily, 1, ChoreModelTest.chore("Dishes", ChoreModelTest.day(0))),
				ChoreModelTest.routine("Errands", null, 0, ChoreModelTest.chore("Post office", ChoreModelTest.day(1))));
		app.addSelectedListNames(PreferencesActivity.SELECTED_LISTS_FOR_WIDGETVIEW, "Home");
		activity = Robolectric.buildActivity(ChoreChecklistWidgetActivity.class).setup().get();
	}

	/**
	 * The 4000-pixel height makes every adapter position a laid-out child. Subtracting the first
	 * visible position turns the adapter index into a child index.
	 */
	private View row(String choreName) {
		ListView listView = (ListView) activity.findViewById(R.id.widgetList);
		listView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		listView.layout(0, 0, 480, 4000);
		for (int i = 0; i < listView.getAdapter().getCount(); i++) {
			if (((Chore) listView.getAdapter().getItem(i)).getName().equals(choreName)) {
				return listView.getChildAt(i - listView.getFirstVisiblePosition());
			}
		}
		// Fails the test when no shown item has that name.
		throw new AssertionError(choreName + " is not shown");
	}

	/**
	 * Opens the row's context menu as a dialog and clicks each item whose text equals the string
	 * resource, then idles the looper so the action and the save finish.
	 */
	private void contextItem(String choreName, int titleRes) {
		ListView listView = (ListView) activity.findViewById(R.id.widgetList);
		listView.showContextMenuForChild(row(choreName));
		ShadowLooper.idleMainLooper();
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (items.getAdapter().getItem(i).toString().equals(activity.getString(titleRes))) {
				items.performItemClick(null, i, i);
			}
		}
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Reloads Home from disk and returns the first chore of the routine at that index, in the
	 * order setUp saved them.
	 */
	private Chore saved(int routine) {
		return ChoreModelTest.loadList(app, "Home").getRoutines().get(routine).getChores().get(0);
	}

	@Test
	public void choreMenuChangesTheListFile() {
		contextItem("Vacuum", R.string.labelSetDueDateToTomorrow);
		assertTrue(saved(0).getDueDate().isSame(ChoreModelTest.day(1), true));
		contextItem("Vacuum", R.string.labelSetDueDateToToday);
		assertTrue(saved(0).getDueDate().isSame(ChoreModelTest.day(0), true));
		// Skip records the current due date, day(0), as the skipped one and advances the weekly
		// chore a week to day(7).
		contextItem("Vacuum", R.string.labelSkip);
		assertTrue(saved(0).getSkippedDueDate().isSame(ChoreModelTest.day(0), true));
		assertTrue(saved(0).getDueDate().isSame(ChoreModelTest.day(7), true));

		contextItem("Dishes", R.string.labelCheckOffForYesterday);
		// Checking off for yesterday stamps the finished date as day(-1).
		assertTrue(saved(1).getFinishedDate().isSame(ChoreModelTest.day(-1), true));

		contextItem("Post office", R.string.labelClearDueDate);
		assertNull(saved(2).getDueDate());
		// Deleting asks for confirmation. Afterwards the routine is still in the file with an
		// empty chore list.
		contextItem("Post office", R.string.labelDeleteChore);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(ChoreModelTest.loadList(app, "Home").getRoutines().get(2).getChores().isEmpty());
		assertTrue(ChoreChecklistApplication.listSaved);
	}

	@Test
	public void progressBarOpensTheTimerWhichSavesTheProgress() {
		// Clicking the progress bar opens a timer dialog, and its SeekBar value is saved as the
		// chore's progress when OK is pressed.
		row("Vacuum").findViewById(R.id.choreProgressBar).performClick();
		AlertDialog timer = (AlertDialog) ShadowDialog.getLatestDialog();
		((SeekBar) timer.findViewById(R.id.ProgressBar)).setProgress(40);
		timer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(40, saved(0).getProgress());
	}

	@Test
	public void quickOneTimeChoreIsAddedToTheChosenRoutine() {
		shadowOf(activity).clickMenuItem(R.id.quickOneTimeChore);
		// Lets the selector dialog fill in before OK accepts its preset routine.
		AlertDialog selector = (AlertDialog) ShadowDialog.getLatestDialog();
		ShadowLooper.idleMainLooper();
		selector.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The chore is finished in ChoreDetailActivity, whose result the test feeds back by hand.
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(ChoreDetailActivity.class.getName(), detail.getComponent().getClassName());

		Chore chore = detail.getParcelableExtra("chore");
		chore.setName("Library");
		// Returns the edited chore flagged as new. It is saved after Post office in Errands, the
		// routine with no frequency, so it becomes chore 1 of routine 2.
		shadowOf(activity).receiveResult(detail, Activity.RESULT_OK, new Intent().putExtra("chore", chore).putExtra("isNew", true));
		assertEquals("Library", ChoreModelTest.loadList(app, "Home").getRoutines().get(2).getChores().get(1).getName());
	}

	@Test
	public void choresDueBeforeADateAreSentByEmail() {
		// a chore without a due date, shown on top, does not end the search
		new ApplicationUtility(activity).savePreferences(PreferencesActivity.SHOW_NO_DUE_DATE_CHORES_ON_TOP, true);
		// Post office had no due date before this, so with the preference set it is shown first.
		contextItem("Post office", R.string.labelClearDueDate);
		shadowOf(activity).clickMenuItem(R.id.sendChoresDueBefore);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The cut-off is tomorrow, so Vacuum and Dishes, both due today, qualify.
		picker.updateDate(ChoreModelTest.day(1).getYear(), ChoreModelTest.day(1).getMonth(), ChoreModelTest.day(1).getDayOfMonth());
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The started intent carries the send intent under EXTRA_INTENT, as a chooser intent does.
		Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		String body = email.getStringExtra(Intent.EXTRA_TEXT);
		// The dateless Post office is left out, yet the chores listed after it are still found.
		assertTrue(body.contains("Vacuum") && body.contains("Dishes") && !body.contains("Post office"));
	}
}
