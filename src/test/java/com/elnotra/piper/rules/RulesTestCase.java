/*
 * Base for the rules tests: signs in with the demo account, selects the console's Rules tab and
 * finds its fragment, and reads the simulated device's stored rules and nodes as JSON. openRules
 * sets console, and console must be set before showRulesTab, openSubTab or rulesFragment are
 * called.
 */
package com.elnotra.piper.rules;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;

import com.evvovio.piper.AppTestCase;
import com.evvovio.piper.R;
import com.evvovio.piper.host.device.PiperDevice;
import com.evvovio.piper.host.device.PiperDevices;
import com.evvovio.piper.ui.ConsoleActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/** Signs in and opens the console's Rules tab; the default Piper's rules and nodes as it holds them. */
public abstract class RulesTestCase extends AppTestCase {
    /**
     * The id the simulated device is registered under in PiperDevices.
     */
    protected static final String LIVING_ROOM = "d1living01";
    /** Sub-tabs of the Rules tab. */
    protected static final int AWAY = 0, STAY = 1, AUTOMATIONS = 3;

    protected ConsoleActivity console;

    /** Signs in and taps the Rules tab; returns the tab's fragment once its pages show. */
    protected RulesFragment openRules() {
        console = signIn(DEMO_EMAIL, PASSWORD);
        return showRulesTab();
    }

    protected RulesFragment showRulesTab() {
        ((TabLayout) console.findViewById(R.id.tab_layout)).getTabAt(2).select();
        // Waits until the fragment is resumed, not just added, so its view and pages are up.
        waitUntil("the Rules tab", () -> rulesFragment() != null && rulesFragment().isResumed());
        return rulesFragment();
    }

    /** Taps a sub-tab of the Rules tab. */
    protected void openSubTab(int index) {
        ((TabLayout) rulesFragment().getView().findViewById(R.id.tab_layout)).getTabAt(index).select();
        // Gives the page switch half a second of idle time to settle.
        phone.idle(500);
    }

    protected RulesFragment rulesFragment() {
        for (Fragment fragment : console.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof RulesFragment) {
                return (RulesFragment) fragment;
            }
        }
        return null;
    }

    protected static PiperDevice piper() {
        return PiperDevices.get(LIVING_ROOM);
    }

    /** The Piper's stored rule, or node, with this id. */
    protected static JSONObject stored(String list, int id) {
        // Reads fresh from the device on every call, so callers see saves as soon as they land. A
        // missing list makes length() throw.
        JSONArray items = piper().read().optJSONArray(list);
        for (int i = 0; i < items.length(); i++) {
            // Returns the first entry whose id matches, or null when none does.
            if (items.optJSONObject(i).optInt("id") == id) {
                return items.optJSONObject(i);
            }
        }
        return null;
    }
}
