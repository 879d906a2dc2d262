/*
 * Finishes device setup in three steps. First, while the setup connection is up, it sends the
 * device's stop-access-point request over the local device API. Next, it restores the phone's
 * previous Wi-Fi and waits until the cloud host resolves. Finally, it posts the device's name,
 * location, temperature unit and notification choices to the cloud. Each step is a State object
 * driven by one runnable on a Handler. States with a delay of -1 wait for their request callback
 * or a dialog button to call scheduleState. onResume starts the loop and onPause stops it, also
 * cancelling requests and the reachability thread. With no state left, setup completes ten seconds
 * later.
 */
package com.evvovio.piper.wifisetup.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evvovio.piper.R;
import com.evvovio.piper.api.ApiResponse;
import com.evvovio.piper.api.CloudApiRequest;
import com.evvovio.piper.api.CloudApiService;
import com.evvovio.piper.api.DeviceApi;
import com.evvovio.piper.api.DeviceApiRequest;
import com.evvovio.piper.api.DeviceResponse;
import com.evvovio.piper.api.LocalDeviceApiRequest;
import com.evvovio.piper.model.Device2;
import com.evvovio.piper.util.MetricRegions;
import com.evvovio.piper.util.NetworkState;
import com.evvovio.piper.wifisetup.WifiSetupActivity;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WifiFinishFragment extends WifiSetupBaseFragment
        implements WifiNetworkSwitcherFragment.WifiNetworkSwitcherFragmentListener {

    public static final String TAG = WifiFinishFragment.class.getCanonicalName();
    private static final Logger LOG = LoggerFactory.getLogger(WifiSetupActivity.class);

    /**
     * Argument key for the device id hash posted with the device fields. A slave setup without
     * this hash skips the cloud post.
     */
    public static final String ARG_DEVICE_ID_HASH = TAG + ".ARG_DEVICE_ID_HASH";

    private WifiFinishFragmentListener listener;

    /**
     * While this dialog is showing, the loop skips its ticks without rescheduling; a dialog button
     * or the next onResume restarts it.
     */
    private Dialog dialog = null;
    /**
     * Created in onCreateView, so onResume and onPause rely on that having run first.
     */
    private Handler handler;

    private LocalDeviceApiRequest deviceRequest;

    private CloudApiService cloudApi;
    /**
     * Non-null while a cloud post is outstanding; CloudPostState sends a new post only when this
     * is null.
     */
    private CloudApiRequest cloudRequest;
    private Device2 deviceInfo;
    private List<String> deviceFields = new ArrayList<>();
    private boolean cannotPostToCloud;
    private boolean cloudPosted;
    private boolean cloudReachable;

    // Fields posted to the cloud
    private static String[] DEVICE_FIELDS = {
            "name",
            "lat",
            "long",
            "temperature_unit",
    };

    /**
     * runStateLoopBody reads delayMillis() before calling next() and reschedules with that value,
     * so the delay belongs to the state that just ran. For example, a WaitForInternetState that
     * succeeds still waits 3000 ms before CloudPostState gets its first tick.
     */
    interface State {
        State next();           // null value means we're done
        long delayMillis();     // -1 means delay indefinitely
    }

    // Polls every 3 seconds until the cloud host resolves
    class WaitForInternetState implements State {

        @Override
        public State next() {
            // Stays in this state until the background resolver sets cloudReachable. The first
            // call only starts the resolver and returns false.
            State state = this;

            if (isCloudReachable()) {
                state = new CloudPostState();
            }
            else {
                LOG.debug("WaitForInternetState: cloud not yet reachable");
            }

            return state;
        }

        @Override
        public long delayMillis() {
            return 3000;
        }
    }

    /**
     * Sends the device's stop-access-point request and, with a delay of -1, leaves the scheduling
     * of later ticks to its callbacks. attempts counts errors, and responded records whether any
     * reply arrived.
     */
    class DeviceApiState implements DeviceApiRequest.Callbacks, State {
        private LocalDeviceApiRequest request;
        private int attempts = 0;
        private boolean responded = false;

        public DeviceApiState(LocalDeviceApiRequest request) {
            this.request = request;
        }

        @Override
        public State next() {
            State nextState = this;

            // While isSetupConnected holds, each tick resends the request and keeps this state. No
            // tick is scheduled here, so a callback has to schedule the next one.
            if (isSetupConnected()) {
                LOG.info("sending {}", this.request);
                request.setCallbacks(this);
                request.execute();
            }
            else {

                // Try to restore the previous wifi connection
                WifiNetworkSwitcherFragment fragment;
                // Once the setup connection is gone, the phone's previous Wi-Fi is restored if the
                // switcher exists, and an immediate tick enters WaitForInternetState.
                fragment = (WifiNetworkSwitcherFragment) getFragmentManager()
                        .findFragmentByTag(WifiNetworkSwitcherFragment.TAG);
                if (fragment != null) fragment.restoreWifiState();

                // Scheduled here because this state's delay of -1 stops runStateLoopBody from
                // rescheduling.
                scheduleState(0);
                nextState = new WaitForInternetState();
            }

            return nextState;
        }

        @Override
        public long delayMillis() {
            return -1;
        }

        @Override
        public void onSuccess(DeviceResponse response) {
            // After a reply, next() runs again 5 seconds later. If the setup connection is still
            // up the request is sent again, and any later error goes through onRetryTick with
            // responded set.
            responded = true;
            LOG.info("onDeviceApiRequestSuccess code={}, message={}", response.getStatusCode(),
                      response.getResultMessage());

            // Notify the listener on the main thread
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) listener.onSetupComplete();
                }
            });
            scheduleState(5000);
        }

        @Override
        public void onError(Exception e) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onRetryTick();
                }
            });
        }

        /**
         * Before any reply, errors 1 to 5 retry after 5 seconds and the sixth error shows the
         * retry dialog. After a reply, an error sets the connection state to 2, so the immediate
         * next() moves on to WaitForInternetState.
         */
        private void onRetryTick() {

            attempts++;

            if (responded) {
                setupConnectionState = 2;
                scheduleState(0);
            }

            else if (attempts < 6) {
                scheduleState(5000);
            }

            else {
                showRetryDialog();
            }
        }

        private void showRetryDialog() {
            // When the fragment or activity is not resumed, no dialog appears and nothing is
            // scheduled. The next onResume restarts the loop in this state with attempts
            // unchanged, so the next error shows the dialog again.
            if (!isResumed() || getPiperActivity() == null
                             || !getPiperActivity().isActivityResumed()) return;
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Clearing the field means runStateLoopBody no longer checks this dialog once
                    // a button is pressed.
                    WifiFinishFragment.this.dialog = null;
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            getWifiSetupListener().cancelSetup();
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            // Retry starts a fresh series of six attempts with an immediate tick.
                            attempts = 0;
                            scheduleState(0);
                            break;
                    }
                }
            };

            dialog = new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.setup_piper_not_responding_retry_or_cancel_message)
                    .setCancelable(false)
                    .setNegativeButton(R.string.app_cancel_action, listener)
                    .setPositiveButton(R.string.app_yes_action, listener)
                    .show();
        }
    }

    /**
     * next() ends the states once the post has succeeded or is ruled out, sends the post when none
     * is outstanding, and otherwise keeps waiting.
     */
    class CloudPostState implements CloudApiRequest.Callbacks, State {

        @Override
        public State next() {
            State state = this;

            if (cloudPosted) {
                LOG.debug("cloud post successful, yay");
                // The immediate tick finds the state null and starts the completion timeout.
                scheduleState(0);
                state = null;
            }
            else if (cannotPostToCloud) {
                LOG.debug("unsafe to post to cloud. finishing.");
                scheduleState(0);
                state = null;
            }
            else if (cloudRequest == null) {
                LOG.info("posting device info to cloud [{}]", deviceInfo);
                String[] fields = deviceFields.toArray(new String[deviceFields.size()]);
                // Posts only the named fields of deviceInfo: the four base names plus any
                // notification fields found in preferences.
                cloudRequest = cloudApi.saveDeviceFields(deviceInfo, fields, this);
                cloudRequest.execute();
            }
            else {
                LOG.info("post /devices request in progress, not sending");
            }

            return state;
        }

        @Override
        public long delayMillis() {
            return -1;
        }

        @Override
        public void onSuccess(ApiResponse response) {
            LOG.info("post to devices succeeded.");
            cloudRequest = null;
            // The immediate tick runs next(), which sees cloudPosted and ends the states.
            cloudPosted = true;
            scheduleState(0);
        }

        @Override
        public void onError(Exception e) {
            // Clearing the request lets the tick from the OK button send a fresh post.
            cloudRequest = null;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showCloudErrorDialog();
                }
            });
        }

        private void showCloudErrorDialog() {

            if (getActivity() != null) {
                NetworkState state = new NetworkState(getActivity());
                String ssid = state.getSsid();
                // Chooses the connection-disabled wording when the saved configuration of the
                // phone's current network is disabled.
                boolean networkDisabled = ssid != null ? state.isNetworkDisabled(ssid) : false;

                int title = R.string.setup_internet_connection_issue_title;
                int message = R.string.setup_internet_connection_issue_message;

                if (networkDisabled) {
                    title = R.string.setup_connection_disabled_title;
                    message = R.string.setup_connection_disabled_message;
                }

                dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(title)
                        .setMessage(message)
                        .setNeutralButton(R.string.setup_open_wifi_settings_action,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Opening settings schedules no tick; onResume restarts
                                        // the loop when the user comes back.
                                        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                                    }
                                }
                        )
                        .setPositiveButton(R.string.app_ok_action, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK runs next() at once, which sends the post again.
                                scheduleState(0);
                            }
                        }).create();
                // The dialog is created but only shown while the activity is resumed. An unshown
                // dialog does not block the loop, which then waits for onResume.
                if (getPiperActivity() != null && getPiperActivity().isActivityResumed()) dialog.show();
            }
        }
    }

    private Runnable stateLoopBody = new Runnable() {
        @Override
        public void run() {
            runStateLoopBody();
        }
    };

    /**
     * Removing first keeps at most one pending tick, because each call replaces the earlier one.
     * For example, scheduleState(0) during a 5000 ms wait runs the tick now.
     */
    private void scheduleState(long delayMillis) {
        handler.removeCallbacks(stateLoopBody);
        handler.postDelayed(stateLoopBody, delayMillis);
    }

    /**
     * A tick skipped because of a showing dialog schedules nothing further.
     */
    private void runStateLoopBody() {
        // don't advance state while a dialog is being shown
        if (dialog != null && dialog.isShowing()) {
            LOG.info("skipped stateLoopBody because dialog is showing");
        }
        else if (state == null) {
            // no states left: finish setup after a delay
            scheduleRetryTimeout();
        }
        else {
            // The delay is read before next() replaces the state, and a value of -1 leaves
            // scheduling to callbacks.
            long delayMillis = state.delayMillis();
            state = state.next();

            if (delayMillis >= 0) scheduleState(delayMillis);
        }
    }

    /**
     * Set to a DeviceApiState in onCreateView; null means every state has finished.
     */
    private State state = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The local device calls and the cloud posts come from two different service getters.
        DeviceApi deviceApi;
        deviceApi = getServices().getCloudApi();

        this.cloudApi = getServices().getApiRequests();
        this.handler = new Handler();

        View v = inflater.inflate(R.layout.fragment_wifi_finish, container, false);

        // Add on the fields of the device info
        String nameKey = getString(R.string.pref_key_setup_piper_name);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        deviceInfo = new Device2();

        // getArguments() is read here without a null check, so arguments must be supplied.
        boolean isSlave = getArguments().getBoolean(WifiSetupActivity.EXTRA_SLAVE_SETUP);
        // The name defaults to Piper when no preference was saved, and latitude and longitude stay
        // null when unknown.
        deviceInfo.setName(prefs.getString(nameKey, "Piper"));
        deviceInfo.setDeviceIdHash(getArguments().getString(ARG_DEVICE_ID_HASH));
        deviceInfo.setLon(prefs.getString("WIFI_SETUP_LAST_KNOWN_LONG",
                null));

        deviceInfo.setLat(prefs.getString("WIFI_SETUP_LAST_KNOWN_LAT",
                null));

        // Copied into an ArrayList because Arrays.asList returns a fixed-size list, and the add
        // calls below would throw UnsupportedOperationException on it.
        deviceFields = new ArrayList<>(Arrays.asList(DEVICE_FIELDS));

        // Only slave setups take the temperature unit from preferences; other setups fall through
        // to the regional default below.
        if (isSlave) {
            String key = getString(R.string.pref_key_temp_unit);
            deviceInfo.setTemperatureUnit(prefs.getString(key, null));
        }

        // Deal with case when user hasn't set a temperature unit
        // by selecting default unit
        if (deviceInfo.getTemperatureUnit() == null) {
            // A metric region gives c and any other region gives f, so temperature_unit is never
            // posted as null.
            boolean metric = MetricRegions.usesMetric();
            deviceInfo.setTemperatureUnit(metric ? "c" : "f");
        }

        String key = getString(R.string.pref_key_lost_contact_notify);
        // A notification field is posted only if its preference key exists, so an unset preference
        // adds no field and is not sent as false.
        if (prefs.contains(key)) {
            deviceFields.add("lost_contact_notify");
            deviceInfo.setLostContactNotify(prefs.getBoolean(key, false));
        }

        key = getString(R.string.pref_key_weather_notify);
        if (prefs.contains(key)) {
            deviceFields.add("weather_alert_notify");
            deviceInfo.setWeatherAlertNotify(prefs.getBoolean(key, false));
        }

        // A slave setup without a device id hash can't be posted to the cloud
        cannotPostToCloud = isSlave && (deviceInfo.getDeviceIdHash() == null || deviceInfo.getDeviceIdHash().length() == 0);
        // The master's hash, or ? when it is absent, is only logged.
        if (cannotPostToCloud) {
            key = getString(R.string.pref_key_device_id_hash);
            String master_device_id_hash = prefs.getString(key, "?");
            LOG.error("No device_id_hash available after slave setup! Name will not be posted (master={})", master_device_id_hash);
        }

        // Built with null callbacks; DeviceApiState.next sets itself as the callbacks before each
        // execute.
        deviceRequest = deviceApi.stopAccessPoint(null);

        state = new DeviceApiState(deviceRequest);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        LOG.debug("onResume starting state loop");
        // Restarts the loop from the current state, so a resumed fragment runs again whatever step
        // was interrupted.
        scheduleState(0);
    }

    @Override
    public void onPause() {
        super.onPause();
        LOG.debug("onPause stopping state loop");

        // Removes the loop tick, any posted callbacks and any pending completion timeout.
        handler.removeCallbacksAndMessages(null);

        if (deviceRequest != null) deviceRequest.cancel();
        if (cloudRequest != null) {
            cloudRequest.cancel();
            // Nulling the request lets CloudPostState send a fresh post after resume.
            cloudRequest = null;
        }

        // stop the reachability check
        if (reachabilityThread != null) {
            reachabilityThread.interrupt();
            // Nulling the thread makes the next isCloudReachable start a new resolver and reset
            // cloudReachable to false.
            reachabilityThread = null;
        }
    }

    /**
     * 1 is the starting value and the only one isSetupConnected accepts; onStateChanged and
     * onRetryTick change it.
     */
    private int setupConnectionState = 1;
    public boolean isSetupConnected() {
        return setupConnectionState == 1;
    }

    private Thread reachabilityThread = null;
    /**
     * The first call starts a background thread and returns false. Later calls return the flag
     * that this thread sets once the API host resolves, with a new try every 3 seconds.
     */
    public boolean isCloudReachable() {
        if (reachabilityThread == null) {
            cloudReachable = false;

            // Only the host part of the API URL is resolved, and a successful lookup is what
            // counts as the cloud being reachable.
            final String cloudHost = Uri.parse(getServices().getApiUrl()).getHost();
            reachabilityThread = new Thread() {
                @Override
                public void run() {
                    while (!cloudReachable && !isInterrupted()) {
                        try {
                            LOG.debug("trying to resolve {}", cloudHost);
                            InetAddress.getByName(cloudHost);
                            cloudReachable = true;
                        } catch (UnknownHostException e) {
                            LOG.debug("UnknownHostException");
                        }

                        if (!cloudReachable) {
                            try {
                                Thread.sleep(3000);
                            } catch (InterruptedException e1) {
                                LOG.debug("InterruptedException");
                            }
                        }
                    }
                    LOG.debug("cloudReachabilityThread dropped out of loop. isCloudReachable={}", cloudReachable);
                }
            };
            reachabilityThread.start();
        }
        return cloudReachable;
    }

    private void scheduleRetryTimeout() {
        // Clears everything on the handler, including the loop tick, then completes setup after
        // 10,000 ms if a setup listener is present.
        handler.removeCallbacksAndMessages(null);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getWifiSetupListener() != null) {
                    getWifiSetupListener().completeSetup();
                }
            }
        }, 1000 * 10);
    }

    @Override
    public void onStateChanged(int newNetworkState) {
        LOG.debug("setupConnectionState = {}", newNetworkState);
        // The raw state from the switcher is stored; DeviceApiState moves on only once it differs
        // from 1.
        setupConnectionState = newNetworkState;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The hosting activity must implement WifiFinishFragmentListener, otherwise this cast
        // throws ClassCastException.
        listener = (WifiFinishFragmentListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Called on the handler after each successful stop-access-point reply, so it can run more than
     * once when the request is resent.
     */
    public interface WifiFinishFragmentListener {
        void onSetupComplete();
    }
}
