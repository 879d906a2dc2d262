/*
 * Checks that the Rules tab's automations sub-tab lists the Hall Light, Lamp and Air Conditioner
 * in that order, and that tapping Lamp opens its automation editor titled Lamp. shownRows reads
 * the texts of the list inside the ZWaveAccessoryListFragment page, or gives an empty list until
 * that page has a view.
 */
package com.elnotra.piper.rules.automations;

import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.elnotra.piper.rules.RulesTestCase;
import com.evvovio.piper.R;
import com.evvovio.piper.host.Phone;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The automations list of the Rules tab. */
public class ZWaveAccessoryListFragmentTest extends RulesTestCase {

    @Test
    public void switchesDimmersAndThermostatsAreListedAndOpenTheirAutomations() {
        openRules();
        openSubTab(AUTOMATIONS);
        // The Front Door sensor (type 6) has no automations.
        List<String> rows = Arrays.asList("Hall Light", "Lamp", "Air Conditioner");
        // Compares the whole ordered list, so an extra or reordered row keeps the wait going until
        // it times out.
        waitUntil("the accessories", () -> rows.equals(shownRows()));

        // Retried until a row with this text can be tapped.
        waitUntil("a tap on Lamp", () -> phone.tap("Lamp"));
        DeviceAutomationActivity editor = waitFor(DeviceAutomationActivity.class);
        assertEquals("Lamp", ((TextView) editor.findViewById(R.id.title_text)).getText().toString());
    }

    private List<String> shownRows() {
        for (Fragment page : rulesFragment().getChildFragmentManager().getFragments()) {
            if (page instanceof ZWaveAccessoryListFragment && page.getView() != null) {
                return Phone.texts(page.getView().findViewById(android.R.id.list));
            }
        }
        return Arrays.asList();
    }
}
