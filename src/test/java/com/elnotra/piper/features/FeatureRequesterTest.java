/*
 * Checks that the account's notify bundle decides which ways to notify the rule screen offers.
 * With phone turned off in the account's features, a motion rule offers text but not phone.
 */
package com.elnotra.piper.features;

import android.support.design.widget.TabLayout;

import com.elnotra.piper.rules.RuleDetailsActivity;
import com.evvovio.piper.AppTestCase;
import com.evvovio.piper.R;
import com.evvovio.piper.ui.ConsoleActivity;

import org.junit.Test;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class FeatureRequesterTest extends AppTestCase {

    @Test
    public void theAccountsBundlesDecideWhichWaysToNotifyARuleOffers() {
        changeAccount(DEMO_EMAIL, account -> account.getJSONObject("features").getJSONObject("notify").put("phone", false));
        ConsoleActivity console = signIn(DEMO_EMAIL, PASSWORD);
        final FeatureSettings features = app().getBackend().getSettingsStore();
        // Waiting on the settings store ensures the account's bundles are loaded before the Rules
        // tab opens.
        waitUntil("the account's bundles", () -> !features.isNotifyPhone());

        ((TabLayout) console.findViewById(R.id.tab_layout)).getTabAt(2).select();
        // Tab 2 of the console is Rules, and this text opens the motion rule's details.
        clickText(R.string.rules_if_piper_detects_motion);
        waitFor(RuleDetailsActivity.class);
        waitUntil("the rule", () -> findText(R.string.rules_notify_by_text_label) != null);
        assertNull(findText(R.string.rules_notify_by_phone_label));
    }
}
