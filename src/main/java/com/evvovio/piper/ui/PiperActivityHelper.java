package com.evvovio.piper.ui;

import android.accounts.AuthenticatorException;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;

import com.evvovio.piper.AppSessionManager;
import com.evvovio.piper.PiperApplication;
import com.evvovio.piper.R;
import com.evvovio.piper.logging.CrashReporter;
import com.evvovio.piper.logging.PerformanceTimer;
import com.evvovio.piper.data.AlarmStatusManager;
import com.evvovio.piper.data.DataSet;
import com.evvovio.piper.data.DataSetListener;
import com.evvovio.piper.data.DeviceRequestDataSet;
import com.evvovio.piper.pubnub.PubnubManager;
import com.evvovio.piper.pubnub.PubnubManager.OnUpdateListener;
import com.evvovio.piper.wifisetup.WifiSetupActivity;
import com.elnotra.piper.dashboard.mode.ContactingState;
import com.elnotra.piper.dashboard.mode.NotConnectedState;
import com.elnotra.piper.dashboard.mode.StatusManager;
import com.elnotra.piper.transport.TransportInfo;
import com.elnotra.piper.transport.TransportManager;
import com.elnotra.piper.transport.TransportManager.HandshakeError;
import com.elnotra.piper.transport.TransportManager.TransportChangeListener;
import com.elnotra.piper.transport.TransportManager.TransportInfoListener;
import com.elnotra.piper.util.IntentUtil;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connects one activity to the transport, session and data-set layers. It listens for transport
 * state and handshake errors, owns the connection timeouts and owns the setup dialog. All timers
 * share one Handler, so removeCallbacksAndMessages(null) cancels every pending timeout and relay
 * wait at once.
 */
public class PiperActivityHelper implements TransportChangeListener, TransportInfoListener {

    private static final Logger log = LoggerFactory.getLogger(PiperActivityHelper.class);
    private static final PerformanceTimer metrics = new PerformanceTimer(log);

    private final Activity activity;
    private TransportManager transportManager = TransportManager.getInstance();
    private boolean stateHandled = false;
    private boolean loginRequired = false;
    private boolean securingTimeoutEnabled = true;
    private boolean waitingForData = false;
    private HashSet<DataSet<?>> dataSets = new HashSet<DataSet<?>>();
    private HashSet<DeviceRequestDataSet<?>> connectionDataSets = new HashSet<DeviceRequestDataSet<?>>();
    private Set<String> deviceIds;
    private boolean enabled = true;
    private ConnectionStateListener statusView;
    private boolean waitingForRelay;

    /**
     * Runs 60 seconds after scheduleSecuringTimeout unless onSecuringConnected removes it first.
     */
    private Runnable securingTimeout = new Runnable() {
        @Override
        public void run() {
            log.error("SecuringConnectionTimeout expired");
            getAppServices().resetActiveState();
            showCannotReachPiper();
        }
    };

    private Runnable contactingTimeout = new Runnable() {
        @Override
        public void run() {
            log.error("ContactingPiperTimeout expired");
            getAppServices().resetActiveState();
            showCannotReachPiper();
        }
    };

    /**
     * Created on the thread that builds the helper, so timeouts run on that thread's looper. In
     * practice that is the activity's main thread.
     */
    private Handler handler = new Handler();
    private Dialog setupDialog = null;
    private boolean connectRequested;

    public interface OnLogoutListener {
        /**
         * Called when the user is being sent to the login screen from within an activity.
         */
        public void onLogout();
    }

    public PiperActivityHelper(Activity activity) {
        this.activity = activity;
        deviceIds = new HashSet<String>();
    }

    public TransportManager getTransportManager() {
        return transportManager;
    }

    public void setStateHandled(boolean handled) {
        stateHandled = handled;
    }

