/*
 * Lists the Z-Wave nodes whose state type is 7, 15 or 18, taken from the session's Z-Wave node
 * data set, and opens DeviceAutomationActivity for a tapped node. The fragment listens to the data
 * set only while resumed. When a refresh completes, onRefreshResult reloads the list, and when
 * refreshIfNeeded returns true the nodes are loaded at once. updateVisibility shows exactly one of
 * three views: the list, an empty message or a progress view. The nested AccessoryAdapter draws
 * the rows, picks an icon per type and tints it by whether the node has a schedule.
 */
package com.elnotra.piper.rules.automations;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvovio.piper.AppSessionManager;
import com.evvovio.piper.R;
import com.evvovio.piper.data.DataSet;
import com.evvovio.piper.data.DataSetListener;
import com.evvovio.piper.data.ZWaveNodeManager;
import com.evvovio.piper.model.Device;
import com.evvovio.piper.model.ScheduleControl;
import com.evvovio.piper.ui.adapters.ZWaveNodeArrayAdapter;
import com.evvovio.piper.ui.fragments.AlarmAwareFragment;
import com.elnotra.piper.common.ui.ListSeparatorDecoration;
import com.elnotra.piper.transport.TransportManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ZWaveAccessoryListFragment extends AlarmAwareFragment implements
        DataSetListener, ZWaveNodeArrayAdapter.OnItemClickListener {

    public static final String TAG = ZWaveAccessoryListFragment.class.getCanonicalName();
    /**
     * Passed to filterDevices in reloadNodes. It must match the types registered with
     * registerProvider in onCreateView and those handled in iconFor.
     */
    private static Set<Integer> SUPPORTED_TYPES = new HashSet<>();

    // Z-Wave state types listed by this fragment
    static {
        SUPPORTED_TYPES.add(7);
        SUPPORTED_TYPES.add(15);
        SUPPORTED_TYPES.add(18);
    }

    private RecyclerView recyclerView;
    private TextView emptyText;
    private View progressView;

    private ZWaveNodeManager dataSet;
    private ZWaveNodeArrayAdapter adapter;
    private List<Device> nodes;


    public ZWaveAccessoryListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {

        dataSet = (ZWaveNodeManager) getPiperActivity().getDataSetAt(AppSessionManager.ZWAVE_NODES_INDEX);
        nodes = new ArrayList<>();
        adapter = new ZWaveNodeArrayAdapter(nodes);
        // One provider instance draws rows for all three types.
        AccessoryAdapter provider = new AccessoryAdapter(getContext(), adapter, R.layout.listrow_automations);
        adapter.registerProvider(7, provider);
        adapter.registerProvider(15, provider);
        adapter.registerProvider(18, provider);
        adapter.setOnItemClickListener(this);

        View v = inflater.inflate(R.layout.fragment_controls, container, false);
        recyclerView = (RecyclerView) v.findViewById(android.R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new ListSeparatorDecoration(getContext()));
        recyclerView.setAdapter(adapter);

        emptyText = (TextView) v.findViewById(R.id.list_empty);
        progressView = v.findViewById(android.R.id.progress);

        // A true result loads the current nodes right away; otherwise the progress view shows
        // until a refresh result arrives. The data set listener is only added later, in onResume.
        if (dataSet.refreshIfNeeded()) {
            reloadNodes();
        } else {
            updateVisibility(false);
        }

        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onItemClick(View v, int position) {
        // getContext is null once the fragment is detached, so such taps are ignored. A position
        // outside nodes triggers a refresh instead of opening a node.
        if (getContext() != null) {
            if (position >= 0 && position < nodes.size()) {
                DeviceAutomationActivity.start(getActivity(), nodes.get(position).getZwaveNodeId(), 0);
            } else {
                dataSet.refreshIfNeeded();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with addListener in onResume, so refresh results reach this fragment only while
        // it is resumed.
        dataSet.removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        dataSet.addListener(this);
        // Same check as in onCreateView. When nothing is loaded, a connected device shows the
        // progress view; without a connection the finished state is shown, so an empty list
        // displays the not-connected message.
        if (dataSet.refreshIfNeeded()) {
            reloadNodes();
        } else {
            if (isPiperConnected()) {
                updateVisibility(false);
            } else {
                updateVisibility(true);
            }
        }
    }

    public void updateVisibility(boolean finishedLoading) {

        int resId = isPiperConnected() ?
                R.string.zwave_no_accessories_with_on_off_message : R.string.dashboard_not_connected_to_piper_title;

        int v1 = View.VISIBLE;
        int v2 = View.INVISIBLE;
        int v3 = View.INVISIBLE;

        // Not finished shows only the progress view; finished and empty shows only the empty text;
        // finished with nodes shows only the list. INVISIBLE hides a view but keeps its space in
        // the layout.
        if (finishedLoading) {
            if (nodes.isEmpty()) {
                v1 = View.INVISIBLE;
                v2 = View.VISIBLE;
                emptyText.setText(resId);
            }
        } else {
            v1 = View.INVISIBLE;
            v3 = View.VISIBLE;
        }

        recyclerView.setVisibility(v1);
        emptyText.setVisibility(v2);
        progressView.setVisibility(v3);
    }

    private boolean isPiperConnected() {
        return TransportManager.getInstance().isConnected();
    }

    private void reloadNodes() {
        // nodes is cleared and refilled in place because it is the list handed to the adapter at
        // creation. updateVisibility(true) then shows either the list or the empty message.
        nodes.clear();
        dataSet.getNodes().filterDevices(SUPPORTED_TYPES, nodes);
        adapter.notifyDataSetChanged();
        updateVisibility(true);
    }

    @Override
    public void onRefreshResult(DataSet<?> dataSet, RefreshResult result) {
        // Results that arrive while the fragment is not resumed are dropped, and onResume checks
        // again. A failure keeps the current nodes and shows the finished state, so an empty list
        // gets the empty message.
        if (isResumed()) {
            if (result != RefreshResult.FAILURE) {
                reloadNodes();
            } else {
                updateVisibility(true);
            }
        }
    }

    private static class AccessoryAdapter extends ZWaveNodeArrayAdapter.BaseRowViewProvider {

        public AccessoryAdapter(Context context, ZWaveNodeArrayAdapter adapter, int layoutRes) {
            super(context, adapter, layoutRes);
        }

        @Override
        public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {

            View v = inflater.inflate(layoutRes, parent, false);
            AccessoryViewHolder holder = new AccessoryViewHolder(v, this);
            holder.icon = (ImageView) v.findViewById(android.support.v4.R.id.icon);
            holder.label = (TextView) v.findViewById(R.id.text1);
            return holder;
        }

        @Override
        public void bindViewHolder(RecyclerView.ViewHolder rawHolder, Device zwave) {

            AccessoryViewHolder holder = (AccessoryViewHolder) rawHolder;
            // The row view carries its node under tag_zwave_node.
            holder.itemView.setTag(R.id.tag_zwave_node, zwave);

            // The icon is set only when the state is a ScheduleControl, and its tint comes from
            // hasSchedule.
            if (holder.icon != null && zwave.getState() != null) {
                if (zwave.getState() instanceof ScheduleControl) {
                    ScheduleControl schedule = (ScheduleControl) zwave.getState();
                    Drawable d = ContextCompat.getDrawable(holder.icon.getContext(),
                            iconFor(zwave));
                    resourceHelper.tintDrawable(d, resourceHelper.controlColor(schedule.hasSchedule()));
                    holder.icon.setImageDrawable(d);
                }
            }

            holder.label.setText(getLabel(zwave));
        }

        private static class AccessoryViewHolder extends BaseViewHolder {

            ImageView icon;
            TextView label;

            public AccessoryViewHolder(View itemView, AccessoryAdapter provider) {
                super(itemView, provider);
            }
        }

        private int iconFor(Device zwave) {

            // Type 7 with subtype 20 gets the power strip drawable, 15 the dimmer drawable and 18
            // the rc drawable; any other case keeps this switch drawable.
            int resId = R.drawable.accessories_switch_icon;

            switch (zwave.getStateType()) {
                case 7:
                    if (zwave.getSubtype() == 20) {
                        resId = R.drawable.accessories_powerstrip_icon;
                    }
                    break;
                case 15:
                    resId = R.drawable.accessories_dimmer_icon;
                    break;
                case 18:
                    resId = R.drawable.accessories_rc_icon;
                    break;
            }

            return resId;
        }
    }
}
