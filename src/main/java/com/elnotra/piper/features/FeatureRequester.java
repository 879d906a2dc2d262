/*
 * Fetches the account's bundles JSON through ApiClient and passes a successful result to
 * FeatureSettings, which stores the notification flags. Errors of any kind leave the settings
 * unchanged.
 */
package com.elnotra.piper.features;

import com.evvovio.piper.api.ApiRequest;
import com.elnotra.piper.common.api.ApiClient;
import com.elnotra.piper.common.api.HttpStatusException;

import java.net.HttpURLConnection;

import org.json.JSONObject;

public class FeatureRequester {

    private final ApiClient apiClient;

    private final FeatureSettings settings;

    public FeatureRequester(FeatureSettings settings, ApiClient apiClient) {
        this.settings = settings;
        this.apiClient = apiClient;
    }

    public void fetchFeatures() {
        ApiRequest.RequestFinishedListener<JSONObject> listener = new ApiRequest.RequestFinishedListener<JSONObject>() {
            @Override
            public void onFinished(Exception e, JSONObject result) {
                // This runs on the ApiClient's Handler thread; an error changes nothing, and a
                // null result without an error is ignored as well.
                if (e != null) {
                    if (e instanceof HttpStatusException &&
                            ((HttpStatusException) e).getStatusCode() == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                        // a server error is deliberately ignored
                    }
                } else if (result != null) {
                    applyFeatures(result);
                }
            }
        };
        // The request starts inside fetchBundles, and its result arrives later through the
        // listener above.
        apiClient.fetchBundles(listener);
    }

    private void applyFeatures(JSONObject json) {
        settings.update(json);
    }

}
