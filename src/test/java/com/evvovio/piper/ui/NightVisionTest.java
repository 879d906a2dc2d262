/*
 * Tests of the night vision choice on the live video screen. Pressing On sets mode 1 on the device
 * and makes that button active. A change another client makes through the device's HTTP API
 * reaches the open dialog. A setting the device never receives is rolled back with an error toast,
 * and a device without night vision has no button. image tells which drawable a button shows, and
 * nightVision reads the mode from the device's settings.
 */
package com.evvovio.piper.ui;

import android.view.View;
import android.widget.ImageButton;

import com.evvovio.piper.R;
import com.evvovio.piper.ui.fragments.NightVisionOverlayFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class NightVisionTest extends VideoTestCase {

    @Test
    public void nightVisionIsSetOnThePiperAndFollowsItsUpdates() throws Exception {
        NightVisionOverlayFragment dialog = openNightVision();
        // The device starts at mode 0, which the dialog shows as the Auto button active.
        assertEquals(R.drawable.button_night_vision_auto_active, image(dialog, R.id.btn_auto));

        dialog.getView().findViewById(R.id.btn_on).performClick();
        waitUntil("night vision on at the Piper", () -> nightVision() == 1);
        // The buttons are awaited until they are enabled again after the device took the change.
        waitUntil("the buttons back", () -> dialog.getView().findViewById(R.id.btn_on).isEnabled());
        assertEquals(R.drawable.button_night_vision_on_active, image(dialog, R.id.btn_on));

        // Another phone turns it off; the Piper tells every phone.
        HttpURLConnection other = (HttpURLConnection) new URL("http://127.0.0.1:" + piper(LIVING_ROOM).getApiPort() + "/settings/night_vision").openConnection();
        other.setRequestMethod("PUT");
        other.setDoOutput(true);
        try (OutputStream body = other.getOutputStream()) {
            body.write("{\"night_vision\":2}".getBytes(StandardCharsets.UTF_8));
        }
        // 200 confirms the device accepted the change before the dialog is checked.
        assertEquals(200, other.getResponseCode());
        // The change is pushed to this phone without any tap: Off becomes active and On inactive.
        waitUntil("the Piper's update", () -> image(dialog, R.id.btn_off) == R.drawable.button_night_vision_off_active);
        assertEquals(R.drawable.button_night_vision_on_inactive, image(dialog, R.id.btn_on));
    }

    @Test
    public void aSettingThePiperDoesNotGetIsTakenBack() throws Exception {
        NightVisionOverlayFragment dialog = openNightVision();
        // After the device leaves the relay, the app's request does not reach it, so the setting
        // fails.
        piper(LIVING_ROOM).leaveRelay();

        dialog.getView().findViewById(R.id.btn_on).performClick();
        waitUntil("the error", () -> app().getString(R.string.app_an_error_occurred_message).equals(ShadowToast.getTextOfLatestToast()));
        // The dialog returns to Auto, and the device still holds mode 0.
        assertEquals(R.drawable.button_night_vision_auto_active, image(dialog, R.id.btn_auto));
        assertEquals(R.drawable.button_night_vision_on_inactive, image(dialog, R.id.btn_on));
        assertEquals(0, nightVision());
    }

    @Test
    public void aPiperWithoutNightVisionHasNoButton() {
        VideoActivity video = openLiveVideo(GARAGE);
        waitForFirstFrame(video);
        // The garage device has no night vision, so its button is gone rather than disabled.
        assertEquals(View.GONE, video.findViewById(R.id.btn_night_vision).getVisibility());
    }

    private NightVisionOverlayFragment openNightVision() {
        VideoActivity video = openLiveVideo(LIVING_ROOM);
        waitForFirstFrame(video);
        video.findViewById(R.id.btn_night_vision).performClick();
        waitUntil("the night vision choice", () -> video.getSupportFragmentManager().findFragmentByTag(NightVisionOverlayFragment.CLASS_NAME) != null);
        return (NightVisionOverlayFragment) video.getSupportFragmentManager().findFragmentByTag(NightVisionOverlayFragment.CLASS_NAME);
    }

    private static int image(NightVisionOverlayFragment dialog, int button) {
        // The shadow gives the resource id the drawable was made from, so button states are
        // compared by drawable resource.
        return shadowOf(((ImageButton) dialog.getView().findViewById(button)).getDrawable()).getCreatedFromResId();
    }

    private static int nightVision() {
        JSONObject settings = piper(LIVING_ROOM).read().optJSONObject("settings");
        // optInt gives 0 when the key is absent.
        return settings.optInt("night_vision");
    }
}
