package com.solsazo.common;

import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.InputType;

/**
 * Base of the settings screen. The helpers bind a preference of the screen's XML to its stored
 * value and keep that value in the type its readers use: list choices as String, boolean lists as
 * boolean, number lists as float, number texts as String. Boolean and number lists must be
 * declared android:persistent="false" in the XML, since a ListPreference itself stores Strings.
 * Helpers taking refreshWidgets ask the home-screen widgets to redraw after a change.
 */
@SuppressWarnings("deprecation")
public class Preferences extends PreferenceActivity {

	public static String APP_THEME = "appThemePref";
	public static String CUSTOM_THEME = "Custom";
	public static String SHOW_CALENDAR_IN_DATEPICKER = "showCalendarInDatePicker";

	private static final String FORCE_WIDGET_REFRESH = "com.solsazo.FORCE_WIDGET_REFRESH";

	protected ApplicationUtility applicationUtility;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		applicationUtility = new ApplicationUtility(this);
		super.onCreate(savedInstanceState);
	}

	private void refreshWidgets(boolean refreshWidgets) {
		if (refreshWidgets) {
			sendBroadcast(new Intent(FORCE_WIDGET_REFRESH));
		}
	}

	/**
	 * Shows the entry of the chosen value as the summary.
	 */
	private static void showEntry(ListPreference listPreference, String value) {
		listPreference.setValue(value);
		int index = listPreference.findIndexOfValue(value);
		if (index >= 0) {
			listPreference.setSummary(listPreference.getEntries()[index]);
		}
	}

	/**
	 * A list whose value is stored as a String.
	 */
	public void setListPreferenceForString(String key, String defaultValue, final boolean refreshWidgets) {
		ListPreference listPreference = (ListPreference) findPreference(key);
		showEntry(listPreference, applicationUtility.getPreferences().getString(key, defaultValue));
		listPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				showEntry((ListPreference) preference, newValue.toString());
				refreshWidgets(refreshWidgets);
				return true;
			}
		});
	}

	/**
	 * A two-entry list stored as a boolean: the first entry of the array means true, the second
	 * false.
	 */
	public void setListPreferenceForBoolean(final String key, int entriesArrayRes, boolean defaultValue) {
		ListPreference listPreference = (ListPreference) findPreference(key);
		listPreference.setEntries(entriesArrayRes);
		listPreference.setEntryValues(new CharSequence[] { "true", "false" });
		showEntry(listPreference, Boolean.toString(applicationUtility.getPreferences().getBoolean(key, defaultValue)));
		listPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				applicationUtility.savePreferences(key, Boolean.parseBoolean(newValue.toString()));
				showEntry((ListPreference) preference, newValue.toString());
				return false;
			}
		});
	}

	/**
	 * A ring tone picker; the tone is stored as its URI text and its title is shown as the
	 * summary. The listener is null at the only caller and not used.
	 */
	public void setRingTonePreference(String key, Preference.OnPreferenceChangeListener onPreferenceChangeListener) {
		Preference ringTonePreference = findPreference(key);
		showRingToneTitle(ringTonePreference, applicationUtility.getPreferences().getString(key, ""));
		ringTonePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				showRingToneTitle(preference, newValue.toString());
				return true;
			}
		});
	}

	private void showRingToneTitle(Preference preference, String uri) {
		Ringtone ringtone = uri.length() > 0 ? RingtoneManager.getRingtone(this, Uri.parse(uri)) : null;
		if (ringtone != null) {
			preference.setSummary(ringtone.getTitle(this));
		}
	}

	public void setCheckBoxPreference(String key, boolean defaultValue) {
		setCheckBoxPreference(key, defaultValue, null);
	}

	/**
	 * A check box stored as a boolean, checked as stored (or as the default).
	 */
	public void setCheckBoxPreference(String key, boolean defaultValue, Preference.OnPreferenceChangeListener onPreferenceChangeListener) {
		CheckBoxPreference checkBoxPreference = (CheckBoxPreference) findPreference(key);
		checkBoxPreference.setChecked(applicationUtility.getPreferences().getBoolean(key, defaultValue));
		checkBoxPreference.setOnPreferenceChangeListener(onPreferenceChangeListener);
	}

	public void setEnabledPreference(String key, boolean enabled) {
		findPreference(key).setEnabled(enabled);
	}

	/**
	 * A text field for a whole number, stored as a String; anything else is refused.
	 */
	public void setEditTextNumberPreference(String key, String defaultValue, String summary, final boolean refreshWidgets) {
		EditTextPreference editTextPreference = (EditTextPreference) findPreference(key);
		editTextPreference.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		editTextPreference.setText(applicationUtility.getPreferences().getString(key, defaultValue));
		editTextPreference.setSummary(summary);
		editTextPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				try {
					Integer.parseInt(newValue.toString());
				} catch (NumberFormatException e) {
					return false;
				}
				refreshWidgets(refreshWidgets);
				return true;
			}
		});
	}

	public void setListPreferenceNumberArray(String key, int defaultValue) {
		setListPreferenceNumberArray(key, defaultValue, false);
	}

	/**
	 * A list of numbers stored as a float.
	 */
	public void setListPreferenceNumberArray(final String key, int defaultValue, final boolean refreshWidgets) {
		ListPreference listPreference = (ListPreference) findPreference(key);
		showEntry(listPreference, Integer.toString((int) applicationUtility.getPreferences().getFloat(key, defaultValue)));
		listPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				applicationUtility.getPreferences().edit().putFloat(key, Float.parseFloat(newValue.toString())).commit();
				showEntry((ListPreference) preference, newValue.toString());
				refreshWidgets(refreshWidgets);
				return false;
			}
		});
	}
}
