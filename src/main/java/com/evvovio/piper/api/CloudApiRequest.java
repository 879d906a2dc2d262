/*
 * Sends one HTTPS request to a cloud host on a background thread and reports the outcome through
 * Callbacks. Callers set the host, path, method, body and optional credentials, then call execute,
 * which starts a thread running run. run puts headers, URL and body into the instance's single
 * Request.Builder, makes a blocking OkHttp call, and passes the status, headers and body text to
 * sendSuccess, or an exception to sendError. A 419 response can instead notify the session
 * listener and rerun the same object after a growing delay. The token store and language resolver
 * are static, so every instance shares them, and cancel drops any later result.
 */
package com.evvovio.piper.api;

import android.accounts.AuthenticatorException;
import android.util.Log;

import com.evvovio.piper.logging.CrashReporter;
import com.evvovio.piper.logging.PerformanceTimer;
import com.evvovio.piper.model.UserProfile;
import com.evvovio.piper.util.LanguageResolver;
import com.elnotra.piper.common.api.AuthListener;
import com.elnotra.piper.common.securestore.SecurePreferences;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Route;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Performs HTTPS requests to the cloud API using OkHttp
 */
public class CloudApiRequest implements JSONRequest, Runnable {
    /**
     * Callbacks for success and error.
     */
    public  static interface Callbacks {
        /**
         * This is always called from a background thread, when a response is received
         * and the request was not cancelled
         */
        void onSuccess(ApiResponse response);

        /**
         * This is ALWAYS called from a BACKGROUND thread if an exception occurred when opening/sending/receiving from the network.
         */
        void onError(Exception e);
    }

    /**
     * When set, a 401 response goes here instead of to callbacks.onSuccess, and sendSuccess
     * returns right after calling it.
     */
    public static interface OnHttpUnauthorizedListener {
        void onUnauthorized(CloudApiRequest req);
    }

    private static final Logger logger = LoggerFactory.getLogger(CloudApiRequest.class);

    /**
     * Content type of the JSON body that PUT and POST requests always carry.
     */
    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
    /**
     * Content type of the file part in a multipart upload.
     */
    private static final MediaType OCTET_STREAM_TYPE = MediaType.parse("application/octet-stream");
    /**
     * Computed once when the class loads and shared by every request.
     */
    private static String userAgent = new UserAgentProvider().getUserAgent();
    /**
     * Static and shared. While it is null, getAccessToken returns null and addAuthHeaders falls
     * back to the profile's API id and token headers.
     */
    private static SecurePreferences tokenStore;
    /**
     * Built with an empty array until setLanguageProvider replaces it. It is asked for the
     * Accept-Language value on every run.
     */
    private static LanguageResolver languageProvider = new LanguageResolver(new String[0]);
    /**
     * Holds the user profile and the last token read. OkHttp calls it when a response asks for
     * authentication.
     */
    private final CredentialAuthenticator authenticator;
    private final OkHttpClient httpClient;

    protected Callbacks callbacks;

    private HttpMethod method;
    private String host;
    private String path;
    /**
     * The first path ever set. setPath keeps it when the path changes later, so the timer event
     * name stays stable.
     */
    private String originalPath;
    private JSONObject body;
    private String basicUser;
    private String basicPassword;

    private PerformanceTimer timer = new PerformanceTimer(logger);
    /**
     * Read and written under the instance lock by cancel and isAborted. execute clears it without
     * taking the lock.
     */
    private boolean aborted = false;
    /**
     * One builder serves every run of this object, retries included. header() replaces any value
     * with the same name, so rerunning overwrites headers instead of adding duplicates.
     */
    private final Request.Builder requestBuilder = new Request.Builder();
    private OnHttpUnauthorizedListener unauthorizedListener;
    private AuthListener sessionListener;
    /**
     * Sent as a multipart part named by fileFieldName, but only when the method is neither PUT nor
     * POST.
     */
    private File uploadFile;
    private String fileFieldName;
    private boolean tokenAuthDisabled = false;
    /**
     * Counts 419 reruns. sendSuccess resets it to 0 on a 200 response, and run stops rescheduling
     * once it reaches 4.
     */
    private int retryCount = 0;

