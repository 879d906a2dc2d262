/*
 * Shows the global device options and sends each change to the cloud, the device or both. Two
 * CloudPreferenceBinders are built from request providers: one resets the handshake data set and
 * sends an options request with this fragment as callbacks, and the other sends the session's
 * settings data set through the data hub. Preferences are then bound per key, and some keys go to
 * both binders. The Piper name is dropped for families with several members, and the auto-rearm
 * entries are dropped unless a stored flag says rearm is supported.
 */
package com.evvovio.piper.settings;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;

import com.evvovio.piper.AppSessionManager;
import com.evvovio.piper.R;
import com.evvovio.piper.api.ApiResponse;
import com.evvovio.piper.api.CloudApiRequest;
import com.evvovio.piper.api.JSONRequest;
import com.evvovio.piper.api.RequestProvider;
import com.evvovio.piper.data.FamilyDataSet;
import com.evvovio.piper.data.SettingsDataSet;
import com.evvovio.piper.util.Toaster;

/**
 * Manages global options for Piper.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class PiperOptionsFragment extends PiperPreferenceFragment implements CloudApiRequest.Callbacks {

    private CloudPreferenceBinder cloudPrefsBinder;
    private CloudPreferenceBinder deviceRequestHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActivity().setTitle(R.string.settings_piper_options_title);
        addPreferencesFromResource(R.xml.pref_piper_options);

        // Captured once here; every later device request sends this same settings object.
        final SettingsDataSet settings = (SettingsDataSet) getAppSessionManager().getDataSet(AppSessionManager.SETTINGS_INDEX);

        RequestProvider cloudRequestProvider = new RequestProvider() {
            @Override
            public JSONRequest createRequest() {
                CloudApiRequest request = null;
                if (getAppSessionManager() != null) {
                    // The handshake data set is invalidated before each options request, so it is
                    // reloaded after the change.
                    getAppSessionManager().getDataSet(AppSessionManager.HANDSHAKE_INDEX).reset();
                    request = getAppSessionManager().getApiRequests().optionsRequest(PiperOptionsFragment.this);
                }
                return request;
            }
        };
        this.cloudPrefsBinder = new CloudPreferenceBinder(cloudRequestProvider);

        RequestProvider deviceProvider = new RequestProvider() {
            @Override
            public JSONRequest createRequest() {
                // Yields null when there is no session manager, for example once the fragment is
                // detached.
                return (getAppSessionManager() != null) ? getAppSessionManager().getDataHub().setSettings(settings) : null;
            }
        };

        this.deviceRequestHandler = new CloudPreferenceBinder(deviceProvider);

        // Remove the Piper name preference when the family has multiple members, otherwise bind it.
        FamilyDataSet family = (FamilyDataSet) getAppSessionManager().getDataSet(AppSessionManager.FAMILY_INDEX);
        if (family.hasMultipleMembers()) {
            Preference piperNamePrefs = findPreferenceByKey(R.string.pref_key_piper_name);
            if (piperNamePrefs != null) {
                getPreferenceScreen().removePreference(piperNamePrefs);
            }
        } else {
            bindPreference(this.cloudPrefsBinder, R.string.pref_key_piper_name);
            bindPreference(this.cloudPrefsBinder, R.string.pref_key_piper_name, "name");
        }

        bindPreference(this.deviceRequestHandler, R.string.pref_key_pet, "pet_at_home");
        bindPreference(this.deviceRequestHandler, R.string.pref_key_motion_threshold, "motion_threshold");
        // The temperature unit is bound three times: twice to the cloud binder, once without and
        // once with a field name, and once to the device binder. A change therefore reaches both
        // cloud and device.
        bindPreference(this.cloudPrefsBinder, R.string.pref_key_temp_unit);
        bindPreference(this.cloudPrefsBinder, R.string.pref_key_temp_unit, "temperature_unit");
        bindPreference(this.deviceRequestHandler, R.string.pref_key_temp_unit, "temperature_unit");
        bindPreference(this.cloudPrefsBinder, R.string.pref_key_lost_contact_notify, "lost_contact_notify");
        bindPreference(this.deviceRequestHandler, R.string.pref_key_lost_contact_notify, "disconnect_notifications");
        bindPreference(this.cloudPrefsBinder, R.string.pref_key_weather_notify, "weather_alert_notify");
        bindPreference(this.deviceRequestHandler, R.string.pref_key_grace_period);
        bindPreference(this.deviceRequestHandler, R.string.pref_key_grace_period, "grace_period");

        // Only bind when auto rearm is supported.
        boolean rearm = getPreferenceManager().getSharedPreferences().getBoolean(
                getString(R.string.pref_key_supports_auto_rearm), false);

        if (rearm) {
            bindPreference(this.deviceRequestHandler, R.string.pref_key_auto_rearm, "auto_rearm");
            bindPreference(this.deviceRequestHandler, R.string.pref_key_auto_rearm_notify, "auto_rearm_notify");
        } else {
            Preference autoRearmPreference = getPreferenceScreen().findPreference(getString(R.string.pref_key_auto_rearm));
            getPreferenceScreen().removePreference(autoRearmPreference);

            Preference autoRearmNotifyPreference = getPreferenceScreen().findPreference(getString(R.string.pref_key_auto_rearm_notify));
            getPreferenceScreen().removePreference(autoRearmNotifyPreference);
        }


    }

    /**
     * The results need no handling; the binders have already sent the changes. A request that
     * fails is told to the user.
     */
    @Override
    public void onSuccess(ApiResponse response) {

    }

    @Override
    public void onError(Exception e) {
        // A reply can come after the fragment is detached, when getActivity() is null. The toast
        // is posted to the UI thread because the callback may run elsewhere.
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new Toaster(activity).showToast(R.string.app_an_error_occurred_message);
                }
            });
        }
    }
}
