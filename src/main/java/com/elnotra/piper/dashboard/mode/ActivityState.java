/*
 * Shared look and flags for the states shown while the device reports activity: yellow bar, text
 * and icon, activity icons, no label, controls and status editing enabled, busy, dashboard visible
 * and not transitional. Each subclass supplies only its name and its three colors.
 */
package com.elnotra.piper.dashboard.mode;

import com.evvovio.piper.R;
import com.evvovio.piper.model.DeviceStatus2;

/**
 * Base for the states shown while the device reports activity.
 * The concrete subclass is chosen from the device mode.
 */
public abstract class ActivityState extends DashboardState {

  public static final String NAME = ActivityState.class.getCanonicalName();

  @Override
  public int getBarIcon() {
    return R.drawable.security_bar_status_activity_icon;
  }

  @Override
  public int getBarColor() {
    return R.color.piper_notable_yellow;
  }

  @Override
  public int getLabelRes() {
    // 0 stands for no label resource, as Android never assigns 0 as a resource id.
    return 0;
  }

  @Override
  public int getTextColor() {
    return R.color.piper_notable_yellow;
  }

  @Override
  public int getEmblemIcon() {
    return R.drawable.dashboard_status_activity_icon;
  }

  @Override
  public int getIconColor() {
    return R.color.piper_notable_yellow;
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
  public boolean isDashboardVisible(){
    return true;
  }

  @Override
  public boolean isTransitional() {
    return false;
  }

  // State factory from the device mode.
  public static ActivityState fromMode(DeviceStatus2 mode){
    // Any mode other than off, stay or away, vacation for example, gives UnknownActivityState;
    // switching on a null mode value throws NullPointerException.
    switch (mode.getMode()){
      case off:
        return new OffActivityState();
      case stay:
        return new StayActivityState();
      case away:
        return new AwayActivityState();
      default:
        return new UnknownActivityState();
    }
  }
}