    @Override
    public void onTransportChanged(TransportInfo info) {
        // Cleared before every delegation so a stale true from an earlier transport change can't
        // suppress this one.
        setStateHandled(false);

        if (activity instanceof TransportInfoListener) {
            ((TransportInfoListener) activity).onTransportChanged(info);

            // if stateHandled==true then the activity determined it did not need
            // the SessionManager to do anything
            if (stateHandled)
                return;
        }

        // Only the default transport drives the session state. Changes on other transports go no
        // further than the activity callback above.
        if (info.defaultTransport) {
            if (info.connectionState == TransportInfo.ConnectionState.CONNECTED) {
                // set the session manager's active api port
                log.debug("onTransportStateChanged: {} state={}. setting api port={}", info.deviceId,
                        info.connectionState, info.apiPort);

                getAppServices().setApiPort(info.apiPort);

                updateStatusView(true);
                waitingForRelay = false;
            }
            else if (info.connectionState == TransportInfo.ConnectionState.CONNECTING) {
                StatusManager.getInstance().setState(new ContactingState());
            }
            else {
                // otherwise the piper is not connected, so we
                // set the active state to inactive
                log.debug("onTransportStateChanged: {} state={}. setting not connected to Piper.", info.deviceId,
                        info.connectionState);
                getAppServices().resetActiveState();
                updateStatusView(false);

                // Non-error disconnects and errors with no code only reset the state and close the
                // status view.
                if (info.connectionState == TransportInfo.ConnectionState.ERROR && info.getError() != null) {
                    switch (info.getError()) {

                    /*
                     * If we get a 401 from Butler, we should log out and go to login.
                     */
                        case UNAUTHORIZED:
                            getAppServices().logout();
                            getAppServices().goToLogin();

                            CrashReporter.log(Log.VERBOSE, "Transport Unauthorized", "Butler returned 401");
                            CrashReporter.logException(new AuthenticatorException("Butler returned 401"));
                            break;

                        case NO_HEARTBEAT:
                            showCannotReachPiper();
                            updateStatusView(false);
                            break;

                        case RELAY_SERVER_UNREACHABLE:
                            showCannotReachPiper();
                            break;

                    /*
                     * Transport manager doesn't know the IP address or relay address, so we
                     * wait a minute and try again.
                     */
                        case RELAY_PIPER_NOT_FOUND:
                            // The first RELAY_PIPER_NOT_FOUND starts a one-minute wait for a
                            // relay_ready event. A second one while still waiting gives up, except
                            // in VideoActivity, which stays silent.
                            if (waitingForRelay) {
                                log.info("ISSUE_RELAY_PIPER_NOT_FOUND - already waited - showing cannot reach.");

                                if (!(activity instanceof VideoActivity))
                                    showCannotReachPiper();
                            } else {
                                waitForRelay(info);
                            }

                            // Runs on both branches, so the active state is reset even while
                            // waiting for the relay.
                            getAppServices().resetActiveState();
                            updateStatusView(false);
                            break;

                        default:
                            // nothing to do.
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void onTransportChanged(HandshakeError handshakeError) {
        // getFailureCode returns null for HANDSHAKE_ERROR2 and other codes, so the count is
        // recorded as "FailedConnect.null".
        logFailedConnect(getFailureCode(handshakeError));

        switch (handshakeError) {
            case NO_DEVICE:
                StatusManager.getInstance().setState(new NotConnectedState());
                showSetupDialog();
                break;

            case HANDSHAKE_ERROR:
            case HANDSHAKE_ERROR2:
                getAppServices().resetActiveState();
                showCannotReachPiper();
                break;

            default:
                // nothing to do.
                break;
        }
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public AppSessionManager getAppServices() {
        return ((PiperApplication) activity.getApplication()).getBackend();
    }

    /**
     * Shrink the text to fit in a certian width.
     * <p/>
     * Call this before setting the view's text.
     *
     * @param text The text to need to fit
     * @param maxWidth The maximum width to allow for the text to render
     * @param currentFontSize The font size you're using for the text
     * @param minFontSize The minimum allowed font size where the text can shrink
     * @return The shrunk text
     */
    public CharSequence shrinkToFit(CharSequence text, int maxWidth, float currentFontSize, float minFontSize) {
        // A null text comes back unchanged. Text that already fits comes back as the original
        // CharSequence, not a spannable.
        if (text != null) {
            TextPaint textPaint = new TextPaint();
            textPaint.setTextSize(currentFontSize);
            float textWidth = textPaint.measureText(text, 0, text.length());
            if (textWidth > maxWidth) {

                // Shrinks in 1px steps and stops at minFontSize even if the text still overflows.
                // For example, with a 40 start and a 30 minimum, at most 10 measurements are made.
                while (textWidth > maxWidth && currentFontSize > minFontSize) {
                    currentFontSize -= 1;
                    textPaint.setTextSize(currentFontSize);
                    textWidth = textPaint.measureText(text, 0, text.length());
                }

                SpannableString spannableText = new SpannableString(text);
                // The size is truncated to an int pixel size, so a fractional font size loses its
                // fraction.
                spannableText.setSpan(new AbsoluteSizeSpan((int) currentFontSize), 0, spannableText.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                text = spannableText;
            }
        }
        return text;
    }

    /**
     * Get the title of the activity formatted to fit in the toolbar, given the Resources available.
     */
    public CharSequence getFittedTitle() {
        CharSequence title = activity.getTitle();
        float fontSize = activity.getResources().getDimension(R.dimen.toolbar_text_size_hint);
        // Caps the title at 75% of the screen width. On a 1080px-wide display that is 810px.
        int maxWidth = activity.getResources().getDisplayMetrics().widthPixels * 75 / 100;
        // 30 is the smallest size the title may shrink to, in the same units as the dimension,
        // which are pixels.
        return shrinkToFit(title, maxWidth, fontSize, 30);
    }

    public void checkSession() {
        if (isLoginRequired() && !getAppServices().hasStoredCredentials()) {
            log.info("user is in an activity that requires login, but not not logged in. calling gotoLogin()");
            // Leaves the activity, so no data-set listeners are attached.
            goToLogin();
        } else {
            // add the active activity as a listener for each
            // of its tracked data sets. any onDataSetUpdated()
            // callbacks will get passed here.
            for (DataSet<?> dataSet : dataSets) {
                // The activity must implement DataSetListener whenever data sets were created, or
                // this cast throws.
                dataSet.addListener((DataSetListener) activity);
            }
        }
    }

    public void onStop() {
    }

    public void onStart(Bundle savedInstanceState) {
    }

    public void goToLogin() {
        // go to the main activity (but clear existing intent stack)
        // and signal to it that it should start at the login activity.
        Intent intent = IntentUtil.createClearTopIntent(activity, MainActivity.class);

        // MainActivity reads this flag to open the login screen instead of its normal start.
        intent.putExtra("EXTRA_START_LOGIN_ACTIVITY", true);
        log.info("starting MainActivity with START_LOGIN_ACTIVITY=true");

        // The intent is started before finish() so the activity's own back stack is cleared by the
        // clear-top intent rather than left empty.
        activity.startActivity(intent);

        // if the activity wants to be notified of logout then let them know
        if (activity instanceof OnLogoutListener)
            ((OnLogoutListener) activity).onLogout();

        // get rid of this activity since we're going to login. (pops the back stack)
        activity.finish();
    }

    public void startConnecting() {
        waitingForRelay = false;
        getTransportManager().setTransportListener(this);
        // VideoActivity is excluded from connecting pending devices. Only the transport listener
        // is set for it.
        if (!(activity instanceof VideoActivity)) {
            connectPendingDevices();
        }
    }

    public void connectPendingDevices() {
        // Does nothing without stored credentials or while the session is suspended. The requested
        // devices stay in deviceIds for a later call.
        if (!getAppServices().hasStoredCredentials() || getAppServices().isSuspended()) {
            return;
        }

        if (connectRequested) {
            requestConnection();
        }

        for (String deviceId : deviceIds) {
            connectDevice(deviceId);
        }
    }

    public void disconnect() {
        // Cancels every pending timeout and relay wait, then removes the relay_ready subscriptions
        // so no late event can reconnect.
        handler.removeCallbacksAndMessages(null);
        getAppServices().getPubnub().removeUpdateListeners("relay_ready");
        dismissSetupDialog();

        for (DataSet<?> dataSet : dataSets) {
            dataSet.removeListener((DataSetListener) activity);
        }

        // Unregisters only if requestConnection registered this object, which every connectDevice
        // call and every device data set can trigger. The per-device registrations from
        // connectDevice are not removed here.
        if (connectRequested || deviceIds.size() > 0)
            getTransportManager().unregisterListener(this);
        getTransportManager().setTransportListener(null);
    }

    public boolean isLoginRequired() {
        return loginRequired;
    }

    /**
     * Set this activity as one that requries login.
     * <p/>
     * When this is set and the user isn't logged in, go to the main activity login view.
     *
     * @param loginRequired whether this activity requires login
     * @return whether the user is logged in
     */
    public boolean setLoginRequired(boolean loginRequired) {
        this.loginRequired = loginRequired;

        boolean isLoggedIn = getAppServices().hasStoredCredentials();

        // Redirects at once when login is required and no credentials are stored. The return value
        // still reflects the state before redirecting.
        if (loginRequired && !isLoggedIn) {
            goToLogin();
        }
        return isLoggedIn;
    }

    public void requestConnection() {
        connectRequested = true;
        // Calling this more than once registers again. Whether duplicates collapse depends on
        // TransportManager.
        getTransportManager().registerListener(this);
    }

    public void connectDevice(String deviceId) {
        // A general connection is requested only when the transport is not already connected. The
        // device is tracked either way.
        if (!transportManager.isConnected())
            requestConnection();
        getTransportManager().registerListener(deviceId, this);
        deviceIds.add(deviceId);
    }

    public DataSet<?> createDataSet(int dataSetId) {
        DataSet<?> dataSet = getAppServices().getDataSet(dataSetId);
        dataSets.add(dataSet);

        // Device-backed data sets need a live connection, and they are the ones checked for
        // missing data when securing completes.
        if (dataSet instanceof DeviceRequestDataSet) {
            requestConnection();
            connectionDataSets.add((DeviceRequestDataSet<?>) dataSet);
        }

        dataSet.addListener((DataSetListener) activity);

        return dataSet;
    }

    public AlarmStatusManager getPiperDataSet() {
        return (AlarmStatusManager) createDataSet(AppSessionManager.ALARM_STATUS_INDEX);
    }

    public void scheduleSecuringTimeout() {
        if (securingTimeoutEnabled && !getAppServices().isSuspended()) {
            // Clears every callback on the shared handler, including a contacting timeout
            // scheduled just before. So after scheduleContactingTimeout the securing timeout is
            // the only one left pending.
            handler.removeCallbacksAndMessages(null);
            log.debug("SecuringConnectionTimeout scheduled");
            handler.postDelayed(securingTimeout, 60 * 1000L);
        }
    }

    public void onSecuringConnected(boolean cancel) {
        handler.removeCallbacks(securingTimeout);
        if (cancel) {
            if (waitingForData) {
                for (DeviceRequestDataSet<?> dataSet : connectionDataSets) {
                    // One device data set with no data yet is enough to start a contacting
                    // timeout.
                    if (dataSet.getData() == null) {
                        scheduleContactingTimeout(true);
                        break;
                    }
                }
            }
            metrics.finish("SecuringConnectionTime");
        }
    }

    public void scheduleContactingTimeout(boolean securing) {
        // Never arms the contacting timer while suspended or while the setup dialog asks the user
        // to set up.
        if (getAppServices().isSuspended() || isSetupDialogShowing()) {
            return;
        }

        handler.removeCallbacksAndMessages(null);
        log.debug("ContactingPiperTimeout scheduled");
        handler.postDelayed(contactingTimeout, 60 * 1000L);

        // With the tunnel open, only the contacting timeout stays armed. Otherwise
        // scheduleSecuringTimeout replaces it.
        if (!getAppServices().isTunnelOpen()) {
            scheduleSecuringTimeout();
        }
    }

    public void cancelContactingTimeout(boolean securedConnect) {
        handler.removeCallbacks(contactingTimeout);
    }

    private void startWifiSetup() {
        activity.startActivity(new Intent(activity, WifiSetupActivity.class));
    }

    private void logFailedConnect(String reason) {
        metrics.count(String.format("FailedConnect.%s", reason));
    }

    private String getFailureCode(HandshakeError error) {
        switch (error) {
            case HANDSHAKE_ERROR:
                return "handshakefail";

            case NO_DEVICE:
                return "nodevice";

            case NO_CONNECTIVITY:
                return "unreachable";

            default:
                return null;
        }
    }

    private void updateStatusView(boolean success) {
        if (statusView != null) {
            if (success)
                statusView.hideProgress();
            else
                statusView.showConnectionClosedDialog();
        }
    }

    /**
     * Wait for a certian amount of time for a pubnub relay ready event which will make
     * connectViaRelay() called.
     *
     * If this does not happen before the timeout the cannot reach dialog is shown.
     *
     * @param info the transport info of the device to wait for
     */
    private void waitForRelay(TransportInfo info) {
        // Copied into a final local so the anonymous listener can match updates against this
        // device.
        final String deviceId = info.deviceId;

        waitingForRelay = true;

        final Runnable relayTimeout = new Runnable() {
            @Override
            public void run() {
                getAppServices().getPubnub().removeUpdateListeners("relay_ready");
                log.error("waitForRelay timeout reached. showing cannot reach piper.");
                showCannotReachPiper();
            }
        };

        getAppServices().getPubnub().addUpdateListener("relay_ready", new OnUpdateListener() {
            @Override
            public void onUpdate(String channel, JSONObject update) {
                // if this is for our device, then wait for the
                // relay_ready, then call try relay again.
                if (PubnubManager.isDeviceMatch(deviceId, update)) {
                    log.debug("waitForRelay/onUpdate: device matched");
                    // the device reported in, so cancel the relay timeout.
                    handler.removeCallbacks(relayTimeout);
                    JSONObject eventData = update.optJSONObject("data");
                    if (eventData != null) {
                        String relayAddress = eventData.optString("relay_server", null);
                        if (relayAddress != null) {
                            log.debug("waitForRelay:onUpdate: found relayAddress={}", relayAddress);

                            // Posted to the handler so connectViaRelay runs on the handler's
                            // thread rather than the pubnub callback's thread.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    connectViaRelay();
                                }
                            });
                        }
                    }
                } else {
                    log.debug("waitForRelay/onUpdate: device did not match ({}, {})", deviceId,
                        update.optString("uuid"));
                }
            }
        });

        // Clears older timers before arming the relay timeout, so this is the only pending timer.
        handler.removeCallbacksAndMessages(null);
        log.debug("waitForRelayTimeout scheduled");
        handler.postDelayed(relayTimeout, 60 * 1000L);
    }

    public boolean isSetupDialogShowing() {
        return setupDialog != null && setupDialog.isShowing();
    }

    public void showSetupDialog() {
        // Cancels all timers even when the dialog is not shown, so no cannot-reach timeout follows
        // a missing-device error.
        handler.removeCallbacksAndMessages(null);

        // Skips a finishing activity, the setup flow itself, and a dialog that is already visible,
        // so it never stacks.
        if (activity.isFinishing() || activity instanceof WifiSetupActivity || isSetupDialogShowing()) {
            return;
        }

        setupDialog = new AlertDialog.Builder(activity)
            .setMessage(R.string.app_would_you_like_to_set_up_now_message)
            .setPositiveButton(R.string.app_set_up_action, new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startWifiSetup();
                }
            })
            .setNegativeButton(R.string.app_cancel_action, new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel logs out and restarts the task at MainActivity, clearing every
                    // activity above it.
                    Intent intent = Intent.makeRestartActivityTask(new ComponentName(activity, MainActivity.class));
                    getAppServices().logout();
                    activity.finish();
                    activity.startActivity(intent);
                }
            }).setCancelable(false).show();
        // The handshake data set is reset even when the dialog was just shown, so no session data
        // remains for a device that does not exist.
        getAppServices().getDataSet(AppSessionManager.HANDSHAKE_INDEX).reset();
    }

