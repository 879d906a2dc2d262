/*
 * Activity state that ActivityState.fromMode returns for any mode besides off, stay and away, such
 * as vacation; all three of its colors are the device-off color.
 */
package com.elnotra.piper.dashboard.mode;

import android.support.annotation.NonNull;

import com.evvovio.piper.R;

public class UnknownActivityState extends ActivityState {

    public static final String NAME = UnknownActivityState.class.getCanonicalName();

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
        return R.color.piper_device_off;
    }
}
