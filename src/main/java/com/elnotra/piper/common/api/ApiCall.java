/*
 * Runs one OkHttp request asynchronously and delivers its parsed result or its error on a
 * Handler's thread. setFinishedListener starts the first attempt on a clone of the prepared Call.
 * OkHttp then calls onFailure or onResponse: a 200 body is parsed, other codes become an
 * HttpStatusException, and status 419 asks the AuthListener for a token refresh and schedules a
 * delayed retry. cancel clears the listener, cancels the template call and the in-flight clone,
 * and removes any pending retry; results posted after that find no listener and are dropped.
 */
package com.elnotra.piper.common.api;

import android.accounts.AuthenticatorException;
import android.os.Handler;
import android.util.Log;

import com.evvovio.piper.logging.CrashReporter;
import com.evvovio.piper.api.ApiRequest;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ApiCall<T> implements ApiRequest<T>, Callback {

    private static final Logger LOG = LoggerFactory.getLogger(ApiClient.class);

    /**
     * Turns a successful response into the result type; it runs on OkHttp's callback thread,
     * before delivery is posted.
     */
    interface ResponseParser<P> {
        P parse(Response response);
    }

    /**
     * Captures the listener, error and result when the result is posted, so the Handler thread
     * sees the values as they were when the response arrived.
     */
    private static class Deliver<Y> implements Runnable {
        private Y result;
        private IOException error;
        private RequestFinishedListener<Y> listener;

        Deliver(RequestFinishedListener<Y> listener, IOException error, Y result) {
            this.listener = listener;
            this.error = error;
            this.result = result;
        }

        /**
         * A null listener, as after cancel, drops the result silently.
         */
        @Override
        public void run() {
            if (listener != null) {
                listener.onFinished(error, result);
            }
        }
    }

    private final ResponseParser<T> parser;
    private ApiRequest.RequestFinishedListener<T> listener;

    /**
     * Template call that is never enqueued itself; each attempt enqueues a fresh clone, because an
     * OkHttp Call can run only once.
     */
    private Call call;
    /**
     * These fields are volatile because retries and OkHttp callbacks write them on other threads
     * while cancel reads them.
     */
    private volatile Call activeCall;
    private volatile Runnable retryRunnable;
    private Handler handler;
    private AuthListener authListener;

    private boolean skipAuthHandling = false;

    private int statusCode;
    /**
     * Counts consecutive 419 retries and is reset to 0 on a 200.
     */
    private int retryCount = 0;

    ApiCall(Request request, ResponseParser<T> parser, OkHttpClient httpClient, Handler handler) {
        this.parser = parser;
        this.handler = handler;

        this.call = httpClient.newCall(request);
    }

    @Override
    public void setFinishedListener(ApiRequest.RequestFinishedListener<T> listener) {
        this.listener = listener;
        // Calling this is what sends the request, so setAuthListener and setSkipAuthHandling must
        // be called before it.
        activeCall = call.clone();
        activeCall.enqueue(ApiCall.this);
    }

    private void scheduleRetry(int delay) {
        retryRunnable = new Runnable() {
            @Override
            public void run() {
                activeCall = call.clone();
                activeCall.enqueue(ApiCall.this);
            }
        };
        // The runnable is kept so that cancel can remove it before it fires.
        handler.postDelayed(retryRunnable, delay);
    }

    @Override
    public void cancel() {
        listener = null;
        // Cancelling the template does not stop its clones, so the pending retry is also removed
        // and the in-flight clone is cancelled.
        call.cancel();
        Runnable retry = retryRunnable;
        if (retry != null) {
            handler.removeCallbacks(retry);
        }
        Call active = activeCall;
        if (active != null) {
            active.cancel();
        }
    }

    @Override
    public int getResponseCode() {
        // Returns the last HTTP status code.
        return statusCode;
    }

    public void setAuthListener(AuthListener authListener) {
        this.authListener = authListener;
    }

    private void postResult(IOException error, T result) {
        // The listener is read now, so if cancel ran earlier, Deliver receives null and drops the
        // result.
        handler.post(new Deliver<T>(listener, error, result));
    }

    @Override
    public void onFailure(Call call, IOException error) {
        postResult(error, null);
    }

    @Override
    public void onResponse(Call call, Response response) {
        // The status is stored before branching, so getResponseCode reports it even when a retry
        // follows.
        statusCode = response.code();
        if (statusCode == HttpURLConnection.HTTP_OK) {
            retryCount = 0;
            // parse runs on the OkHttp callback thread, and only its result is posted to the
            // Handler.
            postResult(null, parser.parse(response));
        } else {
            switch (statusCode) {
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                {
                    // setSkipAuthHandling(true) suppresses the logout, but the 401 is still logged
                    // and delivered as an error below.
                    if (authListener != null && !skipAuthHandling) {
                        authListener.onLogout();
                    }
                    Request request = call.request();
                    if (request != null) {
                        HttpUrl url = request.url();
                        if (url != null) {
                            String message = String.format(Locale.ENGLISH, "401 found on path %s, logging out user", url.toString());
                            CrashReporter.log(Log.VERBOSE, "CloudServiceRequest", message);
                            CrashReporter.logException(new AuthenticatorException(message));
                        }
                    }
                    break;
                }
                // Status 419 acts only when an AuthListener is set and auth handling is not
                // skipped; otherwise it falls through to the error delivery.
                case 419:
                {
                    Request request = call.request();
                    if (request != null && authListener != null && !skipAuthHandling) {

                        LOG.debug("419 found for request {}", request.url().encodedPath());

                        // log out if we get an error on a refresh request
                        String authType = request.header("X-Piper-Authentication-Type");
                        // A refresh request that itself gets 419 cannot be fixed by another
                        // refresh, so it logs out and then delivers the error.
                        if (authType != null && authType.equals("refresh")) {
                            String message = "419 found on refresh request. Logging out";
                            CrashReporter.log(Log.VERBOSE, "CloudServiceRequest", message);
                            CrashReporter.logException(new AuthenticatorException(message));
                            authListener.onLogout();
                            break;
                        } else {
                            // it's time to refresh our auth
                            authListener.onRefreshNeeded();

                            // retry up to 4 times, doubling the delay from 2 seconds
                            int retryDelay = (2 << retryCount) * 1000;
                            // The refresh is requested on every 419, even after retries run out.
                            // The delay doubles: retryCount 0 gives 2000 ms, 1 gives 4000, 2 gives
                            // 8000 and 3 gives 16000; at 4 no retry is scheduled and the error is
                            // delivered.
                            if (retryCount < 4) {
                                scheduleRetry(retryDelay);
                                retryCount ++;
                                // The body is closed here because the early return skips the close
                                // at the end.
                                response.body().close();
                                return;
                            }
                        }
                    }
                    break;
                }
            }

            // Every non-200 code without a scheduled retry reaches the listener as this error.
            HttpStatusException error = new HttpStatusException();
            error.setStatusCode(statusCode);

            postResult(error, null);
        }

        // This close is reached on both the 200 path and the error paths; on 200 the parser has
        // already read the body.
        response.body().close();
    }

    public void setSkipAuthHandling(boolean skipAuthHandling) {
        this.skipAuthHandling = skipAuthHandling;
    }
}
