/*
 * Runs a Wi-Fi scan for a setup network. startScan registers this receiver for scan-complete
 * broadcasts, starts a scan and arms a 10-second timeout. onReceive passes matching SSIDs to the
 * listener, strongest first, until it accepts one. stopScan undoes the registration and pending
 * timeouts, and the scanning flag keeps register and unregister calls paired across repeated
 * starts. The timeout runs on the handler's thread.
 */
package com.elnotra.piper.setup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.evvovio.piper.util.Toaster;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WifiScanReceiver extends BroadcastReceiver {

  private static Logger log = LoggerFactory.getLogger(WifiScanReceiver.class);
  /**
   * True while registered; prevents registering twice or unregistering when not registered.
   */
  private boolean scanning;
  private ScanListener listener;
  private int maxSsidSuffix;
  private String ssid;

  public void setListener(ScanListener listener) {

    this.listener = listener;
  }

  public boolean isScanning() {

    return scanning;
  }

  public void setScanning(boolean scanning) {

    this.scanning = scanning;
  }

  public WifiScanReceiver(String ssidSuffix, int maxSsidSuffix) {

    this.ssid = ssidSuffix;
    this.maxSsidSuffix = maxSsidSuffix;
  }

  public void startScan(Context ctx, ScanListener listener) {

    setListener(listener);

    if (ctx != null) {

      if (!isScanning()) {

        ctx.registerReceiver(this, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        setScanning(true);
      }

      // Results arrive later through onReceive, not from this call.
      WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
      wm.startScan();
    }
    else {

      log.error("startLooking called with null context");
    }

    // Posted on every call; the timeout is only cancelled once a matching result arrives or the
    // scan is stopped, so repeated calls queue several timeouts.
    handler.postDelayed(timeoutTask, 10000);
  }

  /**
   * Bound to the Looper of the thread that constructs the receiver, so construction must happen on
   * a thread that has one; timeouts run there.
   */
  private Handler handler = new Handler();

  /**
   * Fires only while a listener is set, so after stopScan clears it a stray timeout does nothing.
   */
  private Runnable timeoutTask = new Runnable() {
    @Override
    public void run() {

      if (listener != null) {

        listener.onScanTimeout();
      }
    }
  };

  public void stopScan(Context ctx) {

    setListener(null);
    // removeCallbacks drops every queued copy of the timeout, not just the last one.
    handler.removeCallbacks(timeoutTask);

    if ((ctx != null) && (isScanning())) {

      ctx.unregisterReceiver(this);
      setScanning(false);
    }
  }

  @Override
  public void onReceive(Context context, Intent intent) {

    log.debug("onReceive {}", intent.getAction());
    WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    List<ScanResult> srList = wm.getScanResults();
    // Rebuilt for each broadcast from the stored suffix and limit.
    SsidFilter ssidFilter = new SsidFilter(context, ssid, maxSsidSuffix);

    if (srList != null) {

      srList = ssidFilter.filterScanResults(srList);

      // Any match cancels the timeout, even if the listener then rejects every SSID.
      if (!srList.isEmpty()) {

        handler.removeCallbacks(timeoutTask);
      }

      for (ScanResult sr : srList) {

        if (listener != null) {

          // The listener returns true to claim an SSID; later, weaker matches are then not
          // offered.
          boolean found = listener.onSsidFound(sr.SSID);

          if (found) {

            Toaster toaster = new Toaster(context);
            toaster.noOp("PiperSSID", String.format("Will try to connect to SSID %s", sr.SSID));

            log.debug("piperSetupNetwork = {}", sr);

            break;
          }
        }
        else {

          log.error("setup network found, but no listener is set!");
        }
      }
    }
  }

  public interface ScanListener {

    void onScanTimeout();

    boolean onSsidFound(String ssid);
  }
}
