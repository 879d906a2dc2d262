/*
 * Activity state for a device in away mode; it takes the shared activity look and sets the same
 * three colors as ArmedAwayState.
 */
package com.elnotra.piper.dashboard.mode;

import android.support.annotation.NonNull;

import com.evvovio.piper.R;

public class AwayActivityState extends ActivityState {

    public static final String NAME = AwayActivityState.class.getCanonicalName();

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
        return R.color.piper_security_panel_active;
    }

    @Override
    public int getTertiaryColor() {
        return R.color.piper_device_off;
    }
}