    private void dismissSetupDialog() {
        handler.removeCallbacksAndMessages(null);

        if (setupDialog != null) {
            try {
                // dismiss can throw if the window is already gone. setupDialog is nulled on both
                // paths so isSetupDialogShowing stays false afterwards.
                setupDialog.dismiss();
                setupDialog = null;
            } catch (Exception ex) {
                log.warn("dismissAllDialogs: mSetupDialog.dismiss() threw {}", ex);
                setupDialog = null;
            }
        }
    }

    private void showCannotReachPiper() {
        if (statusView != null)
            statusView.showProgress();

        log.error("CannotReachPiper displayed");
        // Stops all timers so the cannot-reach path runs at most once per timeout cycle, and
        // clears the relay wait so the next RELAY_PIPER_NOT_FOUND starts a new wait.
        handler.removeCallbacksAndMessages(null);

        waitingForRelay = false;
        dismissSetupDialog();
    }

    /**
     * This is a convenience method that connects the underlying
     * AppServices to Piper through the API Relay Server.
     */
    public void connectViaRelay() {
        // Clears suspension first, because connectPendingDevices and the timeouts do nothing while
        // suspended. Then it marks the state as contacting and asks the handshake data set to
        // refresh.
        getAppServices().setSuspended(false);
        StatusManager.getInstance().setState(new ContactingState());
        (getAppServices().getDataSet(AppSessionManager.HANDSHAKE_INDEX)).refresh();
    }

    public void setSecuringTimeoutEnabled(boolean enable) {
        securingTimeoutEnabled = enable;
    }

    public void setWaitingForData(boolean waitingForData) {
        this.waitingForData = waitingForData;
    }

    public void setStatusView (ConnectionStateListener statusView) {
        this.statusView = statusView;
    }
}
