package com.elnotra.piper.transport;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evvovio.piper.logging.LogConfigurator;
import com.evvovio.piper.transport.butler.ButlerService;
import com.evvovio.piper.transport.butler.ButlerSpec;
import com.elnotra.piper.transport.TransportManager.TransportInfoListener;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Snapshot of one transport's state, keyed by device ID; listeners always receive copies, never
 * the managed instance.
 */
public class TransportInfo {

    private static Logger log = LoggerFactory.getLogger(TransportInfo.class);

    public enum TransportError {
        UNAUTHORIZED,
        NO_HEARTBEAT,
        RELAY_SERVER_UNREACHABLE,
        RELAY_PIPER_NOT_FOUND,
    }

    public enum ConnectionState {
        UNINITIALIZED,
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
        ERROR,
    }

    /**
     * Public fields are written directly by the manager and by butler state updates, so a copy is
     * needed for a stable view.
     */
    public String deviceId;
    public int apiPort;
    /**
     * Stays UNINITIALIZED until the first butler state or error arrives for this device.
     */
    public ConnectionState connectionState = ConnectionState.UNINITIALIZED;
    public int streamPort;
    public int twoWayAudioPort;
    public boolean defaultTransport;
    protected String relayAddress;
    protected TransportError error;

    public TransportInfo(final String deviceId) {
        this.deviceId = deviceId;
    }

    public TransportError getError() {
        return error;
    }

    public String getRelayAddress() {
        return relayAddress;
    }

    public void setRelayAddress(final String relayAddress) {
        this.relayAddress = relayAddress;
    }

    /**
     * Creates a copy of this instance. This should be used when returning
     * the instance to callers maintaining a reference to the original object
     * outside of individual method calls.
     *
     * @return a copy of this instance
     */
    public TransportInfo copy() {
        // Field-by-field copy; a field added to this class must also be added here or listeners
        // will see its default value.
        final TransportInfo copy = new TransportInfo(this.deviceId);
        copy.defaultTransport = this.defaultTransport;
        copy.relayAddress = this.relayAddress;
        copy.connectionState = this.connectionState;
        copy.apiPort = this.apiPort;
        copy.streamPort = this.streamPort;
        copy.twoWayAudioPort = this.twoWayAudioPort;
        copy.error = this.error;
        return copy;
    }
    /**
     * Thread-safe set of listeners for one transport; adding a listener twice keeps only one
     * entry.
     */
    public static final class ListenerSet {

        private final Set<TransportInfoListener> listeners = new HashSet<>();
        private final Object lock = new Object();

        public void addListener(final TransportInfoListener listener) {
            synchronized (lock) {
                listeners.add(listener);
            }
        }

        public boolean removeListener(final TransportInfoListener listener) {
            synchronized (lock) {
                return listeners.remove(listener);
            }
        }

        /**
         * Removes all {@link com.elnotra.piper.transport.TransportManager.TransportInfoListener}s
         * from the listener set. This should be called when the TransportInfo is removed or when
         * TransportManager is cleared.
         */
        public void clear() {
            // Not guarded by the lock, unlike add and remove, so it is expected to be called from
            // the same thread as the other manager calls.
            listeners.clear();
        }

        public boolean isEmpty() {
            return listeners.isEmpty();
        }

        /**
         * Listeners are copied under the lock and called outside it, so a listener may register or
         * unregister during the callback without deadlock or concurrent modification.
         */
        public void notifyListeners(final TransportInfo info) {
            TransportInfoListener[] copy;
            synchronized (lock) {
                copy = new TransportInfoListener[listeners.size()];
                listeners.toArray(copy);
            }
            for (TransportInfoListener listener : copy) {
                // Each listener gets its own copy, so one listener changing fields cannot affect
                // what another sees.
                listener.onTransportChanged(info.copy());
            }
        }
    }

    /**
     * Holds extra state such as the listeners for the TransportInfo so we
     * do not expose implementation details in the TransportInfo itself.
     */
    protected static class ManagedTransportInfo extends TransportInfo {

        private final ListenerSet listenerSet = new ListenerSet();
        private final BroadcastReceiver eventsReceiver = new EventsReceiver();

        public ManagedTransportInfo(final String deviceId) {
            super(deviceId);
        }

        public ListenerSet getListenerSet() {
            return listenerSet;
        }

        protected void clearError() {
            super.error = null;
        }

        /**
         * A null error clears the error but leaves connectionState unchanged; a non-null error
         * forces ERROR.
         */
        protected void setError(final TransportError error) {
            if (error != null) {
                connectionState = ConnectionState.ERROR;
            }
            super.error = error;
            // reset things here
            streamPort = 0;
            // Ports are zeroed on any error change because they no longer describe a live
            // connection.
            twoWayAudioPort = 0;
            apiPort = 0;

            getListenerSet().notifyListeners(this);
        }

        public BroadcastReceiver getEventsReceiver() {
            return eventsReceiver;
        }

        /**
         * Extracts information from the provided ButlerState and notifies
         * listeners.
         *
         * @param state the butler state received from the butler service
         */
        private void applyButlerState(ButlerSpec state) {

            // Ports are taken positionally: 0 is the control (API) channel, 1 the AV stream, 2
            // two-way audio; the array must hold at least three entries.
            apiPort = state.ports[0];
            streamPort = state.ports[1];
            twoWayAudioPort = state.ports[2];

            switch (state.state) {
                case STARTING:
                    connectionState = ConnectionState.CONNECTING;

                    break;

                case READY:
                    log.debug("{} connected clearing error", deviceId);
                    connectionState = ConnectionState.CONNECTED;
                    // Reaching READY is the only butler state that clears a previous error.
                    clearError();

                    break;

                case STOPPED:
                    connectionState = ConnectionState.DISCONNECTED;
                    // wake the TransportManagers connectivity checker
                    TransportManager mgr = TransportManager.getInstance();
                    // A stopped transport may need restarting; the manager only refreshes
                    // handshakes when listeners remain and no error is set.
                    mgr.attemptReconnectIfNeeded(this);
                    break;

                default:
                    break;
            }

            // update the listener set with the latest from the manager
            getListenerSet().notifyListeners(this);
        }

        private class EventsReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                // Make sure the logger has the device identifier separately from log statement
                LogConfigurator.setDevice(deviceId);
                log.debug("onReceive {}", intent.getAction());

                if (ButlerService.EVENT_BUTLER_STATE.equals(intent.getAction())) {
                    // A null extra would throw in applyButlerState when reading ports.
                    final ButlerSpec state = (ButlerSpec) intent.getSerializableExtra(ButlerService.EXTRA_BUTLER_SPEC);
                    log.debug("butler state: " + state);
                    applyButlerState(state);
                }
                else if (ButlerService.EVENT_BUTLER_ERROR.equals(intent.getAction())) {
                    int errorCode = intent.getIntExtra(ButlerService.EXTRA_ERROR_CODE, 0);
                    log.error("mEventsReceiver:error " + errorCode + ":" + intent.getStringExtra(ButlerService.EXTRA_ERROR_MESSAGE));
                    // Only 401 and 404 map to errors; any other code is logged and the state is
                    // left as it was.
                    switch (errorCode) {
                        case 401:
                            setError(TransportError.UNAUTHORIZED);
                            break;
                        case 404:
                            setError(TransportError.RELAY_PIPER_NOT_FOUND);
                            break;
                    }
                }
            }
        }
    }
}
