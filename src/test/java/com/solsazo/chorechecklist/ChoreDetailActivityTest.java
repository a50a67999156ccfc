/*
 * These tests run ChoreDetailActivity on its own, with a hand-built intent carrying the extras it
 * reads: the chore, its sibling chores, whether it is new, and the list file name. Each test edits
 * widgets, presses Done, and then checks either the result intent or that the screen stays open
 * behind an alert. The last test also covers locations: a new one is selected in the spinner, and
 * a rename is written into a saved list file and the locations file.
 */
package com.solsazo.chorechecklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.solsazo.common.DateTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ChoreDetailActivityTest {

    /**
     * A null name makes start() mark the chore as new.
     */
    private static Chore choreOf(Routine routine, String name, String localId) {
        Chore chore = new Chore();
        chore.setRoutine(routine);
        chore.setName(name);
        chore.setLocalId(localId);
        return chore;
    }

    private static ChoreDetailActivity start(Chore chore, ArrayList<Chore> chores) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChoreDetailActivity.class);
        // "chores" holds the siblings that the name is checked against for duplicates.
        intent.putExtra("chore", chore);
        intent.putParcelableArrayListExtra("chores", chores);
        intent.putExtra("isNew", chore.getName() == null);
        intent.putExtra("currentFileName", "Home");
        return Robolectric.buildActivity(ChoreDetailActivity.class, intent).setup().get();
    }

    /** On API 14 and above the right-hand button (ButtonCancel) carries Done. */
    private static void clickDone(Activity activity) {
        activity.findViewById(R.id.ButtonCancel).performClick();
        // Idling lets any alert or finish that Done posts happen before assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pickDate(DateTime date) {
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(date.getYear(), date.getMonth(), date.getDayOfMonth());
        // The picked date takes effect only when the positive button is pressed.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void answerNameDialog(String name) {
        // Used for the new-location and rename-location dialogs, whose view is the name field.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void doneReturnsNewChoreWithTheEditedFields() {
        Routine routine = new Routine();
        ChoreDetailActivity activity = start(choreOf(routine, null, null), new ArrayList<Chore>());
        ((EditText) activity.findViewById(R.id.EditTextName)).setText("Dishes");
        ((EditText) activity.findViewById(R.id.EditTextNote)).setText("after dinner");
        ((CheckBox) activity.findViewById(R.id.CheckBoxHighPriority)).setChecked(true);
        // The due-date button opens a DatePickerDialog.
        activity.findViewById(R.id.DateButtonDue).performClick();
        DateTime tomorrow = DateTime.tomorrow();
        pickDate(tomorrow);
        ((RadioButton) activity.findViewById(R.id.RadioButtonReminderDurationOn)).setChecked(true);
        ((Spinner) activity.findViewById(R.id.SpinnerReminderDuration)).setSelection(1);
        clickDone(activity);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Bundle result = shadowOf(activity).getResultIntent().getExtras();
        assertTrue(result.getBoolean("isNew"));
        assertEquals("Home", result.getString("currentFileName"));
        Chore chore = result.getParcelable("chore");
        assertEquals("Dishes", chore.getName());
        assertEquals("after dinner", chore.getNote());
        // The high-priority box stores priority 1.
        assertEquals(1, chore.getPriority());
        assertTrue(chore.getDueDate().isSame(tomorrow, true));
        assertTrue(chore.isReminderEnabled());
        assertEquals(15, chore.getReminderDuration());
        // A location is set even though none was picked.
        assertNotNull(chore.getLocation());
    }

    @Test
    public void pastDueDateWarnsAndEmptyNameDoesNothing() {
        ChoreDetailActivity activity = start(choreOf(new Routine(), null, null), new ArrayList<Chore>());
        activity.findViewById(R.id.DateButtonDue).performClick();
        pickDate(DateTime.yesterday());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // After the warning the due date stays empty.
        assertEquals("", ((android.widget.Button) activity.findViewById(R.id.DateButtonDue)).getText().toString());

        clickDone(activity);
        // With no name entered, Done leaves the screen open.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void duplicateNameIsRefusedWithAnAlert() {
        Routine routine = new Routine();
        ArrayList<Chore> chores = new ArrayList<Chore>();
        chores.add(choreOf(routine, "Dishes", "a"));
        chores.add(choreOf(routine, "Laundry", "b"));
        ChoreDetailActivity activity = start(chores.get(1), chores);
        ((EditText) activity.findViewById(R.id.EditTextName)).setText(" dishes");
        clickDone(activity);
        assertFalse(activity.isFinishing());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // Keeping its own name is no duplicate.
        ((EditText) activity.findViewById(R.id.EditTextName)).setText("Laundry");
        clickDone(activity);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void editingADailyChoreKeepsItsOverdueDate() {
        Routine routine = new Routine();
        routine.setFrequencyType(Routine.FrequencyType.Daily);
        routine.setFrequencyNumber(1);
        Chore chore = choreOf(routine, "Dishes", "a");
        chore.setDueDate(DateTime.yesterday());
        ChoreDetailActivity activity = start(chore, new ArrayList<Chore>());
        clickDone(activity);
        Chore result = shadowOf(activity).getResultIntent().getParcelableExtra("chore");
        // Done without edits keeps yesterday's due date; it is not moved on to the next day.
        assertTrue(result.getDueDate().isSame(DateTime.yesterday(), true));
    }

    @Test
    public void newLocationIsSelectedAndRenameReachesListFiles() throws Exception {
        // The location list belongs to the application, so the selected spinner position indexes
        // into it.
        ChoreChecklistApplication app = (ChoreChecklistApplication) ChoreChecklistApplication.getInstance();
        ChoreDetailActivity activity = start(choreOf(new Routine(), null, null), new ArrayList<Chore>());
        Spinner spinner = (Spinner) activity.findViewById(R.id.SpinnerLocation);
        activity.findViewById(R.id.ButtonNewLocation).performClick();
        answerNameDialog("Garage");
        assertEquals("Garage", spinner.getSelectedItem().toString());

        // A list file whose chore sits in the garage.
        Routine routine = new Routine();
        routine.setName("Weekend");
        Chore chore = choreOf(routine, "Sweep", "c");
        chore.setLocation(app.getLocations().get(spinner.getSelectedItemPosition()));
        routine.setChores(new ArrayList<Chore>());
        routine.getChores().add(chore);
        Checklist checklist = new Checklist("Home");
        checklist.setRoutines(new ArrayList<Routine>());
        checklist.getRoutines().add(routine);
        new DataHelper(activity).saveList(checklist);

        activity.findViewById(R.id.ButtonRenameLocation).performClick();
        answerNameDialog("Shed");
        assertEquals("Shed", spinner.getSelectedItem().toString());
        // Renaming must update the location attribute in the list file, not only the spinner.
        String list = new String(Files.readAllBytes(new File(DataHelper.FULLPATH, "Home.xml").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(list, list.contains("location='Shed'"));
        String locations = new String(Files.readAllBytes(new File(DataHelper.FULLPATH, "system_location.xml").toPath()),
                StandardCharsets.UTF_8);
        // The rename replaces the entry in the locations file; it does not add a second one.
        assertTrue(locations.contains("Shed") && !locations.contains("Garage"));
    }
}
