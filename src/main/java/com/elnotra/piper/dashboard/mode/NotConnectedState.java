/*
 * Shared look for states where the app can't reach the device: yellow offline bar and emblem,
 * disabled colors, controls and status editing off, not busy and the dashboard hidden. create
 * returns this class or one of its two variants, which differ only in name and label, and
 * StatusManager.isNotConnected matches all three because they are subclasses. StatusManager also
 * sets a plain instance directly for a null device status and after its reset.
 */
package com.elnotra.piper.dashboard.mode;

import android.content.Context;
import android.support.annotation.NonNull;

import com.evvovio.piper.R;
import com.evvovio.piper.data.StatusDataSet;
import com.evvovio.piper.util.NetworkState;

/***
 * App is not connected to Piper.
 */
public class NotConnectedState extends DashboardState{

  public static final String NAME = NotConnectedState.class.getCanonicalName();

  /**
   * The network check comes first; then a fresh heartbeat from the device gives this generic
   * state, otherwise the device is reported offline.
   */
  public static NotConnectedState create(Context context, StatusDataSet statusDataSet) {
      // The network check runs first, so without a network the status data set is never read.
      if (!isOnline(context)) {
          return new NoInternetState();
      }
      // A data set with no heartbeat, or only a stale one, falls through to PiperOfflineState.
      if (statusDataSet.hasHeartbeat() && !statusDataSet.getHeartbeat().isStale()) {
          return new NotConnectedState();
      }
      return new PiperOfflineState();
  }

  private static boolean isOnline(Context context) {
    NetworkState networkState = new NetworkState(context);
    return networkState.isNetworkConnected();
  }

  @NonNull
  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public int getLabelRes() {
    return R.string.dashboard_not_connected_to_piper_title;
  }

  @Override
  public int getTextColor() {
    return R.color.piper_notable_yellow;
  }

  @Override
  public int getBarIcon() {
    return R.drawable.security_bar_status_offline_icon;
  }

  @Override
  public int getBarColor() {
    return R.color.piper_notable_yellow;
  }

  @Override
  public int getEmblemIcon() {
    return R.drawable.dashboard_status_offline_icon;
  }

  @Override
  public int getIconColor() {
    return R.color.piper_notable_yellow;
  }

  @Override
  public boolean isControlEnabled() {
    return false;
  }

  @Override
  public boolean isStatusEditable() {
    return false;
  }

  @Override
  public boolean isBusy() {
    return false;
  }

  @Override
  public int getPrimaryColor() {
    return R.color.piper_disabled;
  }

  @Override
  public int getSecondaryColor() {
    return R.color.piper_disabled;
  }

  @Override
  public int getTertiaryColor() {
    return R.color.piper_disabled;
  }

  @Override
  public boolean isDashboardVisible() {
    return false;
  }

  @Override
  public boolean isTransitional() {
    return false;
  }

}
