package com.evvovio.piper.api;

import android.accounts.AuthenticatorException;
import android.util.Log;

import com.evvovio.piper.AppSessionManager;
import com.evvovio.piper.logging.CrashReporter;
import com.evvovio.piper.logging.PerformanceTimer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLHandshakeException;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Performs HTTP requests to the local device API using OkHttp
 */
public class DeviceApiRequest implements JSONRequest, Runnable {
    /**
     * Callbacks for success and error.
     */
    public static interface Callbacks {
        /**
         * This is always called from a background thread, when a response is received,
         * a 401 was not found and the request was not cancelled
         */
        void onSuccess(DeviceResponse response);

        /**
         * This is ALWAYS called from a BACKGROUND thread if an exception occurred when opening/sending/receiving from the network.
         */
        void onError(Exception e);
    }

    private static final Logger logger = LoggerFactory.getLogger(DeviceApiRequest.class);

    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    protected Callbacks callbacks;


    /**
     * Not final because setReadTimeout swaps in a rebuilt client.
     */
    private OkHttpClient httpClient;
    /**
     * Null when the request is built with a bare port. A null session turns off the port lookup,
     * logout and device info saving.
     */
    private AppSessionManager appSession;

    private HttpMethod method;
    private String path;
    /**
     * Passed to HttpUrl.encodedQuery unchanged, so it must already be encoded. Null means the URL
     * has no query.
     */
    private String encodedQuery;
    private JSONObject body;

    private PerformanceTimer timer = new PerformanceTimer(logger);
    private boolean aborted = false;
    private final Request.Builder requestBuilder = new Request.Builder();
    /**
     * Used only in the timer event name. It is the first path set, plus "?query" when setQuery
     * appends one.
     */
    private String requestPath;
    /**
     * Used only when appSession is null.
     */
    private int port;

    private DeviceApiRequest(AppSessionManager session) {
        appSession = session;

        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
        // Called from the constructor, so a subclass override runs before that subclass's own
        // field initializers.
        configureClient(httpClientBuilder);
        httpClient = httpClientBuilder.build();

        method = HttpMethod.GET;
    }

    protected DeviceApiRequest(AppSessionManager apm, String path, String query) {
        this(apm, path);
        setQuery(query);
    }

    protected DeviceApiRequest(AppSessionManager apm, String path) {
        this(apm);
        setPath(path);
    }

    protected DeviceApiRequest(AppSessionManager apm, String path, DeviceApiRequest.Callbacks callbacks) {
        this(apm, path);
        setCallbacks(callbacks);
    }

    /**
     * The session is null here, so getPort returns this port from now on.
     */
    protected DeviceApiRequest(int port, String path, DeviceApiRequest.Callbacks callbacks) {
        this(null, path, callbacks);
        this.port = port;
    }

    protected void configureClient(OkHttpClient.Builder clientBuilder) {
        // Connect times out after 15 seconds; write and read time out after 30 seconds.
        clientBuilder.connectTimeout(15, TimeUnit.SECONDS)
                     .writeTimeout(30, TimeUnit.SECONDS)
                     .readTimeout(30, TimeUnit.SECONDS);
    }

    public DeviceApiRequest setCallbacks(Callbacks callbacks) {
        this.callbacks = callbacks;
        return this;
    }

    public DeviceApiRequest setBody(JSONObject body) {
        this.body = body;
        return this;
    }

    @Override
    public JSONRequest withBody(JSONObject body) {
        return setBody(body);
    }

    public DeviceApiRequest setMethod(HttpMethod method) {
        this.method = method;
        return this;
    }

    /**
     * The query is appended to requestPath only while requestPath still equals path. Example: path
     * "/a" with query "x=1" gives "/a?x=1". A later setQuery("y=2") changes encodedQuery but
     * leaves requestPath as "/a?x=1".
     */
    public void setQuery(String query) {
        encodedQuery = query;

        if (requestPath != null && requestPath.equals(path) && query != null) {
            requestPath += ("?" + query);
        }
    }

    /**
     * The multi-argument URI constructor quotes illegal characters. In this class only toString
     * calls it.
     */
    public URI buildUri() throws URISyntaxException {
        return new URI(getScheme(), null, getHost(), getPort(), path, encodedQuery, null);
    }

    public String getScheme() {
        return "http";
    }

    public String getHost() {
        return "127.0.0.1";
    }

    public int getPort() {
        // With a session, the port comes from appSession.getApiPort().
        return appSession == null ? port : appSession.getApiPort();
    }

    public void setPath(String path) {
        this.path = path;

        if (requestPath == null) {
            requestPath = path;
        }
    }

    public String getRequestPath() {
        return requestPath;
    }

    public void setRequestPath(String requestPath) {
        this.requestPath = requestPath;
    }

    public String getMethodName() {
        return method.toString();
    }

    /**
     * Replaces any header with the same name and applies to the next run.
     */
    public void addHeader(String key, String value) {
        requestBuilder.header(key, value);
    }

    public void setReadTimeout(int timeout) {
        // OkHttpClient is immutable, so a rebuilt client replaces the field. Call this before
        // execute.
        httpClient = httpClient.newBuilder()
                .readTimeout(timeout, TimeUnit.MILLISECONDS)
                .build();
    }

    @Override
    public void execute() {
        aborted = false;
        new Thread(this).start();
    }

