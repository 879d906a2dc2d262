/*
 * These tests open an event's recorded clip in VideoActivity with openEvent. Play state is read
 * from the resource id of the play/pause button's drawable, and position from the seek bar, whose
 * maximum of 30 is the clip's length in seconds. One test plays, pauses, seeks by dragging and
 * resumes. The other renames the newest motion event's file so the cloud cannot serve it, and
 * expects the error title.
 */
package com.evvovio.piper.ui;

import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.evvovio.piper.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RecordedClipTest extends VideoTestCase {

    @Test
    public void anEventsClipPlaysPausesAndSeeks() {
        VideoActivity video = openEvent("Motion detected");
        SeekBar position = (SeekBar) video.findViewById(R.id.seekbar);
        ImageButton playPause = (ImageButton) video.findViewById(R.id.play_pause_button);
        // The cloud's clip plays as soon as it is loaded.
        waitUntil("the clip playing", () -> position.getMax() == 30 && position.getProgress() >= 1);
        assertEquals(R.drawable.video_pause_icon, shadowOf(playPause.getDrawable()).getCreatedFromResId());

        playPause.performClick();
        waitUntil("the clip paused", () -> shadowOf(playPause.getDrawable()).getCreatedFromResId() == R.drawable.video_play_icon);
        // Progress unchanged after 1.5 s of idling proves the pause held.
        int paused = position.getProgress();
        phone.idle(1500);
        assertEquals(paused, position.getProgress());

        // The thumb is dragged to 3/4 of the bar: 22 s of 30.
        drag(position, position.getWidth() / 2f, position.getHeight() / 2f, position.getWidth() / 4f, 0);
        waitUntil("the clip at 22 s", () -> position.getProgress() >= 21 && position.getProgress() <= 23);

        playPause.performClick();
        // Reaching 25 from about 22 shows playback resumed from the sought point.
        waitUntil("the clip playing on", () -> position.getProgress() >= 25);
        assertTrue(shadowOf(playPause.getDrawable()).getCreatedFromResId() == R.drawable.video_pause_icon);
        assertEquals("the system bars dimmed while it plays on", View.SYSTEM_UI_FLAG_LOW_PROFILE,
                video.findViewById(R.id.video_view).getSystemUiVisibility());
    }

    @Test
    public void aClipTheCloudDoesNotServeShowsTheError() {
        // the newest "Motion detected" names a file the cloud does not have
        changeAccount(DEMO_EMAIL, account -> account.getJSONArray("events").getJSONObject(0).getJSONObject("media").put("filename", "gone.mp4"));
        openEvent("Motion detected");
        // The error title appears instead of playback.
        waitUntil("the error", () -> findText(R.string.app_an_error_occurred_title) != null);
    }
}
