/*
 * Activity state for a device in off mode; its three colors match DisarmedState while the shared
 * activity bar and icons show.
 */
package com.elnotra.piper.dashboard.mode;

import android.support.annotation.NonNull;

import com.evvovio.piper.R;

public class OffActivityState extends ActivityState {

    public static final String NAME = OffActivityState.class.getCanonicalName();

    @Override
    @NonNull
    public String getName() {
        return NAME;
    }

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
}