    /**
     * Aborts the request. The callbacks will no longer be invoked!
     */
    public synchronized void cancel() {
        aborted = true;
        callbacks = null;
    }

    private synchronized boolean isAborted() {
        return aborted;
    }

    /**
     * Unlike execute, this is not synchronized.
     */
    public void resetAborted() {
        aborted = false;
    }

    /**
     * This request is synchronous. It should be run in the background thread!
     */
    @Override
    public void run() {
        // timer event name built from the request path and the HTTP method
        String evt = String.format(Locale.US, "DeviceHTTPRequestTime.%s-%s", getRequestPath(), getMethodName());
        timer.start(evt);

        try {
            // HttpUrl.Builder throws IllegalArgumentException for a port outside 1 to 65535, such
            // as an unset 0, or for a path not starting with "/". Either case reaches sendError.
            HttpUrl url = new HttpUrl.Builder()
                    .scheme(getScheme())
                    .host(getHost())
                    .port(getPort())
                    .encodedPath(path)
                    .encodedQuery(encodedQuery)
                    .build();
            requestBuilder.url(url);
        } catch (IllegalArgumentException ex) {
            logger.error("IllegalArgumentException: {}", ex.getMessage());
            sendError(ex);
            return;
        }

        RequestBody requestBody = null;

        // add body payload IF appropriate
        if (method == HttpMethod.PUT || method == HttpMethod.POST) {
            requestBody = RequestBody.create(
                    JSON_MEDIA_TYPE,
                    (body == null) ? "{}" : body.toString()
            );
        }

        requestBuilder.method(method.name(), requestBody);

        logger.debug("sending {}", this);

        // Checked before the network call. A later cancel is still honoured by sendSuccess and
        // sendError.
        if (isAborted()) {
            logger.info("request was aborted");
            return;
        }

        Request request = requestBuilder.build();

        Response response;
        try {
            response = httpClient.newCall(request).execute();
        } catch (SSLHandshakeException sslHandshakeException) {
            logger.error("SSLHandshakeException sending {} to {}: {}",
                    request.method(), request.url(), sslHandshakeException.getMessage());

            timer.cancel(evt);
            sendError(sslHandshakeException);
            return;
        } catch (IOException ioException) {
            logger.error("IOException sending {} to {}: {}",
                    request.method(), request.url(), ioException.getMessage());

            timer.cancel(evt);
            sendError(ioException);
            return;
        }

        try {
            String bodyString = response.body().string();

            timer.finish(evt);

            logger.debug("response body: {}", bodyString);

            // A 401 calls neither onSuccess nor onError. Only the session logout and the crash
            // report follow.
            if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // requests built with a bare port have no session to log out
                if (appSession != null) {
                    appSession.logout();
                    appSession.goToLogin();
                }
                String message = String.format(Locale.ENGLISH, "401 found on path %s, logging out user", path);
                CrashReporter.log(Log.VERBOSE, "DeviceApiRequest", message);
                CrashReporter.logException(new AuthenticatorException(message));
                return;
            }

            sendSuccess(response.code(), response.headers(), bodyString);
        } catch (IOException ioException) {
            logger.error("IOException reading response body {}: {}", response, ioException.getMessage());
            timer.cancel(evt);
            sendError(ioException);
        } finally {
            // Closes the body on every path, including the 401 return.
            response.body().close();
        }
    }

    /**
     * Synchronized with cancel. It checks abort and callbacks, copies one value per header name,
     * parses non-empty text as JSON, and leaves json null when parsing fails.
     */
    private synchronized void sendSuccess(int statusCode, Headers headers, String jsonTxt) {
        if (isAborted()) {
            return;
        }

        if (callbacks == null) {
            logger.debug("sendSuccess: no callback reference");
            return;
        }

        // build the response Data map
        Map<String, String> headerMap = new HashMap<>();
        for (String name : headers.names()) {
            headerMap.put(name, headers.get(name));
        }

        // parse the JSON
        JSONObject json = null;
        if (jsonTxt.length() > 0) {
            try {
                json = new JSONObject(jsonTxt);
            } catch (JSONException e) {
                logger.error("sendSuccess: Couldn't parse response {}", e.getMessage());
                json = null;
            }
        }

        DeviceResponse apiResponse = new DeviceResponse(statusCode, headerMap, json);

        // Runs for any status code whose body parses as JSON, and before onSuccess is called.
        if (appSession != null && json != null) {
            appSession.saveDeviceInfo(json);
        }

        // send callback only if we didn't abort
        if (callbacks != null)
            callbacks.onSuccess(apiResponse);
    }

    private synchronized void sendError(Exception e) {
        if (isAborted()) {
            return;
        }

        if (callbacks == null) {
            logger.debug("sendError: no callback reference");
        } else {
            callbacks.onError(e);
        }
    }

    /**
     * Used by the debug log in run. It includes the method, URI and body, or "BAD URL" when the
     * URI cannot be built.
     */
    public String toString() {
        String urlStr;

        try {
            URI url = buildUri();
            urlStr = String.format(Locale.US, "%s :: %s :: %s", getMethodName(), url, body);
        } catch (URISyntaxException e) {
            urlStr = String.format(Locale.US, "%s :: BAD URL :: %s", getMethodName(), body);
        }

        return urlStr;
    }
}