    private CloudApiRequest() {
        requestBuilder.header("APP_API_ID", "YOUR_APP_API_ID");

        authenticator = new CredentialAuthenticator();

        // Connect, write and read each time out after 30 seconds. When a response asks for
        // authentication, the authenticator can resend the request with basic credentials.
        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder()
                .connectTimeout(30000, TimeUnit.MILLISECONDS)
                .writeTimeout(30000, TimeUnit.MILLISECONDS)
                .readTimeout(30000, TimeUnit.MILLISECONDS)
                .authenticator(authenticator);

        httpClient = httpClientBuilder.build();

        method = HttpMethod.GET;
    }

    public static String getUserAgent() {
        return userAgent;
    }

    protected CloudApiRequest(String host, String path) {
        this(host, path, null);
    }

    protected CloudApiRequest(String host, String path, Callbacks callbacks) {
        this();
        setHost(host);
        setPath(path);
        setCallbacks(callbacks);
    }

    public CloudApiRequest setCallbacks(Callbacks callbacks) {
        this.callbacks = callbacks;
        return this;
    }

    public void setUnauthorizedListener(OnHttpUnauthorizedListener unauthorizedListener) {
        this.unauthorizedListener = unauthorizedListener;
    }

    public static void setTokenStore(SecurePreferences store) {
        tokenStore = store;
    }

    public void setSessionListener(AuthListener sessionListener) {
        this.sessionListener = sessionListener;
    }

    public static void setLanguageProvider(LanguageResolver languageResolver) {
        languageProvider = languageResolver;
    }

    /**
     * A non-empty bearer token wins unless token auth is disabled. Otherwise the profile's API id
     * and token are sent as headers. With neither, no auth header is added here. For example, a
     * stored token of "" plus a profile yields USER_API_ID and USER_API_TOKEN.
     */
    private void addAuthHeaders(UserProfile profile, Request.Builder builder) {
        String accessToken = getAccessToken();

        if (accessToken != null && accessToken.length() != 0 && !tokenAuthDisabled) {
            builder.header("Authorization", "Bearer " + accessToken);
        } else if (profile != null) {
            builder.header("USER_API_ID", profile.getApiId())
                   .header("USER_API_TOKEN", profile.getApiToken());
        }
    }

    public CloudApiRequest setBasicCredentials(String user, String password) {
        basicUser = user;
        basicPassword = password;
        return this;
    }

    public CloudApiRequest setBody(JSONObject body) {
        this.body = body;
        return this;
    }

    @Override
    public JSONRequest withBody(JSONObject body) {
        return setBody(body);
    }

    public CloudApiRequest setMethod(HttpMethod method) {
        this.method = method;
        return this;
    }

    public void setTokenAuthDisabled(boolean disabled) {
        tokenAuthDisabled = disabled;
    }

    /**
     * The three-argument URL constructor uses the default HTTPS port. The path is used exactly as
     * given.
     */
    public URL buildUrl() throws MalformedURLException {
        return new URL("https", host, path);
    }

    public void setHost(String host) {
        this.host = host;
    }

    /**
     * Only the first call fills originalPath. Later calls change path alone.
     */
    public void setPath(String path) {
        this.path = path;

        if (originalPath == null) {
            originalPath = path;
        }
    }

    public String getOriginalPath() {
        return originalPath;
    }

    public void setOriginalPath(String origPath) {
        this.originalPath = origPath;
    }

    public String getMethodName() {
        return method.toString();
    }

    public UserProfile getUser() {
        return authenticator.user;
    }

    /**
     * Stored in the authenticator, where both addAuthHeaders (through getUser) and authenticate
     * read it.
     */
    public void setUser(UserProfile user) {
        authenticator.setUser(user);
    }

    @Override
    public void execute() {
        // Each call starts a new thread. After cancel, callbacks stay null until setCallbacks is
        // called again, so a re-executed request reports nothing.
        aborted = false;
        new Thread(this).start();
    }

    /**
     * Aborts the request. The callbacks will no longer be invoked!
     */
    public synchronized void cancel() {
        // Clearing callbacks as well means a sendSuccess or sendError that is already waiting on
        // the lock finds nothing to call.
        aborted = true;
        callbacks = null;
    }

    private synchronized boolean isAborted() {
        return aborted;
    }

