/*
 * Holds the device mode it was made with and colours the ring from it: the button for that mode is
 * red, and the other two take the off colour. The label, the bar icon tint and the emblem tint are
 * red, and the controls stay enabled. fromStatus builds a new instance from a DeviceStatus2's mode
 * on every call.
 */
package com.elnotra.piper.dashboard.mode;

import android.support.annotation.NonNull;

import com.evvovio.piper.PiperConstants;
import com.evvovio.piper.R;
import com.evvovio.piper.model.DeviceStatus2;

/**
 * Shown while the siren sounds (panic). The ring keeps the device mode, marked in the alarm
 * colour.
 */
public class SirenState extends DashboardState {

  /**
   * Shared by every mode, so getName alone does not tell which mode the siren state holds.
   */
  public static final String NAME = SirenState.class.getCanonicalName();

  private final PiperConstants.Modes mode;

  public SirenState(PiperConstants.Modes mode) {
    this.mode = mode;
  }

  // State factory from the device status.
  public static DashboardState fromStatus(DeviceStatus2 status) {
    return new SirenState(status.getMode());
  }

  /**
   * Example: made with away, the secondary (away) button is red while off and stay take the off
   * colour. A mode equal to none of off, away and stay leaves all three in the off colour.
   */
  private int modeColor(PiperConstants.Modes buttonMode) {
    return mode == buttonMode ? R.color.piper_security_red : R.color.piper_device_off;
  }

  @NonNull
  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public int getLabelRes() {
    return R.string.app_panic_siren_activated;
  }

  @Override
  public int getTextColor() {
    return R.color.piper_security_red;
  }

  @Override
  public int getBarIcon() {
    return R.drawable.security_bar_status_activity_icon;
  }

  @Override
  public int getBarColor() {
    return R.color.piper_security_red;
  }

  @Override
  public int getEmblemIcon() {
    return R.drawable.dashboard_status_activity_icon;
  }

  @Override
  public int getIconColor() {
    return R.color.piper_security_red;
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
    return modeColor(PiperConstants.Modes.off);
  }

  @Override
  public int getSecondaryColor() {
    return modeColor(PiperConstants.Modes.away);
  }

  @Override
  public int getTertiaryColor() {
    return modeColor(PiperConstants.Modes.stay);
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
