/*
 * Each method turns one setup step into a LocalDeviceApiRequest aimed at the session's setup URL.
 * The URL is parsed afresh on every build, so a changed setup address applies to the next request.
 * Calls that carry a body are POSTs built through the four-argument helper, while the rest set no
 * method and use the request's default. The polling getters leave their callbacks null for the
 * caller to set before sending.
 */
package com.evvovio.piper.api;

import com.evvovio.piper.AppSessionManager;
import com.evvovio.piper.model.WifiNetwork;

import okhttp3.HttpUrl;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the requests for a Piper's own API while it is in setup mode and the phone is on its
 * access point. The address is {@link AppSessionManager#getSetupUrl()}. Each method only
 * configures a request; none of them sends it.
 */
public class DeviceApi {
    private static final Logger logger = LoggerFactory.getLogger(DeviceApi.class);

    private final AppSessionManager session;

    public DeviceApi(AppSessionManager session) {
        this.session = session;
    }

    private LocalDeviceApiRequest newRequest(String path, DeviceApiRequest.Callbacks callbacks) {
        // HttpUrl.parse returns null for a URL it cannot parse, and the request reads its scheme,
        // host and port from that value. The setup URL must therefore be a full http or https URL.
        return new LocalDeviceApiRequest(HttpUrl.parse(session.getSetupUrl()), path, callbacks);
    }

    private LocalDeviceApiRequest newRequest(JSONRequest.HttpMethod method, String path, JSONObject body, DeviceApiRequest.Callbacks callbacks) {
        LocalDeviceApiRequest request = newRequest(path, callbacks);
        request.setBody(body).setMethod(method);
        return request;
    }

    /**
     * The response names the Piper, by its serial_number.
     */
    public LocalDeviceApiRequest sendHello(DeviceApiRequest.Callbacks callbacks) {
        return newRequest("/hello", callbacks);
    }

    public LocalDeviceApiRequest syncClock(DeviceApiRequest.Callbacks callbacks) {
        JSONObject body = new JSONObject();
        try {
            // Seconds since the epoch, truncated by integer division: 1,234,567 ms gives 1,234.
            body.put("time", System.currentTimeMillis() / 1000);
        } catch (JSONException e) {
            logger.error("syncClock: {}", e.getMessage());
        }
        return newRequest(JSONRequest.HttpMethod.POST, "/clock", body, callbacks);
    }

    /**
     * The networks the Piper can see, as the payload array.
     */
    public LocalDeviceApiRequest getWifiNetworks(DeviceApiRequest.Callbacks callbacks) {
        return newRequest("/wifi/networks", callbacks);
    }

    /**
     * Tells the Piper which network to join, with the phone's last known position when there is
     * one (lng and lat may be null) and the setup credentials when there are some.
     */
    public LocalDeviceApiRequest setWifiSettings(WifiNetwork network, String setupCredentials, Double lng, Double lat,
                                                 DeviceApiRequest.Callbacks callbacks) {
        JSONObject body = new JSONObject();
        try {
            // The network's own JSON replaces the empty object; if toJson throws, the empty object
            // is what gets sent.
            body = network.toJson();
            // putOpt leaves a key out when its value is null, so an unknown position sends neither
            // "long" nor "lat". The key is "long", not "lng".
            body.putOpt("long", lng);
            body.putOpt("lat", lat);
            // No credentials means no "setup_credentials" key at all, rather than a null one.
            body.putOpt("setup_credentials", setupCredentials);
        } catch (JSONException e) {
            logger.error("setWifiSettings: {}", e.getMessage());
        }
        return newRequest(JSONRequest.HttpMethod.POST, "/wifi/settings", body, callbacks);
    }

    /**
     * The state of the Piper's own connection to the network, polled while it joins; the caller
     * sets the callbacks.
     */
    public LocalDeviceApiRequest getWifiClient() {
        return newRequest("/wifi/client", null);
    }

    public LocalDeviceApiRequest startFirmwareUpdate(DeviceApiRequest.Callbacks callbacks) {
        // Sends an empty object rather than no body.
        return newRequest(JSONRequest.HttpMethod.POST, "/firmware/update", new JSONObject(), callbacks);
    }

    /**
     * The state of a running firmware update; the caller sets the callbacks.
     */
    public LocalDeviceApiRequest getFirmwareUpdate() {
        // Same path as startFirmwareUpdate, but built without a method or body, so the request's
        // default method is used.
        return newRequest("/firmware/update", null);
    }

    public LocalDeviceApiRequest stopAccessPoint(DeviceApiRequest.Callbacks callbacks) {
        // Sends an empty object rather than no body.
        return newRequest(JSONRequest.HttpMethod.POST, "/access_point/stop", new JSONObject(), callbacks);
    }
}
