package com.evvovio.piper.api;

/**
 * Contract for constructing, mutating, invoking and listening to a arbitrary request.
 */
public interface ApiRequest<T> {
    void setFinishedListener(RequestFinishedListener<T> finishedListener);

    /**
     * Runs the request. Completion is reported through the finished listener.
     */
    void execute3();

    int getRetryCount();

    public interface RequestFinishedListener<T> {
        /**
         * Receives either a non-null error or the data.
         */
        void onFinished(Exception error, T data);
    }
}
