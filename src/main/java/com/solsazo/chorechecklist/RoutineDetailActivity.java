/*
 * Edits a Routine and, when the routine already has chores, applies bulk changes to each of them:
 * day pattern, finished date, due date or week-of-month placement, calculation basis and reminder
 * settings. onCreate reads the routine, its chores and the isNew flag from saved state or from the
 * launching intent's extras. It then wires every widget and shows or hides sections depending on
 * whether the routine is new, daily, monthly or yearly. The Done handler checks the frequency and
 * name, writes the form into the routine and its chores, and asks for confirmation when any bulk
 * change was made before saveResult hands everything back as the activity result. isSettingUp
 * stays true throughout onCreate so the reminder listeners ignore the programmatic checks made
 * while the form is built.
 */
package com.solsazo.chorechecklist;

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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.solsazo.chorechecklistalarm.AlarmService;
import com.solsazo.common.ApplicationUtility;
import com.solsazo.common.DateTime;
import com.solsazo.common.OnDateSetListener;

import java.util.ArrayList;

/**
 * Expects extras or saved state holding a parcelable "routine", a parcelable list "chores" and a
 * boolean "isNew". Done returns RESULT_OK with those same keys plus "hasAlarmChange", while Cancel
 * returns RESULT_CANCELED with no data.
 */
public class RoutineDetailActivity extends AppCompatActivity {

    /**
     * The routine being edited. Its chore list is set from the separate "chores" entry rather than
     * taken from the parcel itself, and for a new routine Done replaces it with a fresh Routine.
     */
    private Routine routine;
    /**
     * True when creating a routine. The mass-change and reminder sections are then hidden, and
     * Done builds a new Routine instead of updating this one.
     */
    private boolean isNew;

    private EditText editTextName;
    private EditText editTextFrequency;
    private Button buttonDone;
    private Button buttonCancel;

    private RadioButton radioButtonNone;
    private RadioButton radioButtonFrequency;
    private Spinner spinnerFrequency;

    private Button buttonFinishedDate;
    private Button buttonDueDate;
    private RadioButton radioButtonReminderOn;
    private RadioButton radioButtonReminderDurationOn;
    private RadioButton radioButtonReminderOff;
    private Spinner spinnerReminderDuration;
    private Button buttonReminderTime;
    private CheckBox checkBoxReminderSound;
    private CheckBox checkBoxReminderVibrate;
    private Button buttonReminderSoundUri;
    private CheckBox checkBoxShowInWidget;
    private CheckBox checkBoxAlwaysExpand;
    private RadioButton radioButtonCalculateFromDueDate;
    private RadioButton radioButtonCalculateFromCompletionDate;

    private TableLayout tableLayoutDayPattern;
    /**
     * Seven entries indexed by displayed column. They are filled only for daily routines outside
     * the lite build and stay null otherwise, and appendDayPattern reads a null box as unchecked.
     */
    private CheckBox[] checkBoxDayPatterns = new CheckBox[7];
    private TextView[] textViewDayLabels = new TextView[7];
    /**
     * Three-letter day names packed end to end, with Sunday repeated at the end so that a
     * Monday-first week can still take seven labels. For example, column 6 in a Monday-first week
     * reads offset (6+1)*3 = 21, which gives "Sun".
     */
    private String weekDayLabels = "SunMonTueWedThuFriSatSun";

    private Spinner weekNumberSpinner;
    private Spinner dayOfWeekSpinner;
    private Spinner monthSpinner;
    private CheckBox checkBoxDayOfWeek;
    private TextView ofLabel;
    private LinearLayout layoutDayOfWeek;

    /**
     * Filled by the Done handler before being written into the routine. A value of 0 together with
     * a null type means the routine does not repeat.
     */
    private int frequencyNumber = 0;
    private Routine.FrequencyType frequencyType = null;

    /**
     * Stays true while onCreate builds the form. While it is set, the reminder radio listeners and
     * the duration spinner listener do nothing.
     */
    private boolean isSettingUp = true;
    /**
     * Reset on each Done press and set only when the reminder choice is applied to the chores. It
     * is returned in the result under "hasAlarmChange".
     */
    private boolean hasAlarmChange = false;

    private ApplicationUtility applicationUtility;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before any listener is attached, so that setChecked calls made during setup cannot
        // trigger the one-of-three logic.
        isSettingUp = true;
        applicationUtility = new ApplicationUtility(this);
        super.onCreate(savedInstanceState);

        // The theme is applied before setContentView so that the inflated layout picks it up.
        applicationUtility.setActivityTheme(this);
        setContentView(R.layout.routine_detail);

