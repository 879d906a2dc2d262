/*
 * Tests a Z-Wave node's properties page, opened from the accessory list by tapping the node. It
 * covers renaming, sending an infrared code, force removal, legacy nodes and replacement. Edits
 * are committed by going back from the page. Each result is then polled on the Piper's node
 * record, looked up by id.
 */
package com.evvovio.piper.settings.fragments;

import android.widget.EditText;

import com.elnotra.piper.accessories.AccessoriesTestCase;
import com.evvovio.piper.R;
import com.evvovio.piper.settings.AddRemoveNodeActivity;
import com.evvovio.piper.settings.ManageZWaveActivity;
import com.evvovio.piper.settings.ZWaveNewNodeActivity;
import com.evvovio.piper.settings.ZWaveUnknownNodeActivity;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class NodePropertiesFragmentTest extends AccessoriesTestCase {

    @Test
    public void aRenameNamingASystemEventIsRefusedAndAnotherSaved() {
        ManageZWaveActivity manage = openNode("Hall Light");
        EditText name = (EditText) manage.findViewById(R.id.name);

        // A name matching a system event is refused. OK dismisses the refusal, and a second name
        // is typed and kept.
        name.setText("Motion Detected Light");
        phone.back();
        clickText(R.string.app_ok_action);
        name.setText("Porch Light");
        phone.back();

        // Hall Light is node 3. The new name must reach the Piper and then show in a status row.
        waitUntil("the name on the Piper", () -> "Porch Light".equals(node(3).optString("name")));
        waitForNextStatusRow("Porch Light");
    }

    @Test
    public void theIrCodeReachesTheAirConditionerOverPubNub() {
        ManageZWaveActivity manage = openNode("Air Conditioner");

        ((EditText) manage.findViewById(R.id.ir_code)).setText("1234");
        phone.back();

        waitUntil("the code on the Piper", () -> node(5).optJSONObject("properties")
                .optJSONObject("configurations").optJSONObject("ir_code").optInt("value") == 1234);
    }

    @Test
    public void aForceRemovedNodeLeavesThePiper() {
        openNode("Front Door");

        clickText(R.string.ev_force_remove_action);
        clickText(R.string.app_ok_action);

        // Front Door is node 2, so its record is gone once the removal goes through.
        waitUntil("the node gone from the Piper", () -> node(2) == null);
    }

    @Test
    public void aLegacyNodeWarnsAndOpensItsDetails() throws Exception {
        // A node of type 13 is added to the Piper and shows the legacy warning.
        piper().addNode(new JSONObject().put("name", "Old Sensor").put("type", 13).put("value", 0));
        openNode("Old Sensor");
        waitUntil("the warning", () -> findText(R.string.ev_zwave_legacy_node_warning) != null);

        clickText(R.string.ev_advanced_action);

        waitFor(ZWaveUnknownNodeActivity.class);
        waitUntil("the node's details", () -> phone.describe().contains("Old Sensor"));
    }

    @Test
    public void aReplacementNodeTakesTheReplacedOnesPlace() throws Exception {
        openNode("Hall Light");

        clickText(R.string.zwave_replace_accessory_title);
        waitFor(AddRemoveNodeActivity.class);
        clickText(R.string.ev_start_action);
        // The Piper must be waiting to replace before the new node is added.
        waitUntil("the replace on the Piper", () -> "replace".equals(piper().waiting()));
        // The new node's arrival ends the replace. The naming screen is prefilled with the
        // replaced node's name.
        piper().addNode(new JSONObject().put("type", 7).put("value", 0));

        ZWaveNewNodeActivity naming = waitFor(ZWaveNewNodeActivity.class);
        assertEquals("Hall Light", ((EditText) naming.findViewById(R.id.name)).getText().toString());
    }

    private ManageZWaveActivity openNode(String name) {
        ManageZWaveActivity manage = openManageAccessories(name);
        phone.tap(name);
        // The properties are shown once the name field exists in the activity.
        waitUntil("the properties", () -> manage.findViewById(R.id.name) != null);
        return manage;
    }
}
