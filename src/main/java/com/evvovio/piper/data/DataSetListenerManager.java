/*
 * Tracks when a data set goes from no listeners to some and back, and reports those transitions to
 * it so it can start or stop auto refresh. Notifications turn each NotifyReason into a
 * RefreshResult and post one runnable per listener, so listeners are called later on the handler's
 * thread rather than inside notifyListeners. Hooks on the data set run after the lock on the set
 * is released.
 */
package com.evvovio.piper.data;

import android.os.Handler;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the listeners of a data set and posts their notifications through a {@link Handler}. Access to the listener
 * set is synchronized on the set itself.
 */
public class DataSetListenerManager {

    /**
     * Hooks the manager calls on its data set: onListenersAdded when the first listener arrives,
     * onListenersRemoved when the last one leaves or on clear.
     */
    interface DataSetManagerInternal<T> extends DataSet<T> {
        void onListenersAdded();

        void onListenersRemoved();
    }

    enum NotifyReason {
        DATA_DID_CHANGE,
        DATA_DID_NOT_CHANGE,
        REFRESH_DID_FAIL
    }

    /**
     * Captures listener and result when posted, so a listener removed afterwards still receives
     * notifications already in the queue.
     */
    private class ListenerNotifier implements Runnable {

        DataSetListener listener;
        DataSetListener.RefreshResult result;

        public ListenerNotifier(DataSetListener listener, DataSetListener.RefreshResult result) {
            this.listener = listener;
            this.result = result;
        }

        @Override
        public void run() {
            listener.onRefreshResult(dataSet, result);
        }
    }

    private final DataSetManagerInternal<?> dataSet;
    private Set<DataSetListener> listeners = new HashSet<>();
    /**
     * Bound to the Looper of the thread that creates the manager, which is the thread creating its
     * data set.
     */
    private final Handler handler = new Handler();

    public DataSetListenerManager(DataSetManagerInternal<?> dataSet) {
        this.dataSet = dataSet;
    }

    /**
     * Only the change from 0 to 1 listener calls onListenersAdded; adding a listener already in
     * the set changes nothing.
     */
    public void addListener(DataSetListener listener) {
        boolean needListen;
        synchronized (listeners) {
            int prevSize = listeners.size();
            listeners.add(listener);
            needListen = prevSize == 0;
        }

        if (needListen) {
            dataSet.onListenersAdded();
        }
    }

    /**
     * Only a removal that empties a non-empty set calls onListenersRemoved; removing an unknown
     * listener does nothing.
     */
    public void removeListener(DataSetListener listener) {
        boolean needUnlisten;
        synchronized (listeners) {
            int prevSize = listeners.size();
            listeners.remove(listener);
            needUnlisten = prevSize > 0 && listeners.isEmpty();
        }

        if (needUnlisten) {
            dataSet.onListenersRemoved();
        }
    }

    /**
     * Notifies any listeners to indicate whether data has changed.
     *
     * @param notifyReason the reason for the update
     */
    public void notifyListeners(NotifyReason notifyReason) {

        synchronized (listeners) {
            for (DataSetListener listener : listeners) {
                switch (notifyReason) {
                    case DATA_DID_CHANGE:
                        handler.post(new ListenerNotifier(listener, DataSetListener.RefreshResult.CHANGES_FOUND));
                        break;
                    case DATA_DID_NOT_CHANGE:
                        handler.post(new ListenerNotifier(listener, DataSetListener.RefreshResult.NO_CHANGE));
                        break;
                    case REFRESH_DID_FAIL:
                        handler.post(new ListenerNotifier(listener, DataSetListener.RefreshResult.FAILURE));
                        break;
                }
            }
        }
    }

    /**
     * Unlike removeListener, this calls onListenersRemoved even when the set was already empty.
     */
    public void clear() {
        synchronized (listeners) {
            listeners.clear();
        }

        dataSet.onListenersRemoved();
    }
}
