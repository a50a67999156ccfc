/*
 * Lets the user choose colors for a preview of the list, due-date and widget views, and stores the
 * chosen colors in shared preferences. onCreate builds a list of ViewPreference entries. Each
 * entry binds one preview view to a preference key and a default color resource, paints the view,
 * and hooks up the shared click listener. A click records the entry in currentViewPreference and
 * opens a ColorPickerDialog, whose onColorChanged callback repaints that view and marks it
 * changed. Done writes every changed entry's displayed color to preferences, Reset repaints all
 * entries from their defaults, and Cancel closes without writing colors; the keep-same checkbox
 * ties three text colors to the chore text color.
 */
package com.solsazo.chorechecklist;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solsazo.colorpicker.ColorPickerDialog;
import com.solsazo.colorpicker.ColorPickerView;
import com.solsazo.common.ApplicationUtility;
import com.solsazo.common.OnContinueButtonClickListener;
import com.solsazo.common.Preferences;

import java.util.ArrayList;

/**
 * Implements OnColorChangedListener so the ColorPickerDialog opened below can report picks
 * straight back to this activity.
 */
public class ColorPreferenceActivity extends AppCompatActivity implements ColorPickerView.OnColorChangedListener
{
    private ApplicationUtility applicationUtility;
    private TextView textViewStyleHeader;

    /**
     * Filled once in onCreate; the routine and chore entries are added only under the custom
     * theme, so the list's size depends on the theme.
     */
    private ArrayList<ViewPreference> viewPreferences = new ArrayList<ViewPreference>();
    /**
     * Set by the preview click listener just before the picker opens, and read by onColorChanged;
     * it stays null until the first click.
     */
    private ViewPreference currentViewPreference;

    /**
     * Mirrors the checkbox and the SAME_TEXT_COLOR preference; while true, note, due-date and
     * finished-date texts follow the chore text color.
     */
    private boolean keepColorSame;
    private Button buttonDone;
    private Button buttonReset;
    private Button buttonCancel;
    private ImageView imageViewTips;
    private CheckBox checkBoxKeepSame;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The utility is created first because the theme is applied before setContentView, so the
        // inflated layout uses that theme.
        this.applicationUtility = new ApplicationUtility(this);
        super.onCreate(savedInstanceState);
        this.applicationUtility.setActivityTheme(this);
        this.setContentView(R.layout.color_preference);
        this.applicationUtility.setBackground(this);

        SharedPreferences sharedPreferences = this.applicationUtility.getPreferences();
        // The window title is the stored theme name, or the custom theme constant when nothing is
        // stored.
        String title = sharedPreferences.getString(Preferences.APP_THEME, Preferences.CUSTOM_THEME);
        this.setTitle(title);

        this.textViewStyleHeader = (TextView) this.findViewById(R.id.textViewStyleHeader);
        this.textViewStyleHeader.setText(this.applicationUtility.getText(R.string.labelRoutineView) + " + " + this.applicationUtility.getText(R.string.labelDueDateView));

