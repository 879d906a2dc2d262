/*
 * Runs the WiFi setup step that sends the chosen network's settings to the device and then follows
 * its progress until setup completes. onResume picks one of three paths from arguments kept by the
 * WifiSetupController, so a recreated fragment does not post twice. It either sends the
 * registration, resumes waiting after an accepted post, or shows the error view. An accepted post
 * starts StatusReceiver tracking and a 90 s association timer; status events drive four step icons
 * and, on completion, lead to a firmware-update request (or a delayed resend) whose success
 * finishes setup. Failures become negative postResult codes that show the retry view or, when the
 * device never associated, a wrong-password or connect-failed dialog, with UI work posted to a
 * single Handler.
 */
package com.evvovio.piper.wifisetup.fragments;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ViewSwitcher;

import com.evvovio.piper.R;
import com.evvovio.piper.api.DeviceApi;
import com.evvovio.piper.api.DeviceApiRequest;
import com.evvovio.piper.api.DeviceResponse;
import com.evvovio.piper.api.LocalDeviceApiRequest;
import com.evvovio.piper.model.WifiNetwork;
import com.evvovio.piper.wifisetup.StatusReceiver;
import com.evvovio.piper.wifisetup.UnattendedSetupInstructions;
import com.evvovio.piper.wifisetup.WifiSetupActivity;
import com.elnotra.piper.base.ThemeColors;
import com.elnotra.piper.common.callbacks.ProgressCallbacks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WifiRegisterFragment extends WifiSetupBaseFragment implements View.OnClickListener, StatusReceiver.StatusEventListener, ProgressCallbacks.Listener {
    public final static String CLASS_NAME = WifiRegisterFragment.class.getCanonicalName();
    private static final Logger LOGGER = LoggerFactory.getLogger(com.evvovio.piper.wifisetup.WifiSetupActivity.class);

    /**
     * Argument keys are written through the WifiSetupController and read back in onCreateView and
     * onResume, so sent/result state outlives a recreated fragment.
     */
    public final static String POST_WAS_SENT_ARG = CLASS_NAME + ".ARG_POST_WAS_SENT";
    public final static String POST_RESULT_ARG = CLASS_NAME + ".ARG_POST_RESULT";

    /**
     * A request error gives up with -2 on the fifth consecutive error. Earlier errors retry after
     * 3000 ms times the count: 3, 6, 9 and 12 s.
     */
    private final static int MAX_FAILURES = 5;
    /**
     * Caps backoffLevel, so firmware-update retries wait 5 s per level: 5, 10, … up to 50 s.
     */
    private final static int MAX_BACKOFF = 10;

    private final static String[] STATUS_MESSAGES = new String[] {
            "Connecting to WiFi...",
            "Registering to cloud...",
            "Sending heartbeat...",
    };

    private int backoffLevel = 0;
    private int failureCount = 0;

    private DeviceApi deviceApi;
    private LocalDeviceApiRequest request;
    private WifiNetwork device;
    /**
     * 0 means no result yet, 1 means the device accepted the post, -1 means a non-OK response, -2
     * means request errors gave up, and -5 means the request was cancelled by onPause. Codes -3
     * and -4 are only passed to handleError and never stored.
     */
    private int postResult;
    /**
     * Chooses the dialog shown when the device fails to associate: connect-failed for a slave
     * setup, wrong-password otherwise.
     */
    private boolean isSlave;

    private Handler handler;
    private View statusContainer;
    private View errorContainer;

    /**
     * Index 0 is the overall indicator and 1..3 follow the StatusReceiver steps; each switcher
     * starts on a ProgressBar and showNext moves it to the ImageView at child 1.
     */
    private ViewSwitcher[] stepSwitchers;
    private ThemeColors iconColorizer;
    private StatusReceiver statusReceiver;

    /**
     * Kept so the dialog can be dismissed once the device associates or setup finishes.
     */
    private WrongPasswordDialogFragment passwordDialog;

    /**
     * Runs 90 s after startTimeout. If StatusReceiver has not reached "associated" by then, the -3
     * path opens a dialog.
     */
    private Runnable associationTimeout = new Runnable() {
        @Override
        public void run() {
            if (!statusReceiver.isReached("associated")) {
                handleError(-3);
            }
        }
    };

    /**
     * Receives the outcome of the setWifiSettings request; any UI change is routed through
     * handler.post or handleError.
     */
    private DeviceApiRequest.Callbacks postCallbacks = new DeviceApiRequest.Callbacks() {
        @Override
        public void onSuccess(DeviceResponse response) {
            if (response.isOk()) {
                // Clears the consecutive-error count so a later failure starts the 3 s retry
                // sequence from the beginning.
                failureCount = 0;

                LOGGER.debug("post wifi request succeeded.");
                // Restarts status tracking and the association timer for this accepted post.
                statusReceiver.reset();
                startTimeout();

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setPostResult(1);
                        updateStepViews();
                    }
                });
            } else {
                LOGGER.debug("post wifi request failed ({})", response.getStatusCode());

                // A non-OK response is not retried automatically; the error view with its retry
                // button appears instead.
                handleError(-1);
            }
        }

        @Override
        public void onError(Exception e) {
            LOGGER.error("request error: {}:{}.", e.getClass(), e.getMessage());

            failureCount++;
            if (failureCount >= MAX_FAILURES) {
                LOGGER.error("MAX_FAILURES({}) reached. giving up", MAX_FAILURES);

                handleError(-2);
            } else {
                LOGGER.error("retrying in {}s.", 3 * failureCount);

                // Each retry re-reads the network from the arguments and builds a new request.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendRegistration();
                    }
                }, 3000 * failureCount);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Created during onCreateView, so its queue is the main thread's; every posted UI update
        // and timer runs there.
        handler = new Handler();
        deviceApi = getServices().getCloudApi();
        statusReceiver = new StatusReceiver(getActivity(), this, deviceApi.getWifiClient(), handler, 10*1000, STATUS_MESSAGES, null);
        iconColorizer = new ThemeColors(getContext());
        // Restores the last stored result so onResume can resume waiting or show the error view
        // without posting again.
        postResult = getArguments().getInt(POST_RESULT_ARG, 0);
        isSlave = getArguments().getBoolean(com.evvovio.piper.wifisetup.WifiSetupActivity.EXTRA_SLAVE_SETUP);

        View view = inflater.inflate(R.layout.fragment_wifi_register, container, false);

        statusContainer = view.findViewById(R.id.status_container);
        errorContainer = view.findViewById(R.id.error_container);

        stepSwitchers = new ViewSwitcher[4];
        stepSwitchers[0] = (ViewSwitcher)view.findViewById(R.id.wifi_register_step0_switcher);
        stepSwitchers[1] = (ViewSwitcher)view.findViewById(R.id.wifi_register_step1_switcher);
        stepSwitchers[2] = (ViewSwitcher)view.findViewById(R.id.wifi_register_step2_switcher);
        stepSwitchers[3] = (ViewSwitcher)view.findViewById(R.id.wifi_register_step3_switcher);

        // Only the final icon (child 1) of each switcher is tinted; the spinner is left as is.
        for (ViewSwitcher switcher : stepSwitchers) {
            ImageView finalIcon = (ImageView)switcher.getChildAt(1);
            iconColorizer.tintControl(finalIcon);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Case order matters: first visit posts; a positive stored result restarts tracking;
        // otherwise the stored 0 or negative result decides the container shown.
        if (!getArguments().getBoolean(POST_WAS_SENT_ARG, false)) {
            sendRegistration();
        } else if (postResult > 0) {
            statusReceiver.reset();
            startTimeout();
        } else {
            updateErrorView();
        }

        updateStepViews();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Timer and status tracking stop while paused; onResume restarts them only if postResult
        // is positive.
        cancelTimeout();
        statusReceiver.stop();

        // A post still pending when paused is cancelled and marked -5, so the next onResume shows
        // the error view with its retry button.
        if (postResult == 0) {
            request.cancel();
            setPostResult(-5);
        }
    }

    private void sendRegistration() {
        device = (WifiNetwork)getArguments().getSerializable(WifiConfirmFragment.EXTRA_WIFI_NETWORK);

        Double lng = null, lat = null;
        // When not attached to an activity nothing is sent and POST_WAS_SENT_ARG stays unchanged.
        if (getActivity() != null) {
            android.content.Context context = getActivity();
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            long lastLocationTime = sharedPrefs.getLong("WIFI_SETUP_LAST_LOCATION_TIME", 0);
            // A location is attached only if it was saved within the last 10 minutes (600000 ms).
            // Saved at 12:00, a send at 12:09 includes it, while one at 12:11 sends null
            // coordinates.
            if (System.currentTimeMillis() < (lastLocationTime + 10 * 60 * 1000)) {
                lng = Double.valueOf(sharedPrefs.getString("WIFI_SETUP_LAST_KNOWN_LONG", null));
                lat = Double.valueOf(sharedPrefs.getString("WIFI_SETUP_LAST_KNOWN_LAT", null));
                LOGGER.info("sending (long={}, lat={})", lng, lat);
            }

            request = deviceApi.setWifiSettings(device, getServices().getSetupCredentials(), lng, lat, postCallbacks);

            LOGGER.debug("sending {}", request);
            request.execute();

            // Marks the post as sent so a later onResume does not post again.
            getWifiSetupListener().setBooleanArgument(POST_WAS_SENT_ARG, true);
        }
    }

    private void updateStepViews() {
        ViewSwitcher overallStepSwitcher = stepSwitchers[0];

        // update the overall status indicator (spinner or checkmark)
        if (postResult > 0 && overallStepSwitcher.getCurrentView() instanceof ProgressBar) {
            overallStepSwitcher.showNext();
        }

        // update the sub step icons
        for (int step=0; step< statusReceiver.getStepCount(); step++) {
            // offset by 1 since first step icon is for the overall progress
            int stepIndex = step + 1;
            ViewSwitcher stepSwitcher = stepSwitchers[stepIndex];

            StatusReceiver.StepStatus status = statusReceiver.getStepStatus(step);
            if (status != null) {
                if (status == StatusReceiver.StepStatus.Pending) {
                    stepSwitcher.setVisibility(View.INVISIBLE);
                } else {
                    stepSwitcher.setVisibility(View.VISIBLE);
                }

                // Any status declared after InProgress swaps the spinner for the icon, and only
                // while the spinner is still showing.
                if (status.ordinal() > StatusReceiver.StepStatus.InProgress.ordinal() && (stepSwitcher.getCurrentView() instanceof ProgressBar)) {
                    stepSwitcher.showNext();
                }

                if (status == StatusReceiver.StepStatus.Failed) {
                    LOGGER.error("step {} failed!", step);

                    // Relies on the swap above having made the icon the current view; it is
                    // restyled with a cancel image and the notable tint.
                    ImageView failIcon = (ImageView)stepSwitcher.getCurrentView();
                    failIcon.setImageResource(R.drawable.events_cancel_download_icon);
                    iconColorizer.tintNotable(failIcon);
                }
            }
        }
        // Once the device has associated, close any password dialog that is still shown
        if (passwordDialog != null && statusReceiver.isReached("associated")) {
            passwordDialog.dismiss();
        }
    }

    /**
     * Stores the result locally and, when attached, in the controller's arguments, then switches
     * between the status and error containers.
     */
    private void setPostResult(int result) {
        postResult = result;
        if (getWifiSetupListener() != null) {
            getWifiSetupListener().setIntArgument(POST_RESULT_ARG, result);
        }
        updateErrorView();
    }

    private void updateErrorView() {
        // Only negative results show the error container; 0 and 1 keep the status container
        // visible.
        if (postResult < 0) {
            errorContainer.setVisibility(View.VISIBLE);
            statusContainer.setVisibility(View.GONE);

            View retryButton = errorContainer.findViewById(R.id.btn_retry);
            retryButton.setOnClickListener(this);
        } else {
            errorContainer.setVisibility(View.GONE);
            statusContainer.setVisibility(View.VISIBLE);
        }
    }

    private void cancelTimeout() {
        handler.removeCallbacks(associationTimeout);
    }

    /**
     * Cancelling first keeps at most one pending timer; 60*1500 gives the 90000 ms wait.
     */
    private void startTimeout() {
        cancelTimeout();

        handler.postDelayed(associationTimeout, 60*1500);
    }

    /**
     * Posting defers the action to the main-thread queue. Codes -1 and -2 are stored as the
     * result, -3 opens a dialog, and other codes change nothing.
     */
    private void handleError(final int errorCode) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                switch (errorCode) {
                    case -2:
                    case -1:
                        setPostResult(errorCode);
                        break;

                    // device failed to join the network
                    case -3:
                        if (isSlave) {
                            showConnectFailedDialog();
                        } else {
                            showWrongPasswordDialog();
                        }
                        break;

                    case -4:
                        break;

                    default:
                        break;
                }
            }
        });
    }

    /**
     * Resets the stored arguments so the fragment posts again the next time it is shown.
     */
    private void clearPostState() {
        getWifiSetupListener().setBooleanArgument(POST_WAS_SENT_ARG, false);
        getWifiSetupListener().setIntArgument(POST_RESULT_ARG, 0);
    }

    private void showWrongPasswordDialog() {
        // Dialogs are only shown while both fragment and activity are resumed; otherwise this call
        // shows nothing.
        if (!isResumed() || getPiperActivity() == null || !getPiperActivity().isActivityResumed()) {
            return;
        }

        // The message string doubles as the fragment tag, which keeps a second copy from being
        // added while one is showing.
        if (getFragmentManager().findFragmentByTag(getString(R.string.setup_wrong_wifi_password_message)) == null) {
            passwordDialog = WrongPasswordDialogFragment.newInstance(R.string.setup_wrong_wifi_password_message);
            // The target fragment is how the dialog reaches onUpdate and onRemove here.
            passwordDialog.setTargetFragment(this, 0);
            passwordDialog.show(getFragmentManager(), getString(R.string.setup_wrong_wifi_password_message));
        }
    }

    private void showConnectFailedDialog() {
        if (!isResumed() || getPiperActivity() == null || !getPiperActivity().isActivityResumed()) {
            return;
        }

        // A null ESSID is shown as an empty string in the message.
        String ssid = device.getEssid();
        new android.support.v7.app.AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.setup_slave_piper_could_not_connect_to_network_x_message, ssid != null ? ssid : ""))
                .setNeutralButton(R.string.app_ok_action, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (getWifiSetupListener() != null) {
                            // Both the OK button and a cancel end the whole setup.
                            getWifiSetupListener().cancelSetup();
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (getWifiSetupListener() != null) {
                            getWifiSetupListener().cancelSetup();
                        }
                    }
                })
                .show();
    }

    /**
     * Guards finishSetup so repeated firmware-update successes complete setup only once.
     */
    private boolean setupFinished = false;

    private void finishSetup() {
        if (!setupFinished) {
            // Dismiss the switcher fragment before the status instructions are shown.
            dismissSwitcher();
            setupFinished = true;
            updateStepViews();

            // Setup completes 1.5 s after the step views are refreshed. If the fragment detaches
            // within that delay, the listener is null and nothing completes.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (passwordDialog != null) {
                        // Remove the wrong password dialog.
                        passwordDialog.dismiss();
                    }
                    if (getWifiSetupListener() != null) {
                        getWifiSetupListener().completeSetup();

                        // The last argument to UnattendedSetupInstructions.start depends on
                        // whether StatusReceiver reports slave steps: 20 if so, 10 if not.
                        if (statusReceiver.requiresSlaveSteps()) {
                            UnattendedSetupInstructions.start(getActivity(), false, NotificationManagerCompat.from(getActivity()).areNotificationsEnabled(), 20);
                        } else {
                            UnattendedSetupInstructions.start(getActivity(), false, NotificationManagerCompat.from(getActivity()).areNotificationsEnabled(), 10);
                        }
                    }
                }
            }, 1500);
        }
    }

    private void dismissSwitcher() {
        // Get the switcher fragment, if it is still there.
        WifiNetworkSwitcherFragment switcherFragment = (WifiNetworkSwitcherFragment) getFragmentManager().findFragmentByTag(WifiNetworkSwitcherFragment.TAG);
        if (switcherFragment != null) {
            switcherFragment.restoreWifiState();
            switcherFragment.clearLockedBssid();
        }
    }

    /**
     * An OK response finishes setup on the handler, a non-OK response retries with growing
     * backoff, and a request error ends with -2.
     */
    private void requestFirmwareUpdate() {
        request = deviceApi.startFirmwareUpdate(new DeviceApiRequest.Callbacks() {
            @Override
            public void onSuccess(DeviceResponse response) {
                if (response.isOk()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            LOGGER.debug("Firmware update request succeeded");
                            finishSetup();
                        }
                    });
                } else {
                    LOGGER.debug("Firmware update request failed");
                    if (backoffLevel < MAX_BACKOFF) {
                        backoffLevel++;
                    }

                    // The first rejection sets level 1 and waits 5000 ms, the second waits 10000
                    // ms, and from the tenth on every wait is 50000 ms.
                    long backoffMillis = 1000 * 5 * backoffLevel;
                    LOGGER.debug("Backing off {} s", backoffMillis / 1000);

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            requestFirmwareUpdate();
                        }
                    }, backoffMillis);
                }
            }

            @Override
            public void onError(Exception e) {
                LOGGER.error("request errored", e);

                handleError(-2);
            }
        });

        LOGGER.debug("Firmware update request sent");
        request.execute();

        // Marks a post as sent so onResume does not start a new registration after the firmware
        // request.
        getWifiSetupListener().setBooleanArgument(POST_WAS_SENT_ARG, true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Resetting to 0 brings back the status view; clearing failureCount gives the new
            // attempt all five tries.
            case R.id.btn_retry:
                setPostResult(0);
                failureCount = 0;

                sendRegistration();
                break;
        }
    }

    @Override
    public void onStatusChanged(int event) {
        switch (event) {
            // setup complete
            case 2:
                // Finished without reaching "associated": the device did not join the network, so
                // the -3 dialog path runs.
                if (!statusReceiver.isReached("associated")) {
                    handleError(-3);
                } else if (!statusReceiver.hasLastError()) {
                    requestFirmwareUpdate();
                } else {
                    // With a last error, a device id hash still allows the firmware update;
                    // without one, the WiFi settings are sent again after 90000 ms.
                    int delay = 90000;
                    String deviceIdHash = statusReceiver.getDeviceIdHash();

                    if (deviceIdHash != null && !deviceIdHash.isEmpty()) {
                        requestFirmwareUpdate();
                    } else {
                        resendWifiInfo(delay);
                    }
                }
                break;
            // timed out
            case -1:
                handleError(-4);
                break;
            // progress
            case 1:
                updateStepViews();
                break;
        }

    }

    /**
     * Stops tracking, shows the status view, and cancels any outstanding request. After the delay
     * it restarts tracking and the association timer and posts the settings again.
     */
    private void resendWifiInfo(int delay){
        LOGGER.debug("Wifi Registration finished, but device id hash is null... Resending wifi info in " + 90000 + " ms");
        statusReceiver.stop();
        setPostResult(0);
        failureCount = 0;

        if (request != null) {
            request.cancel();
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                LOGGER.debug("Resending of wifi info started");
                statusReceiver.reset();
                startTimeout();
                sendRegistration();
            }
        }, delay);
    }

    @Override
    public void onUpdate(int dialogId, int choice) {
        if (getWifiSetupListener() != null) {
            switch (choice) {
                case DialogInterface.BUTTON_NEGATIVE:
                    dismissSwitcher();
                    getWifiSetupListener().cancelSetup();
                    break;

                case DialogInterface.BUTTON_POSITIVE:
                    clearPostState();
                    getWifiSetupListener().goToFragment(WifiNetworkListFragment.class, false);
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onRemove(int dialogId) {
        startTimeout();
    }
}
