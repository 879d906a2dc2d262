/*
 * Dashboard state for a failed setup: yellow setup-failed bar icon, emblem and label, disabled
 * colors, every control and status flag off, not busy and the dashboard hidden.
 * StatusManager.isSetupFailed matches it, and isSettled is false while it is current.
 */
package com.elnotra.piper.dashboard.mode;

import android.support.annotation.NonNull;

import com.evvovio.piper.R;

public class SetupFailedState extends DashboardState {
    public static final String NAME = SetupFailedState.class.getCanonicalName();

    /**
     * Registers BlankState and SetupInProgressState by name through addTransition;
     * StatusManager.setState asks the current state's canTransitionTo with the target's name
     * before switching, so these names decide which states this one can move to.
     */
    public SetupFailedState(){
        addTransition(BlankState.canonicalName);
        addTransition(SetupInProgressState.NAME);
    }
    @NonNull
    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public int getLabelRes() {
        return R.string.dashboard_setup_failed_title;
    }

    @Override
    public int getTextColor() {
        return R.color.piper_notable_yellow;
    }

    @Override
    public int getBarIcon() {
        return R.drawable.setupfailed_icon;
    }

    @Override
    public int getBarColor() {
        return R.color.piper_notable_yellow;
    }

    @Override
    public int getEmblemIcon() {
        return R.drawable.dashboard_setupfailed_icon;
    }

    @Override
    public int getIconColor() {
        return R.color.piper_notable_yellow;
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
    public boolean isDashboardVisible() {
        return false;
    }

    @Override
    public boolean isTransitional() {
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
}
