/*
 * Receives a butler's connection result, where 0 means connected.
 */
package com.evvovio.piper.transport.butler;

public interface ButlerConnectListener {
  void onConnectResult(int connectResult);
}
