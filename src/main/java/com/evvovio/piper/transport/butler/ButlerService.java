/*
 * Background service that keeps one Butler per device id hash and drives them with commands queued
 * through sendCommand. onHandleWork reads the command and ButlerSpec from the Intent, then starts,
 * stops or pauses the matching butler, or stops all of them on logout or a missing spec. Starting
 * creates and registers a Butler and runs it on its own thread, which blocks in Butler.start. When
 * start returns, that thread unregisters the butler, broadcasts its final state and stops the
 * service if no butlers remain. State and errors go out as local broadcasts whose category is the
 * device id hash.
 */
package com.evvovio.piper.transport.butler;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.LocalBroadcastManager;

import com.evvovio.piper.logging.LogConfigurator;
import com.evvovio.piper.util.ProxyDetector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ButlerService extends JobIntentService {
  private static final Logger LOG = LoggerFactory.getLogger(ButlerService.class);

  public static final String SERVICE_NAME = ButlerService.class.getCanonicalName();
  public static final String ACTION_PREFIX = SERVICE_NAME + ":";

  /*
   * Action names for broadcast receivers
   */
  public static final String EVENT_BUTLER_ERROR =
      ACTION_PREFIX + "EVENT_BUTLER_ERROR";
  public static final String EXTRA_BUTLER_ERROR_CODE =
      ACTION_PREFIX + "EXTRA_BUTLER_ERROR_CODE";

  public static final String EVENT_BUTLER_STATE =
      ACTION_PREFIX + "EVENT_BUTLER_STATE";
  public static final String EXTRA_BUTLER_SPEC =
      ACTION_PREFIX + "EXTRA_BUTLER_SPEC";

  public static final String EXTRA_COMMAND =
      ACTION_PREFIX + "EXTRA_COMMAND";

  public static final int COMMAND_START_BUTLER = 256;
  public static final int COMMAND_STOP_BUTLER = 258;
  public static final int COMMAND_PAUSE_BUTLER = 259;
  public static final int COMMAND_LOGOUT = 261;

  public static final String EXTRA_ERROR_MESSAGE =
      ACTION_PREFIX + "EXTRA_ERORR_MESSAGE";
  public static final String EXTRA_ERROR_CODE =
      ACTION_PREFIX + "EXTRA_ERORR_CODE";


  /**
   * The two broadcast actions this service sends.
   */
  public static final String[] BROADCAST_ACTIONS = new String[] {
      EVENT_BUTLER_STATE,
      EVENT_BUTLER_ERROR
  };
  /**
   * Static, so it outlives any one service instance; read and changed both by onHandleWork and by
   * the butler threads.
   */
  private static Map<String, Butler> butlersByDeviceId = new HashMap<>();

  /**
   * Set by copyCaCert and then reused for every butler this service instance starts.
   */
  private String caCertPath;

  private static String commandName(int code) {
    switch (code) {
    case COMMAND_START_BUTLER:
      return "COMMAND_START_BUTLER";
    case COMMAND_STOP_BUTLER:
      return "COMMAND_STOP_BUTLER";
    case COMMAND_PAUSE_BUTLER:
      return "COMMAND_PAUSE_BUTLER";
    case COMMAND_LOGOUT:
      return "COMMAND_LOGOUT";
    default:
      return "UNKNOWN";
    }
  }

  public static void sendCommand(Context context, ButlerSpec spec, int command) {
    Intent intent = new Intent(context, ButlerService.class);
    intent.putExtra(ButlerService.EXTRA_BUTLER_SPEC, spec);
    intent.putExtra(ButlerService.EXTRA_COMMAND, command);
    // JobIntentService needs every enqueue for one service class to use the same job id; the spec
    // and command travel as extras.
    enqueueWork(context, ButlerService.class, 30003, intent);
  }

  private void stopAllButlers() {
    List<String> deviceIds = new ArrayList<>(ButlerService.butlersByDeviceId.keySet());
    for (String deviceId : deviceIds) {
      stopButler(deviceId);
    }
  }

  @Override
  protected void onHandleWork(@NonNull Intent intent) {
    Bundle extras = intent.getExtras();
    if (extras == null) {
      throw new UnsupportedOperationException("Cannot start ButlerService. No extras found.");
    }
    // A missing command is treated as a start.
    int command = extras.getInt(EXTRA_COMMAND, COMMAND_START_BUTLER);

    LOG.debug("onStartCommand: Action={}, EXTRA_COMMAND={}",
        intent.getAction(), commandName(command));

    final ButlerSpec spec = (ButlerSpec) extras.getSerializable(EXTRA_BUTLER_SPEC);
    // Logout, and any command without a spec, stop every butler and then the service.
    if (command == COMMAND_LOGOUT) {
      logout();
    } else if (spec == null) {
      logout();
    } else {
      // Tags the logs with the device, or with "-" when the spec has none.
      LogConfigurator.setDevice(spec.deviceIdHash == null ? "-" : spec.deviceIdHash);
      switch (command) {
      case COMMAND_START_BUTLER:
        startButler(spec);
        break;
      case COMMAND_STOP_BUTLER:
        stopButler(spec.deviceIdHash);
        break;
      case COMMAND_PAUSE_BUTLER: {
        pauseButler(spec.deviceIdHash);
      } break;
      default: {
        throw new UnsupportedOperationException("the command code " + command + " is unknown to ButlerService");
      }
      }
    }
  }

  private void logout() {
    LOG.debug("logout called");
    this.stopAllButlers();
    stopSelf();
  }

  private void pauseButler(String deviceIdHash) {
    Butler butler = findButler(deviceIdHash);
    if (butler != null) {
      LOG.debug("pausing " + butler);
      int pauseSuccess = butler.pause();
      if (pauseSuccess < 0) {
        // A pause refused because the butler is not READY is reported as an error broadcast with
        // code 1001.
        broadcastError(butler, 1001, "cannot pause butler that is not ready.");
      }
    } else {
      LOG.debug("butler " + deviceIdHash + " not found");
    }
  }

  private void stopButler(String deviceIdHash) {
    Butler butler = findButler(deviceIdHash);
    if (butler != null) {
      LOG.debug("stopButler: {}", butler);
      // stop returns -1 when the native side never supplied a handle; the butler is still removed
      // from the map.
      if (butler.stop() < 0) {
        LOG.error("stopButler: an error occurred trying to stop {}", butler);
      }
      this.removeButler(butler);
    } else {
      LOG.info("stopButler: {} not found", deviceIdHash);
    }
    // Runs even when no butler was found, so a stop for an unknown device can still end an idle
    // service.
    stopSelfIfIdle();
  }

  /**
   * Checks the fields in order and logs only the first null one; any null field rejects the spec.
   */
  private boolean isSpecValid(ButlerSpec spec) {
    if (spec.deviceIdHash == null) {
      LOG.debug("cannot start butler because deviceIdHash is null");
    } else if (spec.relayHost == null) {
      LOG.debug("cannot start butler because relayHost is null");
    } else if (spec.userApiId == null) {
      LOG.debug("cannot start butler because userApiId is null");
    } else if (spec.userApiToken == null) {
      LOG.debug("cannot start butler because userApiToken is null");
    } else {
      return true;
    }
    return false;
  }

  private void startButler(ButlerSpec spec) {
    Butler butler = findButler(spec.deviceIdHash);
    if (butler == null) {
      // An invalid spec is answered with UNINITIALIZED and zero ports, so listeners learn that
      // nothing started.
      if (!isSpecValid(spec)) {
        spec.state = Butler.ButlerState.UNINITIALIZED;
        spec.ports = new int[] { 0, 0, 0 };
        broadcastState(spec);
        return;
      }
      butler = new Butler(spec);
      LOG.debug("startButler: created {}", butler);
      this.registerButler(butler.getDeviceIdHash(), butler);
      // STARTING is set before the thread starts, so a repeated start for the same device while it
      // connects takes the STARTING case below instead of creating a second butler.
      butler.setState(Butler.ButlerState.STARTING);
      runButler(butler);
    } else {
      LOG.debug("startButler: {} already active", butler);

      // A changed relay host or user id stops the old butler and reports UNINITIALIZED; nothing
      // new is started by this call.
      if (butler.requiresRestart(spec)) {
        LOG.info("startButler: stopping {} due to spec change", butler);
        stopButler(spec.deviceIdHash);
        spec.state = Butler.ButlerState.UNINITIALIZED;
        spec.ports = new int[] { 0, 0, 0 };
        broadcastState(spec);
        return;
      }

      switch (butler.getState()) {
      case PAUSED: {
        LOG.debug("resuming {}", butler);
        butler.resume();
        break;
      }
      case READY: {
        LOG.debug("{} is ready", butler);
        break;
      }
      case RESUMING: {
        LOG.debug("{} is resuming", butler);
        break;
      }
      case STARTING: {
        LOG.debug("{} is starting", butler);
        break;
      }
      // A butler in STOPPED or UNINITIALIZED is dropped from the map, so the next start command
      // creates a new one.
      case STOPPED:
      case UNINITIALIZED: {
        LOG.error("startButler: {} is in an invalid state. removing from lookup.", butler);
        butlersByDeviceId.remove(spec.deviceIdHash);
        break;
      }
      }
    }
    // Reached on every path that did not return early, including after a stale entry is removed;
    // the broadcast reflects the butler's current state.
    broadcastState(new ButlerSpec(butler));
  }

  private void runButler(final Butler butler) {

    // A separate thread, named after the device id hash, because start blocks for the life of the
    // connection and would otherwise hold up the service's work queue.
    new Thread(new Runnable() {
      @Override
      public void run() {
        // Set before start so the native connect result reaches it: 0 broadcasts the READY state,
        // and any other value broadcasts an error with that code.
        butler.setConnectListener(new ButlerConnectListener() {
          @Override
          public void onConnectResult(int result) {
            switch (result) {
            case 0:
              broadcastState(new ButlerSpec(butler));
              break;
            default:
              broadcastError(butler, result, "butler failed to connect. error=" + result);
              break;
            }
          }
        });

        // The CA certificate path and proxy must be set before start, because start passes them to
        // the native call.
        copyCaCert();
        butler.setCaCertPath(caCertPath);

        // use proxy
        ProxyDetector proxyDetector = new ProxyDetector(ButlerService.this);
        if (proxyDetector.hasProxy()) {
          butler.setProxy(proxyDetector.getProxyHost(), proxyDetector.getProxyPort());
        }

        LOG.info("ButlerThread: starting " + String.valueOf(butler));
        int result = butler.start(); // this will block

        if (result != 0) {
          LOG.error("butler {} start returned error {}", butler, result);
        } else {
          LOG.debug("butler {} exited normally", butler);
        }

        // The final broadcast carries the STOPPED state and zero ports that start set.
        removeButler(butler);
        broadcastState(new ButlerSpec(butler));
        stopSelfIfIdle();
      }
    }, butler.getDeviceIdHash()).start();
  }

  protected void stopSelfIfIdle() {
    if (ButlerService.butlersByDeviceId.isEmpty()) {
      LOG.debug("stopSelfIfNoActiveButlers: no active butlers => calling stopSelf");
      stopSelf();
    }
  }

  private Butler findButler(final String deviceIdHash) {
    return butlersByDeviceId.get(deviceIdHash);
  }

  private void registerButler(String deviceIdHash, Butler butler) {
    butlersByDeviceId.put(deviceIdHash, butler);
  }

  private void removeButler(Butler butler) {
    LOG.debug("removeButlerFromLookup: going to remove {}", butler);
    Butler removal = null;
    // Identity check: a butler thread that ends after a newer butler was registered for the same
    // device must not remove the newer one.
    if (ButlerService.butlersByDeviceId.get(butler.getDeviceIdHash()) == butler) {
      removal = ButlerService.butlersByDeviceId.remove(butler.getDeviceIdHash());
    }
    if (removal != null) {
      // Cancels any idle stop still queued from an earlier pause.
      removal.cancelPendingStop();
    }
    LOG.debug("removeButlerFromLookup: removal=" + removal);
  }

  private void broadcast(String action, String category, Bundle extras) {
    LOG.debug("Sending Broadcast: " + action);
    Intent intent = new Intent(action);
    if (category != null) {
      intent.addCategory(category);
    }
    if (extras != null) {
      intent.putExtras(extras);
    }
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }


  private void broadcastState(ButlerSpec spec) {
    Bundle extras = new Bundle();
    extras.putSerializable(EXTRA_BUTLER_SPEC, spec);
    // The device id hash is the category, so receivers can filter for one device.
    broadcast(EVENT_BUTLER_STATE, spec.deviceIdHash, extras);
  }

  private void broadcastError(Butler butler, int code, String message) {
    Intent intent = new Intent(EVENT_BUTLER_ERROR);
    if (butler != null) {
      // Without a butler, the error is sent with no category.
      intent.addCategory(butler.getDeviceIdHash());
    }

    LOG.error("Sending Broadcast: " + EVENT_BUTLER_ERROR + " with message: " + message);
    intent.putExtra(EXTRA_ERROR_CODE, code);
    intent.putExtra(EXTRA_ERROR_MESSAGE, message);
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }

  /**
   * Synchronized because several butler threads may call it at once; once caCertPath is set, later
   * calls do nothing.
   */
  private synchronized void copyCaCert() {
    if (caCertPath == null) {
      File caCertDir = new File(getFilesDir(), "ca_cert");
      AssetManager assetManager = getAssets();
      String[] files = null;
      try {
        files = assetManager.list("ca_cert");
      } catch (IOException ex) {
        LOG.error("listing assets/ca_cert failed", ex);
      }

      // Only the first file listed under assets/ca_cert is used; with none, caCertPath stays null
      // and later calls try again.
      if (files != null && files.length > 0) {
        String filename = files[0];
        caCertPath = caCertDir.getAbsolutePath() + File.separator + filename;
        // The asset is copied only when the directory is newly created; if the directory already
        // exists, the path is used as it is.
        if (caCertDir.mkdir()) {
          LOG.debug("created caCertDir at " + caCertDir.getAbsolutePath());

          LOG.debug("copying asset file ca_cert/" + filename + " to " + caCertDir.getAbsolutePath());
          final byte[] buffer = new byte[1024];
          InputStream in = null;
          FileOutputStream out = null;
          try {
            in = assetManager.open("ca_cert/" + filename);
            out = new FileOutputStream(new File(caCertDir, filename));
            int read;
            // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
            while ((read = in.read(buffer)) != -1) {
              out.write(buffer, 0, read);
            }
          } catch (Exception ex) {
            LOG.error("writing data/ca_cert failed", ex);
          } finally {
            if (in != null) {
              try {
                in.close();
              } catch (IOException ex) {
                LOG.error("failed to close in stream for " + filename);
              }
            }
            if (out != null) {
              try {
                out.close();
              } catch (IOException ex) {
                LOG.error("failed to close out stream for " + filename);
              }
            }
          }
        }
      }
    }
  }

}
