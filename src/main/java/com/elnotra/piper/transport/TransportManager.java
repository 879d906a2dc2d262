package com.elnotra.piper.transport;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.evvovio.piper.data.DataSet;
import com.evvovio.piper.data.DataSetListener;
import com.evvovio.piper.data.StatusDataSet;
import com.evvovio.piper.model.Device2;
import com.evvovio.piper.model.DeviceStatus;
import com.evvovio.piper.model.Heartbeat;
import com.evvovio.piper.transport.butler.ButlerService;
import com.evvovio.piper.transport.butler.ButlerSpec;
import com.elnotra.piper.util.ThreadChecker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages the lifecycle of transports, and provides easy access to
 * transport status information.
 */
public class TransportManager {

    private static Logger log = LoggerFactory.getLogger(TransportManager.class);

    /**
     * Created eagerly, so it exists before any context or credentials are set; those must be
     * supplied before transports start.
     */
    private static TransportManager instance = new TransportManager();

    private Context applicationContext;
    private Credentials2 credentials;
    private String defaultDeviceId;
    private StatusDataSet handshakeDataManager;
    private HandshakeError handshakeError;
    private TransportChangeListener transportListener;

    /**
     * When true, a repeated command inside the one-second throttle window is sent at once instead
     * of being delayed.
     */
    private static boolean doImmediately = false;

    // Time in millis of the last butler command sent, used to throttle commands sent to the
    // butler service within one second of each other.
    private long lastCommandTime = 0;
    private String lastCommandDeviceId;
    private ButlerSpec lastButlerCommand;

    private DataSetListener handshakeListener = new HandshakeListener();
    /**
     * Created with the no-argument Handler constructor, so it binds to the looper of the thread
     * that first loads this class.
     */
    private Handler handler = new ManagerHandler(this);
    /**
     * Listeners for the default transport that arrived before the default device ID was known.
     */
    private List<TransportInfoListener> pendingListeners = new LinkedList<>();
    private final Map<String, TransportInfo.ManagedTransportInfo> transportInfos = new HashMap<>();


    /**
     * Private constructor prevents instantiation outside of this class.
     */
    private TransportManager() {
    }

    public static void setDoImmediately(boolean doImmediately) {
        log.debug("doImmediately = {}", doImmediately);
        TransportManager.doImmediately = doImmediately;
    }

    /**
     * Gets the one and only instance of TransportManager.
     *
     * @return the single TransportManager instance
     */
    public static TransportManager getInstance() {
        return instance;
    }

    /**
     * Sets the credentials for the user. Piper uses the {@link com.elnotra.piper.transport.Credentials2}
     * object to set the user API ID and token for transports so that remote connections can
     * be authenticated and authorized correctly.
     *
     * @param credentials the user credentials, or null to clear them
     */
    public void setCredentials(final Credentials2 credentials) {
        this.credentials = credentials;
    }

    /**
     * Sets the handshake data that should be used by the manager to determine which
     * transports can, or should be, started.
     *
     * @param handshakeDataManager the HandshakeDataManager instance
     */
    public void setHandshakeDataManager(final StatusDataSet handshakeDataManager) {
        log.debug("setHandshakeDataManager {}", handshakeDataManager);

        // Return early if the manager is already set and is the same
        if (this.handshakeDataManager == handshakeDataManager) {
            return;
        }

        // Unregister listener from existing manager if set
        if (this.handshakeDataManager != null) {
            log.debug("unregistering from {}", this.handshakeDataManager);
            this.handshakeDataManager.removeListener(handshakeListener);
        }

        // Register listener with new manager if not null
        if (handshakeDataManager != null) {
            log.debug("registering with {}", handshakeDataManager);
            handshakeDataManager.addListener(handshakeListener);
        }
        this.handshakeDataManager = handshakeDataManager;
    }

    /**
     * Sets the deviceIdHash of the default device. This is set from the
     * HandshakeListener based on the handshake data.
     *
     * @param deviceId the default device ID hash
     */
    public void setDefaultDeviceId(String deviceId) {
        this.defaultDeviceId = deviceId;
    }


