/*
 * Drives Z-Wave inclusion and exclusion from the accessories list against the Piper host. Each
 * test runs the operation until the Piper reports it is waiting. Then the Piper adds or removes a
 * node, the inclusion times out, or the user cancels, and the test checks what the app shows and
 * what the Piper holds. A new node's name is saved when the user leaves the naming screen.
 */
package com.evvovio.piper.settings;

import android.widget.EditText;

import com.elnotra.piper.accessories.AccessoriesTestCase;
import com.evvovio.piper.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class AddRemoveNodeActivityTest extends AccessoriesTestCase {

    @Test
    public void anIncludedNodeIsNamedAndSavedOnThePiper() throws Exception {
        startOperation(R.string.zwave_add_title, "add");
        // Adding the node while the Piper waits completes the inclusion; the checks below expect
        // it as node 6.
        piper().addNode(new JSONObject().put("type", 7).put("value", 0));

        ZWaveNewNodeActivity naming = waitFor(ZWaveNewNodeActivity.class);
        ((EditText) naming.findViewById(R.id.name)).setText("Porch Light");
        // Leaving with back is what saves the name; no save button is tapped.
        phone.back();

        waitUntil("the name on the Piper", () -> "Porch Light".equals(node(6).optString("name")));
        waitFor(ManageZWaveActivity.class);
        // The toast with the app's saving text is the naming screen's result, shown once it has
        // closed.
        waitUntil("the naming screen's result", () -> app().getString(R.string.app_saving_).equals(ShadowToast.getTextOfLatestToast()));
        waitForNextStatusRow("Porch Light");
    }

    @Test
    public void anExcludedNodeLeavesTheList() {
        startOperation(R.string.zwave_remove_title, "remove");
        piper().removeNode(2);

        waitFor(ManageZWaveActivity.class);
        waitForNextStatusRow("Hall Light");
        // The removed node's name must be gone from the screen.
        assertNull(phone.find("Front Door"));
    }

    @Test
    public void anInclusionWithoutANodeTimesOut() throws Exception {
        // An inclusion_ms of 300 shortens the Piper's wait, so the timeout shows well within the
        // test's wait.
        piper().change(new JSONObject().put("inclusion_ms", 300));
        startOperation(R.string.zwave_add_title, "add");

        waitUntil("the timeout", () -> phone.find(app().getString(R.string.zwave_timeout_title)) != null);
    }

    @Test
    public void cancellingEndsTheInclusionOnThePiper() {
        startOperation(R.string.zwave_add_title, "add");

        clickText(R.string.app_cancel_action);

        waitFor(ManageZWaveActivity.class);
        // waiting() returns null once the Piper has no operation under way.
        waitUntil("no inclusion on the Piper", () -> piper().waiting() == null);
    }

    /** From the accessories list: the add or remove screen's start, until the Piper waits. */
    private void startOperation(int button, String operation) {
        openManageAccessories("Front Door");
        clickText(button);
        assertNotNull(waitFor(AddRemoveNodeActivity.class));
        clickText(R.string.ev_start_action);
        // waiting() names the operation the Piper is in; the wait ends once it equals "add" or
        // "remove".
        waitUntil(operation + " on the Piper", () -> operation.equals(piper().waiting()));
    }
}
