/*
 * Opens the living room's live video, waits for its first frame, taps the controls button and
 * expects the accessory list, with its Hall Light row, to show over the video.
 */
package com.elnotra.piper.accessories;

import com.evvovio.piper.R;
import com.evvovio.piper.ui.VideoActivity;
import com.evvovio.piper.ui.VideoTestCase;

import org.junit.Test;

public class ZWaveControlsOverlayDialogTest extends VideoTestCase {

    @Test
    public void theLiveVideoControlsListTheAccessories() {
        VideoActivity video = openLiveVideo(LIVING_ROOM);
        waitForFirstFrame(video);

        video.findViewById(R.id.btn_controls).performClick();

        waitUntil("the accessories over the video", () -> phone.find("Hall Light is off") != null);
    }
}
