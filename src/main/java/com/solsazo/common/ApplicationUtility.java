package com.solsazo.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

/**
 * Preferences, themes, dialogs, pickers and other small services shared by every screen. It can be
 * built with an Activity (even before its onCreate), a receiver context or the application
 * context. Dialogs need an Activity; with any other context an alert falls back to a toast.
 */
public class ApplicationUtility
{
    public enum DialogButtonType
    {
        YesNo
    }

    private static final String LIGHT_THEME = "Light";
    /**
     * PreferencesActivity.REGULAR_COLOR, the chore background, which the custom theme uses as the
     * window background.
     */
    private static final String BACKGROUND_COLOR = "regularColorPref";

    private Context context;
    private OnDateSetListener onDateSetListener;
    private TimePickerDialog.OnTimeSetListener onTimeSetListener;
    private String callingFrom = "";

    public ApplicationUtility(Context context)
    {
        this.context = context;
    }

    public static boolean isAndroidHoneyCombAndAbove()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean isAndroidIceCreamAndAbove()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    public static boolean isAndroidJellyBeanAndAbove()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * Ads are not part of this build: this shows no ad.
     */
    public static void loadInterstitialAds(Activity activity)
    {
    }

    /**
     * Ads are not part of this build: this shows no ad.
     */
    public void loadAds(Activity activity)
    {
    }

    public boolean isLiteVersion()
    {
        return ListApplication.isLiteVersion;
    }

    // ---- Preferences ----

    /**
     * The default shared preferences, the same store the settings screen writes.
     */
    public SharedPreferences getPreferences()
    {
        return PreferenceManager.getDefaultSharedPreferences(this.context);
    }

    public void savePreferences(String key, String value)
    {
        this.getPreferences().edit().putString(key, value).commit();
    }

    public void savePreferences(String key, boolean value)
    {
        this.getPreferences().edit().putBoolean(key, value).commit();
    }

    public void savePreferences(String key, int value)
    {
        this.getPreferences().edit().putInt(key, value).commit();
    }

    public void deletePreferences(String key)
    {
        this.getPreferences().edit().remove(key).commit();
    }

    public String getText(int resId)
    {
        return this.context.getString(resId);
    }

    /**
     * The ARGB colour stored under prefKey, else the colour resource.
     */
    public int getColor(String prefKey, int defaultColorRes)
    {
        return this.getPreferences().getInt(prefKey, ContextCompat.getColor(this.context, defaultColorRes));
    }

    // ---- Themes ----

    private String getAppTheme()
    {
        return this.getPreferences().getString(Preferences.APP_THEME, Preferences.CUSTOM_THEME);
    }

    public boolean isCustomTheme()
    {
        return Preferences.CUSTOM_THEME.equals(this.getAppTheme());
    }

    public boolean isLightTheme()
    {
        return LIGHT_THEME.equals(this.getAppTheme());
    }

    /**
     * Light uses AppTheme; Dark and Custom use AppTheme.Dark, because the custom colours (white
     * text by default) and the views that treat every non-light theme alike (DayCircle,
     * HistoryView, ReportGraphView) draw light on dark. Call it before setContentView.
     */
    public void setActivityTheme(Activity activity)
    {
        activity.setTheme(this.isLightTheme() ? R.style.AppTheme : R.style.AppTheme_Dark);
    }

    /**
     * Under the custom theme the window takes the chore background colour; the light and dark
     * themes keep the theme background.
     */
    public void setBackground(Activity activity)
    {
        if (this.isCustomTheme())
        {
            activity.getWindow().setBackgroundDrawable(new ColorDrawable(this.getColor(BACKGROUND_COLOR, R.color.child_background)));
        }
    }

    // ---- Dialogs ----

    private void showDialog(String title, String message, DialogInterface.OnClickListener onClickListener)
    {
        if (!(this.context instanceof Activity))
        {
            Toast.makeText(this.context, message, Toast.LENGTH_LONG).show();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener);
        if (onClickListener != null)
        {
            // The listener is the only way out, so callers that close the screen on OK always do.
            builder.setCancelable(false);
        }
        builder.show();
    }

