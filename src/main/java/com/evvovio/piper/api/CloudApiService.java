/*
 * Every public method goes through a newRequest helper. The helper reads the API host, the stored
 * user and the session listener from the session at the moment the request is built, so a request
 * built before a sign-in or sign-out keeps the state of that moment. Methods that take callbacks
 * bind them here, while the no-argument getters leave them for the caller. Sign-in and sign-up
 * strip the stored user and turn token auth off after the helper has set them. The only state of
 * its own is the unauthorized listener, which is also read at build time, and the profile of the
 * last good login.
 */
package com.evvovio.piper.api;

import com.evvovio.piper.AppSessionManager;
import com.evvovio.piper.model.Contact;
import com.evvovio.piper.model.Device2;
import com.evvovio.piper.model.UserProfile;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the requests for the cloud API, one method per request; none of them sends it. Each
 * request is addressed to the session's API host and carries the signed-in user, the token
 * refresher and the unauthorized listener.
 */
public class CloudApiService {
    private static final Logger logger = LoggerFactory.getLogger(CloudApiService.class);

    private final AppSessionManager session;
    /**
     * Read by newRequest, so it reaches only the requests built after it is set.
     */
    private CloudApiRequest.OnHttpUnauthorizedListener unauthorizedListener;
    /**
     * Volatile so that a write from login's callback is seen by readers on any thread.
     */
    private volatile UserProfile loginResult;

    public CloudApiService(AppSessionManager session) {
        this.session = session;
    }

    public void setUnauthorizedListener(CloudApiRequest.OnHttpUnauthorizedListener unauthorizedListener) {
        this.unauthorizedListener = unauthorizedListener;
    }

    private CloudApiRequest newRequest(String path, CloudApiRequest.Callbacks callbacks) {
        // Host and user are looked up on each build, so a changed API URL or user applies from the
        // next request on.
        CloudApiRequest request = new CloudApiRequest(session.getApiUrl(), path, callbacks);
        request.setUser(session.loadUser());
        request.setSessionListener(session.getSecureCloud());
        request.setUnauthorizedListener(unauthorizedListener);
        return request;
    }

    private CloudApiRequest newRequest(String path) {
        return newRequest(path, null);
    }

    /**
     * Used by every request that needs a verb or a body; the plain GET helpers above set no
     * method, so those requests use the request's default.
     */
    private CloudApiRequest newRequest(JSONRequest.HttpMethod method, String path, JSONObject body, CloudApiRequest.Callbacks callbacks) {
        return newRequest(path, callbacks).setMethod(method).setBody(body);
    }

    // Data set sources; the data set sets itself as the callbacks.

    public CloudApiRequest getHandshake() {
        return newRequest("/handshake");
    }

    public CloudApiRequest getDevices() {
        return newRequest("/devices");
    }

    public CloudApiRequest getPubnub() {
        return newRequest("/pubnub");
    }

    public CloudApiRequest getZones() {
        return newRequest("/zones");
    }

    public CloudApiRequest getStills() {
        return newRequest("/stills");
    }

    public CloudApiRequest getWeather() {
        return newRequest("/weather");
    }

    public CloudApiRequest getContacts() {
        return newRequest("/contacts");
    }

    public CloudApiRequest getShadowStatus() {
        return newRequest("/shadow_status");
    }

    public CloudApiRequest getEventStats(int mode) {
        // Formats with Locale.US so the number stays in ASCII digits whatever the default locale
        // is; mode 2 gives "/events2/stats/mode/2".
        return newRequest(String.format(Locale.US, "/events2/stats/mode/%d", mode));
    }

    // Account

    /**
     * Signs in with the e-mail and password as basic credentials. An OK response carries the
     * user's profile, which is kept for {@link #getLoginResult()} before the callbacks run.
     */
    public CloudApiRequest login(String email, String password, final CloudApiRequest.Callbacks callbacks) {
        // A non-OK answer stores nothing, so getLoginResult keeps any earlier profile, and that
        // answer is still passed to the caller's onSuccess. Errors the request reports go straight
        // to onError.
        CloudApiRequest request = newRequest("/login", new CloudApiRequest.Callbacks() {
            @Override
            public void onSuccess(ApiResponse response) {
                if (response.isOk()) {
                    UserProfile profile = new UserProfile(session.getStackInfo());
                    response.handleObject(profile);
                    loginResult = profile;
                }
                // The caller's callbacks may be null; a good profile is stored all the same.
                if (callbacks != null) {
                    callbacks.onSuccess(response);
                }
            }

            @Override
            public void onError(Exception e) {
                if (callbacks != null) {
                    callbacks.onError(e);
                }
            }
        });
        // newRequest attached the stored user. Clearing it and turning token auth off leaves the
        // e-mail and password as the request's only credentials.
        request.setUser(null);
        request.setTokenAuthDisabled(true);
        request.setBasicCredentials(email, password);
        return request;
    }

    /**
     * Registers a new cloud account; nobody is signed in yet, so no credentials go with it.
     */
    public CloudApiRequest createAccount(String name, String email, String password, CloudApiRequest.Callbacks callbacks) {
        JSONObject body = new JSONObject();
        try {
            // If a put fails, the error is only logged and the request still goes out with the
            // fields put before the failure.
            body.put("name", name).put("email", email).put("password", password);
        } catch (JSONException e) {
            logger.error("createAccount: {}", e.getMessage());
        }
        CloudApiRequest request = newRequest(JSONRequest.HttpMethod.POST, "/users", body, callbacks);
        // Stripped the same way as in login, but no basic credentials are added either.
        request.setUser(null);
        request.setTokenAuthDisabled(true);
        return request;
    }