    /**
     * This request is synchronous. It should be run in the background thread!
     */
    @Override
    public void run() {
        // timer event name built from the original path and the HTTP method
        String evt = String.format(Locale.US, "CloudRequestTime.%s-%s", getOriginalPath(), getMethodName());
        timer.start(evt);

        // Set on every run, so a retry picks up the current language.
        requestBuilder.header("Accept-Language", languageProvider.resolveLanguage());
        requestBuilder.header("User-Agent", getUserAgent());

        // The basic credentials step below replaces any bearer Authorization header set here,
        // because header() overwrites by name.
        addAuthHeaders(getUser(), requestBuilder);

        try {
            requestBuilder.url(this.buildUrl());
        } catch (MalformedURLException e) {
            // These values are logged only; they match what buildUrl's "https" constructor
            // implies.
            final String scheme = "https";
            final int port = 443;
            logger.error("MalformedURLException with args (scheme={}, host={}, port={}, path={})",
                    scheme, host, port, path);
            sendError(e);
            return;
        }

        if (basicUser != null) {
            String basicCredString = Credentials.basic(basicUser, basicPassword);
            requestBuilder.header("Authorization", basicCredString);
        }

        RequestBody requestBody = null;

        // add body payload IF appropriate
        if (method == HttpMethod.PUT || method == HttpMethod.POST) {
            requestBody = RequestBody.create(
                    JSON_MEDIA_TYPE,
                    (body == null) ? "{}" : body.toString()
            );
        } else if (uploadFile != null) {
            requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(
                        fileFieldName,
                        uploadFile.getName(),
                        RequestBody.create(
                                OCTET_STREAM_TYPE,
                                uploadFile
                        )
                ).build();

        }

        requestBuilder.method(method.name(), requestBody);

        logger.debug("sending {}", this);

        // Checked before the network call. A cancel after this point is still honoured, because
        // sendSuccess and sendError check aborted too.
        if (isAborted()) {
            logger.info("request was aborted");
            return;
        }

        Request request = requestBuilder.build();

        Response response;

        // The call blocks until the response headers arrive. Both error paths cancel the timer, so
        // no duration is logged for a failed call.
        try {
            response = httpClient.newCall(request).execute();
        } catch (IOException ioException) {
            logger.error("IOException sending {} to {}: {}",
                    request.method(), request.url(), ioException.getMessage());

            timer.cancel(evt);
            sendError(ioException);
            return;
        } catch (NullPointerException npe) {
            logger.error("NullPointerException sending {} to {}: {}",
                    request.method(), request.url(), npe.getMessage());

            timer.cancel(evt);
            sendError(npe);
            return;
        }

        try {
            // The whole body is read into a string before the status is examined. The finally
            // block closes it on every path.
            String bodyString = response.body().string();

            timer.finish(evt);
            logger.debug("response body: {}", bodyString);

            // A 419 is handled differently depending on the request. With no session listener it
            // is passed on as a success. A request marked "refresh" causes a logout. Otherwise a
            // refresh is requested and the request is retried.
            if (response.code() == 419) { // invalid token
                logger.debug("419 found for request {}", request.url().encodedPath());
                if (sessionListener != null) {
                    // A request whose X-Piper-Authentication-Type header is "refresh" triggers
                    // onLogout instead, and no callback fires.
                    String authNeededForRequest = request.header("X-Piper-Authentication-Type");
                    if (authNeededForRequest == null || !authNeededForRequest.equals("refresh")) {
                        String currentToken = getAccessToken();
                        // Without a current token there is nothing to refresh, so the response is
                        // passed on.
                        if (currentToken != null && !currentToken.isEmpty()) {
                            sessionListener.onRefreshNeeded();
                            // Traced for retryCount 0, 1, 2 and 3, the delay is 2000, 4000, 8000
                            // and 16000 ms. At retryCount 4 the 419 response is delivered to
                            // onSuccess instead.
                            int delay = (2 << retryCount) * 1000;  // exponential back off, starting at 2 seconds
                            logger.debug("path {} delay {}", request.url().encodedPath(), delay);
                            if (retryCount < 4) {
                                scheduleRetry(delay);
                                retryCount++;
                            } else {
                                sendSuccess(response.code(), response.headers(), bodyString);
                            }
                        } else {
                            sendSuccess(response.code(), response.headers(), bodyString);
                        }
                    } else {
                        // On this path neither onSuccess nor onError is called.
                        sessionListener.onLogout();
                    }
                } else {
                    sendSuccess(response.code(), response.headers(), bodyString);
                }
            } else {
                sendSuccess(response.code(), response.headers(), bodyString);
            }
        } catch (IOException ioException) {
            logger.error("IOException reading response body {}: {}", response, ioException.getMessage());
            timer.cancel(evt);
            sendError(ioException);
        } finally {
            // The body is also closed when a retry has been scheduled; the rerun makes a fresh
            // call.
            response.body().close();
        }
    }

