/*
 * Shows the developer preference screen and keeps the summaries of the environment and
 * prefix-override preferences in step with their stored values. Each time the screen stops, it
 * restarts the application's backend so that the changed settings take effect.
 */
package com.evvovio.piper;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class DevSettingsActivity extends PreferenceActivity
{

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        loadPreferences();
    }

    private void loadPreferences() {
        addPreferencesFromResource(R.xml.dev_pref_general);
        bindSummary(findPreference(getString(R.string.pref_key_environment)));
        bindSummary(findPreference(getString(R.string.pref_key_prefix_override)));
    }

    /**
     * Shared by both bound preferences. For a list it shows the entry text matching the value,
     * otherwise the raw string. A value not among the list's values gives index -1 and a null
     * summary. Returning true lets every change be saved.
     */
    private static Preference.OnPreferenceChangeListener summaryListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            String stringValue = newValue.toString();

            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                int prefIndex = listPreference.findIndexOfValue(stringValue);
                preference.setSummary(prefIndex >= 0 ? listPreference.getEntries()[prefIndex] : null);
            } else {
                preference.setSummary(stringValue);
            }

            return true;
        }
    };

    @Override
    protected void onStop() {
        super.onStop();
        ((PiperApplication)getApplication()).restartBackend();

    }

    /**
     * After attaching the listener, this calls it once with the stored string so the summary shows
     * right away; a missing key is read as an empty string. The preference must exist in the
     * loaded XML, or this throws on null.
     */
    private static void bindSummary(Preference preference) {
        preference.setOnPreferenceChangeListener(summaryListener);

        // Immediately apply the preference
        summaryListener.onPreferenceChange(preference,
                PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(
                preference.getKey(), ""));
    }
}
