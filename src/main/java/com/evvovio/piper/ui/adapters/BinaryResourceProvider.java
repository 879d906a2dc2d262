/*
 * Maps a device or a rule to one of two resource ids. A device value of exactly zero selects the
 * first icon and label, and any other value selects the second. A rule picks between two sensor
 * icons by whether it is active, and every rule gets the same sensor label. Sensor resources are
 * set after construction through the chaining call, and read as zero until it runs.
 */
package com.evvovio.piper.ui.adapters;

import com.evvovio.piper.model.Device;
import com.evvovio.piper.model.Rule;

public class BinaryResourceProvider implements NodeResourceProvider {
    private int[] nodeIcons = new int[2];
    private int[] nodeLabels = new int[2];
    private int[] sensorIcons = new int[2];
    private int sensorLabel;

    protected BinaryResourceProvider(int type0Icon, int type255Icon, int type0Label, int type255Label) {
        nodeIcons[0] = type0Icon;
        nodeIcons[1] = type255Icon;

        nodeLabels[0] = type0Label;
        nodeLabels[1] = type255Label;
    }

    public BinaryResourceProvider withSensorResources(int type0Icon, int type255Icon, int label) {
        sensorIcons[0] = type0Icon;
        sensorIcons[1] = type255Icon;

        this.sensorLabel = label;
        return this;
    }

    protected int getStateIndex(Device device) {
        // A value of 5 or -1 gives index 1; only exactly 0 gives index 0.
        return device.getValue() == 0 ? 0 : 1;
    }

    @Override
    public int getIcon(Device device) {
        return nodeIcons[getStateIndex(device)];
    }

    @Override
    public int getLabel(Device device) {
        return nodeLabels[getStateIndex(device)];
    }

    @Override
    public int getSensorIcon(Rule rule) {
        return !rule.isActive() ? sensorIcons[0] : sensorIcons[1];
    }

    @Override
    public int getSensorLabel(Rule rule) {
        return sensorLabel;
    }
}
