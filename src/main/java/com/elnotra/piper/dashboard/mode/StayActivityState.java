/*
 * Activity state for stay mode; unlike the away variant it puts the active panel color in the
 * tertiary slot and leaves primary and secondary at the device-off color.
 */
package com.elnotra.piper.dashboard.mode;

import android.support.annotation.NonNull;

import com.evvovio.piper.R;

public class StayActivityState extends ActivityState {

    public static final String NAME = StayActivityState.class.getCanonicalName();

    @Override
    @NonNull
    public String getName() {
        return NAME;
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
}
