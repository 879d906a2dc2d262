/*
 * Builds and binds sensor rows for the node list. Each row has an icon tinted by whether the
 * device value is nonzero, a label built from a per-subtype format string, and a battery
 * indicator. Resource ids come from the default typed provider, which chooses by device subtype.
 * Views missing from the layout stay null when the holder is created and are skipped when binding.
 */
package com.evvovio.piper.ui.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvovio.piper.R;
import com.evvovio.piper.model.Device;

public class SensorRowViewProvider extends ZWaveNodeArrayAdapter.BaseRowViewProvider implements ZWaveNodeArrayAdapter.RowViewProvider {
    private final NodeResourceProvider resourceProvider;

    public SensorRowViewProvider(Context context, ZWaveNodeArrayAdapter adapter, int layoutRes) {
        super(context, adapter, layoutRes);
        // Each instance builds its own fresh default mapping table.
        this.resourceProvider = TypedResourceProvider.createDefault();
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        final View v = inflater.inflate(layoutRes, parent, false);
        SensorViewHolder vh = new SensorViewHolder(v, this);
        vh.icon = (ImageView) v.findViewById(R.id.icon);
        vh.text = (TextView) v.findViewById(R.id.text1);
        vh.batteryLevel = (ImageView) v.findViewById(R.id.battery_level);
        return vh;
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder untyped, Device device) {
        SensorViewHolder vh = (SensorViewHolder) untyped;
        // The row view carries the bound device under this tag key, the same key the other row
        // providers use.
        vh.itemView.setTag(R.id.tag_zwave_node, device);

        if (vh.icon != null) {
            final Drawable icon = ContextCompat.getDrawable(vh.icon.getContext(), resourceProvider.getIcon(device));
            // The note colour is requested with true for any nonzero value and with false only for
            // zero, matching the icon choice made by the binary provider.
            resourceHelper.tintDrawable(icon, resourceHelper.noteColor(device.getValue() != 0));
            vh.icon.setImageDrawable(icon);
        }
        if (vh.text != null) {
            // The label resource is a format string that takes the display name as its argument.
            // For example, a subtype 0 device with value 0 gets the closed-label text with its
            // name inserted.
            final String text = vh.itemView.getResources().getString(resourceProvider.getLabel(device), getLabel(device));
            vh.text.setText(text);
        }
        if (vh.batteryLevel != null) {
            // For levels of 61 and above, getBatteryDrawable returns null, so the view is made
            // visible with no image; only levels up to 60 draw an icon.
            if (device.getState().hasBattery()) {
                int level = device.getState().getBatteryLevel();
                vh.batteryLevel.setImageDrawable(getBatteryDrawable(level));
                vh.batteryLevel.setVisibility(View.VISIBLE);
            } else {
                vh.batteryLevel.setVisibility(View.GONE);
            }
        }
    }

    public static class SensorViewHolder extends BaseViewHolder {
        ImageView icon;
        TextView text;
        public ImageView batteryLevel;

        public SensorViewHolder(View v, SensorRowViewProvider provider) {
            super(v, provider);
        }
    }
}
