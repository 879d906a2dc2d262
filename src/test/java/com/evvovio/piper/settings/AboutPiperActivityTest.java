/*
 * Opens the About screen from the drawer and checks the app version, the Piper's device id and its
 * software version from the cloud account. It then checks that the legal item loads text
 * containing the terms into the WebView, and that the attributions item loads the bundled
 * attributions.html, which must exist and not be empty.
 */
package com.evvovio.piper.settings;

import android.webkit.WebView;
import android.widget.TextView;

import com.evvovio.piper.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AboutPiperActivityTest extends SettingsTestCase {

    @Test
    public void versionsLegalTextAndAttributionsAreShown() throws Exception {
        signIn(DEMO_EMAIL, PASSWORD);
        openDrawerItem(R.string.settings_about_piper_title);
        AboutPiperActivity about = waitFor(AboutPiperActivity.class);

        assertEquals("2.8.3", text(about, R.id.version_text));
        assertEquals(LIVING_ROOM, text(about, R.id.device_id_text));
        // The expected software version is read from the cloud account's first device, so the test
        // follows the seed rather than a fixed string.
        assertEquals(account().getJSONArray("devices").getJSONObject(0).getString("firmware_version"),
                text(about, R.id.software_version_text));

        clickText(R.string.about_legal_title);
        // Both pages use the same WebView; ShadowWebView records the last loadDataWithBaseURL
        // call, which is null until the text is loaded.
        ShadowWebView legal = shadowOf((WebView) about.findViewById(R.id.webView1));
        waitUntil("the EULA", () -> legal.getLastLoadDataWithBaseURL() != null);
        assertTrue(legal.getLastLoadDataWithBaseURL().data.contains("Piper Terms of Use"));

        // Back leaves the legal page for the About list before the next item is tapped.
        phone.back();
        clickText(R.string.about_attributions_title);
        WebView attributions = (WebView) about.findViewById(R.id.webView1);
        assertEquals("file:///android_asset/attributions.html", shadowOf(attributions).getLastLoadedUrl());
        try (InputStream page = app().getAssets().open("attributions.html")) {
            // read() returns -1 at the end of an empty file, so a first byte above 0 shows the
            // asset has content.
            assertTrue(page.read() > 0);
        }
    }

    private static String text(AboutPiperActivity about, int id) {
        return ((TextView) about.findViewById(id)).getText().toString();
    }
}
