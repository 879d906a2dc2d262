/*
 * These tests open the Automations sub-tab of the Rules tab and read the rows of the
 * ZWaveAccessoryListFragment found among the rules fragment's child fragments. page() and
 * shownRows() return null or an empty list until that fragment has a view, so the waitUntil checks
 * poll without failing. One test taps a row and checks the opened DeviceAutomationActivity. The
 * other disconnects the Piper and checks the empty text.
 */
package com.elnotra.piper.rules.automations;

import android.support.v4.app.Fragment;
import android.view.View;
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
        // List equality checks both the order of the rows and that no other accessory is listed.
        waitUntil("the accessories", () -> rows.equals(shownRows()));

        // The tap is retried until the Lamp row exists.
        waitUntil("a tap on Lamp", () -> phone.tap("Lamp"));
        DeviceAutomationActivity editor = waitFor(DeviceAutomationActivity.class);
        // The editor's title must be the tapped accessory's name.
        assertEquals("Lamp", ((TextView) editor.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void aPiperThatIsNotConnectedIsSaidSoInsteadOfLoading() {
        piper().leaveRelay();
        openRules();
        openSubTab(AUTOMATIONS);
        waitUntil("the not-connected text", () -> {
            View page = page();
            TextView empty = page == null ? null : (TextView) page.findViewById(R.id.list_empty);
            // The text must be visible with the not-connected title while the progress indicator
            // is hidden, meaning loading has stopped.
            return empty != null && empty.getVisibility() == View.VISIBLE
                    && app().getString(R.string.dashboard_not_connected_to_piper_title).equals(empty.getText().toString())
                    && page.findViewById(android.R.id.progress).getVisibility() != View.VISIBLE;
        });
    }

    private List<String> shownRows() {
        View page = page();
        return page == null ? Arrays.<String>asList() : Phone.texts(page.findViewById(android.R.id.list));
    }

    private View page() {
        // The first ZWaveAccessoryListFragment that already has a view is used; fragments without
        // one are skipped.
        for (Fragment page : rulesFragment().getChildFragmentManager().getFragments()) {
            if (page instanceof ZWaveAccessoryListFragment && page.getView() != null) {
                return page.getView();
            }
        }
        return null;
    }
}
