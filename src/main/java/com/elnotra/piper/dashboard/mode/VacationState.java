/*
 * Vacation-mode look of the dashboard: a red label, the armed-away bar icon on the active panel
 * colour, an untinted emblem, and enabled controls. It adds no transitions, so canTransitionTo
 * accepts any state name.
 */
package com.elnotra.piper.dashboard.mode;

import android.support.annotation.NonNull;

import com.evvovio.piper.R;

/**
 * State of the Dashboard when the device is in vacation mode, which the ring has no button for;
 * a tap offers the other modes.
 */
public class VacationState extends DashboardState {

  public static final String NAME = VacationState.class.getCanonicalName();

  @NonNull
  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public int getLabelRes() {
    return R.string.dashboard_mode_vacation_label;
  }

  @Override
  public int getTextColor() {
    return R.color.piper_security_red;
  }

  @Override
  public int getBarIcon() {
    return R.drawable.security_bar_armed_away_icon;
  }

  @Override
  public int getBarColor() {
    return R.color.piper_security_panel_active;
  }

  @Override
  public int getEmblemIcon() {
    return R.drawable.dashboard_emblem_icon;
  }

  @Override
  public int getIconColor() {
    // 0: no tint on the emblem icon.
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
    // Reported busy, as in the armed-stay and siren states.
    return true;
  }

  /**
   * All three buttons take the off colour, so none of off, away and stay is marked as current.
   */
  @Override
  public int getPrimaryColor() {
    return R.color.piper_device_off;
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
