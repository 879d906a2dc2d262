/*
 * Collects a name and a serial number for the device and checks the serial with the cloud, then
 * moves the setup flow on. When the view is created, it restores the network switcher's Wi-Fi
 * state and loads a certificate from assets for the application. The name is kept in default
 * shared preferences. Only after it is saved is the serial checked locally and then sent for
 * lookup. On an ok, non-suspended response, the board and whitelist values go to the setup
 * listener and the device profile is posted without waiting for its result. Cloud callbacks are
 * moved onto a handler, and every dialog is shown only while the fragment and its activity are
 * resumed.
 */
package com.evvovio.piper.wifisetup.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.evvovio.piper.PiperApplication;
import com.evvovio.piper.R;
import com.evvovio.piper.api.ApiResponse;
import com.evvovio.piper.api.CloudApiRequest;
import com.evvovio.piper.model.Device2;
import com.evvovio.piper.ui.fragments.MessageDialogFragment;
import com.evvovio.piper.util.MetricRegions;
import com.evvovio.piper.wifisetup.SerialNumberInfoActivity;
import com.evvovio.piper.wifisetup.WifiSetupActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WifiNameFragment extends WifiSetupBaseFragment implements View.OnClickListener {
    @SuppressWarnings("unused") public static final String canonicalName = WifiNameFragment.class.getCanonicalName();
    private static final Logger log = LoggerFactory.getLogger(WifiSetupActivity.class);

    /**
     * Base profile fields always posted by postSetupParameters. Notification fields are added to a
     * copy when their preferences exist.
     */
    private static String[] profileKeys = new String[] {
        "name",
        "lat",
        "long",
        "temperature_unit"
    };

    private Button saveButton;
    private TextView nameText;
    private TextView serialText;

    private View formView;
    private View progressView;

    /**
     * The lookup request in flight. onPause cancels it so its callback cannot act on a paused
     * fragment.
     */
    private CloudApiRequest pendingRequest;

    private String nameKey;
    private SharedPreferences prefs;
    private Handler handler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wifi_name_piper, container, false);

        formView = view.findViewById(R.id.name_piper_form);
        progressView = view.findViewById(R.id.progress);
        nameText = (TextView) view.findViewById(R.id.name);
        serialText = (TextView) view.findViewById(R.id.serial);
        view.findViewById(R.id.info_icon).setOnClickListener(this);

        nameKey = getString(R.string.pref_key_setup_piper_name);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Pre-fills the name saved on an earlier pass, or an empty string.
        nameText.setText(prefs.getString(nameKey, ""));
        saveButton = (Button) view.findViewById(R.id.save_button);
        saveButton.setOnClickListener(this);

        // popup keyboard on text field focus
        nameText.setOnFocusChangeListener(new TextView.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    showKeyboard(v);
                else
                    hideKeyboard(v);
            }
        });

        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        nameText.requestFocus();

        if (getArguments() != null)
            serialText.setText(getArguments().getString(WifiSetupActivity.EXTRA_USER_SERIAL_NUMBER, ""));

        // Restores the switcher fragment's Wi-Fi state and clears its locked BSSID before any
        // cloud calls are made. If no fragment carries the tag, this is skipped.
        WifiNetworkSwitcherFragment networkSwitcher = (WifiNetworkSwitcherFragment)getFragmentManager().findFragmentByTag(WifiNetworkSwitcherFragment.TAG);

        if (networkSwitcher != null) {
            networkSwitcher.restoreWifiState();
            networkSwitcher.clearLockedBssid();
        }

        loadCertificate();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A lookup cancelled in onPause leaves the spinner showing, so it is faded back to the
        // form on return.
        if (progressView.getVisibility() == View.VISIBLE)
            showProgress(false);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (pendingRequest != null) {
            pendingRequest.cancel();
            pendingRequest = null;
        }
    }

    private void showKeyboard(View view) {
        if (getActivity() != null) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(view, 0);
        }
    }

    private void hideKeyboard(View view) {
        // A window token is needed to hide the soft keyboard. A view that is no longer attached is
        // skipped.
        if (getActivity() != null && view != null && view.getWindowToken() != null) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * The name is trimmed first, so input of only spaces counts as empty and shows the
     * required-field error. A valid name is written with apply(), which saves in the background.
     */
    private boolean saveName()
    {
        boolean isSaved = false;

        // error-check name
        String name = nameText.getText().toString().trim();

        if (name.length() == 0) {
            nameText.setError(getString(R.string.app_x_is_required_message, getString(R.string.setup_name_prompt)));
            nameText.requestFocus();
        } else {
            prefs.edit().putString(nameKey, name).apply();
            log.info("piper name saved: {}", name);
            isSaved = true;
        }

        return isSaved;
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.info_icon:
                showSerialInfo();
                break;

            case R.id.save_button:
                // The serial is submitted only after the name is saved, so an empty name stops the
                // whole step.
                if(saveName()) {
                    submitSerial();
                }
        }
    }

    /**
     * Both callbacks post their work through handler, so UI updates run on the thread that created
     * the fragment, rather than on the request's thread.
     */
    CloudApiRequest.Callbacks cloudCallbacks = new CloudApiRequest.Callbacks() {
        @Override
        public void onSuccess(final ApiResponse response) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showProgress(false);
                    handleResponse(response);
                }
            });
        }

        @Override
        public void onError(Exception error) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showProgress(false);
                    showServerError();
                }
            });
        }

        private void handleResponse(ApiResponse response) {

            // An ok response is split on "suspended": 1 shows the suspended dialog with the serial
            // as typed. Any other value stores big_board and whitelist and advances. A non-ok
            // response is treated as an unknown serial.
            if (response.isOk()) {
                String bigBoard = response.getString("big_board");
                int whitelisted = response.getInt("whitelist");
                int suspended = response.getInt("suspended");

                if (suspended == 1) {
                    String userSerialNumber = serialText.getText().toString().trim();
                    showSuspendedDialog(userSerialNumber);
                } else {
                    getWifiSetupListener().setStringArgument(WifiSetupActivity.EXTRA_BIG_BOARD, bigBoard);
                    getWifiSetupListener().setIntArgument(WifiSetupActivity.EXTRA_WHITELISTED, whitelisted);
                    hideKeyboard(serialText);

                    // The profile post is only started here, so the flow moves to the next step
                    // whether or not it succeeds.
                    postSetupParameters();
                    getWifiSetupListener().clearFragmentHolder();
                    getWifiSetupListener().goToNextStep(true);
                }
            } else {
                hideKeyboard(serialText);
                showInvalidSerialDialog();
            }
        }
    };

    /**
     * Local checks before the lookup. Worked: "ABC123" (6 characters) fails the length check,
     * "AB-1234567" fails the alphanumeric pattern, and "ABCDE12345" (10 characters) is sent.
     */
    private void submitSerial() {
        String serial = serialText.getText().toString().trim();

        if (serial.length() == 0) {
            serialText.setError(getString(R.string.app_x_is_required_message, getString(R.string.setup_serial_number_prompt)));
        } else if (serial.length() < 10 || serial.length() > 20 || !serial.matches("^[a-zA-Z0-9]*$")) {
            showInvalidSerialDialog();
        } else {
            showProgress(true);
            hideKeyboard(serialText);
            getWifiSetupListener().setStringArgument(WifiSetupActivity.EXTRA_USER_SERIAL_NUMBER, serial);

            // Kept in pendingRequest so onPause can cancel it.
            pendingRequest = getServices().getApiRequests().lookupSerialNumber(cloudCallbacks, serial);
            pendingRequest.execute();
        }

        // Focus returns to the serial field in every branch, including after a valid submit.
        serialText.requestFocus();
    }

    private void showSuspendedDialog(String userSerialNumber) {
        if (isResumed() && getPiperActivity() != null && getPiperActivity().isActivityResumed()) {
            String messageString = getString(R.string.setup_suspended_device_message, userSerialNumber);
            int okButtonResource = R.string.app_ok_action;
            int cancelButtonResource = 0;

            MessageDialogFragment dialog = MessageDialogFragment.newInstance(R.string.setup_suspended_device_message,
                    getString(R.string.setup_serial_number_invalid_title),
                    messageString,
                    okButtonResource,
                    cancelButtonResource);
            dialog.setCancelable(false);
            dialog.show(getFragmentManager(), getString(R.string.setup_suspended_device_message));
        }
    }

    private void postSetupParameters() {
        // Create the device that will be posted
        Device2 updatedDevice = new Device2();
        // Reads getArguments() without a null check, unlike onCreateView, so arguments must be set
        // whenever this runs.
        boolean isSlaveSetup = getArguments().getBoolean(WifiSetupActivity.EXTRA_SLAVE_SETUP);
        // The name falls back to "Piper" if the preference is missing. The coordinates may be null
        // when no location was stored.
        String deviceName = prefs.getString(nameKey, "Piper");
        String longString = prefs.getString("WIFI_SETUP_LAST_KNOWN_LONG", null);
        String latString = prefs.getString("WIFI_SETUP_LAST_KNOWN_LAT", null);
        String temperatureUnit = MetricRegions.usesMetric() ? "c" : "f";
        updatedDevice.setName(deviceName);
        updatedDevice.setLon(longString);
        updatedDevice.setLat(latString);

        // Find the fields that will be posted
        List<String> profileKeyList = new ArrayList<String>(Arrays.asList(profileKeys));

        if (isSlaveSetup)
        {
            // use the stored temperature unit preference
            String temperatureKey = getString(R.string.pref_key_temp_unit);
            // In a slave setup the stored unit preference replaces the region default and may be
            // null.
            temperatureUnit = prefs.getString(temperatureKey, null);
        }

        // Set remaining fields
        updatedDevice.setTemperatureUnit(temperatureUnit);

        String lostContactPrefKey = getString(R.string.pref_key_lost_contact_notify);
        // Each notify field is posted, along with its key, only when the user has set that
        // preference. A key that is absent is left out of the update.
        if(prefs.contains(lostContactPrefKey))
        {
            profileKeyList.add("lost_contact_notify");
            updatedDevice.setLostContactNotify(prefs.getBoolean(lostContactPrefKey, false));
        }

        String weatherPrefKey = getString(R.string.pref_key_weather_notify);
        if(prefs.contains(weatherPrefKey))
        {
            profileKeyList.add("weather_alert_notify");
            updatedDevice.setWeatherAlertNotify(prefs.getBoolean(weatherPrefKey, false));
        }
        String[] profileKeyArray = profileKeyList.toArray(new String[profileKeyList.size()]);

        // Post the device to cloud
        getServices().getApiRequests().updateDevice(updatedDevice, profileKeyArray, new CloudApiRequest.Callbacks() {
            @Override
            public void onSuccess(ApiResponse response) {
                // A failed profile update is only logged and does not block setup.
                if (!response.isOk()) {
                    log.warn("Post Setup Parameters Failed - Ignoring");
                }
            }

            @Override
            public void onError(Exception e) {
                log.warn("Post Setup Parameters Failed - Ignoring");
            }
        }).execute();
    }

    // Load the Piper Cloud SSL certificate from the assets and hand it to the application.
    private void loadCertificate() {
        // Reads the asset line by line into one string and gives it to PiperApplication. Without
        // an activity, nothing is read and nothing is set.
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = null;

        try {
            if (getActivity() != null) {
                reader = new BufferedReader(new InputStreamReader(getActivity().getAssets().open("piper_cert/piper.crt")));
            }

            if (reader == null)
                return;

            String line;
            while ((line = reader.readLine()) != null) {
                // Every line gets "\n" appended, so the stored text ends with a newline even if
                // the file does not.
                sb.append(line).append("\n");
            }

            PiperApplication.setPinnedCertificate(sb.toString());
        } catch (IOException ioException) {
            log.error("Getting certificate failed with IOException", ioException);
        } finally {
            if (reader != null) {
                try {
                    // Closed in finally, so the stream is released whether reading succeeds or
                    // throws.
                    reader.close();
                } catch (IOException e) {
                    log.error("Failed to close in stream for the certificate");
                }
            }
        }
    }

    private void showServerError() {
        // If the fragment or its activity is not resumed, the error is dropped without a dialog.
        if (isResumed() && getPiperActivity() != null && getPiperActivity().isActivityResumed()) {
            MessageDialogFragment dialog = MessageDialogFragment.newInstanceWithIds(R.string.app_problem_contacting_pipers_servers_messasge,
                    0,
                    R.string.app_problem_contacting_pipers_servers_messasge,
                    R.string.app_ok_action,
                    0);
            dialog.setCancelable(false);
            dialog.show(getFragmentManager(), getString(R.string.setup_serial_number_invalid_title));
        }
    }

    private void showInvalidSerialDialog() {
        if (isResumed() && getPiperActivity() != null && getPiperActivity().isActivityResumed()) {
            MessageDialogFragment dialog = MessageDialogFragment.newInstanceWithIds(R.string.setup_serial_number_invalid_title,
                    R.string.setup_serial_number_invalid_title,
                    R.string.setup_serial_number_invalid_message,
                    R.string.app_ok_action,
                    0);
            dialog.setCancelable(false);
            dialog.show(getFragmentManager(), getString(R.string.setup_serial_number_invalid_title));
        }
    }

    private void showProgress(final boolean show) {
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Both views are made visible before they fade, so the cross-fade can be seen. The end
        // listeners then set the final state: the spinner or the form is hidden with GONE.
        progressView.setVisibility(View.VISIBLE);
        progressView.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });

        formView.setVisibility(View.VISIBLE);
        formView.animate().setDuration(shortAnimTime).alpha(
                !show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                formView.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });
    }

    private void showSerialInfo(){
        // Opens a separate activity that explains the serial number. The form stays as it is
        // underneath.
        Intent intent = new Intent(getActivity(), SerialNumberInfoActivity.class);
        getActivity().startActivity(intent);
    }
}