        // On a fresh start the intent extras take the place of saved state, so both paths read the
        // same three keys. If there is no intent, onCreate returns with none of the widgets wired.
        if (savedInstanceState == null) {
            if (this.getIntent() == null) {
                return;
            }
            savedInstanceState = this.getIntent().getExtras();
        }

        routine = savedInstanceState.getParcelable("routine");
        ArrayList<Chore> chores = savedInstanceState.getParcelableArrayList("chores");
        // The chores travel as their own list and are attached here. The Done handler and
        // onSaveInstanceState both read them back through routine.getChores().
        routine.setChores(chores);

        isNew = savedInstanceState.getBoolean("isNew");

        buttonFinishedDate = (Button)findViewById(R.id.DateButtonFinished);
        buttonDueDate = (Button)findViewById(R.id.DateButtonDue);
        radioButtonReminderOn = (RadioButton)findViewById(R.id.RadioButtonReminderOn);
        radioButtonReminderDurationOn = (RadioButton)findViewById(R.id.RadioButtonReminderDurationOn);
        radioButtonReminderOff = (RadioButton)findViewById(R.id.RadioButtonReminderOff);
        spinnerReminderDuration = (Spinner)findViewById(R.id.SpinnerReminderDuration);
        buttonReminderTime = (Button)findViewById(R.id.ButtonReminder);
        editTextName = (EditText)findViewById(R.id.EditTextName);
        editTextFrequency = (EditText)findViewById(R.id.EditTextFrequency);
        radioButtonNone = (RadioButton)findViewById(R.id.RadioButtonNone);
        radioButtonFrequency = (RadioButton)findViewById(R.id.RadioButtonFrequency);
        spinnerFrequency = (Spinner)findViewById(R.id.SpinnerFrequency);
        checkBoxReminderSound = (CheckBox)findViewById(R.id.CheckBoxSound);
        checkBoxReminderVibrate = (CheckBox)findViewById(R.id.CheckBoxVibrate);
        buttonReminderSoundUri = (Button)findViewById(R.id.ButtonSound);
        checkBoxShowInWidget = (CheckBox)findViewById(R.id.CheckBoxShowInWidget);
        checkBoxAlwaysExpand = (CheckBox)findViewById(R.id.CheckBoxAlwaysExpand);
        radioButtonCalculateFromDueDate = (RadioButton)findViewById(R.id.RadioButtonFromDueDate);
        radioButtonCalculateFromCompletionDate = (RadioButton)findViewById(R.id.RadioButtonFromCompletionDate);

        if (isNew) {
            setTitle(R.string.labelNewRoutine);
            //mass change not used for new routine
            findViewById(R.id.TextViewMassChange).setVisibility(View.GONE);
            findViewById(R.id.TableLayoutMassChange).setVisibility(View.GONE);
            // The reminder section is hidden as well, and the name and frequency fields start
            // empty with None selected.
            findViewById(R.id.reminderLabelTextView).setVisibility(View.GONE);
            findViewById(R.id.LinearLayoutReminder).setVisibility(View.GONE);

            editTextName.setText("");
            editTextFrequency.setText("");
            radioButtonNone.setChecked(true);
            radioButtonFrequency.setChecked(false);
        } else {
            setTitle(R.string.labelEditRoutine);
            if (routine != null)
            {
                editTextName.setText(routine.getName());
                // A frequency number of 0 means no repeat, so None is checked. Otherwise the
                // number is shown and the spinner position is set from the enum ordinal, which
                // Done reverses with values()[position], so the spinner entries must follow
                // FrequencyType order.
                radioButtonNone.setChecked(routine.getFrequencyNumber() == 0);
                radioButtonFrequency.setChecked(!radioButtonNone.isChecked());
                if (radioButtonFrequency.isChecked()) {
                    editTextFrequency.setText(Integer.toString(routine.getFrequencyNumber()));
                    spinnerFrequency.setSelection(routine.getFrequencyType().ordinal());
                }
                checkBoxShowInWidget.setChecked(routine.isShowInWidget());
                checkBoxAlwaysExpand.setChecked(routine.isAlwaysExpand());
            }
        }

