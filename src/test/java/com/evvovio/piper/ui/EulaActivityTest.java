/*
 * Tests of the EULA screen. Accepting records the version in the cloud, after which a later launch
 * goes straight to the welcome form. Only a newer version set through PiperCloud.setEula brings
 * the screen back. Declining closes the app and leaves the preference for the accepted version at
 * 0. eulaShown returns the HTML the screen's WebView was given.
 */
package com.evvovio.piper.ui;

import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.evvovio.piper.AppTestCase;
import com.evvovio.piper.R;
import com.evvovio.piper.host.cloud.PiperCloud;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EulaActivityTest extends AppTestCase {

    @Test
    public void anAcceptedEulaIsRecordedAndOnlyANewerOneIsShownAgain() {
        launch();
        assertTrue(eulaShown().contains("Piper Terms of Use"));
        clickText(R.string.ev_continue_action);
        clickText(R.string.eula_i_agree_action);
        waitFor(MainActivity.class);
        phone.back();

        launch();
        waitForWelcome();
        // The acceptance reached the cloud as version 1, the version the first launch showed.
        assertEquals(1, PiperCloud.acceptedEulaVersion());
        phone.back();

        PiperCloud.setEula(2, "<html><body><h1>Piper Terms of Use, version 2</h1></body></html>");
        launch();
        assertTrue(eulaShown().contains("version 2"));
    }

    @Test
    public void decliningTheEulaClosesTheApp() {
        launch();
        waitFor(EulaActivity.class);
        clickText(R.string.ev_continue_action);
        clickText(R.string.eula_i_do_not_agree_action);

        waitUntil("the app to close", () -> phone.top() == null);
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app()).getInt("EULA_VERSION_ACCEPTED", 0));
    }

    /** The HTML the EULA screen shows. */
    private String eulaShown() {
        EulaActivity eula = waitFor(EulaActivity.class);
        // The page is loaded from a string, so the shadow's last loadDataWithBaseURL call holds
        // the HTML shown.
        return shadowOf((WebView) eula.findViewById(R.id.webView1)).getLastLoadDataWithBaseURL().data;
    }
}
