/*
 * Serializable holder of one device's transport settings, so it can travel in Intent extras;
 * toString gives, for example, ButlerSpec:h:READY[0,0,0].
 */
package com.evvovio.piper.transport;

import com.evvovio.piper.transport.butler.Butler;

import java.io.Serializable;

abstract public class TransportSpec implements Serializable {
  /**
   * Three slots in control, AV, two-way order; 0 means no port has been chosen yet.
   */
  public int[] ports;
  public String deviceIdHash;
  public long timeoutMs = 5 * 60 * 1000; // default 5 minutes
  /**
   * Stays null unless set, as it is when a spec is built from a running Butler.
   */
  public Butler.ButlerState state = null;

  public TransportSpec(String deviceIdHash) {
    this.deviceIdHash = deviceIdHash;
    this.ports = new int[] { 0, 0, 0 };
  }

  @Override
  public String toString() {
    return new StringBuilder()
        .append(getClass().getSimpleName())
        .append(":")
        .append(deviceIdHash)
        .append(":")
        .append(state)
        .append("[")
        .append(this.ports[0])
        .append(",")
        .append(this.ports[1])
        .append(",")
        .append(this.ports[2])
        .append("]")
        .toString();
  }
}