    public void showAlertDialog(int msgRes)
    {
        this.showDialog(null, this.getText(msgRes), null);
    }

    public void showAlertDialog(String message)
    {
        this.showDialog(null, message, null);
    }

    public void showAlertDialog(String title, String message)
    {
        this.showDialog(title, message, null);
    }

    public void showAlertDialog(int msgRes, DialogInterface.OnClickListener onClickListener)
    {
        this.showDialog(null, this.getText(msgRes), onClickListener);
    }

    /**
     * The listener runs on OK; Cancel only closes the dialog.
     */
    public void showWarningDialog(int titleRes, int msgRes, DialogInterface.OnClickListener onClickListener)
    {
        new AlertDialog.Builder(this.context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(titleRes)
                .setMessage(msgRes)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * The listener runs on the positive button (Yes); the other button (No) only closes the
     * dialog. YesNo is the only button pair there is.
     */
    public void showConfirmationDialog(int titleRes, int msgRes, DialogButtonType dialogButtonType, DialogInterface.OnClickListener onClickListener)
    {
        new AlertDialog.Builder(this.context)
                .setTitle(titleRes)
                .setMessage(msgRes)
                .setPositiveButton(R.string.common2Yes, onClickListener)
                .setNegativeButton(R.string.common2No, null)
                .show();
    }

    /**
     * Asks before deleting itemName; the listener runs only on the Delete button.
     */
    public void showDeleteDialog(String itemTypeLabel, String itemName, DialogInterface.OnClickListener onClickListener)
    {
        new AlertDialog.Builder(this.context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(this.context.getString(R.string.common2DeleteTitle, itemTypeLabel))
                .setMessage(this.context.getString(R.string.common2DeleteMessage, itemName))
                .setPositiveButton(R.string.common2Delete, onClickListener)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Shows a tip once: tipsPrefKey holds whether the tip is still to be shown (showByDefault when
     * nothing is stored) and is cleared when it is shown. The listener runs when the user
     * continues, or at once when the tip is not shown.
     */
    public void showTips(String message, String tipsPrefKey, boolean showByDefault, final OnContinueButtonClickListener onContinueButtonClickListener)
    {
        if (!this.getPreferences().getBoolean(tipsPrefKey, showByDefault))
        {
            onContinueButtonClickListener.onContinueButtonClick();
            return;
        }
        this.savePreferences(tipsPrefKey, false);
        new AlertDialog.Builder(this.context)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.labelTips)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.common2Continue, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        onContinueButtonClickListener.onContinueButtonClick();
                    }
                })
                .show();
    }

