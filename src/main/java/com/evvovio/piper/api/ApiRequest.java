package com.evvovio.piper.api;

/**
 * Contract for constructing, mutating, invoking and listening to a arbitrary request.
 */
public interface ApiRequest<T> {
    void setFinishedListener(RequestFinishedListener<T> finishedListener);

    /**
     * Cancels the request. No result is reported afterwards.
     */
    void cancel();

    int getResponseCode();

    public interface RequestFinishedListener<T> {
        /**
         * Receives either a non-null error or the data.
         */
        void onFinished(Exception error, T data);
    }
}
