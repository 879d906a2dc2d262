/*
 * NotConnectedState variant chosen by create when the phone is online but the device has no
 * heartbeat or only a stale one.
 */
package com.elnotra.piper.dashboard.mode;

import android.support.annotation.NonNull;

import com.evvovio.piper.R;

/**
 * Piper is offline.
 */
public class PiperOfflineState extends NotConnectedState{

  public static String NAME = PiperOfflineState.class.getCanonicalName();

  @NonNull
  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public int getLabelRes() {
    return R.string.dashboard_piper_is_offline_title;
  }


}
