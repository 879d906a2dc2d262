/*
 * Dispatches resource lookups by subtype. Each call reads the subtype from the device or rule,
 * uses the provider registered for that subtype, and falls back to the provider given to the
 * constructor. buildDefaultMappers wires the default table, with subtype 10 as the fallback and
 * separate entries for subtypes 0, 20, 30, 40 and 50.
 */
package com.evvovio.piper.ui.adapters;

import android.util.SparseArray;

import com.evvovio.piper.R;
import com.evvovio.piper.model.Device;
import com.evvovio.piper.model.Rule;

public class TypedResourceProvider implements NodeResourceProvider {
    /**
     * Keyed by subtype. SparseArray keeps its keys sorted, and adding a key that is already
     * present replaces the earlier provider.
     */
    private final SparseArray<NodeResourceProvider> mappers = new SparseArray<>();
    private final NodeResourceProvider defaultMapper;

    public TypedResourceProvider(int type, BinaryResourceProvider mapper) {
        addMapper(type, mapper);
        // The constructor's provider is both registered under its own type and used as the
        // fallback for every unregistered subtype.
        this.defaultMapper = mapper;
    }

    public void addMapper(int type, BinaryResourceProvider mapper) {
        mappers.append(type, mapper);
    }

    protected NodeResourceProvider getMapper(int type) {
        final NodeResourceProvider mapper = mappers.get(type);
        // For example, subtype 99 has no entry in the default table and resolves to the subtype 10
        // provider.
        return mapper != null ? mapper : defaultMapper;
    }

    @Override
    public int getIcon(Device device) {
        return getMapper(device.getSubtype()).getIcon(device);
    }

    @Override
    public int getLabel(Device device) {
        return getMapper(device.getSubtype()).getLabel(device);
    }

    @Override
    public int getSensorIcon(Rule rule) {
        // Rules are dispatched by the rule's own subtype, through the same table as devices.
        return getMapper(rule.getSubtype()).getSensorIcon(rule);
    }

    @Override
    public int getSensorLabel(Rule rule) {
        return getMapper(rule.getSubtype()).getSensorLabel(rule);
    }

    /**
     * Each call builds a new table; no instance is shared between callers.
     */
    public static NodeResourceProvider createDefault() {
        return buildDefaultMappers();
    }

    protected static NodeResourceProvider buildDefaultMappers() {
        // The subtype 10 fallback uses one icon for both states and switches only the label
        // between the ok and tripped strings.
        TypedResourceProvider typedMapper = new TypedResourceProvider(10, new BinaryResourceProvider(
                R.drawable.rules_sensor_icon,
                R.drawable.rules_sensor_icon,
                R.string.zwave_x_is_ok_label,
                R.string.zwave_x_is_tripped_label).withSensorResources(
                R.drawable.rules_sensor_icon,
                R.drawable.rules_sensor_icon,
                R.string.rules_if_x_is_tripped_label));

        // Subtypes 0 and 20 get identical resources through separate provider instances.
        typedMapper.addMapper(0, new BinaryResourceProvider(
                R.drawable.accessories_dws_icon,
                R.drawable.accessories_dws_icon_active,
                R.string.zwave_x_is_closed_label,
                R.string.zwave_x_is_open_label).withSensorResources(
                R.drawable.rules_dws_icon,
                R.drawable.rules_dws_icon,
                R.string.rules_if_x_opens_label));

        typedMapper.addMapper(20, new BinaryResourceProvider(
                R.drawable.accessories_dws_icon,
                R.drawable.accessories_dws_icon_active,
                R.string.zwave_x_is_closed_label,
                R.string.zwave_x_is_open_label).withSensorResources(
                R.drawable.rules_dws_icon,
                R.drawable.rules_dws_icon,
                R.string.rules_if_x_opens_label));

        typedMapper.addMapper(30, new BinaryResourceProvider(
                R.drawable.accessories_flood_icon,
                R.drawable.accessories_flood_icon_active,
                R.string.zwave_x_is_ok_label,
                R.string.zwave_x_is_detecting_water_label).withSensorResources(
                R.drawable.rules_flood_icon,
                R.drawable.rules_flood_icon,
                R.string.rules_if_x_detects_water_label));

        typedMapper.addMapper(40, new BinaryResourceProvider(
                R.drawable.accessories_motion_icon,
                R.drawable.accessories_motion_icon_active,
                R.string.zwave_x_is_ok_label,
                R.string.zwave_x_is_detecting_motion_label).withSensorResources(
                R.drawable.rules_motion_icon,
                R.drawable.rules_motion_icon,
                R.string.rules_if_x_detects_motion));

        // Subtype 50 uses the same icon for both states, so only the label reflects the value.
        typedMapper.addMapper(50, new BinaryResourceProvider(
                R.drawable.accessories_smoke_icon,
                R.drawable.accessories_smoke_icon,
                R.string.zwave_x_is_ok_label,
                R.string.zwave_x_is_detecting_smoke_label).withSensorResources(
                R.drawable.rules_smoke_icon,
                R.drawable.rules_smoke_icon,
                R.string.rules_if_x_detects_smoke_label));

        return typedMapper;
    }

}