    /**
     * Shows the HTML page of a raw resource (help, release notes, purchase prompt) as text.
     */
    @SuppressWarnings("deprecation")
    public void showHTMLView(int rawRes)
    {
        String html;
        try
        {
            InputStream inputStream = this.context.getResources().openRawResource(rawRes);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int length;
            while ((length = inputStream.read(buffer)) != -1)
            {
                outputStream.write(buffer, 0, length);
            }
            inputStream.close();
            html = outputStream.toString("UTF-8");
        }
        catch (IOException e)
        {
            html = e.getMessage();
        }

        int padding = (int) (16 * this.context.getResources().getDisplayMetrics().density);
        TextView textView = new TextView(this.context);
        textView.setPadding(padding, padding, padding, padding);
        textView.setText(Html.fromHtml(html));
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        ScrollView scrollView = new ScrollView(this.context);
        scrollView.addView(textView);

        new AlertDialog.Builder(this.context)
                .setView(scrollView)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Shows the application's name and version.
     */
    public void showAbout()
    {
        String versionName = "";
        try
        {
            versionName = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // the running package is always found
        }
        new AlertDialog.Builder(this.context)
                .setIcon(this.context.getApplicationInfo().icon)
                .setTitle(this.context.getApplicationInfo().loadLabel(this.context.getPackageManager()))
                .setMessage(this.context.getString(R.string.common2Version, versionName))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    // ---- Date and time pickers ----

    /**
     * The listener for the next picked date (one slot; the last one set wins). It is read when the
     * date is set, so it may be set after showDatePicker.
     */
    public void onDateSetListener(OnDateSetListener onDateSetListener)
    {
        this.onDateSetListener = onDateSetListener;
    }

    /**
     * The tag of the last showDatePicker call ("" when none was given).
     */
    public String getCallingFrom()
    {
        return this.callingFrom;
    }

    public void showDatePicker(DateTime initial)
    {
        this.showDatePicker(initial, "");
    }

    /**
     * Opens a date picker on initial. With SHOW_CALENDAR_IN_DATEPICKER it is the calendar picker,
     * otherwise the spinner picker without calendar view.
     */
    public void showDatePicker(DateTime initial, String callingFrom)
    {
        this.callingFrom = callingFrom;
        boolean showCalendar = this.getPreferences().getBoolean(Preferences.SHOW_CALENDAR_IN_DATEPICKER, false);
        int themeRes = 0;
        if (!showCalendar)
        {
            themeRes = this.isLightTheme() ? android.R.style.Theme_Holo_Light_Dialog : android.R.style.Theme_Holo_Dialog;
        }
        DatePickerDialog datePickerDialog = new DatePickerDialog(this.context, themeRes, new DatePickerDialog.OnDateSetListener()
        {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth)
            {
                if (onDateSetListener != null)
                {
                    onDateSetListener.onDateSet(new DateTime(year, month, dayOfMonth));
                }
            }
        }, initial.getYear(), initial.getMonth(), initial.getDayOfMonth());
        if (!showCalendar)
        {
            datePickerDialog.getDatePicker().setCalendarViewShown(false);
        }
        datePickerDialog.show();
    }

    public void onTimeSetListener(TimePickerDialog.OnTimeSetListener onTimeSetListener)
    {
        this.onTimeSetListener = onTimeSetListener;
    }

    public void showTimePicker(DateTime initial, int titleRes)
    {
        TimePickerDialog timePickerDialog = new TimePickerDialog(this.context, new TimePickerDialog.OnTimeSetListener()
        {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute)
            {
                if (onTimeSetListener != null)
                {
                    onTimeSetListener.onTimeSet(view, hourOfDay, minute);
                }
            }
        }, initial.getHourOfDay(), initial.getMinute(), DateFormat.is24HourFormat(this.context));
        timePickerDialog.setTitle(titleRes);
        timePickerDialog.show();
    }

    // ---- Other services ----

    /**
     * Removes the notification with this id (an alarm id).
     */
    public void clearNotification(int id)
    {
        ((NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
    }

    /**
     * Opens a chooser of e-mail apps. to may be null (the user fills it in); attachment is a
     * content URI, or empty for none.
     */
    public void sendEmail(String[] to, String subject, String body, String attachment)
    {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        if (to != null)
        {
            intent.putExtra(Intent.EXTRA_EMAIL, to);
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        if (attachment != null && !attachment.isEmpty())
        {
            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(attachment));
        }
        Intent chooser = Intent.createChooser(intent, this.getText(R.string.common2SendEmail));
        if (!(this.context instanceof Activity))
        {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        this.context.startActivity(chooser);
    }

    /**
     * Makes the action bar show the overflow menu even on devices with a menu key.
     */
    public void getOverflowMenu()
    {
        try
        {
            ViewConfiguration config = ViewConfiguration.get(this.context);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            menuKeyField.setAccessible(true);
            menuKeyField.setBoolean(config, false);
        }
        catch (Exception e)
        {
            // the field is not there on this platform: the overflow menu stays as it is
        }
    }

    public void hideSoftKeyboard(Activity activity)
    {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    public void showSoftKeyboard(Activity activity)
    {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }
}