    /**
     * Adds device entry to transportInfos cache for every element in the list
     * if it doesn't already exist, and removes transports no longer in the list.
     *
     * @param statuses list of DeviceInfos to add
     */
    private void addHandshakes(final List<DeviceStatus> statuses) {
        log.debug("addHandshakes: list.size={}", statuses.size());
        ThreadChecker.checkThread(); // this method should always be called on the main thread
        // Starts as all known devices; any not named in this handshake list is treated as gone and
        // removed.
        Set<String> orphanedTransports = new HashSet<>(transportInfos.keySet());

        String deviceId;
        for (DeviceStatus status : statuses) {
            deviceId = processHandshake(status);
            orphanedTransports.remove(deviceId); // remove from orphan list (may be a no-op)
        }

        // we have orphaned transports to remove
        if (!orphanedTransports.isEmpty()) {
            removeTransports(orphanedTransports);
        }
    }

    private String processHandshake(final DeviceStatus status) {
        TransportInfo.ManagedTransportInfo transportInfo = getOrCreateTransportInfo(status.getDeviceId());
        Heartbeat heartbeat = status.getHeartbeat();
        // Pending listeners drain only into the default device's set, and only when its handshake
        // is processed.
        if (transportInfo.deviceId.equals(defaultDeviceId)) {
            transportInfo.defaultTransport = true;

            // listeners registered before the handshakes arrived are moved into the
            // managed listenerSet for the default transport
            while (pendingListeners.size() > 0) {
                transportInfo.getListenerSet().addListener(pendingListeners.remove(0));
            }
        }
        if (heartbeat == null) {  // no heart beat, can't do anything
            log.debug("heartbeat null");
            // Posted through the handler, so the error reaches listeners after this call returns,
            // not during it.
            notifyTransportError(transportInfo, TransportInfo.TransportError.NO_HEARTBEAT);

        } else {  // we got a heartbeat - proceed
            // A fresh heartbeat clears any earlier error, so a later registration or restart is
            // allowed to start the transport.
            transportInfo.clearError();
            transportInfo.setRelayAddress(heartbeat.getRelayServer());

            // If listeners registered before the handshakes, start the transport.
            if (!transportInfo.getListenerSet().isEmpty()) {
                startTransportService(transportInfo.deviceId);
            }
        }

        return transportInfo.deviceId;
    }

    private void removeTransports(final Collection<String> orphanedTransports) {
        final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(applicationContext);
        for (String orphanedAddress : orphanedTransports) {
            // Sent while the entry is still in the map, so sendButlerCommand finds it.
            this.pauseTransport(orphanedAddress);
            // The keys come from transportInfos itself, so remove never returns null here.
            final TransportInfo.ManagedTransportInfo orphan = transportInfos.remove(orphanedAddress);
            localBroadcastManager.unregisterReceiver(orphan.getEventsReceiver());
            // drop any listeners we may have kept track of for this entry.
            log.debug("clearing listenerSet for {}", orphanedAddress);
            orphan.getListenerSet().clear();
        }
    }

    /**
     * Registers the specified listener to the default transport, which is typically
     * presented to the user as the "main" Piper camera.
     *
     * @param listener the listener to register for the default transport
     */
    public void registerListener(final TransportInfoListener listener) {
        registerListener(null, listener);
    }


