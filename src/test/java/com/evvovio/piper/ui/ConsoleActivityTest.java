/*
 * Robolectric tests of the signed-in console. They check that the toolbar title follows the three
 * tabs, that the drawer opens help, settings and the about screen, and that Back first returns to
 * the Dashboard tab and then closes the app. They also check that signing out clears stored
 * credentials and that a session the cloud later refuses ends on the sign-in screen. Each test
 * starts with signIn on the demo account and drives the drawer through openDrawerItem.
 */
package com.evvovio.piper.ui;

import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;

import com.evvovio.piper.AppTestCase;
import com.evvovio.piper.R;
import com.evvovio.piper.settings.AboutPiperActivity;
import com.evvovio.piper.settings.SettingsActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

public class ConsoleActivityTest extends AppTestCase {

    @Test
    public void theShellHasItsToolbarTabsAndDrawer() {
        ConsoleActivity console = signIn(DEMO_EMAIL, PASSWORD);

        Toolbar toolbar = (Toolbar) console.findViewById(R.id.toolbar);
        TabLayout tabs = (TabLayout) console.findViewById(R.id.tab_layout);
        assertEquals(3, tabs.getTabCount());
        String[] titles = {app().getString(R.string.app_dashboard_title), app().getString(R.string.events_events_title), app().getString(R.string.app_rules_title)};
        // Tabs are walked from last to first, so every selection changes the tab and the toolbar
        // title must follow it. The loop also ends with the Dashboard tab, index 0, selected.
        for (int i = 2; i >= 0; i--) {
            tabs.getTabAt(i).select();
            phone.idle(100);
            assertEquals(titles[i], toolbar.getTitle().toString());
        }

        openDrawerItem(console, R.string.troubleshooting_help_action);
        Uri help = Uri.parse(app().getString(R.string.app_url_help));
        // The help link leaves the app, so it is looked for among the intents sent outside rather
        // than as a new screen.
        waitUntil("the help page", () -> phone.getOutsideIntents().stream().anyMatch(intent -> help.equals(intent.getData())));

        openDrawerItem(console, R.string.app_settings_label);
        waitFor(SettingsActivity.class);
        phone.back();
        // Returning from settings gives a ConsoleActivity again, so the drawer is opened on the
        // one waitFor returns rather than on the earlier reference.
        openDrawerItem(waitFor(ConsoleActivity.class), R.string.settings_about_piper_title);
        waitFor(AboutPiperActivity.class);
        phone.back();
        waitFor(ConsoleActivity.class);

        // Back goes to the Dashboard tab first, then leaves the app.
        tabs.getTabAt(2).select();
        phone.back();
        assertEquals(0, tabs.getSelectedTabPosition());
        assertSame(console, phone.top());
        phone.back();
        waitUntil("the app to close", () -> phone.top() == null);
    }

    @Test
    public void signingOutReturnsToTheWelcomeForm() {
        ConsoleActivity console = signIn(DEMO_EMAIL, PASSWORD);

        openDrawerItem(console, R.string.logout_sign_out_action);
        clickText(R.string.logout_sign_out_action);

        waitForWelcome();
        assertFalse(app().getBackend().hasStoredCredentials());
    }

    @Test
    public void aSessionTheCloudRefusesGoesBackToSignIn() {
        signIn(DEMO_EMAIL, PASSWORD);

        // The account's token is changed on the cloud side only, so the app learns of the refusal
        // on its next call, within the 20000 skipped.
        changeAccount(DEMO_EMAIL, account -> account.put("api_token", "revoked"));
        phone.skip(20000);

        waitFor(LoginActivity.class);
    }

    /** Opens the drawer and taps the item. */
    private void openDrawerItem(ConsoleActivity console, int title) {
        DrawerLayout drawer = (DrawerLayout) console.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        // The item is only clicked once the drawer reports itself open, because its items are not
        // on screen before that.
        waitUntil("the drawer", () -> drawer.isDrawerOpen(GravityCompat.START));
        clickText(title);
        // The pause lets the tapped item's action start before the caller looks for its result.
        phone.idle(500);
    }
}
