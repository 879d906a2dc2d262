package com.elnotra.piper.plugin.base;

import com.elnotra.piper.plugin.Plugin;

/**
 * Base class of the app's plugins.
 */
public abstract class BasePlugin implements Plugin {
}
