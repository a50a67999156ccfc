/*
 * Drives the colour picker dialog through real touch events and checks what lands in the
 * preferences. findPicker locates the ColorPickerView in the latest dialog, and drag sends it
 * down, move and up events. pickTransparentFullColour combines the two and confirms with OK. Each
 * test opens the picker from a list row's context menu or from a view on ColorPreferenceActivity,
 * then reads the saved colour.
 */
package com.solsazo.chorechecklist;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.solsazo.chorechecklist.Routine.FrequencyType;
import com.solsazo.colorpicker.ColorPickerView;
import com.solsazo.common.ApplicationUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * A list colour and a view colour picked in the colour picker and saved.
 */
@RunWith(RobolectricTestRunner.class)
public class ColorPickingTest {

	private final ApplicationUtility applicationUtility = new ApplicationUtility(RuntimeEnvironment.getApplication());

	/**
	 * Depth-first search through the view tree that returns the first ColorPickerView found, or
	 * null if there is none.
	 */
	private static ColorPickerView findPicker(View view) {
		if (view instanceof ColorPickerView) {
			return (ColorPickerView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ColorPickerView found = findPicker(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * A press, a single move to the target and a release, all with the same timestamp, so the view
	 * sees one complete drag.
	 */
	private static void drag(View view, float fromX, float fromY, float toX, float toY) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, toX, toY, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, toX, toY, 0));
	}

	/** Drags the open picker to full saturation and value of its hue and transparent, then OK. */
	private static void pickTransparentFullColour() {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ColorPickerView picker = findPicker(dialog.getWindow().getDecorView());
		// Gives the picker a fixed 300 by 300 size so the drag coordinates fall on known points of
		// it.
		picker.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
		picker.layout(0, 0, 300, 300);
		drag(picker, 100, 100, 299, 0);
		// A horizontal drag near the bottom edge to x = 0, separate from the first drag across the
		// main area.
		drag(picker, 100, 270, 0, 270);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the callbacks that the OK click posted, so the colour is stored before the caller
		// reads it.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void listColourIsSavedAndShown() {
		// A list file must exist for ListColorActivity to show a row for Home.
		ChoreModelTest.saveList(RuntimeEnvironment.getApplication(), "Home", ChoreModelTest.routine("Weekly", FrequencyType.Weekly, 1));
		// A list's colour is stored under its name followed by "_Color".
		applicationUtility.savePreferences("Home_Color", Color.BLUE);
		ListColorActivity activity = Robolectric.buildActivity(ListColorActivity.class).setup().get();
		ListView listView = (ListView) activity.findViewById(R.id.list);
		listView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		listView.layout(0, 0, 480, 800);
		// Opens the first row's context menu; its first item opens the picker.
		listView.showContextMenuForChild(listView.getChildAt(0));
		ShadowLooper.idleMainLooper();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		ShadowLooper.idleMainLooper();

		pickTransparentFullColour();
		// The 0x00ffffff mask clears the alpha byte. The saved value is blue's colour with an
		// alpha of 0, so the picker kept the hue and made the colour transparent.
		assertEquals(Color.BLUE & 0x00ffffff, applicationUtility.getPreferences().getInt("Home_Color", 0));
		listView.layout(0, 0, 480, 800);
		// Laying out again rebinds the row, and a transparent list colour is still drawn with the
		// solid circle drawable.
		assertEquals(R.drawable.ic_circle_solid, shadowOf(((android.widget.ImageView) listView.getChildAt(0).findViewById(R.id.imageViewColor)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void linkedTextsFollowAPickedChoreTextColour() {
		ColorPreferenceActivity activity = Robolectric.buildActivity(ColorPreferenceActivity.class).setup().get();
		activity.findViewById(R.id.textChore).performClick(); // custom theme, keep-same checked
		pickTransparentFullColour();
		activity.findViewById(R.id.buttonDone).performClick();
		int picked = applicationUtility.getPreferences().getInt(PreferencesActivity.TEXT_COLOR, 1);
		assertEquals(0, Color.alpha(picked));
		// Checking keep-same links the note, due-date and completion-date text colours, so each of
		// them receives the picked chore text colour.
		for (String key : new String[] {PreferencesActivity.NOTE_TEXT_COLOR, PreferencesActivity.DUEDATE_TEXT_COLOR, PreferencesActivity.COMPLETION_DATE_TEXT_COLOR}) {
			assertEquals(picked, applicationUtility.getPreferences().getInt(key, 1));
		}
	}

	@Test
	public void viewColourIsSavedOnDone() {
		ColorPreferenceActivity activity = Robolectric.buildActivity(ColorPreferenceActivity.class).setup().get();
		View overdueBackground = activity.findViewById(R.id.backgroundOverdue);
		overdueBackground.performClick();
		pickTransparentFullColour();
		// Read from the view's background before Done, to show that Done saves the colour the view
		// already displays.
		int picked = ((ColorDrawable) overdueBackground.getBackground()).getColor();
		activity.findViewById(R.id.buttonDone).performClick();
		assertEquals(picked, applicationUtility.getPreferences().getInt(PreferencesActivity.OVERDUE_COLOR, 1));
		assertEquals(0, Color.alpha(picked));
	}
}