    /**
     * Registers the specified listener for the transport associated with the specified
     * device hash.
     *
     * @param deviceIdHash the device hash associated with the transport to monitor
     * @param listener the listener to register for the specified transport
     */
    public void registerListener(final String deviceIdHash, final TransportInfoListener listener) {
        ThreadChecker.checkThread();
        log.trace("register {}, {}", deviceIdHash, listener);

        // Without handshake data the listener is not stored anywhere; only the change listener
        // hears about it.
        if (handshakeDataManager == null) {
            log.error("unexpected state! attempt to register made while handshakeDataManager is null!");
            // this happens if a caller registered a listener without setting a
            // handshake data manager on the transport manager.
            setHandshakeError(HandshakeError.HANDSHAKE_ERROR);

        }
        else { // handshakeDataManager is not null
            handshakeDataManager.refreshIfNeeded();

            String deviceId;
            if (deviceIdHash == null) {
                if (defaultDeviceId == null) {
                    // we have not yet determined the default transport address.
                    // set state to connecting immediately
                    if (!handler.hasMessages(ManagerHandler.MSG_CONNECTING)) {
                        handler.sendEmptyMessage(ManagerHandler.MSG_CONNECTING);
                    }
                    pendingListeners.add(listener);
                    return;
                }
                deviceId = defaultDeviceId;
            }
            else {
                deviceId = deviceIdHash;
            }

            TransportInfo.ManagedTransportInfo transportInfo = getOrCreateTransportInfo(deviceId);
            transportInfo.getListenerSet().addListener(listener);

            final Device2 device = handshakeDataManager.getDevice(deviceId);
            // A device that is unknown, mid-setup or failed gets the listener but no start; a
            // later handshake starts it.
            if (device == null || device.isSetupInProgress() || device.isSetupFailed()) {
                // We can only start the transport if the handshake manager has the device as not in
                // the middle of setup.  Once setup completes, a refreshed handshake will come in where
                // we can kick off the transport.
                log.debug("Cannot start transport {} until setup is done", deviceId);

            } else {
                if (transportInfo.getError() == null) {
                    startTransportService(deviceId);
                }
                else {
                    // Don't start transport while there is an error.
                    log.debug("Cannot start transport {} until error is cleared: {}", deviceId, transportInfo.getError());
                }
            }
        }
    }

    /**
     * Starts the ButlerService transport using the specified transport address. In other words,
     * this asks the transport service to tell the server to connect to the camera on the remote
     * address (which can be retrieved from the handshake).
     *
     * @param deviceIdHash the device ID hash of the transport to start
     */
    private void startTransportService(String deviceIdHash) {
        // Credentials and context must both be set before any transport starts; reset clears
        // credentials.
        if (credentials == null) {
            throw new NullPointerException("credential must not be null when calling startTransportService");
        }
        if (applicationContext == null) {
            throw new NullPointerException("applicationContext must not be null when calling startTransportService");
        }

        TransportInfo.ManagedTransportInfo info = transportInfos.get(deviceIdHash);
        if (info != null) {
            ButlerSpec bs = new ButlerSpec(info.deviceId);
            bs.relayHost = info.getRelayAddress();
            bs.userApiId = credentials.getApiId();
            bs.userApiToken = credentials.getApiToken();
            // An empty or missing relay host cannot be connected, so listeners get NO_HEARTBEAT
            // instead.
            if (bs.relayHost != null && bs.relayHost.length() > 0) {
                log.debug("sending start command for {}", info.deviceId);
                sendButlerCommandNow(applicationContext, bs, ButlerService.COMMAND_START_BUTLER);
            } else {
                log.debug("no relay info for {}. will notify listeners", info.deviceId);
                notifyTransportError(info, TransportInfo.TransportError.NO_HEARTBEAT);
            }
        }
        else {
            log.warn("startTransportService: transportInfo not found for {}", deviceIdHash);
        }
    }

