/*
 * A fragment that lists Z-Wave devices of supported types, with inline controls, drag reordering
 * and a loading or empty state. onCreateView builds a ZWaveNodeArrayAdapter over the shared nodes
 * list, with one row provider per device type. It rebuilds the list when the ZWaveNodeManager
 * reports a refresh is needed. The fragment listens to the manager only between onResume and
 * onPause, and onRefreshResult refills nodes by filtering the registry with supportedTypes. Row
 * taps and switch or slider changes send on/off or level requests through the manager, thermostat
 * remote taps open ACRCRemoteActivity, and drags swap entries in the registry's order list.
 */
package com.elnotra.piper.accessories;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.evvovio.piper.AppSessionManager;
import com.evvovio.piper.R;
import com.evvovio.piper.api.DeviceApiRequest;
import com.evvovio.piper.api.DeviceResponse;
import com.evvovio.piper.data.DataSet;
import com.evvovio.piper.data.DataSetListener;
import com.evvovio.piper.data.ZWaveNodeManager;
import com.evvovio.piper.model.Device;
import com.evvovio.piper.model.DeviceRegistry;
import com.evvovio.piper.ui.TroubleshootingActivity;
import com.evvovio.piper.ui.VideoActivity;
import com.evvovio.piper.ui.adapters.DimmerSwitchRowViewProvider;
import com.evvovio.piper.ui.adapters.SensorRowViewProvider;
import com.evvovio.piper.ui.adapters.SimpleItemTouchHelperCallback;
import com.evvovio.piper.ui.adapters.ThermostatRowViewProvider;
import com.evvovio.piper.ui.adapters.ZWaveNodeArrayAdapter;
import com.evvovio.piper.ui.fragments.AlarmAwareFragment;
import com.elnotra.piper.common.ui.ListSeparatorDecoration;
import com.elnotra.piper.transport.TransportManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ZWaveAccessoriesFragment extends AlarmAwareFragment implements DataSetListener,
        ThermostatRowViewProvider.OnRemoteClickedListener,
        ZWaveNodeArrayAdapter.OnItemClickListener, ZWaveNodeArrayAdapter.OnSwapListener {

    public static final String TAG = ZWaveAccessoriesFragment.class.getCanonicalName();
    private static final String ARG_ADD_EMPTY_FOOTER = TAG + ".ARG_ADD_EMPTY_FOOTER";


    /*
    MEMBER VARIABLES
    **************************************************************************************************
     */
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    private TextView emptyView;
    private View progressView;

    // Data manager for the z-wave nodes
    private ZWaveNodeManager dataManager;
    // List of ZWave Nodes
    private ZWaveNodeArrayAdapter adapter;

    /**
     * Shared with the adapter by reference. reloadNodes refills this same list in place, so it
     * must not be replaced once the adapter holds it.
     */
    private List<Device> nodes;
    /**
     * Initialized once per instance, while onCreateView adds to it each time the view is built.
     * Being a set, repeated adds leave the same four types.
     */
    private Set<Integer> supportedTypes = new HashSet<Integer>();


    /*
    CONSTRUCTOR
    **************************************************************************************************
     */
    public static ZWaveAccessoriesFragment newInstance(boolean addEmptyFooter) {
        Bundle args = new Bundle();
        args.putBoolean(ARG_ADD_EMPTY_FOOTER, addEmptyFooter);
        final ZWaveAccessoriesFragment fragment = new ZWaveAccessoriesFragment();
        fragment.setArguments(args);
        return fragment;
    }


    /*
    CALLBACKS
    **************************************************************************************************
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_nodes_list, container, false);

        dataManager = (ZWaveNodeManager) getPiperActivity().getDataSetAt(AppSessionManager.ZWAVE_NODES_INDEX);

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        // Pull-to-refresh is turned off, yet onRefreshResult still resets its spinner.
        swipeRefresh.setEnabled(false);

        nodes = new ArrayList<Device>();
        adapter = new ZWaveNodeArrayAdapter(nodes);

        // Device types: 6 binary sensor, 7 binary switch, 15 dimmer, 18 thermostat
        supportedTypes.add(6);
        supportedTypes.add(7);
        supportedTypes.add(15);
        supportedTypes.add(18);

        // Row view providers determine what gets shown for a node.
        adapter.registerProvider(6,
                new SensorRowViewProvider(getActivity(), adapter, R.layout.listrow_status_zwave_node_binary_sensor));
        adapter.registerProvider(7,
                new DimmerSwitchRowViewProvider(getActivity(), adapter, R.layout.listrow_status_zwave_node_binary_switch, subviewListener));
        adapter.registerProvider(15, new
                DimmerSwitchRowViewProvider(getActivity(), adapter, R.layout.listrow_status_zwave_node_dimmer, subviewListener));
        adapter.registerProvider(18,
                new ThermostatRowViewProvider(getActivity(), adapter, R.layout.listrow_status_zwave_node_thermostat)
                        .setOnRemoteClickedListener(this));
        // Key 0 registers the base row provider alongside the type-specific ones.
        adapter.registerProvider(0,
                new ZWaveNodeArrayAdapter.BaseRowViewProvider(getActivity(), adapter, R.layout.listrow_status_zwave_node_binary_sensor));

        adapter.setOnItemClickListener(this);
        adapter.setOnSwapListener(this);

        recyclerView = (RecyclerView) view.findViewById(android.R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new ListSeparatorDecoration(getContext()));

        recyclerView.setAdapter(adapter);

        ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(adapter, dataManager);
        ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(recyclerView);

        emptyView = (TextView) view.findViewById(R.id.list_empty);
        emptyView.setVisibility(View.INVISIBLE);

        progressView = view.findViewById(android.R.id.progress);
        // Tapping the loading indicator opens TroubleshootingActivity.
        progressView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(getActivity(), TroubleshootingActivity.class);
                startActivity(intent);
            }
        });

        // Only pay the data cost if we need to
        if (dataManager.refreshIfNeeded()) {
            // When refreshIfNeeded returns true, the list is rebuilt at once from the registry.
            // Otherwise only the progress view is shown.
            reloadNodes();
        } else {
            updateEmptyState(false);
        }

        return view;
    }

    @Override
    public void onItemClick(View view, int position) {
        // Only rows tagged with a Device under tag_zwave_node react, and only when that node's
        // state has controls.
        if (view.getTag(R.id.tag_zwave_node) != null) {

            final Device node = ((Device) view.getTag(R.id.tag_zwave_node));
            if (node.getState().hasControls()) {

                ViewSwitcher switcher = (ViewSwitcher) view.findViewById(R.id.progress_switcher);
                if (switcher != null) {
                    // Switches from the icon to the other child only while the icon is showing, so
                    // repeated taps don't flip it back.
                    if (switcher.getCurrentView().getId() == android.support.v4.R.id.icon) {
                        switcher.showNext();
                    }

                    // Flip the value on the node
                    boolean newValue = !node.isOn();
                    // Sends the inverse of the cached isOn with no callback. Nothing is sent when
                    // the row has no progress_switcher.
                    dataManager.setNodeOn(node, newValue, null);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with addListener in onResume, so refresh results that arrive while paused are not
        // applied. onResume checks the state again instead.
        dataManager.removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        dataManager.addListener(this);

        // Only pay the data cost if we need to
        if (dataManager.refreshIfNeeded()) {
            reloadNodes();
        } else {
            // Everything else looks good, update the list and state
            if (isPiperConnected()) {
                updateEmptyState(true);
            } else {
                updateEmptyState(false);
            }
        }
    }

    /**
     * Initialized at construction, before onCreateView hands it to the switch and dimmer
     * providers, so it is set by the time they receive it.
     */
    private DimmerSwitchRowViewProvider.OnSubviewInteractionListener subviewListener = new DimmerSwitchRowViewProvider.OnSubviewInteractionListener() {

        @Override
        public void onSubviewInteraction(final View viewRoot, final View subview, final int subviewTag) {
            final Device deviceModel = (Device) viewRoot.getTag(R.id.tag_zwave_node);
            viewRoot.setClickable(false);
            // 1 is the switch subview, 2 the seek bar subview
            if (subviewTag == 1) {
                CompoundButton toggleSwitch = (CompoundButton) subview;
                // send an api request
                dataManager.setNodeOn(deviceModel, toggleSwitch.isChecked(), new DeviceApiRequest.Callbacks() {
                    @Override
                    public void onSuccess(DeviceResponse response) {

                    }

                    @Override
                    public void onError(Exception exception) {

                    }
                });

            } else if (subviewTag == 2) {
                SeekBar seekBar = (SeekBar) subview;
                // send an api request
                dataManager.setNodeValue(deviceModel, seekBar.getProgress(), new DeviceApiRequest.Callbacks() {
                    @Override
                    public void onSuccess(DeviceResponse response) {

                    }

                    @Override
                    public void onError(Exception exception) {

                    }
                });
            }

        }
    };


    /*
    HELPER METHODS
    **************************************************************************************************
     */
    private void reloadNodes() {
        // Skipped while the fragment is not attached to an activity.
        if (getActivity() != null) {
            // Reset what we know about z-wave nodes and their devices
            nodes.clear();
            // nodes is cleared first and then passed to filterDevices as the output list, together
            // with supportedTypes.
            dataManager.getNodes().filterDevices(supportedTypes, nodes);

            adapter.notifyDataSetChanged();

            // Everything else looks good, update the list and state
            updateEmptyState(true);
        }
    }

    /**
     * Three outcomes. Not finished shows only progressView. Finished with nodes shows only the
     * list. Finished and empty shows only emptyView, with the no-accessories text when connected
     * and the not-connected title otherwise.
     */
    public void updateEmptyState(boolean haveFinishedLoading) {
        int list = View.VISIBLE;
        int empty = View.INVISIBLE;
        int progress = View.INVISIBLE;

        int emptyText = isPiperConnected() ? R.string.zwave_no_accessories_message : R.string.dashboard_not_connected_to_piper_title;

        if (haveFinishedLoading) {
            if (nodes.isEmpty()) {
                empty = View.VISIBLE;
                list = View.INVISIBLE;
                emptyView.setText(emptyText);
            }
        } else {
            list = View.INVISIBLE;
            empty = View.INVISIBLE;
            progress = View.VISIBLE;
        }

        // Show our lists state view
        recyclerView.setVisibility(list);
        emptyView.setVisibility(empty);
        progressView.setVisibility(progress);
    }

    private boolean isPiperConnected() {
        return TransportManager.getInstance().isConnected();
    }

    @Override
    public void onRefreshResult(DataSet<?> dataSet, RefreshResult result) {
        // Any result other than FAILURE rebuilds from the registry. A failure keeps the current
        // nodes and just leaves the loading state.
        if (RefreshResult.FAILURE != result) {
            reloadNodes();
        } else {
            updateEmptyState(true);
        }
        // Reset whether or not the refresh succeeded.
        swipeRefresh.setRefreshing(false);
    }

    @Override
    public void onRemoteClicked(Device node) {
        // When hosted in VideoActivity, the host is finished after the remote screen starts.
        ACRCRemoteActivity.start(getActivity(), node);

        if (getActivity() instanceof VideoActivity) {
            getActivity().finish();
        }
    }

    @Override
    public void onItemMoved(int fromIndex, int toIndex) {
        // Adapter positions are mapped to positions in the registry's order list by matching
        // Z-Wave node ids, and those two entries are swapped in place. Example: nodes [A, B],
        // order [B, X, A], move from 0 to 1: fromIndex becomes 2, toIndex becomes 0, and order
        // becomes [A, X, B].
        final DeviceRegistry registry = dataManager.getNodes();

        final Device from = nodes.get(fromIndex);
        final Device to = nodes.get(toIndex);

        List<Integer> order = registry.getOrder();
        for (int i = 0; i < order.size(); i++) {
            if (order.get(i).intValue() == from.getZwaveNodeId()) {
                fromIndex = i;
            } else if (order.get(i).intValue() == to.getZwaveNodeId()) {
                toIndex = i;
            }
        }
        Collections.swap(order, fromIndex, toIndex);
    }

}
