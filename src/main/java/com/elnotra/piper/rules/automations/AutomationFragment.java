/*
 * Base for the automation editing screens: once attached it takes the automation device from the
 * hosting activity, and by default it inflates the layout whose id is passed in the "LAYOUT_ID"
 * argument.
 */
package com.elnotra.piper.rules.automations;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evvovio.piper.model.Device;
import com.evvovio.piper.ui.fragments.AlarmAwareFragment;

public class AutomationFragment extends AlarmAwareFragment {

    /**
     * The hosting activity must implement this interface.
     */
    public interface AutomationProvider {

        Device getNode();
    }

    private AutomationProvider host;

    /**
     * Only valid after onAttach has stored the host; before that host is null.
     */
    public Device getAutomation() {
        return host.getNode();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        AutomationProvider host = (AutomationProvider) activity;
        this.host = host;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(getArguments().getInt("LAYOUT_ID"), container, false);
        return v;
    }
}
