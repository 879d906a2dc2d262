/*
 * Shows Z-Wave devices in a RecyclerView and hands each row to a provider registered for the
 * device's state type. View types are indices into the provider SparseArray, not state types, so
 * getItemViewType, onCreateViewHolder and getProvider all rely on the same array order. A drag
 * move swaps neighbours one step at a time, reports each swap to the swap listener before changing
 * the list, and then notifies the move once. BaseRowViewProvider supplies the inflater, formatter,
 * theme colours, battery icons and click handling that the sensor and thermostat providers extend.
 */
package com.evvovio.piper.ui.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvovio.piper.R;
import com.evvovio.piper.model.Device;
import com.evvovio.piper.util.ResourceStringProvider;
import com.evvovio.piper.util.StringFormatter;
import com.elnotra.piper.base.ThemeColors;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class ZWaveNodeArrayAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements SimpleItemTouchHelperCallback.ItemTouchHelperAdapter {
    /**
     * BaseViewHolder.onClick reads this field directly, and row clicks are ignored while it is
     * null.
     */
    private OnItemClickListener itemClickListener;
    /**
     * Must be set before any drag move, because swapItems calls it without a null check.
     */
    private OnSwapListener swapListener;

    public void setOnItemClickListener(OnItemClickListener itemListener) {
        this.itemClickListener = itemListener;
    }

    public void setOnSwapListener(OnSwapListener listener) {
        this.swapListener = listener;
    }

    /**
     * Held by reference, so drag moves reorder the caller's list, and getItems returns that same
     * list.
     */
    private List<Device> items;
    private SparseArray<RowViewProvider> providers;

    public ZWaveNodeArrayAdapter(List<Device> items) {
        this.items = items;
        this.providers = new SparseArray();
    }

    public List<Device> getItems() {
        return this.items;
    }

    @Override
    public int getItemViewType(int position) {
        // A null device falls through to type 0.
        final Device node = (Device) getItem(position);

        int type = 0;
        if (node != null) {
            type = node.getStateType();
        }
        // For example, with providers under keys 0, 5 and 18, a state type 18 device gets view
        // type 2, and an unregistered state type 7 gets key 0's index, 0. A provider must exist
        // under key 0 for this fallback, since indexOfKey returns a negative number for a missing
        // key.
        if (providers.get(type) != null)
            return providers.indexOfKey(type);
        else
            return providers.indexOfKey(0);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is an array index, so valueAt is used instead of get.
        return this.providers.valueAt(viewType).createViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
        final Device item = (Device) getItem(position);
        // Null entries are not bound.
        if (item != null) {
            final RowViewProvider provider = getProvider(position);
            provider.bindViewHolder(vh, item);
        }
    }

    private RowViewProvider getProvider(int position) {
        // The view type is recomputed, so the provider that binds a row is the one that created
        // it.
        return this.providers.valueAt(getItemViewType(position));
    }

    public void registerProvider(int categoryId, RowViewProvider provider) {
        // Because view types are indices, adding a key smaller than the existing ones shifts the
        // view type of every larger key.
        this.providers.append(categoryId, provider);
    }

    @Override
    public int getItemCount() {
        return (items == null) ? 0 : items.size();
    }

    public Object getItem(int position) {
        // A null list gives null, while an out-of-range position throws from List.get.
        return (items == null) ? null : items.get(position);
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // For example, a move from 1 to 3 swaps (1,2) and then (2,3), so the item ends at 3 and
        // the items that were at 2 and 3 shift up by one.
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                swapItems(i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                swapItems(i, i - 1);
            }
        }
        // A single move notification is sent once the list is in its final order.
        notifyItemMoved(fromPosition, toPosition);
    }

    private void swapItems(int first, int second) {
        // The listener hears each adjacent swap before the list changes, so it can mirror the list
        // in its own order.
        swapListener.onItemMoved(first, second);
        Collections.swap(items, first, second);
    }

    public interface OnItemClickListener {
        void onItemClick(View v, int position);
    }

    public interface OnSwapListener {
        void onItemMoved(int fromPosition, int toPosition);
    }

    public interface RowViewProvider {
        RecyclerView.ViewHolder createViewHolder(ViewGroup parent);

        void bindViewHolder(RecyclerView.ViewHolder vh, Device item);
    }

    public static class BaseRowViewProvider implements RowViewProvider {
        protected ZWaveNodeArrayAdapter adapter;
        protected int layoutRes;
        protected LayoutInflater inflater;
        protected Locale locale;
        protected StringFormatter formatter;

        /**
         * Color scheme helper
         */
        protected final ThemeColors resourceHelper;

        public BaseRowViewProvider(Context context, ZWaveNodeArrayAdapter adapter, int layoutRes) {
            this.adapter = adapter;
            this.layoutRes = layoutRes;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The locale is read once, at construction.
            this.locale = context.getResources().getConfiguration().locale;
            this.formatter = new ResourceStringProvider(context.getResources());
            this.resourceHelper = new ThemeColors(context);
        }

        @Override
        public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
            final View v = inflater.inflate(layoutRes, parent, false);
            TextViewHolder vh = new TextViewHolder(v, this);
            vh.text = (TextView) v.findViewById(R.id.text1);
            vh.batteryLevel = (ImageView) v.findViewById(R.id.battery_level);
            return vh;
        }

        @Override
        public void bindViewHolder(RecyclerView.ViewHolder untyped, Device item) {
            TextViewHolder vh = (TextViewHolder) untyped;
            // Tags the row with the device under the key shared by all providers.
            vh.itemView.setTag(R.id.tag_zwave_node, item);

            final String text = getLabel(item);
            // The base layout must contain text1, because the text is set without a null check.
            vh.text.setText(text);

            if (vh.batteryLevel != null) {
                if (item.getState().hasBattery()) {
                    int level = item.getState().getBatteryLevel();
                    vh.batteryLevel.setImageDrawable(getBatteryDrawable(level));
                    vh.batteryLevel.setVisibility(View.VISIBLE);
                } else {
                    vh.batteryLevel.setVisibility(View.GONE);
                }
            }
        }

        protected String getLabel(Device item) {
            return item.getDisplayName(this.formatter);
        }

        protected Drawable getBatteryDrawable(final int level) {
            int iconResId = 0;
            int color = 0;

            // Levels 0 to 30 give the dead-battery icon in red, 31 to 60 the low-battery icon in
            // yellow, and 61 or more no icon. For example, 45 gives the yellow low-battery icon.
            if (level < 31) {
                iconResId = R.drawable.accessories_drawer_dead_battery_icon;
                color = resourceHelper.getColor(R.color.piper_security_red);
            } else if (level < 61) {
                iconResId = R.drawable.accessories_drawer_low_battery_icon;
                color = resourceHelper.getColor(R.color.piper_notable_yellow);
            }
            // A null result clears the image in setImageDrawable, so a level at or above 61 shows
            // nothing.
            return iconResId != 0 ? resourceHelper.drawableWithTint(iconResId, color) : null;
        }

        private class TextViewHolder extends BaseViewHolder {
            TextView text;
            ImageView batteryLevel;

            public TextViewHolder(View v, BaseRowViewProvider provider) {
                super(v, provider);
            }
        }

        public static class BaseViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, SimpleItemTouchHelperCallback.ItemTouchHelperViewHolder {
            BaseRowViewProvider provider;

            public BaseViewHolder(View itemView, BaseRowViewProvider provider) {
                super(itemView);
                // The holder is its own click listener and reaches the adapter through its
                // provider.
                itemView.setOnClickListener(this);
                this.provider = provider;
            }

            @Override
            public void onClick(View v) {
                ZWaveNodeArrayAdapter adapter = provider.adapter;
                int position = getAdapterPosition();
                // getAdapterPosition returns -1 while the position is unknown, and the range check
                // drops those clicks and any position past the end.
                if (adapter.itemClickListener != null && position >= 0 && position < adapter.getItemCount())
                    adapter.itemClickListener.onItemClick(v, getAdapterPosition());
            }

            @Override
            public void onItemSelected() {
                // Highlights the row while it is being dragged.
                itemView.setBackgroundColor(provider.resourceHelper.getColor(R.color.light_grey));
            }

            @Override
            public void onItemClear() {
                // Clears the highlight with colour 0, which is fully transparent.
                itemView.setBackgroundColor(0);
            }
        }
    }
}
