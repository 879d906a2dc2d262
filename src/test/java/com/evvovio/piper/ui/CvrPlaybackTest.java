/*
 * Tests that opening an event plays it on CloudRecorder from the event's time, and that the
 * go-live button then switches to the device's live stream. An event time outside the recording
 * and a stopped recorder both end with the error text shown. CloudRecorder.plays lists each
 * requested stream as the device hash followed by a time.
 */
package com.evvovio.piper.ui;

import android.view.View;

import com.elnotra.piper.transport.TransportManager;
import com.evvovio.piper.R;
import com.evvovio.piper.host.video.CloudRecorder;

import org.junit.Test;

import java.util.Collections;

import static org.junit.Assert.assertEquals;

public class CvrPlaybackTest extends VideoTestCase {

    @Test
    public void anEventPlaysFromItsTimeOnTheCloudRecorderThenGoesLive() {
        VideoActivity video = openEvent("Door opened");
        waitForFirstFrame(video);
        waitUntil("the recorder's stream", () -> !CloudRecorder.plays().isEmpty());
        // Exactly one play request was made, naming the garage and the event's time.
        assertEquals(Collections.singletonList(GARAGE + " 1735710000"), CloudRecorder.plays());
        assertEquals(View.GONE, video.findViewById(R.id.error_text).getVisibility());

        View goLive = video.findViewById(R.id.btn_go_live);
        assertEquals(View.VISIBLE, goLive.getVisibility());
        // Go-live is only clicked once the transport reports a stream port for the garage, so the
        // live stream has a connection to use.
        waitUntil("the Piper's connection", () -> TransportManager.getInstance().getTransportInfo(GARAGE).streamPort > 0);
        goLive.performClick();
        assertEquals(View.VISIBLE, video.findViewById(R.id.progress).getVisibility());
        waitForFirstFrame(video);
        assertEquals(View.GONE, goLive.getVisibility());
        // Going live opens no further recorder stream, so the count stays at one.
        assertEquals(1, CloudRecorder.plays().size());
    }

    @Test
    public void aTimeOutsideThePipersRecordingsShowsTheError() {
        // "Door opened" now lies before the garage's recording
        changeAccount(DEMO_EMAIL, account -> account.getJSONArray("events").getJSONObject(1).put("device_timestamp_bigint", 1735700000));
        VideoActivity video = openEvent("Door opened");
        View error = video.findViewById(R.id.error_text);
        waitUntil("the error", () -> error.getVisibility() == View.VISIBLE);
        // The request carries the changed time, which the recorder cannot serve.
        assertEquals(Collections.singletonList(GARAGE + " 1735700000"), CloudRecorder.plays());
    }

    @Test
    public void aRecorderThatDoesNotAnswerShowsTheError() {
        CloudRecorder.stop();
        VideoActivity video = openEvent("Door opened");
        View error = video.findViewById(R.id.error_text);
        waitUntil("the error", () -> error.getVisibility() == View.VISIBLE);
        // On failure the progress view is hidden as well, so the screen is not left loading.
        assertEquals(View.GONE, video.findViewById(R.id.progress).getVisibility());
    }
}
