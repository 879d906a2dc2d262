/*
 * Process-wide singleton that holds plugins in registration order and a label-to-listener map for
 * notification actions. The plugins sit in a copy-on-write list, so dispatchConfig,
 * getSettingsEntries and findRequester iterate a snapshot without locking while addPlugin changes
 * it. getPlugins hands out the live list itself.
 */
package com.elnotra.piper.plugin.base;

import com.elnotra.piper.plugin.Menu2;
import com.elnotra.piper.plugin.Plugin;
import com.elnotra.piper.plugin.Requester;
import com.elnotra.piper.plugin.SettingsEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * The process's plugins, and the listeners of the notification action buttons they added, keyed
 * by button label.
 */
public class PluginRegistry {

    private static final PluginRegistry instance = new PluginRegistry();

    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    /**
     * A plain HashMap; every access goes through the synchronized register and get methods.
     */
    private final Map<String, Menu2.OptionListener> optionListeners = new HashMap<>();

    public static PluginRegistry getInstance() {
        return instance;
    }

    /**
     * A plugin of a class already registered replaces it, so a new session does not add it twice.
     */
    public synchronized void addPlugin(Plugin plugin) {
        // Removing inside this loop is allowed because the copy-on-write iterator walks a
        // snapshot. Classes must match exactly, so a subclass is not replaced.
        for (Plugin registered : plugins) {
            if (registered.getClass() == plugin.getClass()) {
                plugins.remove(registered);
            }
        }
        // The newcomer goes to the end: with [A, B], adding a new A gives [B, A], which changes
        // which plugin findRequester asks first.
        plugins.add(plugin);
    }

    public List<Plugin> getPlugins() {
        return plugins;
    }

    public synchronized void registerOptionListener(String label, Menu2.OptionListener listener) {
        // A second listener for the same label replaces the first.
        optionListeners.put(label, listener);
    }

    public synchronized Menu2.OptionListener getOptionListener(String label) {
        // Null when no listener has that label.
        return optionListeners.get(label);
    }

    /**
     * Hands the server's app_config to every plugin.
     */
    public void dispatchConfig(JSONObject json) {
        for (Plugin plugin : plugins) {
            plugin.applyConfig(json);
        }
    }

    /**
     * A new list, so the caller may sort it.
     */
    public List<SettingsEntry> getSettingsEntries() {
        List<SettingsEntry> entries = new ArrayList<>();
        for (Plugin plugin : plugins) {
            List<SettingsEntry> pluginEntries = plugin.getSettingsEntries();
            if (pluginEntries != null) {
                entries.addAll(pluginEntries);
            }
        }
        return entries;
    }

    public Requester findRequester(String id) {
        for (Plugin plugin : plugins) {
            Requester requester = plugin.findRequester(id);
            if (requester != null) {
                return requester;
            }
        }
        return null;
    }
}
