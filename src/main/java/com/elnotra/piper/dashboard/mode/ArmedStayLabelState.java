/*
 * Fixed look of the dashboard while armed in stay mode. The stay button takes the active panel
 * colour, off and away take the off colour, the label is red, and the ring's controls are enabled.
 * It adds no transitions, so canTransitionTo accepts any state name.
 */
package com.elnotra.piper.dashboard.mode;

import android.support.annotation.NonNull;

import com.evvovio.piper.R;

/**
 * State representative of the Dashboard, when system is in armed stay mode.
 */
public final class ArmedStayLabelState extends DashboardState {

  /**
   * Canonical class name: the value getName returns, and the string other states would list as a
   * transition target.
   */
  public static final String NAME = ArmedStayLabelState.class.getCanonicalName();

  @NonNull
  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public int getLabelRes() {
    return R.string.dashboard_mode_stay_label;
  }

  @Override
  public int getTextColor() {
    return R.color.piper_security_red;
  }

  @Override
  public int getBarIcon() {
    return R.drawable.dashboard_security_stay_icon;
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
    // 0: the emblem icon gets no tint.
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
    return R.color.piper_security_panel_active;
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
