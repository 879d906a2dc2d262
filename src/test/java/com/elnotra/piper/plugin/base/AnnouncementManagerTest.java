/*
 * Checks, through the full app on a simulated phone, that signing in with the demo account shows
 * the accessories offer. Its shop action must open the store page in a browser and return to the
 * console, and the offer must come back only once its shown-time preference is more than thirty
 * days old. A second test checks that an account whose handshake enables the store plugin still
 * gets no pending announcement. Each test first removes the shown-time preference, so the offer
 * counts as never shown.
 */
package com.elnotra.piper.plugin.base;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.elnotra.piper.plugin.webstore.WebStorePlugin;
import com.elnotra.piper.plugin.webstore.announcement.BuyAccessoriesAnnouncement;
import com.elnotra.piper.plugin.webstore.announcement.BuyAccessoriesAnnouncementActivity;
import com.evvovio.piper.AppTestCase;
import com.evvovio.piper.R;
import com.evvovio.piper.ui.ConsoleActivity;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AnnouncementManagerTest extends AppTestCase {
    private static final String STORE_URL = "https://app.homecam.example/store/accessories";
    /**
     * Key for the offer's last shown time in the default shared preferences, taken from a fresh
     * BuyAccessoriesAnnouncement rather than written out here.
     */
    private final String shownKey = new BuyAccessoriesAnnouncement().getPreferenceKey();

    @Before
    public void neverShown() {
        prefs().edit().remove(shownKey).apply();
    }

    @Test
    public void theConsoleShowsTheStoresOfferWhichOpensTheStoreAndWaitsThirtyDays() {
        launchToWelcome();
        clickText(R.string.ev_sign_in_action);
        submitLogin(DEMO_EMAIL, PASSWORD);
        waitFor(BuyAccessoriesAnnouncementActivity.class);
        clickText(R.string.ev_shop_accessories_action);
        ConsoleActivity console = waitFor(ConsoleActivity.class);
        boolean opened = false;
        for (Intent intent : phone.getOutsideIntents()) {
            // The loop ORs over every intent sent outside the app, so any one ACTION_VIEW with
            // exactly the store address is enough and other outside intents don't matter.
            opened |= Intent.ACTION_VIEW.equals(intent.getAction()) && Uri.parse(STORE_URL).equals(intent.getData());
        }
        assertTrue("the store in the browser", opened);

        AnnouncementManager announcements = AnnouncementManager.getInstance();
        // The offer was just shown, so nothing is pending yet.
        assertFalse(announcements.hasPendingAnnouncement(console));
        // Backdates the shown time by 31 × 24 × 60 × 60 × 1000 = 2,678,400,000 ms, one day past
        // the thirty-day wait. The L keeps the product in long arithmetic, because it is larger
        // than an int can hold.
        prefs().edit().putLong(shownKey, System.currentTimeMillis() - 31L * 24 * 60 * 60 * 1000).apply();
        assertTrue(announcements.hasPendingAnnouncement(console));
    }

    @Test
    public void anAccountWithoutAPiperIsOfferedNothing() {
        ConsoleActivity console = signIn("new@homecam.example", PASSWORD);
        // Waits until the store plugin is enabled, so the false below comes from the account and
        // not from the config not having arrived yet.
        waitUntil("the handshake's app_config", () -> PluginRegistry.getInstance().getPlugins().stream()
                .anyMatch(plugin -> plugin instanceof WebStorePlugin && plugin.isEnabled()));
        assertFalse(AnnouncementManager.getInstance().hasPendingAnnouncement(console));
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }
}
