package com.evvovio.piper.data;

public interface DataSet<T> {

    void addListener(DataSetListener listener);

    void removeListener(DataSetListener listener);

    void reset();

    /**
     * Drops listeners and cached state held by the set.
     */
    void release();

    boolean refreshIfNeeded();

    /**
     * Requests a refresh of the data set. Whether a request is actually made depends on the data set's
     * implementation.
     */
    boolean refresh();
}
