/*
 * Guides the phone onto the device's setup Wi-Fi network and checks that it reached the right
 * device before setup moves on. Unless an action-required screen is started first, onResume either
 * schedules a delayed hello request, when the network switcher is ready and auto-connect is
 * enabled, or starts a Wi-Fi scan whose found SSID becomes the switcher's target. A connect asks
 * the switcher for a connection, then schedules the hello and a retrying timeout on one shared
 * Handler. The serial number in the hello reply decides between an error dialog and a clock sync
 * that ends in goToNextStep. The flags helloInFlight, autoConnectEnabled, pendingAutoConnect and
 * errorDialogShown are shared across these callbacks and gate each step.
 */
package com.evvovio.piper.wifisetup.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.evvovio.piper.R;
import com.evvovio.piper.logging.CrashReporter;
import com.evvovio.piper.api.DeviceApiRequest;
import com.evvovio.piper.api.DeviceResponse;
import com.evvovio.piper.ui.fragments.MessageDialogFragment;
import com.evvovio.piper.wifisetup.WifiSetupActivity;
import com.elnotra.piper.setup.ActionRequiredActivity;
import com.elnotra.piper.setup.SetupStrategy;
import com.elnotra.piper.setup.WifiScanReceiver;

import java.io.IOException;
import java.util.Locale;

import javax.net.ssl.SSLHandshakeException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives state changes from the network switcher fragment and scan results from
 * WifiScanReceiver, and both feed back into the hello and connect steps.
 */
