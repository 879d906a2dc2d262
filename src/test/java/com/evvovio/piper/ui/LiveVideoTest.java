/*
 * Tests of the live video screen opened from a dashboard still. The brightness slider sets the
 * device's exposure, and the controls button opens the accessories dialog, or a message when the
 * device has no nodes. The view-mode button turns the view quad, and its pan and zoom are kept for
 * the next opening. The device's state is read and changed through VideoTestCase.piper.
 */
package com.evvovio.piper.ui;

import android.view.View;
import android.widget.SeekBar;

import com.elnotra.piper.accessories.ZWaveControlsOverlayDialog;
import com.evvovio.piper.data.ZWaveNodeManager;
import com.evvovio.piper.AppSessionManager;
import com.evvovio.piper.R;
import com.evvovio.piper.video.CameraGLSurfaceView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class LiveVideoTest extends VideoTestCase {

    @Test
    public void aStillPlaysItsPipersLiveStreamWithBrightnessAndAccessoriesUntilClosed() {
        VideoActivity video = openLiveVideo(LIVING_ROOM);
        waitForFirstFrame(video);

        SeekBar brightness = (SeekBar) video.findViewById(R.id.brightness);
        assertEquals(View.VISIBLE, brightness.getVisibility());
        // The drag runs from the middle of the bar to half a bar past its right end, so the thumb
        // ends at the maximum. The test then expects the device to report exposure 50.
        drag(brightness, brightness.getWidth() / 2f, brightness.getHeight() / 2f, brightness.getWidth(), 0);
        waitUntil("the exposure on the Piper", () -> piper(LIVING_ROOM).read().optJSONObject("settings").optInt("exposure") == 50);
        // The slider is awaited until it is enabled again, after the device has taken the change.
        waitUntil("the slider back", () -> brightness.isEnabled());

        ZWaveNodeManager nodes = (ZWaveNodeManager) video.getPiperController().getDataSet(AppSessionManager.ZWAVE_NODES_INDEX);
        // The controls are pressed only after the device's node list has loaded, so the dialog has
        // nodes to show.
        waitUntil("the Piper's nodes", () -> !nodes.getNodes().isEmpty());
        video.findViewById(R.id.btn_controls).performClick();
        waitUntil("the accessories", () -> video.getSupportFragmentManager().findFragmentByTag(ZWaveControlsOverlayDialog.TAG) != null);

        video.findViewById(R.id.close_button).performClick();
        waitFor(ConsoleActivity.class);
    }

    @Test
    public void aPiperWithoutAccessoriesSaysSo() throws Exception {
        // An empty nodes array leaves the device with no accessories, which the dialog must report
        // by its message.
        piper(LIVING_ROOM).change(new JSONObject().put("nodes", new JSONArray()));
        VideoActivity video = openLiveVideo(LIVING_ROOM);
        waitForFirstFrame(video);

        video.findViewById(R.id.btn_controls).performClick();
        waitUntil("the message", () -> findText(R.string.zwave_no_accessories_message) != null);
    }

    @Test
    public void theViewTurnsQuadPansAndZoomsAndIsKeptForTheNextTime() {
        VideoActivity video = openLiveVideo(LIVING_ROOM);
        waitForFirstFrame(video);
        CameraGLSurfaceView view = (CameraGLSurfaceView) video.findViewById(R.id.video_view);
        // Type 1 is the single view set in VideoTestCase.singleView. One press of the view-mode
        // button gives type 3 with four cameras.
        waitUntil("the camera view", () -> view.getViewType() == 1);
        // The extra pause lets the view settle before the mode is switched.
        phone.idle(500);

        video.findViewById(R.id.btn_view_mode).performClick();
        assertEquals(3, view.getViewType());
        assertEquals(4, view.getNumberOfCameras());

        // The upper left quarter shows the first camera.
        float[] before = view.getCameraParameters(0);
        // The touch point is the centre of the upper left quarter, so the drag and the pinch act
        // on camera 0.
        float x = view.getWidth() / 4f;
        float y = view.getHeight() / 4f;
        drag(view, x, y, -50, 0);
        pinch(view, x, y, 180, 230);
        // The test expects parameter 2 to change with the horizontal drag and parameter 3 to grow
        // with the pinch from 180 to 230.
        waitUntil("the camera to move", () -> view.getCameraParameters(0)[2] != before[2] && view.getCameraParameters(0)[3] > before[3]);
        float[] moved = view.getCameraParameters(0);

        video.findViewById(R.id.close_button).performClick();
        VideoActivity again = tapStill(LIVING_ROOM);
        CameraGLSurfaceView view2 = (CameraGLSurfaceView) again.findViewById(R.id.video_view);
        waitUntil("the quad view again", () -> view2.getViewType() == 3);
        // After reopening, camera 0 keeps parameter 3 exactly as moved, and parameter 2 has not
        // gone back to its starting value.
        assertTrue(view2.getCameraParameters(0)[3] == moved[3]);
        assertNotEquals(before[2], view2.getCameraParameters(0)[2], 0f);
    }
}
