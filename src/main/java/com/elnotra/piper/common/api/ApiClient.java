/*
 * Builds and sends the app's HTTP API requests and keeps the access and refresh tokens they need.
 * An interceptor adds a Bearer header, taken from the encrypted preferences, to each request that
 * carries no authentication-type header. authenticate sends a refresh-token request when a refresh
 * token is held, and otherwise a basic-auth token request. TokenResponseParser stores the tokens
 * it parses in the fields and in the encrypted preferences. As the AuthListener of its calls, this
 * class clears tokens and opens login on logout, and starts a refresh when one is requested.
 */
package com.elnotra.piper.common.api;

import android.os.Handler;
import android.support.annotation.NonNull;

import com.evvovio.piper.AppSessionManager;
import com.evvovio.piper.logging.CrashReporter;
import com.evvovio.piper.api.ApiRequest;
import com.evvovio.piper.util.LanguageResolver;
import com.elnotra.piper.common.securestore.CryptoException;
import com.elnotra.piper.common.securestore.SecurePreferences;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApiClient implements AuthListener  {

    private final Logger log = LoggerFactory.getLogger(ApiClient.class);

    public static class TokenPair {
        public String accessToken;
        public String refreshToken;
    }

    public interface TokenCallback extends ApiRequest.RequestFinishedListener<TokenPair> {}

    /**
     * Tokens are stored on the OkHttp callback thread before the result is posted, so the fields
     * and preferences already hold them when the callback runs. A missing key becomes an empty
     * string, not null.
     */
    private class TokenResponseParser implements ApiCall.ResponseParser<TokenPair> {
        @Override
        public TokenPair parse(Response response) {
            JSONObject json = new JsonResponseParser().parse(response);

            TokenPair tokens = new TokenPair();
            tokens.accessToken = json.optString("token", "");
            tokens.refreshToken = json.optString("refresh", "");

            storeTokens(tokens);

            return tokens;
        }
    }

    private class JsonResponseParser implements ApiCall.ResponseParser<JSONObject> {
        @Override
        public JSONObject parse(Response response) {
            try {
                // string() reads the whole body into memory; the finally block closes the body
                // whether parsing succeeds or fails.
                return new JSONObject(response.body().string());
            } catch (JSONException e) {
                // the parser interface declares no exceptions, so the IOException is thrown unchecked
                throw rethrowUnchecked(new WrappedIoException(e));
            } catch (IOException e) {
                throw rethrowUnchecked(e);
            } finally {
                response.body().close();
            }
        }

        @SuppressWarnings("unchecked")
        private <E extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws E {
            throw (E) thrown;
        }
    }

    private static LanguageResolver emptyList = new LanguageResolver(new String[]{});

    /**
     * A single client, so every call from this instance shares the interceptor and timeouts.
     */
    private final OkHttpClient httpClient;

    private SecurePreferences prefs;

    private final Handler handler;
    private final AppSessionManager config;

    private final String apiVersion;

    private String accessToken;
    private String refreshToken;
    private String accountUuid;

    private ApiCall<TokenPair> activeCall;

    public ApiClient(AppSessionManager config, SecurePreferences prefs) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        applyTimeouts(builder);
        builder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();

                // we definitely don't want to put an access token header on an auth request
                String tokenTypeHeader = request.header("X-Piper-Authentication-Type");
                // Token requests carry this header and set their own Authorization, so they must
                // not receive the stored access token.
                if (tokenTypeHeader == null || tokenTypeHeader.length() == 0) {
                    // don't set auth header if we don't have a valid token
                    String authToken = ApiClient.this.prefs.getDecryptedString("USER_ACCESS_TOKEN", "");
                    // The token is read from preferences on every request, so a token written by
                    // storeTokens is used by the next request.
                    if (authToken != null && authToken.length() > 0) {
                        String authValue = "Bearer " + authToken;
                        // header() replaces any existing Authorization value, so this value
                        // overrides the one fetchBundles sets.
                        request = request.newBuilder().header("Authorization", authValue).build();
                    }
                }

                return chain.proceed(request);
            }
        }).build();

        httpClient = builder.build();

        this.prefs = prefs;
        handler = new Handler();
        this.config = config;

        apiVersion = "v3";

        // Tokens are loaded from preferences once, here; afterwards only storeTokens and
        // clearTokens change the fields.
        accessToken = this.prefs.getDecryptedString("USER_ACCESS_TOKEN", "");
        refreshToken = this.prefs.getDecryptedString("USER_REFRESH_TOKEN", "");
        accountUuid = getAccountUuid();
    }

    public ApiRequest fetchBundles(ApiRequest.RequestFinishedListener<JSONObject> listener) {
        // buildUrl inserts the account uuid, so an empty uuid produces the path /bundles/.
        Request request = new Request.Builder()
            .header("Authorization", "Bearer " + getAccessToken())
            .url(buildUrl("/bundles/{account.uuid}"))
            .build();
        ApiCall<JSONObject> call = new ApiCall<>(request, new JsonResponseParser(), httpClient, handler);
        call.setAuthListener(this);
        call.setFinishedListener(listener);
        return call;
    }

    public ApiRequest authenticate(TokenCallback callback) {
        return authenticate(callback, false);
    }

    public ApiRequest authenticate(TokenCallback callback, boolean skipAuthHandling) {
        String refreshToken = getRefreshToken();
        // With no refresh token, this falls back to the stored API id and token using basic auth.
        if (refreshToken == null || refreshToken.isEmpty()) {
            return requestToken(prefs.getDecryptedString("USER_API_ID", ""),
                prefs.getDecryptedString("USER_API_TOKEN", ""), callback);
        } else {
            Request request = new Request.Builder()
                .header("Authorization", "Bearer " + getRefreshToken())
                .header("X-Piper-Authentication-Type", "refresh")
                .url(buildUrl("/auth/token"))
                .build();
            ApiCall<TokenPair> call = new ApiCall<>(request, new TokenResponseParser(), httpClient, handler);
            call.setAuthListener(this);
            // With skip set, a 401 or 419 on the refresh request is reported to the callback
            // without logging out.
            call.setSkipAuthHandling(skipAuthHandling);
            call.setFinishedListener(callback);
            // Only the latest token call is kept here.
            activeCall = call;
            return activeCall;
        }
    }

    public ApiRequest requestToken(String id, String token, ApiRequest.RequestFinishedListener cb) {
        // look into securepreferences if we don't get any credentials
        if ((id == null || id.isEmpty()) && (token == null || token.isEmpty())) {
            // Stored credentials are used only when both arguments are empty; if either one is
            // given, both are used as passed.
            id = prefs.getDecryptedString("USER_API_ID", "");
            token = prefs.getDecryptedString("USER_API_TOKEN", "");
        }

        Request request = new Request.Builder()
            .header("Authorization", Credentials.basic(id, token))
            .header("X-Piper-Authentication-Type", "user")
            .header("Content-Type", "application/json")
            .url(buildUrl("/auth/token"))
            .build();
        ApiCall<TokenPair> call = new ApiCall<>(request, new TokenResponseParser(), httpClient, handler);
        // No AuthListener is set, so a 401 or 419 on this request is only delivered as an error.
        call.setFinishedListener(cb);
        activeCall = call;
        return activeCall;
    }

    private void storeTokens(@NonNull TokenPair tokens) {
        // The uuid is parsed before any field changes, so a token that is not a JWT leaves the
        // fields untouched. For example, the parser's empty default "" splits into one part and
        // throws JwtException.
        if (tokens.accessToken != null) {
            try {
                String authToken = tokens.accessToken;
                JwtParser parser = new JwtParser(authToken);
                setAccountUuid(parser.getAccountUuid());

                accessToken = tokens.accessToken;
                refreshToken = tokens.refreshToken;

                log.debug("authToken updated");
                log.debug("refreshToken updated");
            } catch (JwtException e) {
                // if we can't parse the token as a JWT, it isn't valid
                CrashReporter.logException(e);
                return;
            }

            // The fields are updated first, so the in-memory tokens stay set even if this write
            // fails.
            try {
                prefs.edit()
                    .putString("USER_ACCESS_TOKEN", tokens.accessToken)
                    .putString("USER_REFRESH_TOKEN", tokens.refreshToken)
                    .putString("USER_UUID", accountUuid)
                    .apply();
            } catch (Exception e) {
                // notify the session manager and try storing once more
                CrashReporter.logException(e);
                // On failure, the session manager is notified and the same values are written
                // again; a CryptoException on that second write is only reported.
                saveTokens(tokens);
            }
        }
    }

    private void saveTokens(@NonNull TokenPair tokens) {
        notifyConfigChanged();

        config.onSecurePreferencesChanged();

        try {
            prefs.edit()
                .putString("USER_ACCESS_TOKEN", tokens.accessToken)
                .putString("USER_REFRESH_TOKEN", tokens.refreshToken)
                .putString("USER_UUID", accountUuid)
                .apply();
        } catch (CryptoException e) {
            CrashReporter.logException(e);
        }
    }

    private HttpUrl buildUrl(String path) {
        if (path == null) {
            path = "";
        }
        path = path.replace("{account.uuid}", getAccountUuid());
        return HttpUrl.parse("https://" + config.getNxtUrl() + "/" + apiVersion + path);
    }

    private String getRefreshToken() {
        return refreshToken;
    }

    public void clearTokens() {
        refreshToken = null;
        accessToken = null;
        try {
            prefs.edit()
                .putString("USER_ACCESS_TOKEN", "")
                .putString("USER_REFRESH_TOKEN", "")
                .putString("USER_UUID", "")
                .apply();
        } catch (Exception e) {
            // a failure to clear the stored tokens is only reported
            CrashReporter.logException(e);
        }
    }

    private String getAccountUuid() {
        // The uuid is loaded from preferences only while the field is null; once set, later
        // preference changes are not read again.
        if (accountUuid == null) {
            accountUuid = prefs.getDecryptedString("USER_UUID", "");
        }
        return accountUuid;
    }

    private void setAccountUuid(String uuid) {
        accountUuid = uuid;
    }

    private String getAccessToken() {
        return accessToken;
    }

    @Override
    public void onLogout() {
        clearTokens();
        getConfig().goToLogin();
    }

    @Override
    public void onRefreshNeeded() {
        // With a null callback, TokenResponseParser still stores the refreshed tokens, and Deliver
        // drops the result.
        authenticate(null);
    }

    private void applyTimeouts(OkHttpClient.Builder builder) {
        // Connect timeout is 15 s, and write and read timeouts are 30 s each, for every request.
        builder.connectTimeout(15, TimeUnit.SECONDS)
               .writeTimeout(30, TimeUnit.SECONDS)
               .readTimeout(30, TimeUnit.SECONDS);
    }

    public AppSessionManager getConfig() {
        return config;
    }

    private void notifyConfigChanged() {
        config.onSecurePreferencesChanged();
    }

    public void setPrefs(SecurePreferences prefs) {
        // Replaces the store used by the interceptor and by later token writes; token fields
        // already loaded are not reloaded.
        this.prefs = prefs;
    }
}
