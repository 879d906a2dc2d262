/*
 * Dashboard state while setup is running: setup-in-progress label, bar icon and emblem in the
 * device-on color, disabled primary, secondary and tertiary colors, every control and status flag
 * off and the dashboard hidden. StatusManager.isSetupInProgress matches it, and isSettled is false
 * while it is current.
 */
package com.elnotra.piper.dashboard.mode;

import android.support.annotation.NonNull;

import com.evvovio.piper.R;

/**
 * Dashboard state while setup is in progress.
 */
public class SetupInProgressState extends DashboardState {

    public static final String NAME = SetupInProgressState.class.getCanonicalName();

    /**
     * Adds BlankState's and SetupFailedState's names to the inherited allowedTransitions
     * collection directly, while SetupFailedState lists this state and BlankState through
     * addTransition, so the two setup states each name the other.
     */
    public SetupInProgressState() {
        allowedTransitions.add(BlankState.canonicalName);
        allowedTransitions.add(SetupFailedState.NAME);
    }

    @NonNull
    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public int getLabelRes() {
        return R.string.dashboard_setup_in_progress_title;
    }

    @Override
    public int getTextColor() {
        return R.color.piper_device_on;
    }

    @Override
    public int getBarIcon() {
        return R.drawable.setupinprogress_icon;
    }

    @Override
    public int getBarColor() {
        return R.color.piper_device_on;
    }

    @Override
    public int getEmblemIcon() {
        return R.drawable.dashboard_setupinprogress_icon;
    }

    @Override
    public int getIconColor() {
        return R.color.piper_device_on;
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
