/*
 * Defines the string keys under which the app's settings are stored and binds them on the settings
 * screen. onCreate inflates the preference XML, then uses inherited helpers to give each key its
 * default and summary. It opens the color screen on request, keeps the two due-date filters and
 * the month-range filter mutually consistent, and stores the reset-progress hour as an int while
 * copying it into Chore.resetProgressHour. onStart and onStop report visibility to
 * ChoreChecklistApplication.
 */
package com.solsazo.chorechecklist;

import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;

import com.solsazo.common.ApplicationUtility;
import com.solsazo.common.Preferences;

public class PreferencesActivity extends Preferences{

	// Preferences keys
	public static String QUICK_ADD_LIST = "quickAddList";
	/**
	 * Other classes read these fields, so changing a key's string leaves values stored under the
	 * old string unread.
	 */
	public static String QUICK_ADD_ROUTINE = "quickAddRoutine";
	public static String PLAY_SOUND_ON_MINUTE = "playSoundOnMinutePref";
	public static String RING_TONE = "ringtonePref";
	public static String OPEN_WIDGETVIEW = "openWidgetViewPref";
	public static String WIDGET_SORTING = "widgetSortingPref";
	public static String WEEK_STARTS_ON_SUNDAY = "weekStartsOnSunday";
	public static String SHOW_FUTURE_DAILY_CHORES = "showFutureDailyChoresInDueDateViewPref";
	public static String HIDE_CHORES_DUE_IN_MONTHS = "hideChoresDueInMonthsPref";
	public static String SHOW_CHORES_DUE_IN_CURRENT_MONTH = "showChoresDueInCurrentMonthPref";
	public static String SHOW_OVERDUE_DUE_TODAY = "showChoresOverdueDueTodayPref";
	public static String RESET_PROGRESS = "resetProgress";

	public static String DATA_MIGRATED = "dataMigrated";
	public static String LOGIN_CHANGE = "loginChange";
	public static String SHOW_COMPLETION_DATE = "showCompletionDatePref";
	public static String SHOW_DUEDATE = "showDueDatePref";
	public static String PROMPT_COMPLETION_DATE = "promptCompletionDatePref";
	public static String PROMPT_PREVIOUS_CYCLE = "promptForPreviousCyclePref";
	public static String PROMPT_UNCHECK_CHORES = "promptUncheckChoresPref";
	public static String HIDE_COMPLETED_CHORES = "hideCompletedChoresPref";
	public static String SHOW_COMPLETION_DATE_DAILY = "showCompletionDateDailyPref";
	public static String CHECKOFF_PRESS_TEXT = "checkOffPressTextPref";
	public static String ENABLE_MANUAL_SORTING = "enableManualSortingPref";

	public static String SHOW_ONE_TIME_CHORES_ON_TOP = "showOneTimeOnTopPref";
	public static String SHOW_NON_DAILY_CHORES_ON_TOP = "showNonDailyOnTopPref";
	public static String SHOW_NO_DUE_DATE_CHORES_ON_TOP = "showNoDueDateOnTopPref";
	public static String CUSTOMIZE_COLORS = "customizeColorsPref";

    public static String HIDE_NOTES = "hideNotes";
	public static String HIDE_LOCATION = "hideLocation";
	public static String HIDE_ROUTINE = "hideRoutine";
	public static String HIDE_LIST_NAME = "hideListName";

	public static String REGULAR_COLOR = "regularColorPref";
	public static String DUE_TODAY_COLOR = "dueTodayColorPref";
	public static String DUE_SOON_COLOR = "dueSoonColorPref";
	public static String OVERDUE_COLOR = "overdueColorPref";
	public static String TEXT_COLOR = "textColorPref";

	public static String SAME_TEXT_COLOR = "sameTextColorPref";

	public static String LIST_SPINNER_COLOR = "listSpinnerColorPref";
	public static String LIST_SPINNER_TEXT_COLOR = "listSpinnerTextColorPref";

	public static String SEPARATOR_COLOR = "separatorColorPref";
	public static String SEPARATOR_TEXT_COLOR = "separatorTextColorPref";

