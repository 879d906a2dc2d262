/*
 * Tests the Z-Wave advanced options. Learn mode ends back on the accessory list when another
 * controller includes the Piper; without one, it times out with a toast and stays on the learn
 * screen. Mesh relearn keeps its button off while a relearn is running on the Piper.
 * openAdvancedOption walks from the accessory list through the advanced options to the chosen one.
 */
package com.evvovio.piper.settings;

import com.elnotra.piper.accessories.AccessoriesTestCase;
import com.evvovio.piper.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertSame;

public class ZWaveAdvancedOptionsActivityTest extends AccessoriesTestCase {

    @Test
    public void learnModeEndsWhenAnotherControllerIncludesThePiper() {
        openAdvancedOption(R.string.ev_zwave_learn_mode_title);
        waitFor(ZWaveLearnModeActivity.class);

        clickText(R.string.ev_start_action);
        // The Piper must be waiting in learn mode before learn() is called.
        waitUntil("learn mode on the Piper", () -> "learn".equals(piper().waiting()));
        piper().learn();

        // Inclusion ends learn mode and returns to the accessory list.
        waitFor(ManageZWaveActivity.class);
    }

    @Test
    public void learnModeWithoutAControllerTimesOutOnTheLearnScreen() throws Exception {
        // A 300 ms learn time makes the timeout come quickly.
        piper().change(new JSONObject().put("learn_ms", 300));
        openAdvancedOption(R.string.ev_zwave_learn_mode_title);
        ZWaveLearnModeActivity learn = waitFor(ZWaveLearnModeActivity.class);

        clickText(R.string.ev_start_action);

        waitUntil("the timeout", () -> app().getString(R.string.zwave_timeout_reached_message).equals(ShadowToast.getTextOfLatestToast()));
        // After the timeout the learn screen is still on top.
        assertSame(learn, phone.top());
    }

    @Test
    public void aMeshRelearnRunningOnThePiperKeepsItsButtonOff() {
        openAdvancedOption(R.string.ev_zwave_mesh_relearn_title);
        ZWaveMeshRelearnActivity relearn = waitFor(ZWaveMeshRelearnActivity.class);
        // The button becomes enabled once the Piper's relearn status has loaded.
        waitUntil("the status", () -> relearn.findViewById(R.id.relearn_button).isEnabled());
        relearn.findViewById(R.id.relearn_button).performClick();
        // Starting the relearn returns to the advanced options.
        waitFor(ZWaveAdvancedOptionsActivity.class);

        clickText(R.string.ev_zwave_mesh_relearn_title);
        ZWaveMeshRelearnActivity again = waitFor(ZWaveMeshRelearnActivity.class);
        // On reopening, the relearn still running shows as a disabled button plus the in-progress
        // message.
        waitUntil("the relearn shown running", () -> !again.findViewById(R.id.relearn_button).isEnabled()
                && phone.find(app().getString(R.string.zwave_relearn_in_progress_message)) != null);
    }

    private void openAdvancedOption(int title) {
        openManageAccessories("Front Door");
        clickText(R.string.ev_advanced_action);
        waitFor(ZWaveAdvancedOptionsActivity.class);
        clickText(title);
    }
}
