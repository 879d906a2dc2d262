/*
 * Tests the Z-Wave accessory list. Its shop action sends an outside intent carrying the configured
 * buy-accessories URL, and its advanced action opens the advanced options. With an empty nodes
 * array and no extra Z-Wave functionality on the account, the list shows the empty message and no
 * advanced action.
 */
package com.evvovio.piper.settings;

import android.net.Uri;

import com.elnotra.piper.accessories.AccessoriesTestCase;
import com.evvovio.piper.R;
import com.evvovio.piper.model.AccessoriesConfig;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertNull;

public class ManageZWaveActivityTest extends AccessoriesTestCase {

    @Test
    public void theListOpensTheShopAndTheAdvancedOptions() {
        // The list counts as open once the Front Door node is shown.
        openManageAccessories("Front Door");

        clickText(R.string.ev_shop_accessories_action);
        Uri shop = Uri.parse(AccessoriesConfig.getInstance().getBuyAccessoriesUrl());
        // Any recorded outside intent may match, so the test does not depend on which one was sent
        // last.
        waitUntil("the shop page", () -> phone.getOutsideIntents().stream().anyMatch(intent -> shop.equals(intent.getData())));

        clickText(R.string.ev_advanced_action);
        waitFor(ZWaveAdvancedOptionsActivity.class);
    }

    @Test
    public void aPiperWithoutNodesShowsTheEmptyMessageAndOrdinaryUsersNoAdvancedOptions() throws Exception {
        changeAccount(DEMO_EMAIL, account -> account.put("extra_zwave_functionality", 0));
        piper().change(new JSONObject().put("nodes", new JSONArray()));

        // With no nodes, the empty message is the text awaited.
        openManageAccessories(app().getString(R.string.zwave_no_accessories_message));

        assertNull(phone.find(app().getString(R.string.ev_advanced_action)));
    }
}