        // Empty text means "leave finished dates alone". Done applies a finished date only when
        // this text is non-empty and parses it back using the same LongDate format.
        buttonFinishedDate.setText("");
        buttonFinishedDate.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {

                        applicationUtility.showDatePicker(DateTime.today());
                        // The chosen date is kept only as the button's LongDate text. A date after
                        // today shows a warning and leaves the text as it was.
                        applicationUtility.onDateSetListener(new OnDateSetListener() {

                            public void onDateSet(DateTime date) {
                                //show warning if future date is entered
                                if (date.after(DateTime.today(), true)) {
                                    applicationUtility.showAlertDialog(
                                            applicationUtility.getText(R.string.labelCompletionDate),
                                            applicationUtility.getText(R.string.messageFinishedDateWarning));
                                }
                                else {
                                    buttonFinishedDate.setText(DateTime.format(DateTime.DateTimeFormatType.LongDate, date));
                                }
                            }
                        });
                    }
                });

        // Works like the finished date: empty text leaves due dates unchanged. In Done, a
        // non-empty due date takes precedence over the week-of-month option.
        buttonDueDate.setText("");
        buttonDueDate.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {

                        applicationUtility.showDatePicker(DateTime.today());
                        applicationUtility.onDateSetListener(new OnDateSetListener() {

                            public void onDateSet(DateTime  date) {
                                //show warning if past date is entered
                                if (date.before(DateTime.today(), true)) {
                                    applicationUtility.showAlertDialog(
                                            applicationUtility.getText(R.string.labelNextDueDate),
                                            applicationUtility.getText(R.string.messageDueDateWarning));
                                }
                                else {
                                    buttonDueDate.setText(DateTime.format(DateTime.DateTimeFormatType.LongDate, date));
                                }
                            }
                        });
                    }
                });

        // All three reminder options start unchecked, which means "no reminder change"; Done
        // touches reminders only when one of them is checked.
        radioButtonReminderOn.setChecked(false);
        radioButtonReminderDurationOn.setChecked(false);
        radioButtonReminderOff.setChecked(false);
        radioButtonReminderOn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // These listeners only enforce one-of-three after onCreate clears isSettingUp,
                    // so the programmatic setChecked calls made during setup cause no chain of
                    // changes.
                    if (!isSettingUp) {
                        // Checking one option clears the other two by hand. The setChecked(false)
                        // calls re-enter the other listeners, but those act only when isChecked is
                        // true, so the chain stops there.
                        radioButtonReminderOff.setChecked(!isChecked);
                        radioButtonReminderDurationOn.setChecked(!isChecked);
                    }
                }
            }
        });

        radioButtonReminderDurationOn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (!isSettingUp) {
                        radioButtonReminderOn.setChecked(!isChecked);
                        radioButtonReminderOff.setChecked(!isChecked);
                        if (isChecked) {
                            // The duration spinner receives its adapter and selection listener
                            // only once this option is chosen after setup. Until then it stays
                            // disabled and empty, and the adapter is set again each time the
                            // option is checked.
                            populateReminderSpinner(radioButtonReminderOn, radioButtonReminderDurationOn,
                                    radioButtonReminderOff, spinnerReminderDuration);
                        }
                    }
                }
            }
        });

        radioButtonReminderOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (!isSettingUp) {
                        radioButtonReminderOn.setChecked(!isChecked);
                        radioButtonReminderDurationOn.setChecked(!isChecked);
                    }
                }
            }
        });

        // "HH:mm" works as the marker for no time chosen. The click handler and Done both compare
        // against it case-insensitively, and Done skips the reminder change when On is checked but
        // this marker is still shown.
        buttonReminderTime.setText("HH:mm");
        if (routine != null) {
            // Daily routines get no duration-based reminder. For other routines the spinner is
            // shown but stays disabled until the duration option is checked.
            if (routine.isDaily()) {
                radioButtonReminderDurationOn.setVisibility(View.GONE);
                spinnerReminderDuration.setVisibility(View.GONE);
            } else {
                spinnerReminderDuration.setVisibility(View.VISIBLE);
                spinnerReminderDuration.setEnabled(false);
            }

            buttonReminderTime.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View v) {

                            // The picker starts at today's value until a time has been chosen,
                            // after which it starts at the time parsed back from the button text.
                            DateTime timeSet = DateTime.today();
                            if (!buttonReminderTime.getText().toString().equalsIgnoreCase("HH:mm")) {
                                timeSet = DateTime.parseTime(buttonReminderTime.getText().toString());
                            }
                            applicationUtility.showTimePicker(timeSet, R.string.titleTimePickerReminder);
                        }
                    }
                    );
            // Picking a time fills the button and selects the time-based reminder. Because setup
            // is over by then, checking On runs its listener, which also clears the duration
            // option.
            applicationUtility.onTimeSetListener(new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hour, int minute) {
                    buttonReminderTime.setText(DateTime.formatTime(false, new DateTime(hour, minute)));
                    radioButtonReminderOn.setChecked(true);
                    radioButtonReminderOff.setChecked(false);
                }
            });
        }

        // Turning sound on fills the tone button only when it is still empty. The tone comes from
        // the ringtone preference, falling back to the system default notification sound, and the
        // URI goes into the tag, which Done and the tone picker both read. Turning sound off
        // leaves the tag unchanged.
        checkBoxReminderSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (buttonReminderSoundUri.getText().equals("")) {
                        Uri reminderSoundUri = Uri.parse(
                                applicationUtility.getPreferences().getString(PreferencesActivity.RING_TONE,
                                        Settings.System.DEFAULT_NOTIFICATION_URI.toString()));
                        buttonReminderSoundUri.setTag(reminderSoundUri.toString());

                        Ringtone r = RingtoneManager.getRingtone(buttonView.getContext(), reminderSoundUri);
                        // If no Ringtone is found, the tag is set but the text stays empty, so the
                        // next time sound is turned on the preference is read again.
                        if (r != null) {
                            buttonReminderSoundUri.setText(r.getTitle(buttonView.getContext()));
                        }
                    }
                }
            }
        });

        buttonReminderSoundUri.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {

                        // Opens the system picker for notification tones, preselecting the URI
                        // held in the tag, or an empty URI when there is none. Request code 5 is
                        // matched in onActivityResult.
                        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
                                RingtoneManager.TYPE_NOTIFICATION);
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE,
                                applicationUtility.getText(R.string.titleSelectTone));
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                                Uri.parse(buttonReminderSoundUri.getTag() != null ? buttonReminderSoundUri.getTag().toString() : ""));
                        startActivityForResult(intent, 5);
                    }
                });


        tableLayoutDayPattern = (TableLayout)findViewById(R.id.TableLayoutDayPattern);
        TextView textViewDayPattern = (TextView)findViewById(R.id.TextViewDayPattern);
        // The per-day grid appears only for daily routines in the full build. Otherwise the arrays
        // stay null and getDayPattern returns null, so no day-pattern change is made.
        if (routine.isDaily() && !ChoreChecklistApplication.isLiteVersion) {
            tableLayoutDayPattern.setVisibility(View.VISIBLE);
            textViewDayPattern.setVisibility(View.VISIBLE);

            checkBoxDayPatterns[0] = (CheckBox)findViewById(R.id.CheckBox01);
            checkBoxDayPatterns[1] = (CheckBox)findViewById(R.id.CheckBox02);
            checkBoxDayPatterns[2] = (CheckBox)findViewById(R.id.CheckBox03);
            checkBoxDayPatterns[3] = (CheckBox)findViewById(R.id.CheckBox04);
            checkBoxDayPatterns[4] = (CheckBox)findViewById(R.id.CheckBox05);
            checkBoxDayPatterns[5] = (CheckBox)findViewById(R.id.CheckBox06);
            checkBoxDayPatterns[6] = (CheckBox)findViewById(R.id.CheckBox07);

            textViewDayLabels[0] = (TextView)findViewById(R.id.TextViewDayLabel01);
            textViewDayLabels[1] = (TextView)findViewById(R.id.TextViewDayLabel02);
            textViewDayLabels[2] = (TextView)findViewById(R.id.TextViewDayLabel03);
            textViewDayLabels[3] = (TextView)findViewById(R.id.TextViewDayLabel04);
            textViewDayLabels[4] = (TextView)findViewById(R.id.TextViewDayLabel05);
            textViewDayLabels[5] = (TextView)findViewById(R.id.TextViewDayLabel06);
            textViewDayLabels[6] = (TextView)findViewById(R.id.TextViewDayLabel07);
            // Labels follow the week-start preference, which defaults to Sunday-first. With
            // Sunday-first, column 6 uses offset 18 ("Sat"); with Monday-first, column 0 uses
            // offset 3 ("Mon"). getDayPattern reverses this mapping when reading the boxes.
            for (int i = 0; i < 7; i++) {
                boolean weekStartsOnSunday = applicationUtility.getPreferences().getBoolean(
                        PreferencesActivity.WEEK_STARTS_ON_SUNDAY, true);
                int offset;
                if (weekStartsOnSunday) {
                    offset = i * 3;
                } else {
                    offset = (i + 1) * 3;
                }
                textViewDayLabels[i].setText(weekDayLabels.substring(offset, offset + 3));
            }
        } else {
            tableLayoutDayPattern.setVisibility(View.GONE);
            textViewDayPattern.setVisibility(View.GONE);
        }

        //week number and day of week for monthly and yearly routines
        layoutDayOfWeek = (LinearLayout)findViewById(R.id.layoutDayOfWeek);
        weekNumberSpinner = (Spinner)findViewById(R.id.weekNumberSpinner);
        dayOfWeekSpinner = (Spinner)findViewById(R.id.dayOfWeekSpinner);
        monthSpinner = (Spinner)findViewById(R.id.monthSpinner);
        checkBoxDayOfWeek = (CheckBox)findViewById(R.id.radioButtonDayOfWeek);
        ofLabel = (TextView)findViewById(R.id.ofLable);
        // The week-number and day-of-week choice appears only for monthly and yearly routines, and
        // the month spinner and "of" label only for yearly ones. The spinners are given adapters
        // only in this branch.
        if (routine.isMonthly() || routine.isYearly()) {
            layoutDayOfWeek.setVisibility(View.VISIBLE);
            ArrayAdapter<CharSequence> weekNumberAdapter = ArrayAdapter.createFromResource(
                    this, R.array.weekNumber, android.R.layout.simple_spinner_item);
            weekNumberAdapter
                    .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            weekNumberSpinner.setAdapter(weekNumberAdapter);

        ArrayAdapter<CharSequence> dayOfWeekAdapter = ArrayAdapter.createFromResource(
                this, R.array.dayOfWeek, android.R.layout.simple_spinner_item);
        dayOfWeekAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dayOfWeekSpinner.setAdapter(dayOfWeekAdapter);

            if (routine.isYearly()) {
                monthSpinner.setVisibility(View.VISIBLE);
                ofLabel.setVisibility(View.VISIBLE);
                ArrayAdapter<CharSequence> monthAdapter = ArrayAdapter.createFromResource(
                        this, R.array.month, android.R.layout.simple_spinner_item);
                monthAdapter
                        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                monthSpinner.setAdapter(monthAdapter);
            }
        } else {
            layoutDayOfWeek.setVisibility(View.GONE);
        }
        // All three spinners stay disabled until the day-of-week box is checked. While it is
        // checked, its listener also disables the due date button.
        weekNumberSpinner.setEnabled(false);
        dayOfWeekSpinner.setEnabled(false);
        monthSpinner.setEnabled(false);

        checkBoxDayOfWeek.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                weekNumberSpinner.setEnabled(isChecked);
                dayOfWeekSpinner.setEnabled(isChecked);
                monthSpinner.setEnabled(isChecked);
                buttonDueDate.setEnabled(!isChecked);
            }
        });

        // Both options start unchecked, meaning the calculation basis is left alone. After either
        // one is checked, each listener keeps the other as its opposite, so one of the two always
        // stays checked from then on.
        radioButtonCalculateFromDueDate.setChecked(false);
        radioButtonCalculateFromCompletionDate.setChecked(false);

        radioButtonCalculateFromDueDate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                radioButtonCalculateFromCompletionDate.setChecked(!isChecked);
            }
        });
        radioButtonCalculateFromCompletionDate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                radioButtonCalculateFromDueDate.setChecked(!isChecked);
            }
        });

        applicationUtility.setBackground(this);

        buttonDone = (Button)findViewById(R.id.ButtonDone);
        buttonCancel = (Button)findViewById(R.id.ButtonCancel);

        View.OnClickListener onClickDoneListener = new View.OnClickListener() {
            public void onClick(View v) {

                // Every bulk step that runs sets confirmMassChange. This flag decides whether the
                // user is asked before saving.
                boolean confirmMassChange = false;
                hasAlarmChange = false;

                // With None checked, frequencyNumber and frequencyType are 0 and null, whatever an
                // earlier press left in them.
                if (radioButtonFrequency.isChecked()) {
                    // The spinner position maps straight onto the FrequencyType order, the reverse
                    // of the ordinal lookup in onCreate.
                    frequencyType = Routine.FrequencyType.values()[spinnerFrequency.getSelectedItemPosition()];
                    try {
                        frequencyNumber = Integer.parseInt(
                                editTextFrequency.getText().toString());
                        // Zero or a negative number shows an error and stops the save. Text that
                        // does not parse, such as an empty field, becomes 1: for example "" gives
                        // a NumberFormatException and frequencyNumber becomes 1, while "0" shows
                        // the dialog.
                        if (frequencyNumber <= 0) {
                            applicationUtility.showAlertDialog(
                                    applicationUtility.getText(R.string.titleInvalidFrequency),
                                    applicationUtility.getText(R.string.labelFrequency) + applicationUtility.getText(R.string.messageGreaterThanZero));
                            return;
                        }
                    } catch (NumberFormatException ex) {
                        frequencyNumber = 1;
                    }
                } else {
                    frequencyNumber = 0;
                    frequencyType = null;
                }
                // With an empty name nothing is saved and no message is shown, so the activity
                // stays open.
                if (!editTextName.getText().toString().equals("")) {
                    if (isNew) {
                        // For a new routine a fresh Routine replaces the one from the extras. The
                        // bulk block below runs only when the routine in hand has at least one
                        // chore.
                        routine = new Routine();
                    }
                    routine.setName(editTextName.getText().toString());
                    routine.setFrequencyNumber(frequencyNumber);
                    routine.setFrequencyType(frequencyType);
                    routine.setShowInWidget(checkBoxShowInWidget.isChecked());
                    routine.setAlwaysExpand(checkBoxAlwaysExpand.isChecked());

                    String dayPattern;
                    if (routine.getChores() != null && routine.getChores().size() > 0) {
                        if (routine.isDaily()) {
                            // getDayPattern returns null when no box is ticked, and then the
                            // pattern is left unchanged. All seven days, "1111111", is stored as
                            // null rather than as the string, and each chore's due date is
                            // recalculated afterwards.
                            dayPattern = getDayPattern();
                            if (dayPattern != null) {
                                confirmMassChange = true;
                                for(Chore chore : routine.getChores()) {
                                    chore.setDayPattern(dayPattern.equalsIgnoreCase("1111111") ? null : dayPattern);
                                    chore.calculateDueDate();
                                }
                            }
                        }

                        if (!buttonFinishedDate.getText().toString().equalsIgnoreCase("")) {
                            confirmMassChange = true;
                            for(Chore chore : routine.getChores()) {
                                // Every chore gets the same finished date, but the due date is
                                // recalculated only for chores that are not calculated from their
                                // due date. This uses each chore's current setting, because the
                                // new calculation basis is applied further down.
                                chore.setFinishedDate(DateTime.parse(DateTime.DateTimeFormatType.LongDate,
                                        buttonFinishedDate.getText().toString()));
                                if (!chore.isCalculateFromDueDate()) {
                                    chore.calculateDueDate();
                                }
                            }
                        }

                        // An explicit due date wins over the day-of-week option and resets the
                        // week and month numbers to 0.
                        if (!buttonDueDate.getText().toString().equalsIgnoreCase("")) {
                            confirmMassChange = true;
                            for(Chore chore : routine.getChores()) {
                                chore.setDueDate(DateTime.parse(DateTime.DateTimeFormatType.LongDate,
                                        buttonDueDate.getText().toString()));
                                chore.setWeekNumber(0);
                                chore.setMonthNumber(0);
                            }
                        } else if (checkBoxDayOfWeek != null && checkBoxDayOfWeek.isChecked()) {
                            confirmMassChange = true;
                            for(Chore chore : routine.getChores()) {
                                // Spinner positions are zero-based, so position 0 stores week 1.
                                // The month likewise stores position + 1, but only for yearly
                                // routines.
                                chore.setWeekNumber(weekNumberSpinner.getSelectedItemPosition() + 1);
                                if (chore.getRoutine().isYearly()) {
                                    chore.setMonthNumber(monthSpinner.getSelectedItemPosition() + 1);
                                }
                                //day pattern with only the selected day of week set
                                if (weekNumberSpinner.getSelectedItemPosition() < 5) {
                                    // Builds a Sunday-first seven-character pattern with a single
                                    // 1 at the chosen day: day-of-week position 2 gives "0010000".
                                    // For week positions 5 and above, the chore's existing pattern
                                    // is kept.
                                    dayPattern = "";
                                    for (int i = 0; i < dayOfWeekSpinner.getSelectedItemPosition(); i++) {
                                        dayPattern += "0";
                                    }
                                    dayPattern += "1";
                                    for (int i = dayOfWeekSpinner.getSelectedItemPosition() + 1; i < 7; i++) {
                                        dayPattern += "0";
                                    }
                                    chore.setDayPattern(dayPattern);
                                }
                                // The old due date is dropped and then recalculated after the
                                // week, month and pattern values have been set.
                                chore.setDueDate(null);
                                chore.calculateDueDate();
                            }
                        }

                        // The basis is applied after the date steps, so it affects only later
                        // calculations, not the recalculations above.
                        if (radioButtonCalculateFromDueDate.isChecked() || radioButtonCalculateFromCompletionDate.isChecked()) {
                            confirmMassChange = true;
                            for(Chore chore : routine.getChores()) {
                                chore.setCalculateFromDueDate(radioButtonCalculateFromDueDate.isChecked());
                            }
                        }


                        // Runs when any reminder option is checked, except when On is checked
                        // while the time button still shows "HH:mm". In that case no reminder or
                        // alarm change is made.
                        if ((radioButtonReminderOff.isChecked() || radioButtonReminderOn.isChecked() || radioButtonReminderDurationOn.isChecked())
                                && !(radioButtonReminderOn.isChecked() && buttonReminderTime.getText().toString().equalsIgnoreCase("HH:mm"))) {
                            confirmMassChange = true;
                            hasAlarmChange = true;

                            for(Chore chore : routine.getChores()) {
                                // Chores without a due date keep their reminder settings
                                // unchanged.
                                if (chore.getDueDate() != null) {
                                    chore.setReminderEnabled(radioButtonReminderOn.isChecked() || radioButtonReminderDurationOn.isChecked());
                                    if (chore.isReminderEnabled()) {
                                        if (radioButtonReminderOn.isChecked()) {
                                            DateTime timeSet = DateTime.parseTime(buttonReminderTime.getText().toString());
                                            chore.setReminderHour(timeSet.getHourOfDay());
                                            chore.setReminderMinute(timeSet.getMinute());
                                            // A time-based reminder clears any duration. With
                                            // sound off the stored URI is cleared first, but a
                                            // tone in the tag is still stored afterwards while the
                                            // sound flag stays false.
                                            chore.setReminderDuration(0);
                                            chore.setReminderSound(checkBoxReminderSound.isChecked());
                                            if (!checkBoxReminderSound.isChecked()) {
                                                chore.setReminderSoundUri(null);
                                            }
                                            if (buttonReminderSoundUri.getTag() != null && !buttonReminderSoundUri.getTag().equals("")) {
                                                chore.setReminderSoundUri(Uri.parse(buttonReminderSoundUri.getTag().toString()));
                                            }
                                            chore.setReminderVibrate(checkBoxReminderVibrate.isChecked());
                                        } else {
                                            // The spinner position indexes AlarmService.DURATIONS
                                            // directly, so the reminder_duration array must line
                                            // up with it entry for entry. A duration reminder
                                            // clears the hour and minute.
                                            chore.setReminderDuration(AlarmService.DURATIONS[spinnerReminderDuration.getSelectedItemPosition()]);
                                            chore.setReminderHour(0);
                                            chore.setReminderMinute(0);
                                        }
                                    } else {
                                        //clear reminder duration, hour, minute and sound
                                        chore.setReminderDuration(0);
                                        chore.setReminderHour(0);
                                        chore.setReminderMinute(0);
                                        chore.setReminderSound(false);
                                        chore.setReminderSoundUri(null);
                                    }
                                }
                            }
                        }
                    }

                    // With a bulk change, the listener passed to the confirmation dialog calls
                    // saveResult. Without one, the result is saved at once.
                    if (confirmMassChange) {
                        applicationUtility.showConfirmationDialog(R.string.labelMassChange,
                                R.string.messageChangeAffectAll, ApplicationUtility.DialogButtonType.YesNo,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        saveResult(hasAlarmChange);
                                    }
                                }

                        );
                    } else {
                        saveResult(hasAlarmChange);
                    }

                }
            }

            // Reuses the launching intent as the result and adds the same keys onCreate reads,
            // plus the alarm flag. The chores go as a separate list, just as they came in.
            private void saveResult(boolean hasAlarmChange) {
                Intent result = RoutineDetailActivity.this.getIntent();
                Bundle bundle = new Bundle();
                bundle.putBoolean("isNew", isNew);
                bundle.putBoolean("hasAlarmChange", hasAlarmChange);
                bundle.putParcelable("routine", routine);
                bundle.putParcelableArrayList("chores", routine.getChores());
                result.putExtras(bundle);
                setResult(RESULT_OK, result);
                finish();
            }
        };
        buttonDone.setOnClickListener(onClickDoneListener);
        View.OnClickListener onClickCancelListener = new View.OnClickListener() {
            public void onClick(View v) {

                // Cancel sends back no data, so edits made to the chores here, including a tone
                // picked earlier, are not returned.
                setResult(RESULT_CANCELED);
                finish();
            }
        };

        buttonCancel.setOnClickListener(onClickCancelListener);

        //on Ice Cream Sandwich and above the two buttons swap labels and actions
        if (ApplicationUtility.isAndroidIceCreamAndAbove()) {
            // The button with the ButtonDone id shows Cancel and cancels, and the other shows Done
            // and saves, so each label still matches its action.
            buttonDone.setText(R.string.labelCancel);
            buttonCancel.setText(R.string.labelDone);
            buttonDone.setOnClickListener(onClickCancelListener);
            buttonCancel.setOnClickListener(onClickDoneListener);
        } else {
            buttonDone.setOnClickListener(onClickDoneListener);
            buttonCancel.setOnClickListener(onClickCancelListener);
        }

        // The keyboard preference defaults to shown.
        if (!applicationUtility.getPreferences().getBoolean(PreferencesActivity.SHOW_KEYBOARD, true)) {
            applicationUtility.hideSoftKeyboard(this);
        } else {
            applicationUtility.showSoftKeyboard(this);
        }

        // From here on the reminder listeners react to changes (see the isSettingUp checks).
        isSettingUp = false;
    }

    @Override
    protected void onStart() {
        // Paired with stopActivity in onStop, so the two calls bracket the visible lifetime.
        ChoreChecklistApplication.startActivity();
        super.onStart();
    }

    @Override
    protected void onStop() {
        ChoreChecklistApplication.stopActivity();
        super.onStop();
    }

     @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Writes the same three keys onCreate reads, so a recreated activity takes the saved-state
        // path with the routine as edited so far.
        outState.putParcelable("routine", routine);
        outState.putParcelableArrayList("chores", routine.getChores());
        outState.putBoolean("isNew", isNew);
         super.onSaveInstanceState(outState);
    }

     @Override
     protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
         super.onActivityResult(requestCode, resultCode, data);
         // Handles only request code 5, the tone picker. A null picked URI clears the tone on
         // every chore.
         if (resultCode == RESULT_OK && requestCode == 5) {
             Uri selectedSoundUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

             if (routine != null && routine.getChores() != null) {
                 // The chores and the tone button are all updated inside this loop. With no
                 // chores, the picked tone is neither shown nor put into the tag.
                 for (Chore chore : routine.getChores()) {
                     if (selectedSoundUri != null) {
                         chore.setReminderSoundUri(selectedSoundUri);
                         chore.setReminderSound(true);
                         checkBoxReminderSound.setChecked(true);
                         // The tag holds the picked tone, which Done gives to the chores.
                         buttonReminderSoundUri.setTag(selectedSoundUri.toString());

                         // A title is shown only when both the Ringtone and its title are found;
                         // otherwise the button keeps its previous text.
                         if (RingtoneManager.getRingtone(this, selectedSoundUri) != null &&
                                 RingtoneManager.getRingtone(this, selectedSoundUri).getTitle(this) != null) {
                             buttonReminderSoundUri.setText(RingtoneManager.getRingtone(this, selectedSoundUri)
                                     .getTitle(this));
                         }
                     } else {
                         chore.setReminderSoundUri(null);
                     }
                 }
             }
         }
     }

     /**
      * The parameters share their names with the fields and receive those same widgets from the
      * duration listener in onCreate.
      */
     private void populateReminderSpinner(RadioButton radioButtonReminderOn, RadioButton radioButtonReminderDurationOn,
                                          RadioButton radioButtonReminderOff, Spinner spinnerReminderDuration) {
         spinnerReminderDuration.setEnabled(true);
         ArrayAdapter<CharSequence> reminderDurationAdapter = ArrayAdapter.createFromResource(
                 this, R.array.reminder_duration, android.R.layout.simple_spinner_item);
         reminderDurationAdapter
                 .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
         spinnerReminderDuration.setAdapter(reminderDurationAdapter);

         spinnerReminderDuration.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
             public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                 if (!isSettingUp) {
                     //select duration reminder when a duration is selected
                     radioButtonReminderDurationOn.setChecked(true);
                     radioButtonReminderOn.setChecked(false);
                     radioButtonReminderOff.setChecked(false);
                 }
             }

             @Override
             public void onNothingSelected(AdapterView<?> adapterView) {

             }
         });
     }

     /**
      * Reads the boxes in displayed column order and rotates the string so that the stored pattern
      * always starts on Sunday. For example, in a Monday-first week with only Sunday (column 6)
      * ticked, "0000001" becomes "1" + "000000" = "1000000".
      */
     private String getDayPattern() {
         String dayPattern = "";
         for (int i = 0; i<7; i++) {
             dayPattern += appendDayPattern(checkBoxDayPatterns[i]);
         }

         boolean weekStartsOnSunday = applicationUtility.getPreferences().getBoolean(
                 PreferencesActivity.WEEK_STARTS_ON_SUNDAY, true);
         if (!weekStartsOnSunday) {
             dayPattern=dayPattern.substring(6)+dayPattern.substring(0,6);
         }

         //null if no day is selected
         return dayPattern.equalsIgnoreCase("0000000") ? null : dayPattern;
     }

    /**
     * A missing box counts as unchecked, so when the grid is not shown every column reads "0" and
     * getDayPattern returns null.
     */
    private String appendDayPattern(CheckBox checkBox) {
        return checkBox != null && checkBox.isChecked() ? "1" : "0";
    }
}
