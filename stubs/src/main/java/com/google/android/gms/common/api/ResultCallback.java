// Stand-in for the Google Play services SDK, which no registry reachable here serves.
package com.google.android.gms.common.api;

/**
 * Stand-in for the Play services result callback.
 */
public interface ResultCallback<R> {

    void onResult(R result);
}
