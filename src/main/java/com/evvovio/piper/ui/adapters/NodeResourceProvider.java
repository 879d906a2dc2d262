/*
 * Resolves resource ids for a device's icon and label, and for a rule's sensor icon and label.
 */
package com.evvovio.piper.ui.adapters;

import com.evvovio.piper.model.Device;
import com.evvovio.piper.model.Rule;

public interface NodeResourceProvider {
    int getIcon(Device device);
    int getLabel(Device device);
    int getSensorIcon(Rule rule);
    int getSensorLabel(Rule rule);
}
