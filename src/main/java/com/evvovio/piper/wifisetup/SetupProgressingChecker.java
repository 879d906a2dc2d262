/*
 * Polling and reporting are separate. Every 15 s a runnable refreshes the handshake data set, on
 * the handler of the thread that built the checker. The family data set's refresh callback then
 * rebuilds the pending and failed lists from the family's devices and hands both to each listener.
 * startPolling registers for family refreshes before the first poll, and stopPolling undoes both;
 * listeners stay registered across stops.
 */
package com.evvovio.piper.wifisetup;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.evvovio.piper.AppSessionManager;
import com.evvovio.piper.PiperApplication;
import com.evvovio.piper.data.DataSet;
import com.evvovio.piper.data.DataSetListener;
import com.evvovio.piper.data.FamilyDataSet;
import com.evvovio.piper.model.Device2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the unattended setup of the family's Pipers. While polling it refreshes the handshake,
 * which carries the family, and tells its listeners which Pipers are still being set up and which
 * failed; an empty pending list means setup is done.
 */
public class SetupProgressingChecker implements DataSetListener {

    public static final String STATUS_IN_PROGRESS = "setup_in_progress";
    public static final String STATUS_FAILED = "setup_failed";

    private static final long POLL_INTERVAL_MS = 15000L;

    public interface SetupInProgressUpdatedListener {
        void onSetupInProgress(@NonNull List<String> pending, @NonNull String status);

        void onSetupFailed(@NonNull List<String> pending, @NonNull String errorCode);
    }

    private final AppSessionManager session;
    /**
     * new Handler() binds to the constructing thread's looper, so the checker must be built on a
     * thread that has one.
     */
    private final Handler handler = new Handler();
    private final List<SetupInProgressUpdatedListener> listeners = new CopyOnWriteArrayList<>();
    private boolean polling;

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            session.getDataSet(AppSessionManager.HANDSHAKE_INDEX).refresh();
            // Reposting after each refresh keeps polling going until stopPolling removes the
            // runnable; the interval counts from the refresh call, not from its result.
            handler.postDelayed(this, POLL_INTERVAL_MS);
        }
    };

    public SetupProgressingChecker(Context context) {
        session = ((PiperApplication) context.getApplicationContext()).getBackend();
    }

    public void addListener(SetupInProgressUpdatedListener listener) {
        // A listener added twice would be told twice per refresh, so duplicates are ignored.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(SetupInProgressUpdatedListener listener) {
        listeners.remove(listener);
    }

    public void startPolling() {
        if (!polling) {
            // The flag keeps a second start from registering again and from starting a second poll
            // chain.
            polling = true;
            getFamily().addListener(this);
            handler.post(poll);
        }
    }

    public void stopPolling() {
        polling = false;
        handler.removeCallbacks(poll);
        getFamily().removeListener(this);
    }

    private FamilyDataSet getFamily() {
        return (FamilyDataSet) session.getDataSet(AppSessionManager.FAMILY_INDEX);
    }

    @Override
    public void onRefreshResult(DataSet<?> dataSet, RefreshResult result) {
        // A failed refresh leaves listeners with the last report instead of sending an empty
        // pending list, which would read as setup done.
        if (result == RefreshResult.FAILURE) {
            return;
        }
        List<String> pending = new ArrayList<>();
        List<String> failed = new ArrayList<>();
        for (Device2 device : getFamily().getDeviceList().copyDevices()) {
            // A device that is both failed and in progress counts only as failed.
            if (device.isSetupFailed()) {
                failed.add(device.getDeviceIdHash());
            } else if (device.isSetupInProgress()) {
                pending.add(device.getDeviceIdHash());
            }
        }
        for (SetupInProgressUpdatedListener listener : listeners) {
            // Listeners hear onSetupInProgress on every successful refresh, with an empty status
            // when nothing is pending; they hear onSetupFailed only when some device failed.
            listener.onSetupInProgress(pending, pending.isEmpty() ? "" : STATUS_IN_PROGRESS);
            if (!failed.isEmpty()) {
                listener.onSetupFailed(failed, STATUS_FAILED);
            }
        }
    }
}
