/*
 * Starts a clip download from the events list and plays the system's part around it. It grants the
 * permission the console asked for, hands each service start the app requested to a
 * DownloadService built by Robolectric, and polls the notification until it reports completion. It
 * then compares the saved file with the cloud's clip byte for byte and waits for the row's button
 * to show finished. Finally it sends the notification's intent and checks that it asks to view the
 * mp4.
 */
package com.evvovio.piper.service.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.elnotra.piper.events.EventsTestCase;
import com.evvovio.piper.R;
import com.evvovio.piper.ui.widgets.ProgressButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DownloadServiceTest extends EventsTestCase {
    /**
     * Kept across polls so later commands reach the same running service, as they would on a
     * device.
     */
    private ServiceController<DownloadService> service;
    /**
     * Grows by one per delivered command, so the first start gets id 1.
     */
    private int startId;

    @Test
    public void aClipIsSavedWithProgressAndItsNotificationOpensIt() throws Exception {
        openEvents();
        showPage(1);
        waitUntil("the clips", () -> !titles(1).isEmpty());
        ProgressButton download = (ProgressButton) row(1, "Loud sound").findViewById(R.id.download);
        download.performClick();
        // The click asks for a permission first; the answer is given here by hand, since nothing
        // else would grant it.
        allowRequestedPermission();

        // The file the download is expected to write, under the public Movies directory.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "Piper/Piper-m7004e5b2.mp4");
        waitUntil("the clip saved", () -> {
            // Robolectric only records started services, so each poll runs the pending ones before
            // reading the notification again.
            runServices();
            return notification() != null && app().getString(R.string.download_complete_title).equals(notification().extras.getString(Notification.EXTRA_TITLE));
        });
        // The saved bytes must equal the clip file the cloud serves.
        assertArrayEquals(Files.readAllBytes(new File("stubs/cloud/media/clip.mp4").toPath()), Files.readAllBytes(file.toPath()));
        waitUntil("the button showing the clip saved", () -> download.getState() == ProgressButton.State.finished);

        notification().contentIntent.send();
        phone.idle(200);
        // The last intent sent outside the app is the one the notification's content intent
        // started.
        Intent view = phone.getOutsideIntents().get(phone.getOutsideIntents().size() - 1);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/mp4", view.getType());
        assertTrue(view.getData().getPath().endsWith("Piper-m7004e5b2.mp4"));
    }

    /** The user allows what the app asked for. */
    private void allowRequestedPermission() {
        ShadowActivity.PermissionsRequest request = shadowOf(console).getLastRequestedPermission();
        shadowOf(app()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        console.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** Hands the service the commands the app sent, as the phone does. */
    private void runServices() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            // A new service is built when none exists yet or the last one stopped itself, as the
            // system would create it again on the next start.
            if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
                service = Robolectric.buildService(DownloadService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    private Notification notification() {
        // Reads notification 7001 from Robolectric's shadow manager; it is null until the service
        // posts it.
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7001);
    }
}
