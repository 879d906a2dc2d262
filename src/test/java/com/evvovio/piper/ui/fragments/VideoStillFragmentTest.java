/*
 * Drives the dashboard's still pager end to end. It waits for one page per device and for the
 * living room still to be cached as a file and drawn, then checks the cached bytes against the
 * device stub's thumbnail. It then ages the file so the next refresh fetches it again, and taps
 * the image to open live video.
 */
package com.evvovio.piper.ui.fragments;

import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;

import com.elnotra.piper.dashboard.DashboardTestCase;
import com.elnotra.piper.thumbnails.FadingImageview;
import com.elnotra.piper.thumbnails.ThumbnailService;
import com.evvovio.piper.R;
import com.evvovio.piper.host.device.PiperDevices;
import com.evvovio.piper.ui.VideoActivity;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;

public class VideoStillFragmentTest extends DashboardTestCase {

    @Test
    public void eachPiperHasAStillFromTheDeviceKeptFreshAndATapOpensLiveVideo() throws Exception {
        openDashboard();
        ViewPager stills = (ViewPager) view(R.id.stills_pager);
        // The adapter fills after the dashboard opens, so the page count is polled rather than
        // read once.
        waitUntil("a page per Piper", () -> stills.getAdapter().getCount() == 2);

        File file = app().getFileStreamPath(ThumbnailService.buildCacheFileName(LIVING_ROOM));
        FadingImageview image = (FadingImageview) stills.getChildAt(0).findViewById(R.id.fading_image_view);
        // The pixel check rejects an image in the disabled colour, so only a real still passes.
        // The file check proves the cache was written.
        waitUntil("the living room's still", () -> file.exists() && image.getCurrentDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getCurrentDrawable()).getBitmap().getPixel(1, 1) != app().getColor(R.color.piper_disabled));
        assertArrayEquals(PiperDevices.read("stubs/device/thumbnail.png"), Files.readAllBytes(file.toPath()));

        // Once it is over a minute old, the next round fetches it again.
        long aged = System.currentTimeMillis() - 120000;
        // Backdating by 120000 ms, two minutes, makes the file older than the minute limit.
        // Skipping 30000 ms lets the next round come due, and a newer modification time proves it
        // fetched again.
        file.setLastModified(aged);
        phone.skip(30000);
        waitUntil("a fresh still", () -> file.lastModified() > aged);

        image.performClick();
        waitFor(VideoActivity.class);
    }
}
