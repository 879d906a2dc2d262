/*
 * Runs a CloudApiRequest as the refresh action of a BaseDataSet. refresh executes the request only
 * when none is in flight, and the refreshing flag guards against overlap. onSuccess and onError
 * clear the flag, and onError enters the base retry-with-backoff path. Subclasses parse the
 * response in their own onSuccess after calling this one, and swap in a new request through
 * onServiceUpdated.
 */
package com.evvovio.piper.data;

import com.evvovio.piper.api.ApiResponse;
import com.evvovio.piper.api.CloudApiRequest;
import com.evvovio.piper.api.CloudApiService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CloudRequestDataSet<T> extends BaseDataSet<T> implements CloudApiRequest.Callbacks, AutoRefresher.Refreshable, DataSet<T> {

    private static final Logger LOG = LoggerFactory.getLogger(CloudRequestDataSet.class);

    private CloudApiRequest request;

    public CloudRequestDataSet(CloudApiRequest request, int intervalMs, int refreshIntervalMs) {
        super(intervalMs, refreshIntervalMs);
        this.request = request;
        this.request.setCallbacks(this);
    }

    /**
     * Does not attach this object as callbacks; refresh does that before each execute.
     */
    public void setRequest(CloudApiRequest request) {
        this.request = request;
    }

    /**
     * Returns false while a request is running, which also keeps AutoRefresher from recording a
     * refresh time.
     */
    @Override
    public synchronized boolean refresh() {
        boolean result = true;
        super.refresh();

        LOG.debug("{}: refresh requested", getClass().getName());

        if (isRefreshing()) {
            LOG.debug("{}: refresh in progress", getClass().getName());
            result = false;
        } else {
            setRefreshing(true);
            request.setCallbacks(this);
            request.execute();
        }

        return result;
    }

    /**
     * Cancels any in-flight request and clears the flag so the next refresh can start a new one.
     */
    @Override
    public synchronized void reset() {
        super.reset();

        if (isRefreshing()) {
            request.cancel();
            setRefreshing(false);
        }
    }

    @Override
    public void onError(Exception exception) {
        setRefreshing(false);
        LOG.error("{}: refresh failed. Exception: {}", getClass().getName(), exception.getMessage());
        onRefreshFailure();
    }

    @Override
    public synchronized void onSuccess(ApiResponse response) {
        setRefreshing(false);
    }

    public abstract void onServiceUpdated(CloudApiService service);
}
