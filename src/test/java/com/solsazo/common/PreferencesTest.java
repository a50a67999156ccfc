/*
 * Drives the preferences screen as its dialogs would, then checks the stored types in the default
 * SharedPreferences. It finally reopens the screen to see that the stored values are shown again.
 * Each choice goes through the preference's change listener, so what the test sees is what the
 * listener accepts and stores.
 */
package com.solsazo.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import com.solsazo.chorechecklist.PreferencesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class PreferencesTest {

	/** Chooses a value as the preference dialogs do: the change listener first, then the value. */
	private static void choose(ListPreference preference, String value) {
		// A false return vetoes the choice, so the value is then not set, just as a dialog would
		// leave it unchanged.
		if (preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value)) {
			preference.setValue(value);
		}
	}

	@Test
	public void settingsAreStoredInTheTypesTheirReadersUse() {
		PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		choose((ListPreference) activity.findPreference(PreferencesActivity.WIDGET_TEXT_SIZE), "20");
		choose((ListPreference) activity.findPreference(PreferencesActivity.WEEK_STARTS_ON_SUNDAY), "false");
		choose((ListPreference) activity.findPreference(Preferences.APP_THEME), "Dark");
		EditTextPreference snooze = (EditTextPreference) activity.findPreference(PreferencesActivity.SNOOZE_INTERVAL);
		// Non-numeric text must be refused, so the assert fails if the listener accepts "soon".
		assertFalse(snooze.getOnPreferenceChangeListener().onPreferenceChange(snooze, "soon"));
		if (snooze.getOnPreferenceChangeListener().onPreferenceChange(snooze, "10")) {
			snooze.setText("10");
		}

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// Read with getFloat, so the list choice "20" must be kept as a float. SharedPreferences
		// throws ClassCastException when the stored value is a String.
		assertEquals(20f, preferences.getFloat(PreferencesActivity.WIDGET_TEXT_SIZE, 0), 0);
		assertFalse(preferences.getBoolean(PreferencesActivity.WEEK_STARTS_ON_SUNDAY, true));
		assertEquals("Dark", preferences.getString(Preferences.APP_THEME, null));
		// The snooze interval stays a String, unlike the text size and the week start.
		assertEquals("10", preferences.getString(PreferencesActivity.SNOOZE_INTERVAL, null));

		// the screen opens again on the stored values
		activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		// The new screen must turn the stored boolean and float back into the list's entry strings
		// "false" and "20".
		assertEquals("false", ((ListPreference) activity.findPreference(PreferencesActivity.WEEK_STARTS_ON_SUNDAY)).getValue());
		assertEquals("20", ((ListPreference) activity.findPreference(PreferencesActivity.WIDGET_TEXT_SIZE)).getValue());
	}
}