    /**
     * The profile returned by the last successful login, or null.
     */
    public UserProfile getLoginResult() {
        return loginResult;
    }

    public CloudApiRequest validateSession(CloudApiRequest.Callbacks callbacks) {
        return newRequest("/session", callbacks);
    }

    public CloudApiRequest getUsers(CloudApiRequest.Callbacks callbacks) {
        return newRequest("/users", callbacks);
    }

    public CloudApiRequest updateUserPassword(String password, CloudApiRequest.Callbacks callbacks) {
        JSONObject body = new JSONObject();
        try {
            body.put("password", password);
        } catch (JSONException e) {
            logger.error("updateUserPassword: {}", e.getMessage());
        }
        // The body carries nothing but the new password.
        return newRequest(JSONRequest.HttpMethod.PUT, "/users/password", body, callbacks);
    }

    /**
     * The body is set by the caller.
     */
    public CloudApiRequest accountRequest(CloudApiRequest.Callbacks callbacks) {
        return newRequest(JSONRequest.HttpMethod.PUT, "/account", null, callbacks);
    }

    /**
     * The body is set by the caller.
     */
    public CloudApiRequest optionsRequest(CloudApiRequest.Callbacks callbacks) {
        return newRequest(JSONRequest.HttpMethod.PUT, "/options", null, callbacks);
    }

    public CloudApiRequest getEula(String language, int acceptedVersion, CloudApiRequest.Callbacks callbacks) {
        // Version 3 with language "de" gives "/eula?version=3&language=de", and a null language
        // leaves only the version. The language is appended as given, without URL encoding.
        String path = String.format(Locale.US, "/eula?version=%d", acceptedVersion);
        if (language != null) {
            path += "&language=" + language;
        }
        return newRequest(path, callbacks);
    }

    public CloudApiRequest getAppInfo(CloudApiRequest.Callbacks callbacks) {
        return newRequest("/app_info", callbacks);
    }

    // Trusted circle

    public CloudApiRequest createContact(Contact contact, CloudApiRequest.Callbacks callbacks) {
        return newRequest(JSONRequest.HttpMethod.POST, "/contacts", contact.toJson(), callbacks);
    }

    public CloudApiRequest updateContact(Contact contact, CloudApiRequest.Callbacks callbacks) {
        // The contact is addressed by its id hash in the path and is also sent in full as the
        // body.
        return newRequest(JSONRequest.HttpMethod.PUT, "/contacts/" + contact.getContactIdHash(), contact.toJson(), callbacks);
    }

    public CloudApiRequest deleteContact(Contact contact, CloudApiRequest.Callbacks callbacks) {
        // A delete sends no body.
        return newRequest(JSONRequest.HttpMethod.DELETE, "/contacts/" + contact.getContactIdHash(), null, callbacks);
    }

    // Pipers of the account

    /**
     * Registers a new Piper with the account, ahead of its setup.
     */
    public CloudApiRequest addDevice(CloudApiRequest.Callbacks callbacks) {
        // Sends an empty object rather than no body.
        return newRequest(JSONRequest.HttpMethod.POST, "/devices", new JSONObject(), callbacks);
    }

    public CloudApiRequest lookupSerialNumber(CloudApiRequest.Callbacks callbacks, String serialNumber) {
        return newRequest("/serial_numbers/" + serialNumber, callbacks);
    }

    public CloudApiRequest saveDeviceFields(Device2 device, CloudApiRequest.Callbacks callbacks) {
        return saveDeviceFields(device, null, callbacks);
    }

    /**
     * Posts only the given fields of the device; null fields posts them all.
     */
    public CloudApiRequest saveDeviceFields(Device2 device, String[] fields, CloudApiRequest.Callbacks callbacks) {
        return newRequest(JSONRequest.HttpMethod.POST, "/devices", deviceFields(device, fields), callbacks);
    }

    public CloudApiRequest updateDevice(Device2 device, String[] fields, CloudApiRequest.Callbacks callbacks) {
        // Same body rules as saveDeviceFields and the same "/devices" path, but sent as PUT
        // instead of POST.
        return newRequest(JSONRequest.HttpMethod.PUT, "/devices", deviceFields(device, fields), callbacks);
    }

    public CloudApiRequest deleteDevice(Device2 device, CloudApiRequest.Callbacks callbacks) {
        return newRequest(JSONRequest.HttpMethod.DELETE, "/devices/" + device.getDeviceIdHash(), null, callbacks);
    }

    // Media

    /**
     * The caller sets the callbacks.
     */
    public CloudApiRequest getStreamRedirect(String mediaIdHash, String type) {
        // The hash and type go into the path without encoding; the download service passes
        // "video-url" as the type.
        return newRequest("/stream_redirect/" + mediaIdHash + "?type=" + type);
    }

    private JSONObject deviceFields(Device2 device, String[] fields) {
        JSONObject body = new JSONObject();
        try {
            JSONObject json = device.toJson();
            // With no field list, the device's full JSON is sent as it is.
            if (fields == null) {
                return json;
            }
            for (String field : fields) {
                // putOpt skips null values, so a listed field missing from the device JSON is left
                // out. For example, fields {"name","x"} against {"name":"Door"} give
                // {"name":"Door"}.
                body.putOpt(field, json.opt(field));
            }
        } catch (JSONException e) {
            // If toJson fails, the empty body goes out; a failure partway through the copy keeps
            // the fields copied so far.
            logger.error("could not encode {}: {}", device, e.getMessage());
        }
        return body;
    }
}
