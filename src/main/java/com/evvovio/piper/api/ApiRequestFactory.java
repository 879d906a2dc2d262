/*
 * Turns a path and a method name into a configured cloud request and wraps it in the object or
 * array form the caller asks for. Every request it builds gets the same main-looper handler. The
 * connection config is swapped as a whole through setDeviceApi and read at build time, so each
 * request keeps the host, user and unauthorized listener that were current when it was built.
 */
package com.evvovio.piper.api;

import android.os.Handler;
import android.os.Looper;

import com.evvovio.piper.model.UserProfile;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds cloud requests for the events API as {@link ApiRequest}s, which start when their
 * finished listener is set and report on the main thread.
 */
public class ApiRequestFactory {

    /**
     * Where and as whom the requests are sent.
     */
    public static class ConnectionConfig {
        private final String apiHost;
        private final UserProfile user;
        private final CloudApiRequest.OnHttpUnauthorizedListener unauthorizedListener;

        public ConnectionConfig(String apiHost, UserProfile user, CloudApiRequest.OnHttpUnauthorizedListener unauthorizedListener) {
            this.apiHost = apiHost;
            this.user = user;
            this.unauthorizedListener = unauthorizedListener;
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private ConnectionConfig config;

    /**
     * Null while nobody is signed in.
     */
    public void setDeviceApi(ConnectionConfig config) {
        this.config = config;
    }

    public ApiRequest<JSONArray> arrayRequest(String path, String method) {
        // An array request never carries a body.
        return new CloudRequestBase.JsonArrayCloudRequest(newRequest(path, method, null)).withHandler(handler);
    }

    public ApiRequest<JSONObject> objectRequest(String path, String method, Map<String, Object> body) {
        return new CloudRequestBase.JsonCloudRequest(newRequest(path, method, new JSONObject(body))).withHandler(handler);
    }

    /**
     * Needs a non-null config, because its fields are read directly. The method name goes through
     * HttpMethod.valueOf, so it must match a constant exactly: "POST" works, but "post" throws
     * IllegalArgumentException.
     */
    private CloudApiRequest newRequest(String path, String method, JSONObject body) {
        CloudApiRequest request = new CloudApiRequest(config.apiHost, path);
        request.setUser(config.user);
        request.setUnauthorizedListener(config.unauthorizedListener);
        request.setMethod(JSONRequest.HttpMethod.valueOf(method)).setBody(body);
        return request;
    }
}
