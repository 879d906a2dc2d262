/*
 * Returns the blank label, no bar icon or tint, the disabled colour on all three ring buttons, and
 * false for every flag, including dashboard visibility. It adds no transitions, so canTransitionTo
 * accepts any state name.
 */
package com.elnotra.piper.dashboard.mode;

import android.support.annotation.NonNull;

import com.evvovio.piper.R;

/**
 * Neutral state before anything is known, and between states: shows no mode, allows every
 * transition, and is never reported to the listener.
 */
public class BlankState extends DashboardState {

  /**
   * Plays the part of NAME in the other states: getName returns it.
   */
  public static final String canonicalName = BlankState.class.getCanonicalName();

  @NonNull
  @Override
  public String getName() {
    return canonicalName;
  }

  @Override
  public int getLabelRes() {
    return R.string.dashboard_blank_label;
  }

  @Override
  public int getTextColor() {
    return R.color.piper_device_off;
  }

  @Override
  public int getBarIcon() {
    // Both the bar icon and its tint are 0 here, unlike in the mode states.
    return 0;
  }

  @Override
  public int getBarColor() {
    return 0;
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

  @Override
  public boolean isTransitional() {
    return false;
  }
}