        this.imageViewTips = (ImageView)this.findViewById(R.id.imageViewTips);
        this.imageViewTips.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String message = applicationUtility.getText(R.string.messageCustomizeColorsInstruction);
                // The theme note is added only for built-in themes, matching the second startup
                // tip shown at the end of onCreate.
                if (!applicationUtility.isCustomTheme())
                {
                    message += "\n\n" + applicationUtility.getText(R.string.messageThemeColor);
                }
                applicationUtility.showAlertDialog(applicationUtility.getText(R.string.labelTips), message);
            }
        });

        this.checkBoxKeepSame = (CheckBox)this.findViewById(R.id.checkBoxKeepSame);
        this.checkBoxKeepSame.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                keepColorSame = isChecked;
                // The flag is saved at once rather than on Done, so Cancel does not undo a change
                // to this checkbox.
                applicationUtility.savePreferences(PreferencesActivity.SAME_TEXT_COLOR, keepColorSame);

                // Unchecking leaves the linked texts at their current colors; only checking copies
                // the chore text color into them.
                if (isChecked)
                {
                    for (ViewPreference viewPreference : viewPreferences)
                    {
                        if (viewPreference.view.getId() == R.id.textNote || viewPreference.view.getId() == R.id.textDueDate ||  viewPreference.view.getId() == R.id.textFinishedDate)
                        {
                            // The source color is read from the textChore view as currently shown,
                            // so an unsaved pick for chore text is copied too, and marking the
                            // copies changed makes Done persist them.
                            setViewColor(viewPreference.view, getViewColor((TextView)findViewById(R.id.textChore)));
                            viewPreference.isChanged = true;
                        }
                    }
                }
            }
        });

        View.OnClickListener onClickListener  = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // While keep-same is on, the linked texts cannot be picked on their own; their
                // color comes only from the chore text.
                if (keepColorSame && (view.getId() == R.id.textNote || view.getId() == R.id.textDueDate ||  view.getId() == R.id.textFinishedDate))
                {
                    return;
                }

                // The entry is found by view id. The listener is attached only in the
                // ViewPreference constructor, so any clicked view has a matching entry.
                for (ViewPreference viewPreference : viewPreferences)
                {
                    if (viewPreference.view.getId() == view.getId())
                    {
                        currentViewPreference = viewPreference;
                        break;
                    }
                }

                // The tag holds the label text set in the ViewPreference constructor. For example,
                // clicking textOverdue opens the picker on that text's current color, titled with
                // the overdue text color label.
                openColorPickerDialog(getViewColor(view), currentViewPreference.view.getTag().toString());
            }
        };

        // Only the custom theme makes the routine and chore colors editable. Built-in themes paint
        // those four views with platform light or dark colors and add no entries for them, so
        // those views get no click listener and are never saved.
        if (this.applicationUtility.isCustomTheme())
        {
            this.viewPreferences.add(new ViewPreference(R.id.backgroundRoutine, PreferencesActivity.ROUTINE_COLOR, R.color.group_background, onClickListener, true, R.string.preferenceRoutineBackgroundColor));
            this.viewPreferences.add(new ViewPreference(R.id.backgroundChore, PreferencesActivity.REGULAR_COLOR, R.color.child_background, onClickListener, true, R.string.preferenceChoreBackgroundColor));
            this.viewPreferences.add(new ViewPreference(R.id.textRoutine, PreferencesActivity.ROUTINE_TEXT_COLOR, R.color.normal_text, onClickListener, false, R.string.preferenceRoutineTextColor));
            this.viewPreferences.add(new ViewPreference(R.id.textChore, PreferencesActivity.TEXT_COLOR, R.color.normal_text, onClickListener, false, R.string.preferenceChoreTextColor));
        }
        else if (this.applicationUtility.isLightTheme())
        {
            this.setViewColor((LinearLayout)this.findViewById(R.id.backgroundRoutine), this.getResources().getColor(android.R.color.background_light));
            this.setViewColor((TextView)this.findViewById(R.id.textRoutine), this.getResources().getColor(android.R.color.secondary_text_light));
            this.setViewColor((LinearLayout)this.findViewById(R.id.backgroundChore), this.getResources().getColor(android.R.color.background_light));
            this.setViewColor((TextView)this.findViewById(R.id.textChore), this.getResources().getColor(android.R.color.primary_text_light));
        }
        else
        {
            this.setViewColor((LinearLayout)this.findViewById(R.id.backgroundRoutine), this.getResources().getColor(android.R.color.background_dark));
            this.setViewColor((TextView)this.findViewById(R.id.textRoutine), this.getResources().getColor(android.R.color.secondary_text_dark));
            this.setViewColor((LinearLayout)this.findViewById(R.id.backgroundChore), this.getResources().getColor(android.R.color.background_dark));
            this.setViewColor((TextView)this.findViewById(R.id.textChore), this.getResources().getColor(android.R.color.primary_text_dark));
        }

        // Entries for every theme. Each constructor reads the stored color for its key, passing
        // the default resource to applicationUtility.getColor, and paints the view with it.
        this.viewPreferences.add(new ViewPreference(R.id.backgroundListName, PreferencesActivity.LIST_SPINNER_COLOR, R.color.separator_background, onClickListener, true, R.string.preferenceListSpinnerColor));
        this.viewPreferences.add(new ViewPreference(R.id.backgroundOverdue, PreferencesActivity.OVERDUE_COLOR, R.color.overdue_text, onClickListener, true, R.string.preferenceOverdueBackgroundColor));
        this.viewPreferences.add(new ViewPreference(R.id.backgroundDueToday, PreferencesActivity.DUE_TODAY_COLOR, R.color.duesoon_text, onClickListener, true, R.string.preferenceDueTodayBackgroundColor));
        this.viewPreferences.add(new ViewPreference(R.id.backgroundDueTomorrow, PreferencesActivity.DUE_SOON_COLOR, R.color.duesoon_text, onClickListener, true, R.string.preferenceDueTomorrowBackgroundColor));
        this.viewPreferences.add(new ViewPreference(R.id.backgroundSkippedChore, PreferencesActivity.SKIPPED_COLOR, R.color.skipped_text, onClickListener, true, R.string.preferenceSkippedChoreBackgroundColor));
        this.viewPreferences.add(new ViewPreference(R.id.backgroundSeparator, PreferencesActivity.SEPARATOR_COLOR, R.color.separator_background, onClickListener, true, R.string.preferenceDueDateHeaderBackgroundColor));

        // The widget preview has its own background and separator keys, apart from the list views
        // above.
        this.viewPreferences.add(new ViewPreference(R.id.backgroundWidget, PreferencesActivity.WIDGET_BACKGROUND_COLOR, R.color.widget_background, onClickListener, true, R.string.preferenceBackgroundColor));
        this.viewPreferences.add(new ViewPreference(R.id.backgroundSeparatorWidget, PreferencesActivity.WIDGET_SEPARATOR_COLOR, R.color.separator_background, onClickListener, true, R.string.preferenceDueDateHeaderBackgroundColor));

        // Text entries pass isFill false, so their color is applied as text color rather than
        // background.
        this.viewPreferences.add(new ViewPreference(R.id.textListName, PreferencesActivity.LIST_SPINNER_TEXT_COLOR, R.color.normal_text, onClickListener, false, R.string.preferenceListTextColor));
        this.viewPreferences.add(new ViewPreference(R.id.textNote, PreferencesActivity.NOTE_TEXT_COLOR, R.color.normal_text, onClickListener, false, R.string.preferenceNoteTextColor));
        this.viewPreferences.add(new ViewPreference(R.id.textDueDate, PreferencesActivity.DUEDATE_TEXT_COLOR, R.color.normal_text, onClickListener, false, R.string.preferenceDueDateTextColor));
        this.viewPreferences.add(new ViewPreference(R.id.textFinishedDate, PreferencesActivity.COMPLETION_DATE_TEXT_COLOR, R.color.normal_text, onClickListener, false, R.string.preferenceCompletionDateTextColor));
        this.viewPreferences.add(new ViewPreference(R.id.textCompletedChore, PreferencesActivity.COMPLETED_TEXT_COLOR, R.color.normal_text, onClickListener, false, R.string.preferenceCompletedChoreTextColor));
        this.viewPreferences.add(new ViewPreference(R.id.textInactiveChore, PreferencesActivity.INACTIVE_ITEM_TEXT_COLOR, R.color.normal_text, onClickListener, false, R.string.preferenceInactiveItemTextColor));
        this.viewPreferences.add(new ViewPreference(R.id.textOverdue, PreferencesActivity.OVERDUE_TEXT_COLOR, R.color.normal_text, onClickListener, false, R.string.preferenceOverdueTextColor));
        this.viewPreferences.add(new ViewPreference(R.id.textDueToday, PreferencesActivity.DUE_TODAY_TEXT_COLOR, R.color.normal_text, onClickListener, false, R.string.preferenceDueTodayTextColor));
        this.viewPreferences.add(new ViewPreference(R.id.textDueTomorrow, PreferencesActivity.DUE_SOON_TEXT_COLOR, R.color.normal_text, onClickListener, false, R.string.preferenceDueTomorrowTextColor));
        this.viewPreferences.add(new ViewPreference(R.id.textSkippedChore, PreferencesActivity.SKIPPED_TEXT_COLOR, R.color.normal_text, onClickListener, false, R.string.preferenceSkippedChoreTextColor));
        this.viewPreferences.add(new ViewPreference(R.id.textSeparator, PreferencesActivity.SEPARATOR_TEXT_COLOR, R.color.normal_text, onClickListener, false, R.string.preferenceDueDateHeaderTextColor));

        // Widget text entries, including the notification bar text, each under its own key.
        this.viewPreferences.add(new ViewPreference(R.id.textTitle, PreferencesActivity.WIDGET_TITLE_COLOR, R.color.group_background, onClickListener, false, R.string.preferenceTitleTextColor));
        this.viewPreferences.add(new ViewPreference(R.id.textSeparatorWidget, PreferencesActivity.WIDGET_SEPARATOR_TEXT_COLOR, R.color.normal_text, onClickListener, false, R.string.preferenceDueDateHeaderTextColor));
        this.viewPreferences.add(new ViewPreference(R.id.textOverdueWidget, PreferencesActivity.WIDGET_OVERDUE_ITEM_COLOR, R.color.overdue_text, onClickListener, false, R.string.preferenceOverdueTextColor));
        this.viewPreferences.add(new ViewPreference(R.id.textDueTodayWidget, PreferencesActivity.WIDGET_ITEM_COLOR, R.color.group_background, onClickListener, false, R.string.preferenceDueTodayTextColor));
        this.viewPreferences.add(new ViewPreference(R.id.textDueThisWeekWidget, PreferencesActivity.WIDGET_DUE_THIS_WEEK_ITEM_COLOR, R.color.due_this_week_text, onClickListener, false, R.string.preferenceDueThisWeekTextColor));
        this.viewPreferences.add(new ViewPreference(R.id.textDueLaterWidget, PreferencesActivity.WIDGET_DUE_LATER_ITEM_COLOR, R.color.duelater_text, onClickListener, false, R.string.preferenceDueLaterTextColor));
        this.viewPreferences.add(new ViewPreference(R.id.textNotification, PreferencesActivity.NOTIFICATION_BAR_TEXT_COLOR, R.color.overdue_text, onClickListener, false, R.string.preferenceNotificationTextColor));

        // When the preference has never been saved, keep-same starts on.
        this.keepColorSame = this.applicationUtility.getPreferences().getBoolean(PreferencesActivity.SAME_TEXT_COLOR, true);
        // If this changes the box's state, the listener registered above runs: it saves the flag
        // and, when checked, copies the chore text color and marks the linked texts changed.
        this.checkBoxKeepSame.setChecked(this.keepColorSame);

        this.buttonDone = (Button)this.findViewById(R.id.buttonDone);
        this.buttonReset = (Button)this.findViewById(R.id.buttonReset);
        this.buttonCancel = (Button)this.findViewById(R.id.buttonCancel);

        this.buttonDone.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                for (ViewPreference viewPreference : viewPreferences)
                {
                    // Only entries with isChanged are written. The routine and chore ids are
                    // written only under the custom theme.
                    if ((applicationUtility.isCustomTheme()
                            || (!(viewPreference.view.getId() == R.id.backgroundChore
                                || viewPreference.view.getId() == R.id.textChore
                                || viewPreference.view.getId() == R.id.backgroundRoutine
                                || viewPreference.view.getId() == R.id.textRoutine)))
                            && viewPreference.isChanged)
                    {
                        // The color is read back from the view, so what is saved is exactly what
                        // is shown, including any alpha chosen in the picker.
                        applicationUtility.savePreferences(viewPreference.preferenceKey, getViewColor(viewPreference.view));
                    }
                }

                // The activity closes only after every write has been issued.
                finish();
            }
        });

        this.buttonReset.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Reset repaints each entry from its default resource and marks it changed, but
                // saves nothing; Done then stores the defaults, and Cancel leaves the stored
                // colors as they were. The keep-same flag is not touched.
                for (ViewPreference viewPreference : viewPreferences)
                {
                    resetViewColor(viewPreference.view, viewPreference.resourceId);
                    viewPreference.isChanged = true;
                }
            }
        });

        this.buttonCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Discards color picks made on this screen; the keep-same flag, already saved by
                // its listener, stays as set.
                finish();
            }
        });

        // The message is passed with its preference key and a flag; the continue callback does
        // nothing.
        this.applicationUtility.showTips(this.applicationUtility.getText(R.string.messageCustomizeColorsInstruction),
                PreferencesActivity.COLOR_CUSTOMIZATION_TIPS,
                true,
                new OnContinueButtonClickListener()
                {
                    @Override
                    public void onContinueButtonClick()
                    {
                        // empty
                    }
                });

        // The theme note appears only for built-in themes, where the routine and chore colors come
        // from the platform.
        if (!this.applicationUtility.isCustomTheme())
        {
            this.applicationUtility.showTips(this.applicationUtility.getText(R.string.messageThemeColor),
                    PreferencesActivity.THEME_COLOR_TIPS,
                    true,
                    new OnContinueButtonClickListener()
                    {
                        @Override
                        public void onContinueButtonClick()
                        {
                            // empty
                        }
                    });
        }
    }

    /**
     * For a LinearLayout, the background must be a ColorDrawable. setBackgroundColor in
     * setViewColor installs one, and each entry is painted in its constructor before any read. Any
     * other view is cast to TextView.
     */
    private int getViewColor(View view)
    {
        if (view instanceof LinearLayout)
        {
            return ((ColorDrawable)view.getBackground()).getColor();
        }
        else
        {
            return ((TextView)view).getCurrentTextColor();
        }
    }

    /**
     * Chooses background or text color by the view's runtime class, mirroring getViewColor, so a
     * value written here reads back unchanged there.
     */
    private void setViewColor(View view, int color)
    {
        if (view instanceof LinearLayout)
        {
            view.setBackgroundColor(color);
        }
        else
        {
            ((TextView)view).setTextColor(color);
        }
    }

    /**
     * The color resource is read as a string and parsed with Color.parseColor, so it must be a
     * literal such as "#RRGGBB" or "#AARRGGBB"; for example "#FF0000" gives 0xFFFF0000. parseColor
     * throws IllegalArgumentException on other text.
     */
    private void resetViewColor(View view, int resourceId)
    {
        String colorValue = this.getResources().getString(resourceId);
        int color = Color.parseColor(colorValue);
        this.setViewColor(view, color);
    }

    private void openColorPickerDialog(int color, String title)
    {
        ColorPickerDialog colorPickerDialog;
        // The activity serves both as the dialog's context and as its OnColorChangedListener.
        colorPickerDialog = new ColorPickerDialog(this, this, color, title);

        // With the alpha slider shown, a pick can carry transparency, and it is stored as a full
        // ARGB int.
        colorPickerDialog.setAlphaSliderVisible(true);
        colorPickerDialog.show();
    }


    /**
     * This relies on the picker being opened only from the click listener, which sets
     * currentViewPreference first. While keep-same is checked, a new chore text color is copied
     * to the linked texts, as the keep-same box does.
     */
    @Override
    public void onColorChanged(int color)
    {
        this.setViewColor(this.currentViewPreference.view, color);
        // Marking the entry makes Done write it; views that were never picked or reset keep their
        // stored values.
        this.currentViewPreference.isChanged = true;
        // Only a chore text pick spreads to the linked texts, the same three ids the checkbox
        // listener updates.
        if (this.keepColorSame && this.currentViewPreference.view.getId() == R.id.textChore)
        {
            for (ViewPreference viewPreference : this.viewPreferences)
            {
                if (viewPreference.view.getId() == R.id.textNote || viewPreference.view.getId() == R.id.textDueDate ||  viewPreference.view.getId() == R.id.textFinishedDate)
                {
                    this.setViewColor(viewPreference.view, color);
                    viewPreference.isChanged = true;
                }
            }
        }
    }

    /**
     * Declared as an inner class because its constructor uses the activity's findViewById,
     * setViewColor and applicationUtility.
     */
    private class ViewPreference
    {
        public View view;
        public boolean isChanged;
        public String preferenceKey;
        public int resourceId;

        public ViewPreference(int viewId, String preferenceKey, int resourceId, View.OnClickListener onClickListener, boolean isFill, int textResourceId)
        {
            // The cast only checks the type and does not change how the view is painted.
            // getViewColor and setViewColor branch on the runtime class, so isFill must match the
            // layout's view type or the cast throws ClassCastException.
            this.view = (isFill) ? (LinearLayout)findViewById(viewId) : (TextView)findViewById(viewId);
            this.preferenceKey = preferenceKey;
            this.resourceId = resourceId;
            // Uses the color stored under preferenceKey, with resourceId given as the default;
            // resourceId is kept so Reset can repaint from it later.
            int color = applicationUtility.getColor(preferenceKey, resourceId);
            setViewColor(this.view, color);
            // The listener is attached only here, so preview views without an entry do not react
            // to clicks.
            this.view.setOnClickListener(onClickListener);
            // The tag holds the localized label text that becomes the picker dialog's title.
            this.view.setTag(applicationUtility.getText(textResourceId));
        }
    }
}
