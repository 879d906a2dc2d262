/*
 * Fetches event statistics from the cloud service as an EventsSummary, using the stats request for
 * the current mode. It keeps the summary's describe() string as a token. hasDataChanged compares
 * that token with the previous one, and fragments pass getToken to EventsManager to decide whether
 * cached lists must reload. setMode swaps in the new mode's request and refreshes, and release
 * sets the mode back to 0.
 */
package com.elnotra.piper.events;

import com.evvovio.piper.api.ApiResponse;
import com.evvovio.piper.api.CloudApiRequest;
import com.evvovio.piper.api.CloudApiService;
import com.evvovio.piper.data.CloudRequestDataSet;
import com.evvovio.piper.data.DataSet;
import com.evvovio.piper.model.Event;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The EventsLoader gets the timeline statistics from the api server as an EventsSummary and
 * determines if a reload of all the included lists is necessary.
 */
public class EventsLoader extends CloudRequestDataSet<EventsSummary> implements CloudApiRequest.Callbacks, DataSet<EventsSummary> {

    private static final Logger LOG = LoggerFactory.getLogger(EventsLoader.class);
    private String lastToken = "";
    private CloudApiService cloudService;
    private int mode = 0;

    public EventsLoader(CloudApiService cloudService) {
        // Starts with the stats request for mode 0; onServiceUpdated later swaps in the request for
        // the current mode.
        super(cloudService.getEventStats(0), 20 * 1000, 10 * 1000);
        this.cloudService = cloudService;
    }

    @Override
    public void onSuccess(ApiResponse response) {
        super.onSuccess(response);
        // A failed response still publishes an empty summary and notifies listeners, so they
        // always get data after a success callback.
        EventsSummary loadEventsSummary = new EventsSummary();
        if (response.isOk()) {
            response.handleObject(loadEventsSummary);
        } else {
            LOG.error("onCloudApiRequestSuccess, bad response: {}", response.getResultMessage());
        }
        setData(loadEventsSummary);
        notifyDataChanged();
    }

    @Override
    protected boolean hasDataChanged() {
        boolean changed = false;
        if (getData() != null) {
            String token = getData().describe();
            // Stores the new token after comparing, so a second call with the same data returns
            // false; without data the token is kept and no change is reported.
            changed = lastToken == null || !lastToken.equals(token);
            lastToken = token;
        }
        return changed;
    }

    public void setMode(int mode) {
        // Setting the same mode does nothing; a new mode gets its stats request before the
        // refresh.
        if (this.mode != mode) {
            this.mode = mode;
            onServiceUpdated(cloudService);
            refresh();
        }
    }

    public int getUnreadCount() {
        return getData() == null ? 0 : getData().getUnread();
    }

    public Event getCurrentEvent() {
        return getData() == null ? null : getData().getEvent();

    }

    public String getToken() {
        return lastToken;
    }

    @Override
    public void onServiceUpdated(CloudApiService cloudService) {
        this.cloudService = cloudService;
        setRequest(cloudService.getEventStats(mode));
    }

    @Override
    public synchronized void release() {
        super.release();
        // Only the mode goes back to 0; the next onServiceUpdated builds the request for mode 0.
        this.mode = 0;
    }

}