    private void sendButlerCommandThrottled(final Context applicationContext, final ButlerSpec bs, final int command) {
        log.debug("Trying to send sendButlerCommand for {} at {}", bs.deviceIdHash, System.currentTimeMillis()/1000);
        // For example, a command at 1000 ms then another at 1500 ms falls inside the window and is
        // either dropped, sent at once or retried at about 2500 ms.
        if (System.currentTimeMillis() - lastCommandTime < 1000) {
            // Butler command sent within last 1 sec
            if(bs.deviceIdHash != null && bs.deviceIdHash.equals(lastCommandDeviceId) && bs.equals(lastButlerCommand)) {
                log.debug("Ignoring sendButlerCommand for {} at {}", bs.deviceIdHash, System.currentTimeMillis()/1000);
            } else if (doImmediately) {
                log.debug("Send immediately called for {} at {}", bs.deviceIdHash, System.currentTimeMillis()/1000);
                // Don't wait for one sec
                sendButlerCommandNow(applicationContext, bs, command);
            } else {
                log.debug("Delay for 1 sec sendButlerCommand for {} at {}", bs.deviceIdHash, System.currentTimeMillis()/1000);
                Handler mainHandler = new Handler(Looper.getMainLooper());

                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Try again after one sec
                        sendButlerCommandThrottled(applicationContext, bs, command);
                    }
                };

                mainHandler.postDelayed(myRunnable, 1000);
            }

        } else {
            log.debug("sending command {} for {}", command, bs.deviceIdHash);
            sendButlerCommandNow(applicationContext, bs, command);
        }

    }

    private void sendButlerCommandNow(final Context applicationContext, final ButlerSpec bs, final int command) {
        log.debug("SendButlerCommand for {} at {}", bs.deviceIdHash, System.currentTimeMillis()/1000);
        // Every direct send restarts the throttle window, including start commands that skip the
        // throttle.
        lastCommandTime = System.currentTimeMillis();
        lastButlerCommand = bs;
        lastCommandDeviceId = bs.deviceIdHash;
        ButlerService.sendCommand(applicationContext, bs, command);
    }

    private void notifyTransportError(final TransportInfo.ManagedTransportInfo info,
            final TransportInfo.TransportError error) {
        Message e = handler.obtainMessage();
        e.what = ManagerHandler.MSG_TRANSPORT_ERROR;
        // The error travels as its ordinal and is rebuilt from values() in the handler, so
        // reordering the enum is safe only within one run.
        e.arg1 = error.ordinal();
        e.obj = info;
        handler.sendMessage(e);
    }

    public void unregisterListener(final TransportInfoListener listener) {
        log.debug("unregister {}", listener);
        ThreadChecker.checkThread();
        // remove from all listener sets
        for (String deviceIdHash : transportInfos.keySet()) {
            unregisterListener(deviceIdHash, listener);
        }

        if (pendingListeners.remove(listener)) {
            log.debug("removed listener from pendingMasterListenerList");
        }
    }

    public void unregisterListener(final String deviceIdHash, final TransportInfoListener listener) {
        ThreadChecker.checkThread();
        log.debug("unregister {}, {}", deviceIdHash, listener);

        TransportInfo.ManagedTransportInfo info = transportInfos.get(deviceIdHash);
        if (info != null) {
            TransportInfo.ListenerSet listeners = info.getListenerSet();
            // Only when this call actually removed the listener and left the set empty; removing
            // an absent listener sends nothing.
            if (listeners.removeListener(listener) && listeners.isEmpty()) {
                log.debug("listenerSet emptied for {}", deviceIdHash);
                // The default transport is paused, so coming back soon resumes it; other
                // transports are stopped at once.
                if (info.defaultTransport) {
                    pauseTransport(deviceIdHash);
                } else {
                    stopTransport(deviceIdHash);
                }
            }
        }
    }

    /**
     * Pauses the transport service for this transport.
     *
     * @param deviceIdHash the device ID hash of the transport to pause
     */
    private void pauseTransport(final String deviceIdHash) {
        // 259: pause command; a paused butler stops itself after its idle timeout unless a start
        // resumes it first
        sendButlerCommand(deviceIdHash, ButlerService.COMMAND_PAUSE_BUTLER);
    }

    /**
     * Disconnects transport service for this transport.
     *
     * @param deviceId the device ID hash of the transport to disconnect
     */
    private void stopTransport(final String deviceId) {
        // 258: stop command, which disconnects at once
        sendButlerCommand(deviceId, ButlerService.COMMAND_STOP_BUTLER);
    }

    /**
     * Unlike startTransportService, this sends straight away without touching the throttle state
     * or relay and credential fields.
     */
    private void sendButlerCommand(final String deviceId, final int command) {
        if (applicationContext == null) {
            throw new IllegalStateException("applicationContext is null in sendButlerCommand");
        }

        TransportInfo.ManagedTransportInfo info = transportInfos.get(deviceId);
        if (info != null) {
            ButlerSpec bs = new ButlerSpec(info.deviceId);
            log.debug("sending command {} for {}", command, info.deviceId);
            ButlerService.sendCommand(applicationContext, bs, command);
        }
        else {
            log.warn("sendButlerCommand {}: transportInfo not found for {}", command, deviceId);
        }
    }

    /**
     * Fetches a new copy of the transport info for the device with a matching device ID hash.
     *
     * @param deviceIdHash the device ID hash
     * @return the copied info for the device
     */
    public TransportInfo getTransportInfo(final String deviceIdHash) {
        if (deviceIdHash == null) {
            throw new IllegalArgumentException("deviceIdHash must not be null");
        }
        // Asking for an unknown device creates and registers an entry for it, so this needs the
        // application context set.
        return getOrCreateTransportInfo(deviceIdHash).copy();
    }

    /**
     * Returns whether the current transport is connected, to allow clients
     * to make a decision about starting the transport.
     *
     * @return true if the transport is connected, false otherwise
     */
    public boolean isConnected() {
        // Only the default transport is checked; other transports may be connected while this
        // returns false.
        return defaultDeviceId != null && getTransportInfo(defaultDeviceId).connectionState == TransportInfo.ConnectionState.CONNECTED;
    }

    private IntentFilter createIntentFilter(final String deviceId) {
        final IntentFilter filter = new IntentFilter();
        for (final String action : ButlerService.BROADCAST_ACTIONS) {
            filter.addAction(action);
        }
        // The device ID is the intent category, so each receiver only sees broadcasts for its own
        // device.
        filter.addCategory(deviceId);
        return filter;
    }

    /**
     * Gets the TransportInfo for the specified address. The method
     * guarantees that a TransportInfo instance is returned.
     */
    private TransportInfo.ManagedTransportInfo getOrCreateTransportInfo(final String deviceId) {
        if (deviceId == null) {
            throw new IllegalArgumentException("cannot create TransportInfo with null deviceIdHash");
        }

        TransportInfo.ManagedTransportInfo info = transportInfos.get(deviceId);
        if (info == null) {
            info = new TransportInfo.ManagedTransportInfo(deviceId);
            // register receiver
            log.debug("registerReceiver for {}", deviceId);
            // Needs applicationContext set before the first entry is created for a device.
            final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(applicationContext);
            localBroadcastManager.registerReceiver(info.getEventsReceiver(), createIntentFilter(deviceId));

            transportInfos.put(deviceId, info);
        }

        return info;
    }

    /**
     * Resets the state of the transport manager, which means that it will clear
     * any transports, credentials, handshake data, etc.
     */
    public void reset() {
        setDefaultDeviceId(null);
        setCredentials(null);
        setHandshakeDataManager(null);
        // The key set is copied because removeTransports removes entries from the map while
        // iterating.
        removeTransports(new ArrayList<String>(transportInfos.keySet()));
    }

    /**
     * Unregisters the receivers from the old context before setting the new context.
     */
    public void setApplicationContext(Context context) {
        log.debug("setApplicationContext {}", context);
        // Receivers stay in the map but are not re-registered on the new context, so existing
        // entries stop receiving events.
        if (applicationContext != null) {
            log.debug("unregistering butlerServiceBroadcastReceiver");
            final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(applicationContext);
            for (TransportInfo.ManagedTransportInfo info : transportInfos.values()) {
                localBroadcastManager.unregisterReceiver(info.getEventsReceiver());
            }
        }
        this.applicationContext = context;
    }

    /**
     * Sets a transport listener that is notified of broad changes to transport state.
     */
    public void setTransportListener(final TransportChangeListener listener) {
        transportListener = listener;
    }

    private void clearHandshakeError() {
        handshakeError = null;
    }

    private void setHandshakeError(HandshakeError error) {
        handshakeError = error;

        if (transportListener != null) {
            transportListener.onTransportChanged(error);
        }
    }

    public void attemptReconnectIfNeeded(final TransportInfo.ManagedTransportInfo info) {
        if (handshakeDataManager != null && !info.getListenerSet().isEmpty() && info.getError() == null) {
            // The handshake refresh runs only when the last refresh is older than one second, to
            // avoid a refresh storm from repeated STOPPED states.
            if (!handshakeDataManager.isFreshWithin(1000)) {
                log.debug("attemptReconnectIfNeeded refreshing handshakeDataManager");
                handshakeDataManager.refresh();
            }
        }
    }

    private void notifyPendingListenersConnecting() {
        if (pendingListeners == null) {
            log.error("notifyPendingListenersOfConnectingState failed - pending list is null");
        }
        else {
            // A placeholder with an empty device ID and CONNECTING state, since the real default
            // device is not yet known.
            TransportInfo state = new TransportInfo("");
            state.defaultTransport = true;
            state.connectionState = TransportInfo.ConnectionState.CONNECTING;
            for (TransportInfoListener listener : pendingListeners) {
                log.debug("notifyPendingListenersOfConnectingState: notifying {}", listener);
                listener.onTransportChanged(state);
            }
        }
    }

    public enum HandshakeError {
        NO_DEVICE,
        NO_CONNECTIVITY,
        HANDSHAKE_ERROR,
        HANDSHAKE_ERROR2
    }

    public interface TransportInfoListener {
        void onTransportChanged(final TransportInfo info);
    }

    public interface TransportChangeListener {
        void onTransportChanged(HandshakeError error);
    }

    private static class ManagerHandler extends Handler {

        public static final int MSG_TRANSPORT_ERROR = 1;
        public static final int MSG_CONNECTING = 2;
        private TransportManager manager;

        public ManagerHandler(TransportManager manager) {
            super();
            this.manager = manager;
        }

        @Override
        public void handleMessage(final Message msg) {
            // The message is cast to ManagedTransportInfo before checking its type; CONNECTING
            // messages carry a null obj.
            super.handleMessage(msg);
            TransportInfo.ManagedTransportInfo info = (TransportInfo.ManagedTransportInfo) msg.obj;
            if (msg.what == MSG_TRANSPORT_ERROR) {
                TransportInfo.TransportError error = TransportInfo.TransportError.values()[msg.arg1];
                if (info != null) {
                    info.setError(error);
                }
                else {
                    log.error("could not report TransportError! transportInfo is null");
                }
            }
            else if (msg.what == MSG_CONNECTING) {
                manager.notifyPendingListenersConnecting();
            }
        }
    }

    /**
     * Listens for changes in the handshake DataSetManager. The processing here
     * is critical to how transports are created and potentially terminated if
     * a given transport no longer exists.
     */
    private class HandshakeListener implements DataSetListener {
        @Override
        public void onRefreshResult(DataSet<?> dataSet, DataSetListener.RefreshResult result) {
            // Cleared on every refresh so a stale handshake error is not reported after the data
            // set changes.
            clearHandshakeError();
            if (result != DataSetListener.RefreshResult.FAILURE) {
                StatusDataSet handshakeDataManager = (StatusDataSet) dataSet;
                DeviceStatus deviceStatus = handshakeDataManager.getData();
                if (deviceStatus != null) {
                    if (!deviceStatus.hasDevice()) {
                        log.info("no device found in default handshake.");
                        setHandshakeError(HandshakeError.NO_DEVICE);
                    }
                    else {
                        // We set the default device id to what is returned from the handshake.
                        setDefaultDeviceId(deviceStatus.getDeviceId());
                        if (handshakeDataManager.getFamilyCache() != null && !handshakeDataManager.getFamilyCache().isEmpty()) {
                            // When the family cache has entries its default device replaces the
                            // handshake's, and every member's handshake is processed.
                            setDefaultDeviceId(handshakeDataManager.getFamilyCache().getDefaultDeviceId());
                            addHandshakes(handshakeDataManager.getFamilyCache().copyStatuses());

                        } else {  // family cache has not been populated - process the handshake immediately
                            // With no family cache only this one device is kept; every other known
                            // transport is removed as orphaned.
                            addHandshakes(Arrays.asList(deviceStatus));

                        }
                    }
                }
                else {
                    // no handshake data available
                    setHandshakeError(HandshakeError.HANDSHAKE_ERROR2);
                }
            }
            else {
                // the handshake refresh failed
                setHandshakeError(HandshakeError.HANDSHAKE_ERROR);
            }
        }
    }
}
