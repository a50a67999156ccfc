/*
 * Edits one chore: onCreate reads the chore, the routine's chores, isNew and currentFileName from
 * the saved state or the launching intent, then the setUp helpers find their views and attach
 * listeners. Those listeners only write into this activity's fields, the date flags and the sound
 * button's tag, and never into the chore. updateChore copies all of that into the chore in one
 * pass, both on Done and in onSaveInstanceState. Adding or renaming a location saves the list
 * through DataHelper, whose saved-listener refreshes the spinner and selects the saved entry. The
 * routine type decides which sections are shown, and updateChore reads a section only under the
 * same test.
 */
package com.solsazo.chorechecklist;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.solsazo.chorechecklistalarm.AlarmService;
import com.solsazo.common.ApplicationUtility;
import com.solsazo.common.DateTime;
import com.solsazo.common.OnDateSetListener;

import java.util.ArrayList;

/**
 * Edits one chore: name, note, due and completion dates, priority, location, reminder, and by
 * routine type the day pattern or the base of the due-date calculation. It returns RESULT_OK with
 * chore, isNew and currentFileName, or RESULT_CANCELED.
 */
public class ChoreDetailActivity extends AppCompatActivity {

    /**
     * The chore being edited; updateChore changes it in place and Done returns this same object in
     * the result bundle.
     */
    private Chore chore;
    /**
     * The routine's chores, used only for the duplicate-name check.
     */
    private ArrayList<Chore> chores;
    /**
     * isNew and currentFileName are only read from the bundle and handed back unchanged in the
     * result and the saved state.
     */
    private boolean isNew;
    private String currentFileName;

    private EditText editTextName;
    private EditText editTextNote;
    private Button buttonDueDate;
    private Button buttonFinishedDate;
    private CheckBox checkBoxHighPriority;
    private Spinner spinnerLocation;
    /**
     * Spinner positions are used as indices into application.getLocations() by rename and
     * updateChore, so this adapter has to list the locations in that order.
     */
    private ArrayAdapter<CharSequence> locationAdapter;

    private RadioButton radioButtonReminderOn;
    private RadioButton radioButtonReminderDurationOn;
    private Button buttonReminderTime;
    private Spinner spinnerReminderDuration;
    private CheckBox checkBoxReminderSound;
    private CheckBox checkBoxReminderVibrate;
    private Button buttonReminderSoundUri;
    private RadioButton radioButtonCalculateFromDueDate;

    /**
     * Entries stay null unless the routine is daily.
     */
    private CheckBox[] checkBoxDayPatterns = new CheckBox[7];
    /**
     * Three letters per day, Sunday first; day d's label is substring(d*3, d*3+3), so d = 1 gives
     * "Mon".
     */
    private String weekDayLabels = "SunMonTueWedThuFriSat";
    /**
     * Set in onCreate before the day boxes are filled, because dayIndex reads it to map each box
     * to a day.
     */
    private boolean weekStartsOnSunday;

    // The dates picked here; they reach the chore on Done only when their flag is set.
    private DateTime dueDate;
    private DateTime finishedDate;
    /**
     * dueDate and finishedDate start as the chore's own values, so these flags are the only sign
     * that the user picked or cleared a date; without them a cleared due date could not be told
     * apart from an untouched one.
     */
    private boolean dueDateChanged = false;
    private boolean finishedDateChanged = false;
    /**
     * Null while no time is chosen; the button then shows the "HH:mm" placeholder.
     */
    private DateTime reminderTime;
    /**
     * The location just added or renamed, selected once the spinner is refreshed.
     */
    private Attribute savedLocation;

    private ChoreChecklistApplication application;
    private DataHelper dataHelper;
    private ApplicationUtility applicationUtility;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        applicationUtility = new ApplicationUtility(this);
        application = (ChoreChecklistApplication)ChoreChecklistApplication.getInstance();
        super.onCreate(savedInstanceState);

        // The theme is applied before setContentView so the inflated views take it.
        applicationUtility.setActivityTheme(this);
        setContentView(R.layout.chore_detail);

