/*
 * Fetches device settings through a device request and mirrors them into the app's default shared
 * preferences. Each ok response replaces the data with a newly parsed settings object, writes it
 * to preferences and notifies listeners. A non-ok response stops auto refresh and reports failure.
 * release clears those preferences again.
 */
package com.evvovio.piper.data;

import android.content.Context;
import android.preference.PreferenceManager;

import com.evvovio.piper.api.DeviceApiRequest;
import com.evvovio.piper.api.DeviceRequestFactory;
import com.evvovio.piper.api.DeviceResponse;
import com.evvovio.piper.model.DeviceSettings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SettingsDataSet extends DeviceRequestDataSet<DeviceSettings> implements DeviceApiRequest.Callbacks, DataSet<DeviceSettings> {

    private static final Logger LOG = LoggerFactory.getLogger(SettingsDataSet.class);

    private Context context;

    /**
     * Fresh for 300000 ms (five minutes), with no auto refresher.
     */
    public SettingsDataSet(Context context, DeviceRequestFactory api) {
        super(api.getSettings(), 300000);
        this.context = context;
    }

    @Override
    public synchronized void onSuccess(DeviceResponse response) {
        super.onSuccess(response);
        if (response.isOk()) {
            parseResponse(response, null);
        } else {
            LOG.error("onCloudApiRequestSuccess, bad response: {}", response.getResultMessage());
            onRefreshFailure();
        }
    }

    /**
     * Preferences are cleared through a new, empty settings object after the base release.
     */
    public synchronized void release() {
        super.release();

        (new DeviceSettings()).clearPreferences(PreferenceManager.getDefaultSharedPreferences(context),
                context.getResources());
    }

    /**
     * Preferences are saved before listeners are notified, so listener callbacks can read the new
     * values from them.
     */
    public void parseResponse(DeviceResponse response, String name) {
        DeviceSettings settings = new DeviceSettings();
        response.handleObject(name, settings);
        setData(settings);

        settings.savePreferences(PreferenceManager.getDefaultSharedPreferences(context),
                context.getResources());
        notifyDataChanged();
    }
}
