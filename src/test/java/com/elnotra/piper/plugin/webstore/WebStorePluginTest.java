/*
 * Checks that after sign-in, once the handshake's app config enables the registered
 * WebStorePlugin, that plugin offers exactly one announcement, a BuyAccessoriesAnnouncement.
 */
package com.elnotra.piper.plugin.webstore;

import com.elnotra.piper.plugin.Plugin;
import com.elnotra.piper.plugin.base.PluginRegistry;
import com.elnotra.piper.plugin.webstore.announcement.BuyAccessoriesAnnouncement;
import com.evvovio.piper.AppTestCase;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class WebStorePluginTest extends AppTestCase {

    @Test
    public void theHandshakesStoreAddressOffersTheStoresAnnouncement() {
        signIn(DEMO_EMAIL, PASSWORD);
        WebStorePlugin store = null;
        // Keeps the last WebStorePlugin found in the registry. If none is registered, store stays
        // null and the wait below throws.
        for (Plugin plugin : PluginRegistry.getInstance().getPlugins()) {
            if (plugin instanceof WebStorePlugin) {
                store = (WebStorePlugin) plugin;
            }
        }
        // The lambda needs an effectively final local, hence this copy of store.
        final WebStorePlugin registered = store;
        waitUntil("the handshake's app_config", () -> registered.isEnabled());
        assertEquals(1, store.getAnnouncements(app()).size());
        assertTrue(store.getAnnouncements(app()).get(0) instanceof BuyAccessoriesAnnouncement);
    }
}
