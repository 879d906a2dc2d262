/*
 * Wraps one native relay connection for a device and tracks its lifecycle in ButlerState. The
 * constructor copies settings from a ButlerSpec and fixes three channel ports. start runs the
 * native connection on the calling thread until it ends, and the native side reports back through
 * onConnect and setButlerHandle. pause schedules an idle stop on a private HandlerThread after the
 * spec's timeout, and resume cancels it. stop quits that thread and asks the native side to stop
 * through the stored handle. State access is synchronized because it changes from the native
 * callback, the handler thread and callers.
 */
package com.evvovio.piper.transport.butler;

import android.os.Handler;
import android.os.HandlerThread;

import com.evvovio.piper.logging.LogConfigurator;
import com.evvovio.piper.logging.PerformanceTimer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Butler {
  private static final Logger LOG = LoggerFactory.getLogger(Butler.class);

  static {
    // Loads both native libraries once, when the class is first used, before any native method can
    // run.
    System.loadLibrary("websockets");
    System.loadLibrary("butler");
  }

  private ButlerState state;

  public enum ButlerState {
    UNINITIALIZED,
    STARTING,
    RESUMING,
    READY,
    PAUSED,
    STOPPED
  }


  private String deviceIdHash;


  private ButlerConnectListener connectListener;
  /**
   * The address of the relay server to which this butler will connect.
   */
  private String relayHost;

  private boolean useTls;

  /*
   * userApi stuff
   */
  private String userApiId;
  private String userApiToken;

  private long butlerHandle; // the handle to the native butler, passed to stopNative
  private ButlerChannel[] channels; // the control, AV and two-way channels

  private HandlerThread handlerThread;
  private Handler handler;

  private PerformanceTimer timer;

  private String caCertPath;

  private long pauseTimeout = 5 * 60 * 1000; // default - 5 minutes

  private String proxyHost;
  private int proxyPort;

  public void setCaCertPath(String caCertPath) {
    LOG.debug("setting caCertPath to {}", caCertPath);
    this.caCertPath = caCertPath;
  }

  protected Butler(ButlerSpec spec) {
    setState(ButlerState.UNINITIALIZED);
    deviceIdHash = spec.deviceIdHash;
    relayHost = spec.relayHost;
    useTls = spec.useTls;

    userApiId = spec.userApiId;
    userApiToken = spec.userApiToken;

    channels = new ButlerChannel[3];
    // A port of 0 in the spec means choose one, and randomPort then gives a value in 20000..59999.
    channels[0] = new ButlerChannel("Control", spec.ports[0] == 0 ? Butler.randomPort() : spec.ports[0]);
    channels[1] = new ButlerChannel("AV", spec.ports[1] == 0 ? Butler.randomPort() : spec.ports[1]);
    channels[2] = new ButlerChannel("TwoWay", spec.ports[2] == 0 ? Butler.randomPort() : spec.ports[2]);
    pauseTimeout = spec.timeoutMs;

    startHandlerThread();
    timer = new PerformanceTimer(LOG);
  }

  /**
   * The handler runs idleStopTask on this thread, so timed stops never run on the caller's thread.
   */
  private void startHandlerThread() {
    handlerThread = new HandlerThread("mStopButlerHandlerThread");
    handlerThread.start();
    handler = new Handler(handlerThread.getLooper());
  }

  public String getDeviceIdHash() {
    return deviceIdHash;
  }

  public synchronized ButlerState getState() {
    return state;
  }

  protected synchronized void setState(ButlerState state) {
    this.state = state;
  }

  /**
   * Returned in control, AV, two-way order, the same order as the spec's ports array.
   */
  public int[] getChannelPorts() {
    return new int[] { channels[0].port, channels[1].port, channels[2].port };
  }

  /**
   * Math.random() is in [0, 1), so the result is in 20000..59999; for example 0.5 * 40000 = 20000,
   * plus 20000 gives 40000.
   */
  public static int randomPort() {
    return new Double(Math.random() * (60000 - 20000)).intValue() + 20000;
  }

  private native int startNative(int avPort, int twoWayPort, int controlPort,
                                 String userApiId, String userApiToken,
                                 String deviceIdHash, String relayHost, String caCertPath,
                                 String proxyHost, int proxyPort);

  private native int stopNative(long handle);

  public void setConnectListener(ButlerConnectListener connectListener) {
    this.connectListener = connectListener;
  }

  protected int start() {
    // stop quits and clears the handler thread, so a later start needs a new one.
    if (handlerThread == null) {
      startHandlerThread();
    }
    LogConfigurator.setDevice(deviceIdHash);

    // {@link onConnect} sets state to READY.
    timer.start("SecuringConnectionTime.butler");
    // The native signature takes AV, two-way, then control, which differs from the channels array
    // order. This call returns only when the connection ends; success is reported earlier through
    // onConnect.
    int result = startNative(channels[1].port, channels[2].port, channels[0].port,
        userApiId, userApiToken,
        deviceIdHash, relayHost, caCertPath,
        proxyHost, proxyPort);
    // Once the native call has returned, the connection is over: the state becomes STOPPED and the
    // ports are zeroed, so a ButlerSpec built afterwards reports 0 ports.
    setState(ButlerState.STOPPED);

    for (ButlerChannel ch : channels) {
      ch.port = 0;
    }
    return result;
  }

  protected int stop() {
    if (handlerThread != null) {
      handlerThread.quit();
      handlerThread = null;
    }
    // butlerHandle stays 0 until the native side calls setButlerHandle; without a handle there is
    // nothing to stop, so -1 is returned.
    if (this.butlerHandle == 0L) {
      return -1;
    } else {
      cancelPendingStop();
      stopNative(butlerHandle);
      return 0;
    }
  }

  /**
   * Posted by pause; it runs on the handler thread after pauseTimeout and stops the whole butler.
   */
  private Runnable idleStopTask = new Runnable() {
    @Override
    public void run() {
      LOG.info("{}ms since last pause; stopping butler.", pauseTimeout);
      stop();
    }
  };

  protected int pause() {
    // Only a READY butler can be paused; -1 tells the caller nothing was scheduled.
    if (getState() != ButlerState.READY) {
      LOG.debug("cannot pause butler if it is not in READY state");
      return -1;
    }
    // Removing any earlier idle stop first keeps at most one pending; with the default timeout the
    // stop runs 300000 ms after the latest pause.
    cancelPendingStop();
    handler.postDelayed(idleStopTask, pauseTimeout);
    setState(ButlerState.PAUSED);
    return 0;
  }

  protected void cancelPendingStop() {
    handler.removeCallbacks(idleStopTask);
  }

  protected int resume() {
    // Only PAUSED can go back to READY; cancelling the idle stop is what keeps the connection from
    // being stopped.
    if (getState() != ButlerState.PAUSED) {
      LOG.debug("cannot resume butler if it is not in PAUSED state");
      return -1;
    }
    cancelPendingStop();
    setState(ButlerState.READY);
    return 0;
  }

  /**
   * Compares the current ButlerSpec against the new ButlerSpec. Only a change of the
   * relay host or the user id causes a restart.
   *
   * @return true if the butler should be restarted.
   */
  protected boolean requiresRestart(ButlerSpec newSpec) {
    if (!relayHost.equals(newSpec.relayHost)) {
      LOG.info("relay server changed({},{}). requires restart.", relayHost, newSpec.relayHost);
      return true;
    }
    if (!userApiId.equals(newSpec.userApiId)) {
      LOG.info("user id changed(is null?: {}). requires restart.",
          newSpec.userApiId == null);
      return true;
    }

    return false;
  }

  /**
   * Sets the proxy that Butler will use.
   */
  protected void setProxy(String proxyHost, int proxyPort) {
    this.proxyHost = proxyHost;
    this.proxyPort = proxyPort;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(getClass().getSimpleName())
        .append(":")
        .append(getDeviceIdHash());
    return sb.toString();
  }

  // native calls back here
  @SuppressWarnings("unused")
  public void onConnect(int result) {
    // Result 0 means connected: the timer started in start is finished and the state becomes
    // READY. The listener is told about every result, including failures.
    if (result == 0) {
      timer.finish("SecuringConnectionTime.butler");
      setState(ButlerState.READY);
    }
    if (connectListener != null) {
      connectListener.onConnectResult(result);
    }
  }

  @SuppressWarnings("unused")
  private void setButlerHandle(long handle) {
    this.butlerHandle = handle;
  }

  public String getUserApiId() {
    return userApiId;
  }

  public String getUserApiToken() {
    return userApiToken;
  }

  public String getRelayHost() {
    return relayHost;
  }

  /**
   * port is not final because start resets it to 0 after the native connection ends; name only
   * appears in toString.
   */
  private static class ButlerChannel {
    private String name;
    private int port;

    public ButlerChannel(String name, int port) {
      this.name = name;
      this.port = port;
    }

    @Override
    public String toString() {
      return new StringBuilder()
          .append(getClass().getSimpleName())
          .append(":")
          .append(name)
          .append(":")
          .append(port)
          .toString();
    }
  }
}
