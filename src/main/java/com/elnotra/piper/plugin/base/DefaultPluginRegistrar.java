/*
 * Adds the WebStorePlugin to the given registry. addPlugin replaces a plugin of the same class, so
 * registering again for a new session still leaves one copy.
 */
package com.elnotra.piper.plugin.base;

import com.evvovio.piper.AppSessionManager;
import com.elnotra.piper.plugin.webstore.WebStorePlugin;

/**
 * Registers the plugins built into the app. The ones there are now need nothing from the session.
 */
public class DefaultPluginRegistrar {

    public DefaultPluginRegistrar(AppSessionManager session) {
    }

    public void register(PluginRegistry registry) {
        registry.addPlugin(new WebStorePlugin());
    }
}
