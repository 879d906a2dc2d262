/*
 * Butler settings passed between callers and ButlerService: the relay host, user credentials and
 * TLS flag, added to TransportSpec's ports, timeout and state. Callers build one from a device id
 * hash and fill in the fields. The service builds one from a running Butler to broadcast a
 * snapshot of it.
 */
package com.evvovio.piper.transport.butler;

import com.evvovio.piper.transport.TransportSpec;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ButlerSpec extends TransportSpec implements Serializable {

  private static final Logger LOG = LoggerFactory.getLogger(ButlerSpec.class);

  /**
   * The snapshot constructor does not copy this from the butler, so a snapshot reports true unless
   * it is set afterwards.
   */
  public boolean useTls = true;
  public String userApiId;
  public String userApiToken;
  public String relayHost;

  /**
   * Snapshot of a live butler: ports come from getChannelPorts, so they are all 0 after start has
   * returned; timeoutMs keeps its 300000 ms default.
   */
  protected ButlerSpec(Butler butler) {
    super(butler.getDeviceIdHash());
    this.relayHost = butler.getRelayHost();
    this.ports = butler.getChannelPorts();
    this.state = butler.getState();
    this.userApiId = butler.getUserApiId();
    this.userApiToken = butler.getUserApiToken();
  }

  public ButlerSpec(String deviceIdHash) {
    super(deviceIdHash);
  }

  /**
   * Compares state, all three ports, relayHost, userApiId and userApiToken, with nulls treated as
   * equal only to null. The device id hash, useTls and timeoutMs are ignored. hashCode is not overridden, so
   * these objects do not work reliably as hash keys.
   */
  @Override
  public boolean equals(Object otherObject) {
    boolean equals = false;
    if (otherObject instanceof ButlerSpec) {
      ButlerSpec other = ((ButlerSpec) otherObject);
      // The states must match first; the checks then stop at the first differing field and log it,
      // keeping the token's value out of the log.
      if (this.state == other.state) {
        if (this.ports[0] != other.ports[0]) {
          LOG.debug("{} != {}", this.ports[0], other.ports[0]);
        } else if (this.ports[1] != other.ports[1]) {
          LOG.debug("{} != {}", this.ports[1], other.ports[1]);
        } else if (this.ports[2] != other.ports[2]) {
          LOG.debug("{} != {}", this.ports[2], other.ports[2]);
        } else if ((this.relayHost != null && !this.relayHost.equals(other.relayHost)) ||
                    (this.relayHost == null && other.relayHost != null)) {
          LOG.debug("{} != {}", this.relayHost, other.relayHost);
        } else if ((this.userApiId != null && !this.userApiId.equals(other.userApiId)) ||
                    (this.userApiId == null && other.userApiId != null)) {
          LOG.debug("{} != {}", this.userApiId, other.userApiId);
        } else if ((this.userApiToken != null && !this.userApiToken.equals(other.userApiToken)) ||
                    (this.userApiToken == null && other.userApiToken != null)) {
          LOG.debug("userApiToken differs");
        } else {
          equals = true;
        }
      }
    }
    return equals;
  }


}