	public static String ROUTINE_COLOR = "routineColorPref";
	public static String ROUTINE_TEXT_COLOR = "routineTextColorPref";

	public static String COMPLETION_DATE_TEXT_COLOR = "completionDateTextColorPref";
	public static String DUEDATE_TEXT_COLOR = "dueDateTextColorPref";
	public static String NOTE_TEXT_COLOR = "noteTextColorPref";
	public static String COMPLETED_TEXT_COLOR = "completedTextColorPref";
	public static String INACTIVE_ITEM_TEXT_COLOR = "inactiveItemTextColorPref";
	public static String DUE_TODAY_TEXT_COLOR = "dueTodayTextColorPref";
	public static String DUE_SOON_TEXT_COLOR = "dueSoonTextColorPref";
	public static String OVERDUE_TEXT_COLOR = "overdueTextColorPref";
	public static String NOTIFICATION_BAR_TEXT_COLOR = "notificationBarTextColorPref";
	public static String SKIPPED_COLOR = "skippedColorPref";
	public static String SKIPPED_TEXT_COLOR = "skippedTextColorPref";

	public static String WIDGET_CUSTOMIZATION = "widgetCustomizationPref";
	public static String WIDGET_TITLE_COLOR = "widgetTitleColorPref";
	public static String WIDGET_ITEM_COLOR = "widgetItemColorPref";
	public static String WIDGET_SEPARATOR_COLOR = "widgetSeparatorColorPref";
	public static String WIDGET_SEPARATOR_TEXT_COLOR = "widgetSeparatorTextColorPref";

	public static String WIDGET_OVERDUE_ITEM_COLOR = "widgetOverdueItemColorPref";
	public static String WIDGET_DUE_THIS_WEEK_ITEM_COLOR = "widgetDueThisWeekItemColorPref";
	public static String WIDGET_DUE_LATER_ITEM_COLOR = "widgetDueLaterItemColorPref";
	public static String WIDGET_BACKGROUND_COLOR = "widgetBackgroundColorPref";

	/**
	 * Bound in onCreate to numeric lists whose defaults are 14 for the widget and 18 for
	 * LIST_TEXT_SIZE.
	 */
	public static String WIDGET_TEXT_SIZE = "widgetTextSizePref";
	public static String LIST_TEXT_SIZE = "listTextSizePref";
	public static String SHOW_KEYBOARD = "showKeyboard";
	public static String SHOW_HISTORY_VIEW = "showHistoryView";

	public static String LAST_SELECTED_LIST = "lastSelectedList";
	public static String SELECTED_LISTS_FOR_REMINDER = "selectedListsForReminder";
	/**
	 * Also the fallback key that ListColorActivity uses when started without a
	 * selectedListsForWidgetKey extra.
	 */
	public static String SELECTED_LISTS_FOR_WIDGETVIEW = "selectedListsForWidgetView";
	public static String SELECTED_LISTS_FOR_AUTOSYNC = "selectedListsForAutoSync";
	public static String SHOW_AUTO_SYNC_TIPS = "showAutoSyncTips";
	public static String SHOW_WIDGET_VIEW_TIPS = "showWidgetViewTips";
	public static String THEME_COLOR_TIPS = "themeColorTips";
	public static String COLOR_CUSTOMIZATION_TIPS = "colorCustomizationTips";
	public static String REPORT_VIEW_DAILY_CHORE_TIPS = "reportViewDailyChoreTips";
	public static String MANUAL_SORT_MODE_TIPS = "manualSortModeTips";

	public static String SHOW_TODAY_ONLY = "showTodayOnly";
	public static String SNOOZE_INTERVAL = "snoozeIntervalPref";

	public static String WIDGET_IDS = "widgetIds";
	/**
	 * Root URL of the Google Tasks service; defaults to the client library's own.
	 */
	public static String GOOGLE_TASKS_ROOT_URL = "googleTasksRootUrl";


