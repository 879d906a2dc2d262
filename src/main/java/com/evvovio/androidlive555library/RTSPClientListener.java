/*
 * Receives RTSPClient events: first frame, stop, error codes and gaps.
 */
package com.evvovio.androidlive555library;

public interface RTSPClientListener {
    void onRTSPClientPlay();
    void onRTSPClientStop();
    void onRTSPClientError(int error);
    void onRTSPClientGap(long gapInMicroSec);
}