        // With no saved state, the launching intent's extras are read with the same keys.
        if (savedInstanceState == null) {
            savedInstanceState = this.getIntent().getExtras();
        }
        chore = savedInstanceState.getParcelable("chore");
        chores = savedInstanceState.getParcelableArrayList("chores");
        isNew = savedInstanceState.getBoolean("isNew");
        currentFileName = savedInstanceState.getString("currentFileName");
        // The routine decides the layout: daily routines hide the due date and the duration
        // reminder and show the day pattern.
        Routine routine = chore.getRoutine();

        setTitle(isNew ? R.string.detailTitleNewChore : R.string.labelEditChore);

        editTextName = (EditText)findViewById(R.id.EditTextName);
        editTextNote = (EditText)findViewById(R.id.EditTextNote);
        editTextName.setText(chore.getName());
        editTextNote.setText(chore.getNote());

        checkBoxHighPriority = (CheckBox)findViewById(R.id.CheckBoxHighPriority);
        // Any priority above 0 shows as high; updateChore writes back only 1 or 0.
        checkBoxHighPriority.setChecked(chore.getPriority() > 0);

        // The helpers need chore loaded, since each one fills its views from it.
        setUpDates(routine);
        setUpLocation();
        setUpReminder(routine);

        // Day pattern for daily routines, stored Sunday first whatever the week start.
        weekStartsOnSunday = applicationUtility.getPreferences().getBoolean(
                PreferencesActivity.WEEK_STARTS_ON_SUNDAY, true);
        // When the section is hidden, checkBoxDayPatterns keeps its null entries, which is how
        // updateChore knows to leave the pattern alone.
        if (routine.isDaily() && !ChoreChecklistApplication.isLiteVersion) {
            int[] boxIds = {R.id.CheckBox01, R.id.CheckBox02, R.id.CheckBox03, R.id.CheckBox04,
                    R.id.CheckBox05, R.id.CheckBox06, R.id.CheckBox07};
            int[] labelIds = {R.id.TextViewDayLabel01, R.id.TextViewDayLabel02, R.id.TextViewDayLabel03,
                    R.id.TextViewDayLabel04, R.id.TextViewDayLabel05, R.id.TextViewDayLabel06, R.id.TextViewDayLabel07};
            String dayPattern = chore.getDayPattern();
            // No pattern means every day.
            boolean everyDay = dayPattern == null || dayPattern.length() != 7;
            for (int i = 0; i < 7; i++) {
                checkBoxDayPatterns[i] = (CheckBox)findViewById(boxIds[i]);
                // The || short-circuits, so a null pattern is never read. Example with a Monday
                // start and pattern "0111110": box 0 maps to index 1, which is '1', so Monday is
                // checked; box 6 maps to index 0, which is '0', so Sunday is not.
                checkBoxDayPatterns[i].setChecked(everyDay || dayPattern.charAt(dayIndex(i)) == '1');
                ((TextView)findViewById(labelIds[i])).setText(
                        weekDayLabels.substring(dayIndex(i) * 3, dayIndex(i) * 3 + 3));
            }
        } else {
            findViewById(R.id.TextViewDayPattern).setVisibility(View.GONE);
            findViewById(R.id.TableLayoutDayPattern).setVisibility(View.GONE);
        }

        // The base of the next due date matters only for repeating routines other than daily.
        radioButtonCalculateFromDueDate = (RadioButton)findViewById(R.id.RadioButtonFromDueDate);
        // One-time chores have no next due date and daily ones follow the day pattern; updateChore
        // reads the radio only under this same test.
        if (!chore.isOneTimeChore() && !routine.isDaily()) {
            radioButtonCalculateFromDueDate.setChecked(chore.isCalculateFromDueDate());
            ((RadioButton)findViewById(R.id.RadioButtonFromCompletionDate)).setChecked(!chore.isCalculateFromDueDate());
        } else {
            findViewById(R.id.LinearLayoutCalculateFrom).setVisibility(View.GONE);
        }

        applicationUtility.setBackground(this);

