package com.evvovio.piper.data;

import com.evvovio.piper.api.DeviceApiRequest;
import com.evvovio.piper.api.DeviceResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DeviceRequestDataSet<T> extends BaseDataSet<T> implements DeviceApiRequest.Callbacks, AutoRefresher.Refreshable, DataSet<T> {

    private static final Logger LOG = LoggerFactory.getLogger(DeviceRequestDataSet.class);

    private final DeviceApiRequest request;
    private int tunnelState;

    public DeviceRequestDataSet(DeviceApiRequest request, int intervalMs) {
        this(request, intervalMs, 0);
    }

    public DeviceRequestDataSet(DeviceApiRequest request, int intervalMs, int refreshIntervalMs) {
        super(intervalMs, refreshIntervalMs);
        this.request = request;
        this.request.setCallbacks(this);
    }

    @Override
    public synchronized boolean isReady() {
        boolean result = false;
        super.isReady();

        if (!isRefreshing()) {
            LOG.debug("refresh requested");

            // 0 means the tunnel is closed, and then no request is sent.
            int delay = getTunnelState();
            if (delay == 0) {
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

    @Override
    public synchronized void release() {
        super.release();

        if (isRefreshing()) {
            request.cancel();
            setRefreshing(false);
        }
    }

    /**
     * Returns the tunnel state.
     *
     * @return 0 indicates the tunnel is not open and a refresh should not start
     */
    public int getTunnelState() {
        return tunnelState;
    }

    public void setTunnelState(int state) {
        tunnelState = state;

        // An open tunnel clears the failure count and restarts auto refresh; a closed one stops
        // it.
        if (tunnelState > 0) {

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
