/*
 * Shows the discreet-operations preference screen and ties each switch to a key of the shared
 * settings data set, through binders that all use one request provider. onCreate sets up the
 * bindings and derives the starting state of the alarm-delay switch from stored values.
 * onPreferenceChange applies the same rule on each chimes or lockout toggle and then forwards the
 * change to the shared binder. The rule is that alarm delay stays usable only while chimes are on
 * and siren lockout is off; otherwise it is unchecked and disabled.
 */
package com.evvovio.piper.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.evvovio.piper.AppSessionManager;
import com.evvovio.piper.R;
import com.evvovio.piper.api.JSONRequest;
import com.evvovio.piper.api.RequestProvider;
import com.evvovio.piper.data.SettingsDataSet;

/**
 * Manage discreet operations settings.
 */
public class DiscreetOperationsFragment extends PiperPreferenceFragment
        implements Preference.OnPreferenceChangeListener {

    // Cloud preference listeners
    private CloudPreferenceBinder chimesListener;
    private PanicPreferenceBinder panicListener;

    private PiperSwitchPreference chimesPreference;
    private PiperSwitchPreference lockoutPreference;
    private PiperSwitchPreference sirenWarningPreference;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActivity().setTitle(R.string.settings_discreet_options_title);
        addPreferencesFromResource(R.xml.pref_discreet_operations);

        // Get the device settings repo
        final SettingsDataSet settingsDataSet =
                (SettingsDataSet) getAppSessionManager().getDataSet(AppSessionManager.SETTINGS_INDEX);

        // Provider of requests built from the settings data set
        RequestProvider requestProvider = new RequestProvider() {
            @Override
            public JSONRequest createRequest() {
                if (getPiperActivity() != null) {
                    return getPiperActivity().getPiperController().getDataHub().setSettings(settingsDataSet);
                }
                else {
                    return null;
                }
            }
        };

        // Create listeners for each cloud-synched setting
        chimesListener = new CloudPreferenceBinder(requestProvider);
        // Only the panic key uses the panic binder. The other four keys share chimesListener,
        // which onPreferenceChange also calls directly.
        panicListener = new PanicPreferenceBinder(requestProvider);

        // Set up the preference bindings
        bindPreference(chimesListener,
                R.string.pref_key_turn_on_chimes,
                "audio_enabled");

        bindPreference(chimesListener,
                R.string.pref_key_turn_on_led,
                "led_enabled");

        bindPreference(panicListener,
                R.string.pref_key_panic_enabled,
                "panic_lock");

        bindPreference(chimesListener,
                R.string.pref_key_siren_lockout,
                "siren_lock");

        bindPreference(chimesListener,
                R.string.pref_key_alarm_delay,
                "alarm_delay");

        // The fragment registers itself as change listener on chimes and lockout. It passes each
        // change on to chimesListener, so these keys still reach their binder while also driving
        // the alarm-delay switch.
        chimesPreference = (PiperSwitchPreference) findPreferenceByKey(R.string.pref_key_turn_on_chimes);
        chimesPreference.setOnPreferenceChangeListener(this);

        lockoutPreference = (PiperSwitchPreference) findPreferenceByKey(R.string.pref_key_siren_lockout);
        lockoutPreference.setOnPreferenceChangeListener(this);

        sirenWarningPreference = (PiperSwitchPreference) findPreferenceByKey(R.string.pref_key_alarm_delay);

        // Show the view as disabled while the preference is disabled
        sirenWarningPreference.setShouldDisableView(true);

        // Stored values give the starting state, with false for an absent key. For example, chimes
        // true with lockout true still unchecks and disables alarm delay, and chimes absent does
        // the same.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean arm_chimes = preferences.getBoolean(getString(R.string.pref_key_turn_on_chimes), false);
        boolean siren_lockout = preferences.getBoolean(getString(R.string.pref_key_siren_lockout), false);

        if (!arm_chimes || siren_lockout) {
            sirenWarningPreference.setChecked(false);
            sirenWarningPreference.setEnabled(false);
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String key = preference.getKey();
        if (key.equals(getString(R.string.pref_key_turn_on_chimes))) {
            // newValue is used instead of chimesPreference.isChecked(), because the switch has not
            // taken the new value yet while this listener runs. Lockout's current state can be
            // read directly because it is not the one changing.
            if ((boolean) newValue) {
                // chimes are turned on
                if (!lockoutPreference.isChecked()) {
                    sirenWarningPreference.setEnabled(true);
                }
                else {
                    sirenWarningPreference.setChecked(false);
                    sirenWarningPreference.setEnabled(false);
                }
            }
            else {
                sirenWarningPreference.setChecked(false);
                sirenWarningPreference.setEnabled(false);
            }
            chimesListener.onPreferenceChange(preference, newValue);
        }
        else if (key.equals(getString(R.string.pref_key_siren_lockout))) {
            // This is the same rule seen from the lockout side: lockout turning on, or chimes
            // already off, forces alarm delay off.
            if ((boolean) newValue || (!chimesPreference.isChecked())) {
                sirenWarningPreference.setChecked(false);
                sirenWarningPreference.setEnabled(false);
            }
            else {
                sirenWarningPreference.setEnabled(true);
            }
            chimesListener.onPreferenceChange(preference, newValue);
        }
        // Accepting every change lets the switch store newValue.
        return true;
    }
}