        Button buttonDone = (Button)findViewById(R.id.ButtonDone);
        Button buttonCancel = (Button)findViewById(R.id.ButtonCancel);

        View.OnClickListener onClickDoneListener = new View.OnClickListener() {
            public void onClick(View v) {
                String name = editTextName.getText().toString();
                // An empty name makes Done do nothing; a duplicate name shows its alert.
                if (name.equals("") || !ChoreChecklistApplication.checkForDuplicateChore(
                        applicationUtility, name, chore.getLocalId(), chores, true)) {
                    return;
                }
                updateChore();
                // The launching intent is reused as the result, as in RoutineDetailActivity.
                Intent result = ChoreDetailActivity.this.getIntent();
                // Because the launching intent is reused, its other extras, such as chores, stay
                // in the result; putExtras replaces only the three keys set here.
                Bundle bundle = new Bundle();
                bundle.putParcelable("chore", chore);
                bundle.putBoolean("isNew", isNew);
                bundle.putString("currentFileName", currentFileName);
                result.putExtras(bundle);
                setResult(RESULT_OK, result);
                finish();
            }
        };
        View.OnClickListener onClickCancelListener = new View.OnClickListener() {
            public void onClick(View v) {
                // No data is returned and updateChore is not called for this press.
                setResult(RESULT_CANCELED);
                finish();
            }
        };

        //on Ice Cream Sandwich and above the two buttons swap labels and actions
        if (ApplicationUtility.isAndroidIceCreamAndAbove()) {
            buttonDone.setText(R.string.labelCancel);
            buttonCancel.setText(R.string.labelDone);
            buttonDone.setOnClickListener(onClickCancelListener);
            buttonCancel.setOnClickListener(onClickDoneListener);
        } else {
            buttonDone.setOnClickListener(onClickDoneListener);
            buttonCancel.setOnClickListener(onClickCancelListener);
        }