public class WifiConnectFragment extends WifiSetupBaseFragment
        implements View.OnClickListener, WifiNetworkSwitcherFragment.WifiNetworkSwitcherFragmentListener,
                    WifiScanReceiver.ScanListener {

    /**
     * Implemented by the hosting context, which onAttach casts to this type. It is given the
     * target SSID when the switcher declines to start a connection itself.
     */
    public interface Listener {
        void onNetworkSelected(String ssid);
    }

    // Log tag
    public static final String TAG = WifiConnectFragment.class.getCanonicalName();
    private static final Logger LOG = LoggerFactory.getLogger(WifiConnectFragment.class);

    /**
     * Argument key for how many times this screen has been shown. Any value above zero switches
     * onResume to the lost-contact message and the reconnect label.
     */
    public static final String ARG_NUM_VISITS        = TAG + ".ARG_NUM_VISITS";
    private WifiNetworkSwitcherFragment networkSwitcherFragment;
    private View loadingView;
    private Button autoConnectButton;
    private Button openWifiSettingsButton;
    private TextView connectToText;
    private TextView errorText;
    private int numVisits    = 0;
    /**
     * One Handler carries the hello runnable, the auto-connect timeout and every posted callback
     * result, so cancelPendingCallbacks clears all of them at once.
     */
    private Handler handler  = new Handler();

    private WifiScanReceiver connectHelper;
    private Listener listener;
    /**
     * Set when the connect button is tapped before any target SSID is known. onSsidFound consumes
     * it to connect as soon as the scan finds a network.
     */
    private boolean pendingAutoConnect;

    /**
     * Once this is true, neither error dialog is shown again for this fragment instance.
     */
    private boolean errorDialogShown = false;
    /**
     * Both error dialog methods clear this, so canAutoConnect stops new hellos; any button tap
     * sets it back to true.
     */
    private boolean autoConnectEnabled = true;
    /**
     * Both serials come from the arguments, default to an empty string, and are compared with the
     * serial in the hello reply. The last four characters of expectedSerial also key the scan.
     */
    private String expectedSerial;
    private String enteredSerial;
    /**
     * Any value above zero makes isExpectedSerial accept any non-empty serial. The value is also
     * handed to WifiScanReceiver.
     */
    private int setupFlags;
    /**
     * Makes sure a matching hello starts the clock sync only once, even if more hello replies
     * arrive.
     */
    private boolean needsDateInjection = true;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The hosting context must implement Listener, otherwise this cast throws
        // ClassCastException.
        this.listener = (Listener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
        // Stops any scan still running so that scan results no longer arrive after detach.
        if (connectHelper != null) connectHelper.stopScan(getContext());
    }

    /**
     * Each run calls connectToNetwork, which posts this runnable again after 5 seconds when the
     * switcher accepts the request, so the runs form a chain. Runs with attempts 0 through 4
     * reconnect, and the sixth run hides the progress and resets the counter so a later tap starts
     * a full new series. The chain also ends early if connectToNetwork returns before scheduling.
     */
    private Runnable autoConnectTimeout = new Runnable() {

        final int MAX_ATTEMPTS = 5;
        int attempts = 0;

        @Override
        public void run() {
            LOG.debug("autoConnectTimeoutRunnable");
            // Retry the connection a few times, then give up until the user retries
            if (attempts < MAX_ATTEMPTS) {
                connectToNetwork();
                attempts++;
            } else {
                hideProgress();
                attempts = 0;
            }
        }
    };

    // Schedule a hello request if the user is in the state where they
    // can automatically connect
    private boolean helloInFlight = false;
    /**
     * Posts the hello 8 seconds out and returns true when auto-connect is possible, a setup
     * listener exists and no hello is in flight; otherwise it returns false, which onResume takes
     * as the cue to scan. The conditions are checked again inside the runnable because the
     * switcher or the flags may change during the delay. A later queued runnable returns early
     * while helloInFlight is still set; only onError clears that flag.
     */
    protected boolean scheduleHelloRequest() {
        boolean sent = false;
        if (canAutoConnect() && getWifiSetupListener() != null && !helloInFlight) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!canAutoConnect() || helloInFlight) return;
                    helloInFlight = true;

                    LOG.debug("Ready to proceed passed... Sending hello request");
                    getServices().getCloudApi().sendHello(helloCallbacks).execute();

                }
            }, 8000);
            sent = true;
        }
        return sent;
    }

    /**
     * True only while the switcher reports itself ready and no error dialog has turned
     * auto-connect off.
     */
    protected boolean canAutoConnect() {
        return networkSwitcherFragment.isReady() && autoConnectEnabled;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View     v;
        v        = inflater.inflate(R.layout.fragment_wifi_connect, container, false);

        // The switcher is looked up by tag rather than created here. canAutoConnect, onClick,
        // connectToNetwork and onResume all use it without a null check, so it must already be
        // registered under that tag.
        this.networkSwitcherFragment = (WifiNetworkSwitcherFragment) getFragmentManager()
                .findFragmentByTag(WifiNetworkSwitcherFragment.TAG);

        autoConnectButton = (Button) v.findViewById(R.id.btn_auto_connect);
        autoConnectButton.setOnClickListener(this);
        loadingView = v.findViewById(R.id.prog_loading);
        errorText = (TextView) v.findViewById(R.id.error_text);
        openWifiSettingsButton = (Button) v.findViewById(R.id.btn_open_wifi_settings);
        openWifiSettingsButton.setOnClickListener(this);
        connectToText = (TextView) v.findViewById(R.id.txt_connect_to);

        // Without arguments the serials stay null and setupFlags stays 0. In that case
        // startConnect scans with an empty suffix and no hello serial can pass isExpectedSerial.
        if (getArguments() != null) {
            numVisits          = getArguments().getInt(ARG_NUM_VISITS, 0);
            this.enteredSerial = getArguments().getString(WifiSetupActivity.EXTRA_USER_SERIAL_NUMBER, "");
            this.expectedSerial = getArguments().getString(WifiSetupActivity.EXTRA_BIG_BOARD, "");
            this.setupFlags     = getArguments().getInt(WifiSetupActivity.EXTRA_WHITELISTED);
        }

        // From Android M on, the open-settings button is hidden, leaving only the auto-connect
        // button.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // Just hide open wifi settings button...
            openWifiSettingsButton.setVisibility(View.GONE);
        }

        return v;
    }

    @Override
    public void onClick(View v) {

        // Any tap re-enables auto-connect, so hellos can be scheduled again after an error dialog
        // turned it off; errorDialogShown still keeps the dialog from reappearing.
        autoConnectEnabled = true;

        if (v == autoConnectButton) {
            // With no target SSID yet, the tap is remembered and a scan is started, and
            // onSsidFound completes the connect.
            if (networkSwitcherFragment.getTargetSsid() == null) {
                pendingAutoConnect = true;
                startConnect();
            } else {
                connectToNetwork();
            }
        } else if (v == openWifiSettingsButton) {
            openWifiSettings();
        }

    }

    /**
     * Returns early without showing progress if the fragment is detached or if the action-required
     * strategy starts its own screen. If the switcher accepts the connection request, the hello
     * and the timeout chain are scheduled. If it declines, the listener is given the target SSID
     * instead.
     */
    private void connectToNetwork() {
        if (getContext() == null) return;

        SetupStrategy strategy;

        strategy = ActionRequiredActivity.createStrategy(getContext(), 1);
        if (strategy.startIfRequired(getActivity(), 2)) return;

        showProgress();
        if (networkSwitcherFragment.requestConnection()) {
            // Schedule the hello request
            scheduleHelloRequest();

            // Schedule an autoconnect timeout if needed
            startAutoConnectTimeout();
        } else {
            hideProgress();
            if (listener != null) {
                listener.onNetworkSelected(networkSwitcherFragment.getTargetSsid());
            }
        }
    }

    private void startAutoConnectTimeout() {
        handler.postDelayed(autoConnectTimeout, 5000);
    }

    private void cancelPendingCallbacks() {
        // Passing null removes every callback and message on this handler: pending hello
        // runnables, the auto-connect timeout and any posted results that have not run yet.
        handler.removeCallbacksAndMessages(null);
    }

    private void openWifiSettings() {
        Intent  intent;
        // Opens the system Wi-Fi settings so the user can join the network by hand. onResume runs
        // again on return and repeats its checks.
        intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivityForResult(intent, 1);
    }

    private void showProgress() {
        // Hides any earlier error text and disables the connect button, so a second tap cannot
        // start another connect while one is running.
        errorText.setVisibility(View.INVISIBLE);
        loadingView.setVisibility(View.VISIBLE);
        autoConnectButton.setEnabled(false);
    }

    private void hideProgress() {
        // Re-enables the button but leaves the error text as it is; onScanTimeout shows that text
        // after calling this.
        loadingView.setVisibility(View.INVISIBLE);
        autoConnectButton.setEnabled(true);
    }

    @Override
    public void onStateChanged(int newState) {
        // State 1 from the switcher triggers a hello attempt, and scheduleHelloRequest still
        // requires canAutoConnect.
        if (newState == 1) {
            scheduleHelloRequest();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Stops here once the activity is gone or finishing, because getString and the strategies
        // below need it.
        if (getActivity() == null) return;
        if (getActivity().isFinishing()) return;

        // Set the connect to text
        String     message;
        // On a later visit, for example numVisits 1, the lost-contact message names the switcher's
        // target SSID and the button is relabelled to reconnect.
        if (numVisits > 0) {
            message = getString(R.string.setup_lost_contact_with_network_message,
                                networkSwitcherFragment.getTargetSsid());
            autoConnectButton.setText(R.string.setup_reconnect_action);
        } else {
            message = getString(R.string.setup_to_continue_with_set_up_connect_to_piper_android_prompt);
        }

        connectToText.setText(message);

        // Stop here while an action is still required from the user
        SetupStrategy strategy;

        // The two strategies are checked in order. The first one that starts its screen ends
        // onResume, and the check repeats on the next resume.
        strategy = ActionRequiredActivity.createStrategy(getContext(), 1);
        if (strategy.startIfRequired(getActivity(), 2)) return;

        strategy = ActionRequiredActivity.createStrategy(getContext(), 2);
        if (strategy.startIfRequired(getActivity(), 3)) return;

        // The cast requires the host activity to be a WifiSetupActivity.
        if (getActivity() != null)
            ((WifiSetupActivity)getActivity()).requestLocationUpdate();

        // Schedule the hello request if we can
        if (!scheduleHelloRequest()) startConnect();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Scanning stops while paused; onResume restarts either the scan or the hello.
        if (this.connectHelper != null) connectHelper.stopScan(getContext());
    }

    private void startConnect() {

        String serial;
        // The receiver is built once and reused, so later changes to expectedSerial or setupFlags
        // do not reach it.
        if (connectHelper == null) {

            // For example, an expectedSerial of ABCD1234 gives the suffix 1234, while null or a
            // value shorter than four characters gives an empty suffix.
            if (this.expectedSerial == null || this.expectedSerial.length() < 4) {
                serial = "";
            } else {
                serial = this.expectedSerial.substring(this.expectedSerial.length() - 4);
            }

            // Create the receiver
            connectHelper = new WifiScanReceiver(serial, this.setupFlags);
        }

        showProgress();
        connectHelper.startScan(getContext(), this);
    }

    @Override
    public boolean onSsidFound(String ssid) {
        // Once a network is found it becomes the switcher's target and scanning stops, so later
        // taps connect directly.
        hideProgress();
        networkSwitcherFragment.setTargetSsid(ssid);
        this.connectHelper.stopScan(getContext());

        // Connect now if the user asked for it before the network was found
        if (this.pendingAutoConnect) {
            this.pendingAutoConnect = false;
            connectToNetwork();
        }

        return true;
    }

    @Override
    public void onScanTimeout() {
        // The button is relabelled to retry. Tapping it while there is still no target SSID starts
        // another scan through onClick.
        autoConnectButton.setText(R.string.app_retry_action);
        hideProgress();
        errorText.setText(R.string.setup_could_not_find_piper_network_message);
        errorText.setVisibility(View.VISIBLE);
    }

    private void showMultipleDevicesDialog() {
        // autoConnectEnabled is cleared even when the dialog cannot be shown, which stops further
        // hellos. setCancelable(false) keeps back presses and outside taps from dismissing the
        // dialog, and its message includes the serial the user entered.
        autoConnectEnabled = false;
        if (errorDialogShown || !isResumed()
                             || getPiperActivity() == null
                             || !getPiperActivity().isActivityResumed()) return;

        hideProgress();
        MessageDialogFragment f;
        f = MessageDialogFragment.newInstanceWithAutolink(R.string.setup_multiple_devices_title,
                                                          getString(R.string.setup_multiple_devices_title),
                                           getString(R.string.setup_multiple_devices_message,
                                                     this.enteredSerial),
                                                          R.string.app_ok_action, 0,
                                                          false);
        f.setCancelable(false);
        f.show(getFragmentManager(), getString(R.string.setup_multiple_devices_title));
        errorDialogShown = true;
    }

    private void showCantConnectDialog() {
        // Follows the same gating as the multiple-devices dialog: auto-connect is turned off
        // first, and the dialog appears at most once and only while both fragment and activity are
        // resumed.
        autoConnectEnabled = false;
        if (errorDialogShown || !isResumed()
                             || getPiperActivity() == null
                             || !getPiperActivity().isActivityResumed()) return;

        hideProgress();

        MessageDialogFragment f;
        f = MessageDialogFragment.newInstanceWithIdsAndAutolink(R.string.setup_cant_connect_title,
                                                                R.string.setup_cant_connect_title,
                                                                R.string.setup_cant_connect_securely,
                                                                R.string.app_ok_action, 0, false);
        f.setCancelable(false);
        f.show(getFragmentManager(), getString(R.string.setup_cant_connect_title));
        errorDialogShown = true;
    }

    /**
     * Asks the cloud API to sync the device clock. Both callbacks hop back onto the handler before
     * touching views or fragment state.
     */
    private void injectDate() {


        LOG.debug("Injecting new date");

        // Inject the date as part of the setup process
        getServices().getCloudApi().syncClock(new DeviceApiRequest.Callbacks() {
            @Override
            public void onSuccess(final DeviceResponse response) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (response.isOk()) {
                            hideProgress();
                            // Removes remaining hello runnables and the auto-connect chain so that
                            // none fires after goToNextStep.
                            cancelPendingCallbacks();
                            LOG.debug("Inject passed");
                            getWifiSetupListener().goToNextStep(false);
                        } else {
                            LOG.error("Inject failed on request success");
                            retryInjectDate();
                        }
                    }
                });
            }

            @Override
            public void onError(final Exception e) {

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        LOG.error("Inject failed on request error");
                        retryInjectDate();
                    }
                });

            }
        }).execute();
    }

    private int injectRetries = 0;
    /**
     * injectRetries is counted after each call. Five failures each trigger another sync, and the
     * sixth failure moves on anyway, so there are at most six sync calls in all.
     */
    private void retryInjectDate() {
        if (injectRetries < 5) {
            injectDate();
            injectRetries++;
        } else {
            hideProgress();
            cancelPendingCallbacks();
            // Proceed to the next step anyway after repeated failures
            getWifiSetupListener().goToNextStep(false);
        }
    }

    /**
     * Each result is posted to the handler so that views and fragment flags are only touched on
     * the handler's thread.
     */
    DeviceApiRequest.Callbacks helloCallbacks = new DeviceApiRequest.Callbacks() {
        @Override
        public void onSuccess(final DeviceResponse response) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    LOG.debug("HelloRequest succeeded");

                    if (response == null) return;
                    if (getWifiSetupListener() == null) return;

                    String     serialNumber;
                    serialNumber = response.getStringOrNull("serial_number");

                    // A mismatch is logged to the crash reporter with both expected serials, and
                    // the dialog then blocks further auto-connect.
                    if (!isExpectedSerial(serialNumber)) {

                        // We're at the wrong device
                        String message = String.format(Locale.ENGLISH,
                                "Serial number %s did not match: Bigboard = %s, User inputted serial number = %s",
                                serialNumber, expectedSerial, enteredSerial);

                        // Log a message
                        CrashReporter.log(Log.VERBOSE, "WifiConnect", message);

                        CrashReporter.logException(new IllegalArgumentException(message));

                        // Make the ok dialog show up
                        showMultipleDevicesDialog();

                    } else {

                        // We're at the right device!
                        if (connectHelper != null) connectHelper.stopScan(getContext());
                        if (needsDateInjection) {
                            injectDate();
                            needsDateInjection = false;
                        }
                    }
                }
            });
        }

        // For example, with setupFlags 0, expectedSerial ABCD1234 and enteredSerial empty, a reply
        // of ABCD1234 passes and XYZ fails. With setupFlags 1 both pass. A null or empty reply
        // never passes.
        private boolean isExpectedSerial(String serial) {
            return serial != null && !serial.isEmpty()
                   && (setupFlags > 0 || serial.equals(expectedSerial)
                       || serial.equals(enteredSerial));
        }

        @Override
        public void onError(final Exception e) {
            // Always make sure to reset the helloInFlight flag before we do anything else
            helloInFlight = false;
            // After the flag is reset, a later scheduleHelloRequest, from onStateChanged or the
            // next onResume, can send a new hello.
            handler.post(new Runnable() {
                @Override
                public void run() {

                    // Only a failed TLS handshake stops the loop. Other exceptions are only
                    // logged and leave the loop running.
                    if (e instanceof SSLHandshakeException) {

                        LOG.error("SSLHandshakeException sending hello request: {}", e.getMessage());

                        // Stop scanning
                        if (connectHelper != null) connectHelper.stopScan(getContext());

                        // Cancel pending callbacks if we can't connect so it doesn't
                        // keep calling on a loop
                        cancelPendingCallbacks();

                        // Tell the user the device can't be reached securely
                        showCantConnectDialog();
                    }

                    // Every error reaches this log line, including the TLS case handled above.
                    LOG.error("Exception sending hello request: {}", e.getMessage());
                }
            });
        }
    };
}
