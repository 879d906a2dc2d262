/*
 * Callback through which a data set reports each refresh outcome: no change, changes found or
 * failure.
 */
package com.evvovio.piper.data;

public interface DataSetListener {

    enum RefreshResult {
        NO_CHANGE,
        CHANGES_FOUND,
        FAILURE
    }

    void onRefreshResult(DataSet<?> dataSet, RefreshResult result);
}
