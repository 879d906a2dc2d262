/*
 * Fetches publish/subscribe keys from the cloud service and keeps the latest set. Each ok response
 * builds a new keys object, replaces the data and reports a change. A non-ok response is only
 * logged.
 */
package com.evvovio.piper.data;

import android.content.Context;

import com.evvovio.piper.api.ApiResponse;
import com.evvovio.piper.api.CloudApiRequest;
import com.evvovio.piper.api.CloudApiService;
import com.evvovio.piper.model.PublishSubscribeKeys;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PubNubDataSet extends CloudRequestDataSet<PublishSubscribeKeys> implements CloudApiRequest.Callbacks, DataSet<PublishSubscribeKeys> {

    private static final Logger LOG = LoggerFactory.getLogger(PubNubDataSet.class);

    /**
     * The context argument is not used.
     */
    public PubNubDataSet(Context context, CloudApiService gateway, int intervalMs, int refreshIntervalMs) {
        super(gateway.getPubnub(), intervalMs, refreshIntervalMs);
    }

    /**
     * Defaults: fresh for 1200000 ms (twenty minutes) and auto refreshed at the same period.
     */
    public PubNubDataSet(Context context, CloudApiService gateway) {
        this(context, gateway, 1200000, 1200000);
    }

    /**
     * The non-ok branch does not call onRefreshFailure, so neither a retry nor a failure
     * notification follows, and the previous keys stay in place.
     */
    @Override
    public synchronized void onSuccess(ApiResponse response) {
        super.onSuccess(response);

        PublishSubscribeKeys psk = new PublishSubscribeKeys();

        if (response.isOk()) {
            response.handleObject(psk);

            setData(psk);
            notifyDataChanged();
        } else {
            LOG.error("bad response from GET /pubnub: result=" + response.getResultMessage());
        }
    }

    /**
     * Every successful parse notifies CHANGES_FOUND, even when the keys match the previous ones.
     */
    @Override
    protected boolean hasDataChanged() {
        return true;
    }

    @Override
    public void onServiceUpdated(CloudApiService gateway) {
        setRequest(gateway.getPubnub());
    }
}
