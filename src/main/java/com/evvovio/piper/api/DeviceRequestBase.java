/*
 * Works the same way as CloudRequestBase, but wraps a DeviceApiRequest and receives DeviceResponse
 * objects. setFinishedListener wires the callbacks and executes the request, and cancel drops the
 * listener. Success or failure is delivered once, either directly or posted to an optional
 * Handler.
 */
package com.evvovio.piper.api;

import android.os.Handler;

public abstract class DeviceRequestBase<T> implements ApiRequest<T>, DeviceApiRequest.Callbacks {
    private RequestFinishedListener<T> listener;
    private Handler handler;
    /**
     * 0 until onSuccess stores the status code; onError leaves it unchanged.
     */
    private int responseCode = 0;
    private DeviceApiRequest request;

    protected DeviceRequestBase(DeviceApiRequest request) {
        this.request = request;
    }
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
    public void onSuccess(DeviceResponse response) {
        // Stored before the isOk check, so a rejected status is readable alongside the "Response
        // not OK" exception.
        responseCode = response.getStatusCode();
        if(response.isOk()){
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
        // Without a handler the listener runs on the callback's own thread.
        if(handler == null){
            if(listener != null)
                listener.onFinished(exception, value);
        } else {
            // The null check runs when the Runnable executes, so a cancel after posting still
            // stops delivery.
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
     * Invoked only for responses that pass isOk.
     */
    protected abstract T parseResponse(DeviceResponse response);

    public static class VoidDeviceRequest extends DeviceRequestBase<Void> {
        @Override
        protected Void parseResponse(DeviceResponse response) {
            return parseVoid(response);
        }

        public VoidDeviceRequest(DeviceApiRequest request) {
            super(request);
        }

        protected Void parseVoid(DeviceResponse response){
            // Void requests report success only through a null exception.
            return null;
        }
    }
}
