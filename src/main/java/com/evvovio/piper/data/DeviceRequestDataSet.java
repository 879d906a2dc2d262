/*
 * Runs a DeviceApiRequest as a data set's refresh, gated on a known API port. A port of 0 makes
 * refresh do nothing and return false. Setting a positive port clears failures and starts auto
 * refresh, while 0 or below stops it. Completion callbacks clear the refreshing flag, and an error
 * stops auto refresh and reports failure to listeners at once, without the base class's backoff
 * retries.
 */
package com.evvovio.piper.data;

import com.evvovio.piper.api.DeviceApiRequest;
import com.evvovio.piper.api.DeviceResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DeviceRequestDataSet<T> extends BaseDataSet<T> implements DeviceApiRequest.Callbacks, AutoRefresher.Refreshable, DataSet<T> {

    private static final Logger LOG = LoggerFactory.getLogger(DeviceRequestDataSet.class);

    private final DeviceApiRequest request;
    private int apiPort;

    /**
     * A refresh interval of 0 means no auto refresher, so refreshes happen only on explicit calls.
     */
    public DeviceRequestDataSet(DeviceApiRequest request, int intervalMs) {
        this(request, intervalMs, 0);
    }

    public DeviceRequestDataSet(DeviceApiRequest request, int intervalMs, int refreshIntervalMs) {
        super(intervalMs, refreshIntervalMs);
        this.request = request;
        this.request.setCallbacks(this);
    }

    /**
     * Returns false both while a request is running and when the port is 0; only a request that
     * was started returns true.
     */
    @Override
    public synchronized boolean refresh() {
        boolean result = false;
        super.refresh();

        if (!isRefreshing()) {
            LOG.debug("refresh requested");

            int port = getApiPort();
            if (port == 0) {
                LOG.info("tunnel not open, ignoring refresh request");
                result = false;
            } else {
                setRefreshing(true);
                request.setCallbacks(this);
                request.execute();
                result = true;
            }
        }

        return result;
    }

    /**
     * Cancels any in-flight request and clears the flag so a later refresh is not blocked.
     */
    @Override
    public synchronized void release() {
        super.release();

        if (isRefreshing()) {
            request.cancel();
            setRefreshing(false);
        }
    }

    /**
     * Returns the Piper's API port.
     *
     * @return 0 indicates the tunnel is not open and a refresh should not start
     */
    public int getApiPort() {
        return apiPort;
    }

    /**
     * Starting auto refresh has an effect only when a refresh interval was configured.
     */
    public void setApiPort(int port) {
        apiPort = port;

        if (apiPort > 0) {

            resetFailures();
            startAutoRefresh();
        } else {

            stopAutoRefresh();
        }
    }

    @Override
    public void onError(Exception exception) {
        setRefreshing(false);
        LOG.error("{}: refresh failed. Exception: {}", getClass().getName(), exception.getMessage());
        onRefreshFailure();
    }

    @Override
    public synchronized void onSuccess(DeviceResponse response) {
        setRefreshing(false);
    }

    /**
     * Replaces the base backoff-and-retry: a single failure stops auto refresh and posts FAILURE,
     * and the failure count is not changed.
     */
    @Override
    protected void onRefreshFailure() {
        stopAutoRefresh();
        getListenerManager().notifyListeners(DataSetListenerManager.NotifyReason.REFRESH_DID_FAIL);
    }

    @Override
    public synchronized void reset() {
        super.reset();

        if (isRefreshing()) {
            request.cancel();
            setRefreshing(false);
        }
    }
}
