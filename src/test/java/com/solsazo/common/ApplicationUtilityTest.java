/*
 * Tests ApplicationUtility on a bare Activity under the platform Application: a colour lookup that
 * falls back to a resource, the window background, the delete confirmation dialog and the date
 * picker with its listener. It also checks that NotificationUtility shows and cancels the sync
 * notification. setUp gives each test a fresh activity and utility.
 */
package com.solsazo.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Rules of the shared utility, on a plain activity (the app's Application is not needed here).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ApplicationUtilityTest
{
    /**
     * Preference key the utility reads for the chore background colour.
     */
    private static final String CHORE_BACKGROUND = "regularColorPref";

    private Activity activity;
    private ApplicationUtility applicationUtility;

    @Before
    public void setUp()
    {
        this.activity = Robolectric.buildActivity(Activity.class).setup().get();
        this.applicationUtility = new ApplicationUtility(this.activity);
    }

    @Test
    public void colourIsTheStoredIntElseTheResourceColourAndPaintsTheCustomBackground()
    {
        int resourceColour = ContextCompat.getColor(this.activity, R.color.child_background);
        // Nothing is stored under the key yet, so getColor returns the resource colour.
        assertEquals(resourceColour, this.applicationUtility.getColor(CHORE_BACKGROUND, R.color.child_background));

        // The stored int has alpha 0x80, so the checks below show it comes back whole, alpha
        // included.
        this.applicationUtility.savePreferences(CHORE_BACKGROUND, 0x80123456);
        assertEquals(0x80123456, this.applicationUtility.getColor(CHORE_BACKGROUND, R.color.child_background));

        // Custom is the default theme; it paints the window with the chore background.
        this.applicationUtility.setBackground(this.activity);
        assertEquals(0x80123456, ((ColorDrawable) shadowOf(this.activity.getWindow()).getBackgroundDrawable()).getColor());
    }

    @Test
    public void deleteDialogCallsTheListenerOnlyOnConfirm()
    {
        final int[] deletes = {0};
        // A one-element array lets the lambda count calls, which shows whether the listener ran.
        DialogInterface.OnClickListener onDelete = (dialog, which) -> deletes[0]++;

        this.applicationUtility.showDeleteDialog("Chore", "Dishes", onDelete);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Dishes"));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling runs the click handling the dialog posted before the count is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, deletes[0]);

        this.applicationUtility.showDeleteDialog("Chore", "Dishes", onDelete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, deletes[0]);
    }

    @Test
    public void datePickerGivesThePickedDateToTheLastListenerAndKeepsTheTag()
    {
        // Months are zero-based, so 0 is January; the string is a tag the utility keeps.
        this.applicationUtility.showDatePicker(new DateTime(2024, 0, 15), "sendChoresDueBefore");
        // Registered after the picker opens, as RoutineDetailActivity does.
        final DateTime[] picked = new DateTime[1];
        // This listener is set after the picker opened and still gets the date, so the utility
        // reads its listener only when a date is picked.
        this.applicationUtility.onDateSetListener(date -> picked[0] = date);

        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // SHOW_CALENDAR_IN_DATEPICKER is off by default: spinners, no calendar.
        assertTrue(dialog.getDatePicker().getSpinnersShown());
        assertEquals(15, dialog.getDatePicker().getDayOfMonth());
        // Month 1 is February, and day 29 is valid because 2024 is a leap year.
        dialog.updateDate(2024, 1, 29);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2024, picked[0].getYear());
        // The picked month comes back zero-based, the same as it was passed in.
        assertEquals(1, picked[0].getMonth());
        assertEquals(29, picked[0].getDayOfMonth());
        // Picking a date leaves the tag from showDatePicker in place.
        assertEquals("sendChoresDueBefore", this.applicationUtility.getCallingFrom());
    }

    @Test
    public void syncNotificationIsShownAndCancelled()
    {
        NotificationManager notificationManager = (NotificationManager) this.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationUtility notificationUtility = new NotificationUtility(this.activity);

        notificationUtility.showSyncNotification("Groceries");
        // Showing the notification adds exactly one, and its content text is the list name.
        assertEquals(1, shadowOf(notificationManager).size());
        assertEquals("Groceries", shadowOf(shadowOf(notificationManager).getAllNotifications().get(0)).getContentText());

        notificationUtility.cancelSyncNotification();
        // Cancelling removes it, leaving the manager empty.
        assertEquals(0, shadowOf(notificationManager).size());
    }
}
