/*
 * Base for setup fragments: it holds the hosting activity, cast to WifiSetupController, from
 * onAttach to onDetach, so getWifiSetupListener returns null while detached.
 */
package com.evvovio.piper.wifisetup.fragments;

import android.content.Context;

import com.evvovio.piper.ui.fragments.AlarmAwareFragment;
import com.evvovio.piper.wifisetup.WifiSetupController;

public abstract class WifiSetupBaseFragment extends AlarmAwareFragment {
    private WifiSetupController listener;

    public WifiSetupController getWifiSetupListener() {
        return listener;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.listener = (WifiSetupController)context;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        this.listener = null;
    }
}
