/*
 * Holds one data value with its last update time and ties it to listener notification, freshness
 * checks and retry after failures. Subclasses start work in refresh, then report back through
 * notifyDataChanged on success or onRefreshFailure on failure. Success resets the failure count,
 * stamps lastUpdated and notifies listeners with changed or unchanged. Failure retries with a
 * growing delay and, from the third consecutive failure, stops auto refresh and reports FAILURE.
 * Auto refresh exists only for a positive refresh interval, and it is started and stopped as the
 * listener manager reports listeners arriving and leaving.
 */
package com.evvovio.piper.data;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseDataSet<T> implements AutoRefresher.Refreshable, DataSetListenerManager.DataSetManagerInternal<T>, DataSet<T> {

    private static final Logger LOG = LoggerFactory.getLogger(BaseDataSet.class);

    /**
     * Holds the data set only weakly, so a pending backoff message does not keep it reachable; if
     * it was collected, the message does nothing.
     */
    private static class DataSetHandler extends Handler {

        private WeakReference<BaseDataSet> dataSet;

        public DataSetHandler(BaseDataSet dataSet) {
            this.dataSet = new WeakReference<>(dataSet);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case REFRESH_BACKOFF:
                    BaseDataSet current = this.dataSet.get();
                    if (current != null) {
                        current.refresh();
                    }
                    break;
            }
        }
    }

    private static final int REFRESH_BACKOFF = 1;
    private final int intervalMs;
    private final DataSetListenerManager listenerManager;
    protected DataSetListenerManager getListenerManager() {
        return listenerManager;
    }
    private AutoRefresher autoRefresher;
    private boolean refreshing;
    private Handler handler = new DataSetHandler(this);

    /**
     * Consecutive failures since the last success or resetFailures; it sets both the backoff delay
     * and the three-failure cutoff.
     */
    private int failureCount = 0;
    /**
     * Epoch milliseconds of the last successful notifyDataChanged, 0 when never updated or after
     * reset.
     */
    private long lastUpdated = 0;
    private T data;

    /**
     * intervalMs is the freshness window for isFresh; refreshIntervalMs is the auto refresh
     * period, and 0 or less leaves autoRefresher null, so backoff goes through the local handler.
     */
    public BaseDataSet(int intervalMs, int refreshIntervalMs) {
        this.intervalMs = intervalMs;
        this.data = null;
        this.listenerManager = new DataSetListenerManager(this);

        if (refreshIntervalMs > 0) {
            autoRefresher = new AutoRefresher(refreshIntervalMs, this);
        }
    }

    public synchronized boolean isRefreshing() {
        return refreshing;
    }

    protected synchronized void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }

    @Override
    public synchronized void addListener(DataSetListener listener) {
        listenerManager.addListener(listener);
    }

    @Override
    public synchronized void removeListener(DataSetListener listener) {
        listenerManager.removeListener(listener);
    }

    /**
     * The default treats every successful refresh as a change; subclasses override it to produce
     * DATA_DID_NOT_CHANGE.
     */
    protected boolean hasDataChanged() {
        return true;
    }

    /**
     * Success bookkeeping runs before the change check, so listeners are notified only after
     * lastUpdated has been set.
     */
    protected void notifyDataChanged() {
        onRefreshSuccess();
        setLastUpdated(System.currentTimeMillis());

        if (hasDataChanged()) {
            listenerManager.notifyListeners(DataSetListenerManager.NotifyReason.DATA_DID_CHANGE);
        } else {
            listenerManager.notifyListeners(DataSetListenerManager.NotifyReason.DATA_DID_NOT_CHANGE);
        }
    }

    protected void onRefreshStarted() {

    }

    protected void resetFailures() {
        failureCount = 0;
    }

    /**
     * Example: first failure gives count 1 and a retry in 1000 ms; second gives 2 and 2000 ms;
     * third stops auto refresh and posts FAILURE without another retry.
     */
    protected void onRefreshFailure() {
        failureCount++;

        LOG.debug("{}: onRefreshFailure {}/3", getClass().getName(), failureCount);

        if (failureCount >= 3) {

            stopAutoRefresh();
            listenerManager.notifyListeners(DataSetListenerManager.NotifyReason.REFRESH_DID_FAIL);
        } else {

            scheduleBackoff();
        }
    }

    /**
     * The delay is 1000 ms times the current failure count. An auto refresher replaces its pending
     * tick; without one, a REFRESH_BACKOFF message calls refresh directly.
     */
    private void scheduleBackoff() {

        int delay = 1000 * failureCount;
        LOG.debug("doRefreshBackoff {}", delay);

        if (autoRefresher == null) {

            handler.sendEmptyMessageDelayed(REFRESH_BACKOFF, delay);
        } else {

            autoRefresher.scheduleRefresh(delay);
        }
    }

    protected void onRefreshSuccess() {

        LOG.debug("onRefreshSuccess");

        resetFailures();
    }

    public boolean isFresh() {
        return isFreshWithin(intervalMs);
    }

    /**
     * Example: data updated at t with threshold 300000 stays fresh until t + 300000, and is never
     * fresh while data is null.
     */
    public synchronized boolean isFreshWithin(long threshold) {
        return data != null && !isExpired(threshold);
    }

    protected boolean isExpired(long threshold) {
        return (lastUpdated + threshold) < System.currentTimeMillis();
    }

    public T getData() {
        return data;
    }

    protected void setData(T data) {
        this.data = data;
    }

    protected void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    /**
     * Clearing listeners also stops auto refresh through onListenersRemoved; resetting the
     * refresher then makes a later start refresh at once.
     */
    @Override
    public synchronized void release() {
        reset();
        listenerManager.clear();

        if (autoRefresher != null) {
            autoRefresher.reset();
        }
    }

    @Override
    public void onListenersAdded() {
        startAutoRefresh();
    }

    /**
     * Also drops any pending backoff retry, so no retry runs with nobody listening.
     */
    @Override
    public void onListenersRemoved() {
        stopAutoRefresh();
        handler.removeMessages(REFRESH_BACKOFF);
    }

    /**
     * Returns whether the data was fresh before the call, not whether a refresh started; a refresh
     * already in progress is not started again.
     */
    @Override
    public boolean refreshIfNeeded() {
        boolean fresh = isFresh();
        if (!isRefreshing() && !fresh) {
            refresh();
        }

        return fresh;
    }

    /**
     * Only fires the onRefreshStarted hook and reports true; subclasses issue the real request,
     * and AutoRefresher records a refresh time whenever this returns true.
     */
    @Override
    public boolean refresh() {
        onRefreshStarted();
        return true;
    }

    /**
     * Returns false when no refresh interval was configured, so nothing is scheduled.
     */
    public boolean startAutoRefresh() {
        boolean result = false;

        if (autoRefresher != null) {

            autoRefresher.start();
            result = true;
        }

        return result;
    }

    public void stopAutoRefresh() {

        if (autoRefresher != null) {

            LOG.debug("stopAutoRefresh");
            autoRefresher.stop();
        }
    }

    /**
     * Only data and update time are cleared, making isFresh false; listeners, failure count and
     * the auto refresher are left as they are.
     */
    @Override
    public synchronized void reset() {
        setData(null);
        setLastUpdated(0);
    }
}
