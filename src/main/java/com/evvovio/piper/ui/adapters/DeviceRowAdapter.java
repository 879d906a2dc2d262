/*
 * Lists devices as clickable rows that show the device name and, while setup is running or has
 * failed, a status button tinted for that state. Both view-holder factories build a
 * DeviceViewHolder, which bindRow later casts to. Each button carries its device's id hash as its
 * tag, so one shared click listener can tell which device was tapped.
 */
package com.evvovio.piper.ui.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.evvovio.piper.R;
import com.evvovio.piper.model.Device2;
import com.elnotra.piper.base.ThemeColors;

import java.util.List;

public class DeviceRowAdapter extends ClickableRowAdapter {

    private View.OnClickListener buttonClickListener;
    /**
     * One button listener serves every row, so rows are told apart only by the tag set in bindRow.
     */
    public DeviceRowAdapter(final int layoutResId, final List<Device2> items, RowClickListener<Device2> rowClickListener, View.OnClickListener buttonClickListener) {
        super(layoutResId, items, rowClickListener);
        this.buttonClickListener = buttonClickListener;
    }

    @Override
    protected String getRowText(Object item) {
        // A null item yields empty row text instead of failing on the cast.
        return item == null ? "" : getDeviceLabel((Device2) item);
    }

	protected String getDeviceLabel(Device2 item) {
		return item.getName();
	}

	@Override
	public ClickableRowAdapter.RowHolder createRowHolder(ViewGroup parent, int viewType) {
        // Routes through createDeviceViewHolder so bindRow's cast to DeviceViewHolder holds
        // whichever factory the base class calls.
        return createDeviceViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
        bindRow((RowHolder) vh, position);
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Same path as createRowHolder, so either entry point yields a DeviceViewHolder.
        return createDeviceViewHolder(parent, viewType);

    }

    public DeviceViewHolder createDeviceViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new DeviceViewHolder(inflater.inflate(layoutResId, parent, false), this);
    }

	public static class DeviceViewHolder extends RowHolder {
        public ImageButton button;
        public DeviceViewHolder(View v, ClickableRowAdapter adapter) {
            super(v, adapter);
            // The row layout must hold an ImageButton with this id, because bindRow uses the
            // button without a null check.
            this.button = (ImageButton) v.findViewById(android.R.id.button1);
        }
    }

    @Override
    public void bindRow(RowHolder holder, int position) {
        // The base bind runs first and sets the row text, and only then is the enabled state
        // applied to it.
        super.bindRow(holder, position);

        // A null entry skips all the device-specific button and text state below.
        Device2 device = (Device2) holder.adapter.items.get(position);
        if(device != null){
            ((DeviceViewHolder)holder).button.setTag(device.getDeviceIdHash());
            ((DeviceViewHolder)holder).button.setOnClickListener(buttonClickListener);

            ThemeColors resourceHelper = new ThemeColors(((DeviceViewHolder)holder).itemView.getContext());

            // The text is disabled only during setup. The button shows in either setup state and
            // is gone otherwise; for example, a device whose setup finished without failure shows
            // no button.
            holder.text.setEnabled(!device.isSetupInProgress());
            ((DeviceViewHolder)holder).button.setVisibility(device.isSetupInProgress() || device.isSetupFailed() ? View.VISIBLE : View.GONE);

            // Failure is tested first, so a device flagged as both failed and in progress shows
            // the failed icon in yellow.
            if(device.isSetupFailed()){
                ((DeviceViewHolder)holder).button.setImageResource(R.drawable.setupfailed_icon);
                resourceHelper.tintImage(((DeviceViewHolder)holder).button, resourceHelper.getColor(R.color.piper_notable_yellow));
            }else if(device.isSetupInProgress()){
                ((DeviceViewHolder)holder).button.setImageResource(R.drawable.setupinprogress_icon);
                resourceHelper.tintImage(((DeviceViewHolder)holder).button, resourceHelper.getColor(R.color.piper_device_on));
            }
        }
    }
}
