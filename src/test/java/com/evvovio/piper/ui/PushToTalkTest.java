/*
 * Tests of push-to-talk on the live video screen. The first press asks for the microphone
 * permission. After that, holding the mic button streams audio to the device until the button is
 * released or the press is cancelled. A device reporting version 1.0.5 hides the button. Before
 * each test the AudioRecord shadow is given a paced source, and after each test it is cleared.
 * openOnceVersionKnown waits for the device's version before opening the video, so the button's
 * visibility already reflects it.
 */
package com.evvovio.piper.ui;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.evvovio.piper.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class PushToTalkTest extends VideoTestCase {

    @After
    public void quiet() {
        // Clearing the source after each test keeps it from carrying over to other tests that
        // record through the shadow.
        ShadowAudioRecord.clearSource();
    }

    @Before
    public void microphone() {
        // The phone's microphone gives 8000 16-bit samples a second.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                try {
                    // 8000 samples of 2 bytes make 16000 bytes a second, or 16 per millisecond. A
                    // read of 3200 bytes therefore sleeps 200 ms, pacing reads like a live
                    // microphone.
                    Thread.sleep(sizeInBytes / 16);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored so the recording thread can still see it.
                    Thread.currentThread().interrupt();
                }
                // Every read reports a full buffer, whatever bytes it holds.
                return sizeInBytes;
            }
        });
    }

    @Test
    public void holdingTheMicrophoneTalksThroughThePiper() {
        VideoActivity video = openOnceVersionKnown("1.0.8");
        View mic = video.findViewById(R.id.btn_mic);
        assertEquals(View.VISIBLE, mic.getVisibility());

        // The first press asks for the microphone.
        press(mic, MotionEvent.ACTION_DOWN);
        press(mic, MotionEvent.ACTION_UP);
        // The request must be for RECORD_AUDIO alone.
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, shadowOf(video).getLastRequestedPermission().requestedPermissions);
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Granting in the shadow delivers no callback, so the grant is handed to the screen
        // directly with request code 101.
        video.onRequestPermissionsResult(101, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_GRANTED});
        phone.idle(1600);
        // The press made before the grant sends no audio, even after 1600 ms.
        assertEquals(0, piper(LIVING_ROOM).getAudioBytes());

        talk(mic, MotionEvent.ACTION_UP);
    }

    @Test
    public void aPressTheSystemCancelsStopsTheMicrophone() {
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        VideoActivity video = openOnceVersionKnown("1.0.8");
        talk(video.findViewById(R.id.btn_mic), MotionEvent.ACTION_CANCEL);
    }

    @Test
    public void aPiperBefore106HasNoMicrophone() throws Exception {
        piper(LIVING_ROOM).change(new JSONObject().put("software_version", "1.0.5"));
        VideoActivity video = openOnceVersionKnown("1.0.5");
        // The button is invisible rather than gone.
        assertEquals(View.INVISIBLE, video.findViewById(R.id.btn_mic).getVisibility());
    }

    /** Opens the live video once the app has heard the Piper's software version. */
    private VideoActivity openOnceVersionKnown(String version) {
        signIn(DEMO_EMAIL, PASSWORD);
        String key = app().getString(R.string.pref_key_device_software_version);
        // The version is waited for in the default preferences under that key, so the screen opens
        // only after it is known.
        waitUntil("the Piper's version", () -> version.equals(PreferenceManager.getDefaultSharedPreferences(app()).getString(key, null)));
        VideoActivity video = tapStill(LIVING_ROOM);
        waitForFirstFrame(video);
        return video;
    }

    /** Holds the microphone, lets go with the given action, and checks the Piper hears it, then nothing more. */
    private void talk(View mic, int releaseAction) {
        press(mic, MotionEvent.ACTION_DOWN);
        // At the source's pace, holding for 1200 ms yields about 19200 bytes from the microphone,
        // more than the 8000 awaited at the device.
        phone.idle(1200);
        press(mic, releaseAction);
        waitUntil("the voice at the Piper", () -> piper(LIVING_ROOM).getAudioBytes() > 8000);
        phone.idle(1000);
        // Once released, the device's count must stay the same over a further second: nothing is
        // sent after the release or the cancel.
        long heard = piper(LIVING_ROOM).getAudioBytes();
        phone.idle(1000);
        assertEquals(heard, piper(LIVING_ROOM).getAudioBytes());
    }

    private void press(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // A single touch at the view's centre, with the same down time and event time.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, view.getWidth() / 2f, view.getHeight() / 2f, 0));
    }
}
