/*
 * Checks the Rules tab's sub-tabs against the simulated device's rules: the Away page's title and
 * rows in order, and that the sub-tab selected first follows the device's current mode. shown
 * looks among the Rules fragment's child fragments for the TriggersFragment page of a mode and
 * reads its texts. It gives an empty list until that page has a view, so size waits keep polling.
 */
package com.elnotra.piper.rules;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;

import com.evvovio.piper.PiperConstants;
import com.evvovio.piper.R;
import com.evvovio.piper.host.Phone;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The Away, Stay and Notify sub-tabs list their mode's rules from the Piper. */
public class RulesFragmentTest extends RulesTestCase {

    @Test
    public void theAwayTabListsPipersOwnSensorsThenZWaveSensors() {
        openRules();
        // The Piper is off, so the first sub-tab shows: Away, with the Front Door sensor's rule.
        waitUntil("the Away rules", () -> shown(PiperConstants.Modes.away).size() == 5);
        assertEquals(Arrays.asList(app().getString(R.string.rules_away_title),
                app().getString(R.string.rules_if_piper_detects_motion),
                app().getString(R.string.rules_if_loud_sound_detected_label),
                app().getString(R.string.rules_if_temperature_changes_label),
                app().getString(R.string.rules_if_x_opens_label, "Front Door Opened")),
                shown(PiperConstants.Modes.away));
        assertEquals(AWAY, selectedSubTab());
    }

    @Test
    public void theFirstSubTabShownFollowsTheCurrentMode() throws Exception {
        // Sets the device's mode to 1 before sign-in, and the wait below expects the console to
        // read it as stay.
        piper().change(new JSONObject("{\"details\": {\"mode\": 1}}"));
        console = signIn(DEMO_EMAIL, PASSWORD);
        // Waits for the console to see the mode before opening the tab, since the first sub-tab is
        // chosen from it.
        waitUntil("the Piper's mode", () -> console.getDeviceState().getMode() == PiperConstants.Modes.stay);
        showRulesTab();
        waitUntil("the Stay sub-tab", () -> selectedSubTab() == STAY);
        waitUntil("the Stay rules", () -> shown(PiperConstants.Modes.stay).size() == 4);
    }

    private int selectedSubTab() {
        return ((TabLayout) rulesFragment().getView().findViewById(R.id.tab_layout)).getSelectedTabPosition();
    }

    /** The title and rows the mode's page shows. */
    private List<String> shown(PiperConstants.Modes mode) {
        for (Fragment page : rulesFragment().getChildFragmentManager().getFragments()) {
            if (page instanceof TriggersFragment && page.getView() != null
                    && page.getArguments().getInt("MODE_ID") == mode.ordinal()) {
                return Phone.texts(page.getView());
            }
        }
        // Returns an empty list, not null, so callers comparing sizes or contents keep waiting.
        return Arrays.asList();
    }
}
