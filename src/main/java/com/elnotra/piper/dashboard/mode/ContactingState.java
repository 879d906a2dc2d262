/*
 * Dashboard state while the app is contacting the device: contacting label, yellow activity bar,
 * generic emblem, disabled colors, every control and status flag off and the dashboard hidden.
 * StatusManager.isContacting matches it, and isSettled is false while it is current.
 */
package com.elnotra.piper.dashboard.mode;

import android.support.annotation.NonNull;

import com.evvovio.piper.R;

public class ContactingState extends DashboardState {

  public static final String NAME = ContactingState.class.getCanonicalName();

  @NonNull
  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public int getLabelRes() {
    return R.string.app_contacting_piper_;
  }

  @Override
  public int getTextColor() {
    return R.color.piper_device_off;
  }

  @Override
  public int getBarIcon() {
    return R.drawable.security_bar_status_activity_icon;
  }

  @Override
  public int getBarColor() {
    return R.color.piper_notable_yellow;
  }

  @Override
  public int getEmblemIcon() {
    return R.drawable.dashboard_emblem_icon;
  }

  @Override
  public int getIconColor() {
    return 0;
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

  /**
   * Unlike the armed, disarmed, activity, not-connected and setup states, this one reports itself
   * as transitional.
   */
  @Override
  public boolean isTransitional() {
    return true;
  }

}
