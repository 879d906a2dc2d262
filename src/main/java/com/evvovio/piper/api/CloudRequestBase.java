/*
 * Adapts a CloudApiRequest into a typed ApiRequest. Setting the finished listener registers this
 * object as the request's callbacks and starts the request. The request's success or error
 * callback then becomes one listener call that carries either an exception or a parsed value.
 * Status codes that fail isOk become an exception; OK responses go through the subclass's
 * parseResponse. The three nested subclasses return the data as a JSON object, as a JSON array, or
 * as nothing.
 */
package com.evvovio.piper.api;

import android.os.Handler;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class CloudRequestBase<T> implements ApiRequest<T>, CloudApiRequest.Callbacks {
    /**
     * Cleared by cancel; deliver reads it at call time, so results that arrive later are dropped.
     */
    private RequestFinishedListener<T> listener;
    /**
     * When null, deliver calls the listener directly on whichever thread invoked onSuccess or
     * onError.
     */
    private Handler handler;
    /**
     * Stays 0 until onSuccess records a status; onError never changes it.
     */
    private int responseCode = 0;
    private CloudApiRequest request;

    protected CloudRequestBase(CloudApiRequest request) {
        this.request = request;
    }
    /**
     * Returns this for chaining. Set the handler before setFinishedListener, because that call
     * starts the request, and a result that arrives earlier goes straight to the listener.
     */
    public ApiRequest<T> withHandler(Handler handler){
        this.handler = handler;
        return this;
    }

    @Override
    public void setFinishedListener(RequestFinishedListener<T> listener) {
        this.listener = listener;
        request.setCallbacks(this);
        request.execute();
    }
    @Override
    public void cancel()
    {
        request.cancel();
        listener = null;
    }

    @Override
    public int getResponseCode() {
        return responseCode;
    }

    @Override
    public void onSuccess(ApiResponse response) {
        // Recorded before the isOk check, so a rejected status can still be read through
        // getResponseCode.
        responseCode = response.getStatusCode();
        if(response.isOk()){
            // Parsing runs on the callback thread; only the finished value is posted to the
            // handler.
            deliver(null, parseResponse(response));
        } else {
            deliver(new Exception("Response not OK"), null);
        }
    }

    @Override
    public void onError(Exception e) {
        deliver(e, null);
    }

    protected void deliver(final Exception exception, final T value){
        if(handler == null){
            if(listener != null)
                listener.onFinished(exception, value);
        } else {
            // The listener is read inside the Runnable, so a cancel between posting and running
            // still suppresses the call.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if(listener != null)
                        listener.onFinished(exception, value);
                }
            });
        }
    }

    /**
     * Called only when the response's isOk is true.
     */
    protected abstract T parseResponse(ApiResponse response);

    public static class JsonCloudRequest extends CloudRequestBase<JSONObject> {
        @Override
        protected JSONObject parseResponse(ApiResponse response) {
            return parseJson(response);
        }

        public JsonCloudRequest(CloudApiRequest request) {
            super(request);
        }

        protected JSONObject parseJson(ApiResponse response){
            return response.getData();
        }
    }

    public static class JsonArrayCloudRequest extends CloudRequestBase<JSONArray> {

        @Override
        protected JSONArray parseResponse(ApiResponse response) {
            return parseJsonArray(response);
        }

        public JsonArrayCloudRequest(CloudApiRequest request) {
            super(request);
        }

        protected JSONArray parseJsonArray(ApiResponse response){
            return response.getDataArray();
        }
    }

    public static class VoidCloudRequest extends CloudRequestBase<Void> {
        @Override
        protected Void parseResponse(ApiResponse response) {
            return parseVoid(response);
        }

        public VoidCloudRequest(CloudApiRequest request) {
            super(request);
        }

        /**
         * Always null, so a void request signals success only through a null exception.
         */
        protected Void parseVoid(ApiResponse response){
            return null;
        }
    }
}