	@Override
	protected void onCreate(Bundle savedInstanceState){

		// applicationUtility used below is inherited from Preferences and is not assigned in this
		// class.
		super.onCreate(savedInstanceState);

		// Must run before any findPreference call, since lookups of keys not yet inflated return
		// null and the listener setup below would then fail.
		addPreferencesFromResource(R.xml.preference);

		setListPreferenceForString(APP_THEME, CUSTOM_THEME, true);

		if(applicationUtility.isCustomTheme()){

		}

		// Opens the color customization screen; returning false leaves the click to the
		// preference's default handling.
		Preference preference = findPreference(CUSTOMIZE_COLORS);
		preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {

				Intent intent = new Intent(PreferencesActivity.this, ColorPreferenceActivity.class);

				startActivity(intent);

				return false;
			}
		});

		setListPreferenceForBoolean(WEEK_STARTS_ON_SUNDAY, R.array.listPrefFirstDayOfWeek, true);
		setListPreferenceForBoolean(SHOW_KEYBOARD, R.array.listPrefShowKeyboard, true);

		setRingTonePreference(RING_TONE, null);
		// Each default here should match the default used where the key is read; for example,
		// MainActivity reads OPEN_WIDGETVIEW with false.
		setCheckBoxPreference(OPEN_WIDGETVIEW, false);
		setCheckBoxPreference(SHOW_COMPLETION_DATE, true);
		setCheckBoxPreference(SHOW_DUEDATE, true);
		setCheckBoxPreference(PROMPT_COMPLETION_DATE, true);
		setCheckBoxPreference(PROMPT_PREVIOUS_CYCLE, true);
		setCheckBoxPreference(PROMPT_UNCHECK_CHORES, true);
		setCheckBoxPreference(HIDE_COMPLETED_CHORES, false);
		setCheckBoxPreference(SHOW_COMPLETION_DATE_DAILY, false);
		setCheckBoxPreference(CHECKOFF_PRESS_TEXT, true);
		setCheckBoxPreference(WIDGET_SORTING, true);
		setCheckBoxPreference(SHOW_FUTURE_DAILY_CHORES, true);
		setCheckBoxPreference(ENABLE_MANUAL_SORTING, false);
		setCheckBoxPreference(SHOW_ONE_TIME_CHORES_ON_TOP, false);
		setCheckBoxPreference(SHOW_NON_DAILY_CHORES_ON_TOP, false);
		setCheckBoxPreference(SHOW_NO_DUE_DATE_CHORES_ON_TOP, false);

		// On older releases the calendar option is not enabled or bound here and keeps its state
		// from the XML.
		if ( ApplicationUtility.isAndroidJellyBeanAndAbove())
		{
			setEnabledPreference(SHOW_CALENDAR_IN_DATEPICKER, true);
			setCheckBoxPreference(SHOW_CALENDAR_IN_DATEPICKER, false);
		}

		// Handle Hide/Show for Number of months to look for due Chores
		setEditTextNumberPreference(HIDE_CHORES_DUE_IN_MONTHS, "0", applicationUtility.getText(R.string.preferenceHideChoresDueInMonthsSummary), true);

		// Snooze interval defaults to "5"; unlike the month filter above, its final flag is false.
		setEditTextNumberPreference(SNOOZE_INTERVAL, "5", applicationUtility.getText(R.string.preferenceSnoozeIntervalSummary), false);

		// This option and SHOW_CHORES_DUE_IN_CURRENT_MONTH exclude each other. Turning one on
		// disables the other and the month-range filter, and turning it off re-enables both. The
		// screen opens with the states that the stored values give.
		setCheckBoxPreference(SHOW_OVERDUE_DUE_TODAY, false, new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValueObject) {

				// Boolean.parseBoolean gives true only for the text "true" in any case, and false
				// for anything else.
				boolean newValue = Boolean.parseBoolean(newValueObject.toString());

				// The new value is saved first, then the dependent preferences are toggled to
				// match it.
				applicationUtility.savePreferences(SHOW_OVERDUE_DUE_TODAY, newValue);

				setEnabledPreference(SHOW_CHORES_DUE_IN_CURRENT_MONTH, !newValue);

				setEnabledPreference(HIDE_CHORES_DUE_IN_MONTHS, !newValue);

				return true;
			}
		});

		setCheckBoxPreference(SHOW_CHORES_DUE_IN_CURRENT_MONTH, false, new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValueObject) {

				boolean newValue = Boolean.parseBoolean(newValueObject.toString());

				// Mirrors the listener above with the roles of the two checkboxes swapped.
				applicationUtility.savePreferences(SHOW_CHORES_DUE_IN_CURRENT_MONTH, newValue);

				setEnabledPreference(SHOW_OVERDUE_DUE_TODAY, !newValue);
				setEnabledPreference(HIDE_CHORES_DUE_IN_MONTHS, !newValue);

				return true;

			}
		});
		// Stored values are read with the same false defaults the checkboxes are bound with.
		boolean showOverdueDueToday = applicationUtility.getPreferences().getBoolean(SHOW_OVERDUE_DUE_TODAY, false);
		boolean showChoresDueInCurrentMonth = applicationUtility.getPreferences().getBoolean(SHOW_CHORES_DUE_IN_CURRENT_MONTH, false);
		setEnabledPreference(SHOW_CHORES_DUE_IN_CURRENT_MONTH, !showOverdueDueToday);
		setEnabledPreference(SHOW_OVERDUE_DUE_TODAY, !showChoresDueInCurrentMonth);
		// Example: overdue-and-today on and current-month off disables current-month and the month
		// range, and leaves overdue-and-today enabled.
		setEnabledPreference(HIDE_CHORES_DUE_IN_MONTHS, !showOverdueDueToday && !showChoresDueInCurrentMonth);

		setListPreferenceNumberArray(WIDGET_TEXT_SIZE, 14, true);
		setListPreferenceNumberArray(LIST_TEXT_SIZE, 18);

		// The hour is stored as an int, while ListPreference works with strings, so the value is
		// converted before it is matched to an entry.
		ListPreference resetProgressList = (ListPreference) findPreference(RESET_PROGRESS);

		// With nothing stored, the value is "0".
		String resetProgressValue = Integer.toString(applicationUtility.getPreferences().getInt(RESET_PROGRESS, 0));

		resetProgressList.setValue(resetProgressValue);

		final int resetProgressIndex = resetProgressList.findIndexOfValue(resetProgressValue);

		// findIndexOfValue returns -1 when no entry has this value, and the summary then keeps its
		// XML text.
		if (resetProgressIndex >= 0){

			resetProgressList.setSummary(resetProgressList.getEntries()[resetProgressIndex]);
		}

		resetProgressList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValueObject) {


				// Integer.parseInt throws on non-numeric text, so every entry value must be an
				// integer string.
				final int resetProgressHour = Integer.parseInt(newValueObject.toString());

				String value = newValueObject.toString();

				ListPreference resetProgressList = (ListPreference)preference;

				applicationUtility.savePreferences(RESET_PROGRESS, resetProgressHour);

				resetProgressList.setValue(value);

				int index = resetProgressList.findIndexOfValue(value);

				if (index >= 0){

					resetProgressList.setSummary(resetProgressList.getEntries()[index]);
				}

				// Updates the static hour right away, so code reading Chore.resetProgressHour sees
				// the change without reloading preferences.
				Chore.resetProgressHour = resetProgressHour;

				return true;
			}
		});

		// On each click the list's value is reset from the stored int, keeping it in step with
		// what was saved.
		resetProgressList.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {

				ListPreference resetProgressList = (ListPreference)preference;

				resetProgressList.setValue(Integer.toString(applicationUtility.getPreferences().getInt(RESET_PROGRESS, 0)));

				return true;
			}
		});
	}

	@Override
	protected void onStart( )
	{
		// Paired with stopActivity in onStop, so each start is matched by a stop.
		ChoreChecklistApplication.startActivity( );
		super.onStart( );
	}

	@Override
	protected void onStop( )
	{
		// Reported before super.onStop, in the same order onStart uses.
		ChoreChecklistApplication.stopActivity( );
		super.onStop( );
	}

}
