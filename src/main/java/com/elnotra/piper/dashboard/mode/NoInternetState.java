/*
 * NotConnectedState variant chosen by create when the phone has no network; it changes only the
 * name and the label.
 */
package com.elnotra.piper.dashboard.mode;

import android.support.annotation.NonNull;

import com.evvovio.piper.R;

/**
 * Phone has no connection to the network.
 */
public class NoInternetState extends NotConnectedState {

  public static String NAME = NoInternetState.class.getCanonicalName();

  @NonNull
  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public int getLabelRes() {
    return R.string.dashboard_not_connected_to_the_internet_title;
  }

}
