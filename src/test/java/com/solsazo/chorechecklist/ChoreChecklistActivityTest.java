package com.solsazo.chorechecklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.solsazo.chorechecklist.Routine.FrequencyType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The routine view from the app's start with no lists, each job through the screens it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class ChoreChecklistActivityTest {
	private ChoreChecklistActivity activity;

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the app and makes the list "Home" with a one-time routine "Errands". */
	@Before
	public void newListFromTheStart() {
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent next = shadowOf(main).getNextStartedActivity();
		activity = Robolectric.buildActivity(ChoreChecklistActivity.class, next).setup().get();
		shadowOf(activity).clickMenuItem(R.id.newList);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(dialog).getView()).setText("Home");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		routineDetail("Errands", null, 0);
	}

	/** The last activity the routine view started of the given class. */
	private Intent started(Class<?> cls) {
		Intent intent;
		do {
			intent = shadowOf(activity).getNextStartedActivity();
		} while (!intent.getComponent().getClassName().equals(cls.getName()));
		return intent;
	}

	/** Fills RoutineDetailActivity as opened by the routine view and hands its result back. */
	private void routineDetail(String name, FrequencyType type, int number) {
		Intent intent = started(RoutineDetailActivity.class);
		RoutineDetailActivity detail = Robolectric.buildActivity(RoutineDetailActivity.class, intent).setup().get();
		((EditText) detail.findViewById(R.id.EditTextName)).setText(name);
		if (type != null) {
			((RadioButton) detail.findViewById(R.id.RadioButtonFrequency)).setChecked(true);
			((Spinner) detail.findViewById(R.id.SpinnerFrequency)).setSelection(type.ordinal());
			((EditText) detail.findViewById(R.id.EditTextFrequency)).setText(Integer.toString(number));
		}
		detail.findViewById(R.id.ButtonCancel).performClick(); // Done on API 14 and above
		idle();
		shadowOf(activity).receiveResult(intent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
		idle();
	}

	/** Fills ChoreDetailActivity as opened by the routine view and hands its result back. */
	private void choreDetail(String name) {
		Intent intent = started(ChoreDetailActivity.class);
		ChoreDetailActivity detail = Robolectric.buildActivity(ChoreDetailActivity.class, intent).setup().get();
		((EditText) detail.findViewById(R.id.EditTextName)).setText(name);
		detail.findViewById(R.id.ButtonCancel).performClick();
		idle();
		shadowOf(activity).receiveResult(intent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
		idle();
	}

	private View row(int group, int child) {
		ExpandableListView listView = (ExpandableListView) activity.findViewById(R.id.routineViewList);
		listView.expandGroup(group);
		long packed = child < 0 ? ExpandableListView.getPackedPositionForGroup(group) : ExpandableListView.getPackedPositionForChild(group, child);
		int flat = listView.getFlatListPosition(packed);
		listView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		listView.layout(0, 0, 480, 4000);
		return listView.getChildAt(flat - listView.getFirstVisiblePosition());
	}

	/** Long-presses a row and picks the context menu item with the given title. */
	private void contextItem(int group, int child, int titleRes) {
		ExpandableListView listView = (ExpandableListView) activity.findViewById(R.id.routineViewList);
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

	private Checklist file() {
		return ChoreModelTest.loadList(RuntimeEnvironment.getApplication(), "Home");
	}

	@Test
	public void newListIsWrittenWithItsFirstRoutine() {
		Checklist checklist = file();
		assertEquals(1, checklist.getRoutines().size());
		assertEquals("Errands", checklist.getRoutines().get(0).getName());
		assertEquals("Home", ((Spinner) activity.findViewById(R.id.routineViewListSpinner)).getSelectedItem().toString());
	}

	@Test
	public void routinesOfEachFrequencyAreAdded() {
		FrequencyType[] types = FrequencyType.values();
		for (FrequencyType type : types) {
			shadowOf(activity).clickMenuItem(R.id.addRoutine);
			routineDetail(type.name(), type, 1);
		}
		Checklist checklist = file();
		assertEquals(types.length + 1, checklist.getRoutines().size());
		for (int i = 0; i < types.length; i++) {
			assertEquals(types[i], checklist.getRoutines().get(i + 1).getFrequencyType());
		}
		assertTrue(checklist.getRoutines().get(1).isDaily());
	}

	@Test
	public void choreIsAddedAndEdited() {
		contextItem(0, -1, R.string.routineViewAddChore);
		choreDetail("Post office");
		assertEquals("Post office", file().getRoutines().get(0).getChores().get(0).getName());
		contextItem(0, 0, R.string.routineViewEditChore);
		choreDetail("Bank");
		assertEquals("Bank", file().getRoutines().get(0).getChores().get(0).getName());
		assertEquals(1, file().getRoutines().get(0).getChores().size());
	}
}
