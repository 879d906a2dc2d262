package com.evvovio.piper.wifisetup.fragments;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evvovio.piper.ui.fragments.AlarmAwareFragment;
import com.evvovio.piper.util.WifiHelper;
import com.evvovio.piper.util.WifiState;
import com.evvovio.piper.wifisetup.WifiSetupActivity;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encapsulates the status information for Wifi network selection.
 */
public class WifiNetworkSwitcherFragment extends AlarmAwareFragment {
    //region Static Fields

    public static final String TAG = WifiNetworkSwitcherFragment.class.getCanonicalName();
    private static final Logger LOG = LoggerFactory.getLogger(WifiSetupActivity.class);

    //endregion


    //region Fields

    protected boolean skipSsidCheck;

    private boolean initialized = false;

    private String lockedBssid;
    private String targetSsid;
    private boolean connecting;

    private WifiHelper wifiHelper;
    private WifiState savedWifiState;
    private Handler handler;

    private WifiNetworkSwitcherFragmentListener listener;
    private ScheduledExecutorService scheduler;

    //endregion


    //region Lifecycle

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns no view, so this fragment holds state and polling without drawing anything.
        return null;
    }

    /**
     * Casts the host activity to the listener, so any host that does not implement the interface
     * fails here with a ClassCastException.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        listener = (WifiNetworkSwitcherFragmentListener) activity;
        // Retaining the instance keeps the saved wifi state and the bssid lock across
        // configuration changes; the initialized flag stops a second attach from overwriting the
        // saved state.
        setRetainInstance(true);

        if (!initialized) {
            WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiHelper = WifiHelper.create(wifiManager);
            handler = new Handler();

            // Captured once on first attach so that onDetach can put the device back the way it
            // was found.
            savedWifiState = wifiHelper.saveState();

            initialized = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Polling runs only while resumed; the immediate report gives the listener a state without
        // waiting for the first tick.
        startPolling();
        reportState();
    }

    @Override
    public void onPause() {
        super.onPause();

        stopPolling();
    }

    @Override
    public void onDetach() {
        Activity activity = getActivity();
        boolean changingConfigurations = activity != null && activity.isChangingConfigurations();
        super.onDetach();

        // Detaching stops polling and drops the listener; unless the host is only changing
        // configuration, it also restores the saved wifi state, which clears connecting and the
        // bssid lock.
        stopPolling();
        listener = null;

        if (!changingConfigurations) {
            restoreWifiState();
        }
    }

    //endregion

    //region Factory Methods

    public static WifiNetworkSwitcherFragment create() {
        // API 21 and later get the Lollipop subclass; older versions use this base class.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? new LollipopWifiNetworkSwitcherFragment() : new WifiNetworkSwitcherFragment();
    }

    //endregion

    //region Public Accessors

    public void setTargetSsid(String targetSsid) {
        this.targetSsid = targetSsid;
    }

    public String getTargetSsid() {
        return targetSsid;
    }

    public String getCurrentSsid() {
        return wifiHelper.getCurrentSsid();
    }

    public boolean isReady() {
        return getConnectionState() == 1;
    }

    /**
     * Marks a connection as in progress (so polling keeps retrying it) and asks the
     * helper to connect to the target network.
     */
    public boolean requestConnection() {
        connecting = true;

        return wifiHelper.connectToNetwork(targetSsid);
    }

    public void restoreWifiState() {
        LOG.info("restoring original wifi state");
        connecting = false;
        wifiHelper.restoreState(savedWifiState);
        clearLockedBssid();
    }

    public void clearLockedBssid() {
        lockedBssid = null;
    }

    //endregion

    //region Protected Accessors

    /**
     * Determines the current wifi state. The lockedBssid is used to determine
     * when the wifi signal remains the same or changes.
     *
     * @return 1 - Ssid matches and the locked Bssid is (or just became) the current one
     *         2 - Bssid has changed since the lock was taken, or on M and later the
     *             current Ssid is not the target (unless the Ssid check is skipped)
     *         0 - no lock yet and the Ssid does not match or the Bssid is unavailable
     */
    protected int getConnectionState() {
        // if this happens then we're not really ready yet
        if (!skipSsidCheck && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !isTargetSsid(getCurrentSsid())) {
            // On M and later an Ssid that is not the target counts as a change even before any
            // lock is taken, unless skipSsidCheck is set.
            return 2;
        }
        String currentBssid = wifiHelper.getCurrentBssid();
        if (lockedBssid == null) {
            String currentSsid = wifiHelper.getCurrentSsid();
            if (isTargetSsid(currentSsid)) {
                // An all-zero Bssid is never locked, so state stays 0 until a real Bssid appears.
                if (!"00:00:00:00:00:00".equals(currentBssid)) {
                    lockedBssid = currentBssid;
                    return 1;
                } else {
                    // ideally the lock would be taken, but the bssid is unavailable or invalid
                    LOG.debug("ssid set, bssid not set. ssid={}, bssid={}", currentSsid, currentBssid);
                    return 0;
                }
            } else {
                return 0;
            }
        } else if (!lockedBssid.equals(currentBssid)) {
            return 2;
        } else {
            return 1;
        }
    }

    protected boolean isTargetSsid(String ssid) {
        // A null Ssid never matches, even when targetSsid is also null.
        return ssid != null && ssid.equals(targetSsid);
    }

    //endregion

    //region Polling

    protected void startPolling() {
        // Stops any earlier scheduler first, so repeated resumes never leave two pollers running.
        stopPolling();

        scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                // Runs on the scheduler thread: the first run is after 1 second, then each run
                // starts 5 seconds after the previous one ends, retrying the connection while
                // connecting is set.
                if (connecting) {
                    requestConnection();
                }
                reportState();
            }
        }, 1, 5, TimeUnit.SECONDS);
    }

    protected void stopPolling() {
        if (scheduler != null) {
            scheduler.shutdown();
            scheduler = null;
        }
    }

    private void notifyListener(final int state) {
        // Drops any pending notification, so only the latest state reaches the listener on the
        // handler's thread.
        handler.removeCallbacksAndMessages(null);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The listener is null after detach, so a post that arrives late is ignored.
                if (listener != null) {
                    listener.onStateChanged(state);
                }
            }
        });
    }

    private void reportState() {
        notifyListener(getConnectionState());
    }

    //endregion


    //region Callback Interfaces

    public interface WifiNetworkSwitcherFragmentListener {
        public void onStateChanged(int state);
    }

    //endregion
}
