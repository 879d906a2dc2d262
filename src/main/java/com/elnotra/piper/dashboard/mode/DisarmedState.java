/*
 * Fixed look for the disarmed dashboard: off label, disarmed bar icon, text and bar in the
 * disarmed color, generic emblem with no tint, controls and status editing enabled, busy, visible
 * and not transitional.
 */
package com.elnotra.piper.dashboard.mode;

import android.support.annotation.NonNull;

import com.evvovio.piper.R;

public final class DisarmedState extends DashboardState {

  public static final String NAME = DisarmedState.class.getCanonicalName();

  @NonNull
  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public int getLabelRes() {
    return R.string.dashboard_mode_off_label;
  }

  @Override
  public int getTextColor() {
    return R.color.piper_disarmed;
  }

  @Override
  public int getBarIcon() {
    return R.drawable.security_bar_disarmed_icon;
  }

  @Override
  public int getBarColor() {
    return R.color.piper_disarmed;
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
    return true;
  }

  @Override
  public boolean isStatusEditable() {
    return true;
  }

  @Override
  public boolean isBusy() {
    return true;
  }

  /**
   * The same three colors as OffActivityState, so the colored parts look alike when activity is
   * reported in off mode.
   */
  @Override
  public int getPrimaryColor() {
    return R.color.piper_disarmed;
  }

  @Override
  public int getSecondaryColor() {
    return R.color.piper_device_off;
  }

  @Override
  public int getTertiaryColor() {
    return R.color.piper_device_off;
  }

  @Override
  public boolean isDashboardVisible() {
    return true;
  }

  @Override
  public boolean isTransitional() {
    return false;
  }

}
