/*
 * Builds and binds thermostat rows with an icon, a name, a battery indicator and a remote button.
 * The button's click listener is attached once when the holder is created and reads the device
 * from the button tag. Every bind refreshes that tag, so a recycled row reports the device it
 * currently shows. Clicks go to the registered remote listener, and the button is visible only for
 * subtype 20.
 */
package com.evvovio.piper.ui.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvovio.piper.R;
import com.evvovio.piper.model.Device;

public class ThermostatRowViewProvider extends ZWaveNodeArrayAdapter.BaseRowViewProvider {
    /**
     * Stays null until setOnRemoteClickedListener is called, and remote clicks are dropped while
     * it is null.
     */
    private OnRemoteClickedListener remoteClickListener;

    public ThermostatRowViewProvider(Context context, ZWaveNodeArrayAdapter adapter, int layoutRes) {
        super(context, adapter, layoutRes);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        // Inflates this fixed layout instead of layoutRes. The layout must contain the remote
        // view, because the listener is attached below without a null check.
        final View v = inflater.inflate(R.layout.listrow_status_zwave_node_thermostat, parent, false);

        ThermostatViewHolder vh = new ThermostatViewHolder(v, this);
        vh.icon = (ImageView) v.findViewById(R.id.icon);
        vh.text = (TextView) v.findViewById(R.id.text1);
        vh.remoteButton = (ImageButton) v.findViewById(R.id.remote);
        vh.batteryLevel = (ImageView) v.findViewById(R.id.battery_level);

        vh.remoteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before the first bind, the tag is null and the click does nothing.
                Device device = (Device) ((ImageButton)v).getTag();
                if (device != null && remoteClickListener != null) {
                    remoteClickListener.onRemoteClicked(device);
                }
            }
        });

        return vh;
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder untyped, Device device) {
        ThermostatViewHolder vh = (ThermostatViewHolder) untyped;
        vh.itemView.setTag(R.id.tag_zwave_node, device);

        if (vh.icon != null) {
            final Drawable icon = ContextCompat.getDrawable(vh.icon.getContext(), getIconRes(device));
            // The tint uses the theme control colour with false whatever the device value is,
            // unlike sensor rows, which tint by value.
            resourceHelper.tintDrawable(icon, resourceHelper.themeControlColor(false));
            vh.icon.setImageDrawable(icon);
        }
        if (vh.text != null) {
            // A plain display name is used here, with no state format string as in sensor rows.
            final String text = getLabel(device);
            vh.text.setText(text);
        }
        if (vh.batteryLevel != null) {
            if (device.getState().hasBattery()) {
                int level = device.getState().getBatteryLevel();
                vh.batteryLevel.setImageDrawable(getBatteryDrawable(level));
                vh.batteryLevel.setVisibility(View.VISIBLE);
            } else {
                vh.batteryLevel.setVisibility(View.GONE);
            }
        }
        if (vh.remoteButton != null) {
            // Subtype 20 shows the button and any other subtype hides it. The tag is set in either
            // case.
            if (device.getSubtype() == 20) {
                vh.remoteButton.setVisibility(View.VISIBLE);
            }
            else {
                vh.remoteButton.setVisibility(View.GONE);
            }
            vh.remoteButton.setTag(device);
        }
    }

    // Every node currently uses the remote-control icon.
    private int getIconRes(Device device) {
        switch (device.getStateType()) {
            case 18:
                switch (device.getSubtype()) {
                    case 20:
                        break;
                }
                break;
        }
        return R.drawable.accessories_rc_icon;
    }

    /**
     * Returns this so the call can be chained after construction.
     */
    public ThermostatRowViewProvider setOnRemoteClickedListener(OnRemoteClickedListener listener) {
        this.remoteClickListener = listener;
        return this;
    }

    public static class ThermostatViewHolder extends BaseViewHolder {
        ImageView icon;
        TextView text;
        ImageButton remoteButton;
        public ImageView batteryLevel;

        public ThermostatViewHolder(View v, ThermostatRowViewProvider provider) {
            super(v, provider);
        }
    }

    public interface OnRemoteClickedListener {
        void onRemoteClicked(Device device);
    }
}