    /**
     * The rerun executes run on this same object, reusing its builder, timer and callbacks. By
     * default, shutdown still lets an already scheduled delayed task run.
     */
    private void scheduleRetry(int delay) {
        // A new single-thread executor per retry; it shuts down once the scheduled run completes.
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        executor.schedule(this, delay, TimeUnit.MILLISECONDS);
        executor.shutdown();
    }

    /**
     * Reads the decrypted token, defaulting to "", and records it in the authenticator. The result
     * is null only when no token store is set.
     */
    private String getAccessToken() {
        String accessToken = null;
        if (tokenStore != null) {
            accessToken = tokenStore.getDecryptedString("USER_ACCESS_TOKEN", "");
            authenticator.token = accessToken;
            accessToken = authenticator.token;
        }
        return accessToken;
    }

    /**
     * Synchronized with cancel. The order is: abort check, then callback check, then 401
     * diversion, then retry reset, then header copy and JSON parse.
     */
    private synchronized void sendSuccess(int statusCode, Headers headers, String jsonTxt) {
        if (isAborted()) {
            return;
        }

        if (callbacks == null) {
            logger.debug("sendSuccess: no callback reference");
            return;
        }

        // A 401 is logged to the crash reporter and handed to the listener instead of onSuccess.
        // Without a listener, a 401 reaches onSuccess like any other status.
        if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED && unauthorizedListener != null) {
            String message =
                String.format(Locale.ENGLISH, "401 found on path %s, logging out user", path);
            CrashReporter.log(Log.VERBOSE, "CloudApiRequest", message);
            CrashReporter.logException(new AuthenticatorException(message));
            unauthorizedListener.onUnauthorized(this);
            return;
        }

        if (statusCode == HttpURLConnection.HTTP_OK) {
            retryCount = 0;
        }

        // build the response Data map
        Map<String, String> headerMap = new HashMap<>();
        // OkHttp's Headers.get returns the last value for a name, so only one value per header
        // survives in the map.
        for (String name : headers.names()) {
            headerMap.put(name, headers.get(name));
        }

        // parse the JSON
        JSONObject json = null;
        // An empty body or unparsable JSON gives a null json field, and onSuccess is still called.
        if (jsonTxt.length() > 0) {
            try {
                json = new JSONObject(jsonTxt);
            } catch (JSONException e) {
                logger.error("sendSuccess: Couldn't parse response {}", e.getMessage());
                json = null;
            }
        }

        ApiResponse apiResponse = new ApiResponse(statusCode, headerMap, json);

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
     * Used by the debug log in run. It includes the method, URL and body, or "BAD URL" when the
     * URL cannot be built.
     */
    public String toString() {
        String urlStr;

        try {
            URL url = buildUrl();
            urlStr = String.format(Locale.US, "%s :: %s :: %s", getMethodName(), url, body);
        } catch (MalformedURLException e) {
            urlStr = String.format(Locale.US, "%s :: BAD URL :: %s", getMethodName(), body);
        }

        return urlStr;
    }

    /**
     * OkHttp calls authenticate when a response asks for authentication. Returning null gives up
     * and lets that response through.
     */
    private static class CredentialAuthenticator implements Authenticator {
        private UserProfile user;
        private String token;

        public void setUser(UserProfile user) {
            this.user = user;
        }

        @Override
        public Request authenticate(Route route, Response response) {
            if (user == null) {
                return null;
            }

            logger.debug("Authenticating for response: {}", response);
            logger.debug("Challenges: {}", response.challenges());

            // Built from the same API id and token that addAuthHeaders can send as headers.
            String credential = Credentials.basic(user.getApiId(), user.getApiToken());

            // Don't retry if previous authentication attempt failed (basic auth incorrect)
            if (credential.equals(response.request().header("Authorization"))) {
                return null;
            }

            // Copies the failed request and only replaces its Authorization header.
            return response.request().newBuilder()
                    .header("Authorization", credential)
                    .build();
        }
    }
}