        // The keyboard is shown unless the preference is set to false.
        if (!applicationUtility.getPreferences().getBoolean(PreferencesActivity.SHOW_KEYBOARD, true)) {
            applicationUtility.hideSoftKeyboard(this);
        } else {
            applicationUtility.showSoftKeyboard(this);
        }
    }

    private void setUpDates(Routine routine) {
        buttonDueDate = (Button)findViewById(R.id.DateButtonDue);
        buttonFinishedDate = (Button)findViewById(R.id.DateButtonFinished);
        // The pickers open on these values, and updateChore writes them back only when their flag
        // is set.
        dueDate = chore.getDueDate();
        finishedDate = chore.getFinishedDate();
        showDate(buttonDueDate, dueDate);
        showDate(buttonFinishedDate, finishedDate);

        if (routine.isDaily()) {
            // A daily chore's due date follows its day pattern.
            findViewById(R.id.LinearLayoutDueDate).setVisibility(View.GONE);
        } else if (!chore.isOneTimeChore()) {
            // As in the due-date view, only a one-time chore's due date can be cleared.
            findViewById(R.id.ButtonClearDueDate).setVisibility(View.GONE);
        }

        buttonDueDate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // When no due date is set, the picker opens on today.
                applicationUtility.showDatePicker(dueDate != null ? dueDate : DateTime.today());
                applicationUtility.onDateSetListener(new OnDateSetListener() {
                    public void onDateSet(DateTime date) {
                        //show warning if past date is entered
                        if (date.before(DateTime.today(), true)) {
                            applicationUtility.showAlertDialog(
                                    applicationUtility.getText(R.string.labelNextDueDate),
                                    applicationUtility.getText(R.string.messageDueDateWarning));
                        } else {
                            // Only an accepted date changes the field and the flag; after the
                            // warning they stay as they were.
                            dueDate = date;
                            dueDateChanged = true;
                            showDate(buttonDueDate, dueDate);
                        }
                    }
                });
            }
        });

        findViewById(R.id.ButtonClearDueDate).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clearing stores null with the flag set, so updateChore writes the null into the
                // chore.
                dueDate = null;
                dueDateChanged = true;
                showDate(buttonDueDate, null);
            }
        });

        buttonFinishedDate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                applicationUtility.showDatePicker(finishedDate != null ? finishedDate : DateTime.today());
                applicationUtility.onDateSetListener(new OnDateSetListener() {
                    public void onDateSet(DateTime date) {
                        //show warning if future date is entered
                        if (date.after(DateTime.today(), true)) {
                            applicationUtility.showAlertDialog(
                                    applicationUtility.getText(R.string.labelCompletionDate),
                                    applicationUtility.getText(R.string.messageFinishedDateWarning));
                        } else {
                            // An accepted completion date can move the due date in updateChore
                            // when the chore is calculated from its completion date.
                            finishedDate = date;
                            finishedDateChanged = true;
                            showDate(buttonFinishedDate, finishedDate);
                        }
                    }
                });
            }
        });
    }

    private void setUpLocation() {
        spinnerLocation = (Spinner)findViewById(R.id.SpinnerLocation);
        // Locations are attribute type 1 throughout this class: here, in saveAttribute and in
        // updateExistingList.
        locationAdapter = application.getAttributeSpinnerAdapter(this, 1);
        spinnerLocation.setAdapter(locationAdapter);
        // selectLocation does nothing for a null location or one not in the list, so the spinner
        // keeps its default position.
        selectLocation(chore.getLocation());

        // After a save, the adapter is refreshed first and savedLocation is selected second, so
        // the new or renamed entry is already in the list when it is looked up.
        dataHelper = new DataHelper(this);
        dataHelper.setOnAttributeSavedListener(new OnAttributeSavedListener() {
            public void onAttributeSaved(int attributeType) {
                application.refreshAttributeSpinnerAdapter(attributeType, locationAdapter);
                selectLocation(savedLocation);
            }
        });

        findViewById(R.id.ButtonNewLocation).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showLocationDialog(null);
            }
        });
        findViewById(R.id.ButtonRenameLocation).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The Spinner reports -1 when nothing is selected, for example when the list is
                // empty, and then no dialog opens.
                if (spinnerLocation.getSelectedItemPosition() >= 0) {
                    showLocationDialog(application.getLocations().get(spinnerLocation.getSelectedItemPosition()));
                }
            }
        });
    }

    private void selectLocation(Attribute location) {
        if (location != null && application.getLocations() != null) {
            // A negative position means the name is not in the list, and the current selection is
            // kept.
            int position = DataHelper.getAttributePosition(application.getLocations(), location);
            if (position >= 0) {
                spinnerLocation.setSelection(position);
            }
        }
    }

    /**
     * Asks a name for a new location (location null) or a new name for the given one.
     */
    private void showLocationDialog(final Attribute location) {
        final EditText editText = new EditText(this);
        editText.setSingleLine(true);
        if (location != null) {
            editText.setText(location.getName());
        }
        new AlertDialog.Builder(this)
                .setTitle(location == null ? R.string.detailLabelNewLocation : R.string.detailLabelRenameLocation)
                .setView(editText)
                .setPositiveButton(R.string.labelOK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The name is trimmed, so an entry of only spaces becomes empty;
                        // addLocation and renameLocation both reject an empty name.
                        String name = editText.getText().toString().trim();
                        if (location == null) {
                            addLocation(name);
                        } else {
                            renameLocation(location, name);
                        }
                    }
                })
                .setNegativeButton(R.string.labelCancel, null)
                .show();
    }

    private void addLocation(String name) {
        if (name.equals("")) {
            return;
        }
        Attribute location = new Attribute();
        location.setName(name);
        ArrayList<Attribute> locations = application.getLocations();
        // The list is created on first use and stored on the application, so later lookups and
        // saves see the same list.
        if (locations == null) {
            locations = new ArrayList<Attribute>();
            application.setLocations(locations);
        }
        // A name already in the list is selected rather than added twice.
        int position = DataHelper.getAttributePosition(locations, location);
        if (position >= 0) {
            spinnerLocation.setSelection(position);
            return;
        }
        locations.add(location);
        // savedLocation is set before the save so that the saved-listener selects this entry.
        savedLocation = location;
        dataHelper.saveAttribute(locations, 1);
    }

    /**
     * The location object is renamed in place, so chores loaded in this process keep pointing at
     * it. The list files are rewritten first, while loading them still finds the old name.
     */
    private void renameLocation(Attribute location, String name) {
        // renamed only carries the new name, for the position lookup and for rewriting the lists;
        // the object that gets renamed is location. Example: renaming an entry to its own name
        // finds the entry itself and goes ahead, while the name of another entry stops here.
        Attribute renamed = new Attribute();
        renamed.setName(name);
        ArrayList<Attribute> locations = application.getLocations();
        int position = DataHelper.getAttributePosition(locations, renamed);
        // Names stay unique, since chores find their location by name.
        if (name.equals("") || (position >= 0 && locations.get(position) != location)) {
            return;
        }
        dataHelper.updateExistingList(location.getName(), renamed, 1);
        location.setName(name);
        savedLocation = location;
        dataHelper.saveAttribute(locations, 1);
    }

    private void setUpReminder(Routine routine) {
        radioButtonReminderOn = (RadioButton)findViewById(R.id.RadioButtonReminderOn);
        radioButtonReminderDurationOn = (RadioButton)findViewById(R.id.RadioButtonReminderDurationOn);
        RadioButton radioButtonReminderOff = (RadioButton)findViewById(R.id.RadioButtonReminderOff);
        buttonReminderTime = (Button)findViewById(R.id.ButtonReminder);
        spinnerReminderDuration = (Spinner)findViewById(R.id.SpinnerReminderDuration);
        checkBoxReminderSound = (CheckBox)findViewById(R.id.CheckBoxSound);
        checkBoxReminderVibrate = (CheckBox)findViewById(R.id.CheckBoxVibrate);
        buttonReminderSoundUri = (Button)findViewById(R.id.ButtonSound);

        // DURATIONS is indexed by the spinner position, in the order of reminder_duration.
        ArrayAdapter<CharSequence> reminderDurationAdapter = ArrayAdapter.createFromResource(
                this, R.array.reminder_duration, android.R.layout.simple_spinner_item);
        reminderDurationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerReminderDuration.setAdapter(reminderDurationAdapter);

        radioButtonReminderOn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                buttonReminderTime.setEnabled(isChecked);
            }
        });
        radioButtonReminderDurationOn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                spinnerReminderDuration.setEnabled(isChecked);
            }
        });
        // Both start disabled; checking a radio below fires its listener, so only the control of
        // the chosen mode ends up enabled.
        buttonReminderTime.setEnabled(false);
        spinnerReminderDuration.setEnabled(false);

        if (!chore.isReminderEnabled()) {
            radioButtonReminderOff.setChecked(true);
        } else if (chore.getReminderDuration() > 0) {
            radioButtonReminderDurationOn.setChecked(true);
            // findDuration gives a negative result for a length not in DURATIONS, and Math.max
            // then selects the first entry; for example -1 becomes position 0.
            spinnerReminderDuration.setSelection(Math.max(0, AlarmService.findDuration(chore.getReminderDuration())));
        } else {
            radioButtonReminderOn.setChecked(true);
            // reminderTime is set only for a reminder at a set time; for the off and duration
            // modes it stays null and the button shows the placeholder.
            reminderTime = new DateTime(chore.getReminderHour(), chore.getReminderMinute());
        }
        buttonReminderTime.setText(reminderTime != null ? DateTime.formatTime(false, reminderTime) : "HH:mm");

        if (routine.isDaily()) {
            // Daily routines offer no duration reminder.
            radioButtonReminderDurationOn.setVisibility(View.GONE);
            spinnerReminderDuration.setVisibility(View.GONE);
        }

        buttonReminderTime.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens on the time already chosen, or on today when none is set.
                applicationUtility.showTimePicker(reminderTime != null ? reminderTime : DateTime.today(),
                        R.string.titleTimePickerReminder);
            }
        });
        // Picking a time also checks the "at" radio, which enables the time button through its
        // listener.
        applicationUtility.onTimeSetListener(new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hour, int minute) {
                reminderTime = new DateTime(hour, minute);
                buttonReminderTime.setText(DateTime.formatTime(false, reminderTime));
                radioButtonReminderOn.setChecked(true);
            }
        });

        // The stored tone is shown before the checkbox listener is attached, so its tag is already
        // set and the preference tone is not put in its place.
        if (chore.getReminderSoundUri() != null) {
            showSound(chore.getReminderSoundUri());
        }
        checkBoxReminderSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Fills in the preference tone only when no tone is shown yet.
                if (isChecked && buttonReminderSoundUri.getTag() == null) {
                    showSound(Uri.parse(applicationUtility.getPreferences().getString(PreferencesActivity.RING_TONE,
                            Settings.System.DEFAULT_NOTIFICATION_URI.toString())));
                }
            }
        });
        // This comes after the listener is attached, so a chore with sound on but no stored tone
        // gets the preference tone filled in here.
        checkBoxReminderSound.setChecked(chore.isReminderSound());
        checkBoxReminderVibrate.setChecked(chore.isReminderVibrate());

        buttonReminderSoundUri.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, applicationUtility.getText(R.string.titleSelectTone));
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                        Uri.parse(buttonReminderSoundUri.getTag() != null ? buttonReminderSoundUri.getTag().toString() : ""));
                // Request code 5 is matched in onActivityResult.
                startActivityForResult(intent, 5);
            }
        });
    }

    /**
     * The URI string goes into the button's tag, which Done and the picker read back.
     */
    private void showSound(Uri soundUri) {
        // The tag is set even when no Ringtone is found; the button text then keeps whatever it
        // showed before.
        buttonReminderSoundUri.setTag(soundUri.toString());
        Ringtone ringtone = RingtoneManager.getRingtone(this, soundUri);
        if (ringtone != null) {
            buttonReminderSoundUri.setText(ringtone.getTitle(this));
        }
    }

    /**
     * Copies the form into the chore.
     */
    private void updateChore() {
        chore.setName(editTextName.getText().toString());
        chore.setNote(editTextNote.getText().toString());
        chore.setPriority(checkBoxHighPriority.isChecked() ? 1 : 0);
        // The selected position indexes the application's location list, which matches the
        // adapter's order.
        if (application.getLocations() != null && spinnerLocation.getSelectedItemPosition() >= 0) {
            chore.setLocation(application.getLocations().get(spinnerLocation.getSelectedItemPosition()));
        }

        // Same test as in onCreate, so the radio is read only when it was shown.
        if (!chore.isOneTimeChore() && !chore.getRoutine().isDaily()) {
            chore.setCalculateFromDueDate(radioButtonCalculateFromDueDate.isChecked());
        }
        if (finishedDateChanged) {
            // This runs before the due-date step, because calculateDueDate below works from the
            // new completion date.
            chore.setFinishedDate(finishedDate);
        }
        // An explicit due date wins and resets week and month numbers. Otherwise a new completion
        // date moves the due date of a chore calculated from its completion date.
        if (dueDateChanged) {
            chore.setDueDate(dueDate);
            chore.setWeekNumber(0);
            chore.setMonthNumber(0);
        } else if (finishedDateChanged && !chore.isCalculateFromDueDate()) {
            chore.calculateDueDate();
        }

        // Only the first box is tested, since onCreate fills all seven boxes or none of them.
        if (checkBoxDayPatterns[0] != null) {
            char[] dayPattern = new char[7];
            for (int i = 0; i < 7; i++) {
                // This is the inverse of the mapping in onCreate: with a Monday start, box 6
                // (Sunday) writes index 0.
                dayPattern[dayIndex(i)] = checkBoxDayPatterns[i].isChecked() ? '1' : '0';
            }
            String pattern = new String(dayPattern);
            // This applies the same rule onCreate used to check the boxes: a null or wrong-length
            // pattern was shown as all days, so leaving every box checked matches it and changes
            // nothing.
            String shownPattern = chore.getDayPattern() == null || chore.getDayPattern().length() != 7
                    ? "1111111" : chore.getDayPattern();
            // No day checked leaves the pattern as it is; every day is stored as null. Only a
            // changed pattern moves the due date.
            if (!pattern.equals("0000000") && !pattern.equals(shownPattern)) {
                // Example: with only Monday to Friday checked the pattern stored is "0111110", and
                // the due date is then recalculated from it.
                chore.setDayPattern(pattern.equals("1111111") ? null : pattern);
                chore.calculateDueDate();
            }
        }

        // "At" without a chosen time counts as off.
        boolean reminderAtTime = radioButtonReminderOn.isChecked() && reminderTime != null;
        chore.setReminderEnabled(reminderAtTime || radioButtonReminderDurationOn.isChecked());
        if (chore.isReminderEnabled()) {
            // A duration reminder stores hour and minute 0 and a reminder at a set time stores
            // duration 0; onCreate tells the two apart by a duration above 0.
            chore.setReminderHour(reminderAtTime ? reminderTime.getHourOfDay() : 0);
            chore.setReminderMinute(reminderAtTime ? reminderTime.getMinute() : 0);
            chore.setReminderDuration(reminderAtTime ? 0
                    : AlarmService.DURATIONS[spinnerReminderDuration.getSelectedItemPosition()]);
            chore.setReminderSound(checkBoxReminderSound.isChecked());
            // The tone URI is kept only while sound is on; otherwise null is stored even if a tone
            // is shown.
            chore.setReminderSoundUri(checkBoxReminderSound.isChecked() && buttonReminderSoundUri.getTag() != null
                    ? Uri.parse(buttonReminderSoundUri.getTag().toString()) : null);
            chore.setReminderVibrate(checkBoxReminderVibrate.isChecked());
        } else {
            //clear reminder duration, hour, minute and sound
            chore.setReminderDuration(0);
            chore.setReminderHour(0);
            chore.setReminderMinute(0);
            chore.setReminderSound(false);
            chore.setReminderSoundUri(null);
        }
    }

    /**
     * Position of a pattern character (Sunday first) for a day box, which runs from Monday when
     * the week starts on Monday.
     */
    private int dayIndex(int box) {
        // Example with a Monday start: box 0 gives (0 + 1) % 7 = 1 (Monday) and box 6 gives 7 % 7
        // = 0 (Sunday). With a Sunday start, box and index are the same.
        return weekStartsOnSunday ? box : (box + 1) % 7;
    }

    private void showDate(Button button, DateTime date) {
        // A null date shows as an empty button.
        button.setText(date != null ? DateTime.format(DateTime.DateTimeFormatType.LongDate, date) : "");
    }

    @Override
    protected void onStart() {
        // Paired with stopActivity in onStop.
        ChoreChecklistApplication.startActivity();
        super.onStart();
    }

    @Override
    protected void onStop() {
        // This is the counterpart of startActivity in onStart.
        ChoreChecklistApplication.stopActivity();
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The edits so far travel in the chore; onCreate shows them again after a restart.
        updateChore();
        // The same four keys that onCreate reads, so a restart restores the screen from this
        // bundle.
        outState.putParcelable("chore", chore);
        outState.putParcelableArrayList("chores", chores);
        outState.putBoolean("isNew", isNew);
        outState.putString("currentFileName", currentFileName);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 5 is the one used by the tone picker button; other results are ignored.
        if (resultCode == RESULT_OK && requestCode == 5) {
            Uri selectedSoundUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (selectedSoundUri != null) {
                // Checking the box afterwards does not replace the picked tone, since the tag is
                // already set.
                showSound(selectedSoundUri);
                checkBoxReminderSound.setChecked(true);
            } else {
                // "Silent" was picked.
                buttonReminderSoundUri.setTag(null);
                buttonReminderSoundUri.setText("");
                checkBoxReminderSound.setChecked(false);
            }
        }
    }
}
