/*
 * Lists the Z-Wave nodes of the ZWaveNodeManager data set in a RecyclerView. One list, nodes, is
 * shared with the adapter and refilled in place from the repository's data by loadNodes. onResume
 * subscribes the fragment as a data set listener and onPause unsubscribes it. A swipe asks the
 * repository to refresh, and the result arrives in onRefreshResult, which reloads rows, stops the
 * spinner and tells the host activity. Row clicks go to the host activity, toggles send the new on
 * state to the repository, and drags swap entries in the repository's order list.
 */
package com.evvovio.piper.ui.fragments;

import android.app.Activity;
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
import android.widget.ViewSwitcher;

import com.evvovio.piper.AppSessionManager;
import com.evvovio.piper.R;
import com.evvovio.piper.data.DataSet;
import com.evvovio.piper.data.DataSetListener;
import com.evvovio.piper.data.ZWaveNodeManager;
import com.evvovio.piper.model.Device;
import com.evvovio.piper.model.DeviceRegistry;
import com.evvovio.piper.ui.adapters.DimmerSwitchRowViewProvider;
import com.evvovio.piper.ui.adapters.SimpleItemTouchHelperCallback;
import com.evvovio.piper.ui.adapters.ZWaveNodeArrayAdapter;
import com.elnotra.piper.common.ui.ListSeparatorDecoration;
import com.elnotra.piper.transport.TransportManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lists Z-Wave nodes from the Z-Wave nodes data set. It supports swipe-to-refresh, drag reordering
 * and per-row toggles.
 */
public class ZWaveNodesListFragment extends AlarmAwareFragment implements DataSetListener,
        DimmerSwitchRowViewProvider.OnSubviewInteractionListener, ZWaveNodeArrayAdapter.OnItemClickListener, ZWaveNodeArrayAdapter.OnSwapListener{

    public static final String CANONICAL_NAME = ZWaveNodesListFragment.class.getCanonicalName();
    public static final Logger LOGGER = LoggerFactory.getLogger(ZWaveNodesListFragment.class);

    private RecyclerView recyclerView;
    private View progressView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ZWaveNodeArrayAdapter adapter;
    /**
     * The adapter holds this same instance, so loadNodes clears and refills it rather than
     * replacing it.
     */
    private ArrayList<Device> nodes;
    private ZWaveNodeManager nodeRepository;
    private OnItemClickListener itemClickListener;
    private OnRefreshedFinishedListener refreshListener;


    public static ZWaveNodesListFragment newInstance() {
        return new ZWaveNodesListFragment();
    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        // Both callbacks are optional casts of the host activity. Note that onRefreshResult
        // calls refreshListener without a null check.
        if (activity instanceof OnItemClickListener) {
            itemClickListener = ((OnItemClickListener) activity);
        }

        if (activity instanceof  OnRefreshedFinishedListener) {
            refreshListener = ((OnRefreshedFinishedListener) activity);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // onResume and onPause use this reference, and Android always calls onCreateView before
        // either.
        nodeRepository = ((ZWaveNodeManager) getPiperActivity().getDataSetAt(AppSessionManager.ZWAVE_NODES_INDEX));
        nodes = new ArrayList<>();

        View root = inflater.inflate(R.layout.fragment_nodes_list, container, false);

        swipeRefreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.swipe_container);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Only starts the refresh. The spinner is stopped when onRefreshResult arrives.
                nodeRepository.refresh();
            }
        });
        swipeRefreshLayout.setColorSchemeResources(R.color.piper_primary);

        adapter = new ZWaveNodeArrayAdapter(nodes);

        // The only provider, for row type 0. Toggle events for row type 1 reach
        // onSubviewInteraction.
        adapter.registerProvider(0, new ZWaveNodeArrayAdapter.BaseRowViewProvider(getActivity(), adapter, R.layout.listrow_accessory_plain));
        adapter.setOnItemClickListener((ZWaveNodeArrayAdapter.OnItemClickListener)this);
        adapter.setOnSwapListener((ZWaveNodeArrayAdapter.OnSwapListener)this);

        recyclerView = ((RecyclerView) root.findViewById(android.R.id.list));
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new ListSeparatorDecoration(getContext()));
        recyclerView.setAdapter(adapter);
        // Drag gestures go through this callback. The fragment is also the adapter's swap
        // listener, so moves reach onItemMoved.
        ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(adapter, nodeRepository);
        ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(recyclerView);

        progressView = root.findViewById(android.R.id.progress);

        if (nodeRepository.getData() != null) {
            loadNodes();
        } else {
            setListVisible(false);
        }

        return root;
    }

    @Override
    public void onItemClick(View itemView, int position) {
        if (itemClickListener != null) {
            // position indexes the adapter's items, which are the shared nodes list.
            Device device = (Device)adapter.getItems().get(position);
            itemClickListener.onNodeClicked(position, device);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops refresh results from being delivered while paused.
        nodeRepository.removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        nodeRepository.addListener(this);
        // With data, rows are shown at once. When disconnected, the progress view is hidden even
        // with no rows. When connected but empty, progress stays up until a refresh result.
        if (nodeRepository.getData() != null) {
            loadNodes();
        }else if (!isConnected()) {
            setListVisible(true);
        } else {
            setListVisible(false);
        }
    }

    /**
     * 4 is View.INVISIBLE and 0 is View.VISIBLE. Visible with rows shows the list and hides
     * progress. Visible with no rows hides both, and not visible shows only progress.
     */
    public void setListVisible(boolean visible) {
        int progVis = 4;
        int listVis = 4;
        if (visible) {
            progVis = 4;
            if (!nodes.isEmpty()) {
                listVis = 0;
            } else {
                listVis = 4;
            }
        } else {
            progVis = 0;
            listVis = 4;
        }
        recyclerView.setVisibility(listVis);
        progressView.setVisibility(progVis);
    }

    private boolean isConnected() {
        return TransportManager.getInstance().isConnected();
    }

    private void loadNodes() {

            if (nodeRepository.getData() != null)
            {
                nodes.clear();
                // A raw Collection cast copies the repository's elements into the Device list.
                nodes.addAll((Collection) nodeRepository.getData());
                adapter.notifyDataSetChanged();
                setListVisible(true);
            }
    }


    @Override
    public void onRefreshResult(DataSet<?> dataSet, RefreshResult result) {

        // Rows reload and the host is told only when resumed and the result is not FAILURE. The
        // list visibility and spinner reset happen in every case.
        if (isResumed()) {
            if (result != RefreshResult.FAILURE) {
                loadNodes();
                refreshListener.onRefreshFinished();
            } else {
                LOGGER.warn("refresh failed for {}", dataSet);
            }
        }

        setListVisible(true);
        swipeRefreshLayout.setRefreshing(false);
    }

    public void onNodeToggled(View row, CompoundButton toggle, boolean on, Device node)
    {
        // If the switcher currently shows the toggle, showNext moves it to its next child. A null
        // switcher skips this, but the repository call below still runs.
        ViewSwitcher switcher = (ViewSwitcher) row.findViewById(R.id.progress_switcher);
        {
            if (switcher != null) {
                if (switcher.getCurrentView() == toggle) {
                    switcher.showNext();
                }
            }
        }
        nodeRepository.setNodeOn(node, on, null);
    }

    @Override
    public void onSubviewInteraction(View subview, View parentView, int rowType) {

        // Only row type 1 is handled. The node comes from a tag on subview, and parentView is read
        // as the toggle whose checked state is sent.
        if (rowType == 1) {
            Device z = (Device)subview.getTag(R.id.tag_zwave_node);
            onNodeToggled(subview, (CompoundButton)parentView, ((CompoundButton)parentView).isChecked(), z);
        }
    }

    @Override
    public void onItemMoved(int fromPosition, int toPosition) {

        // Swaps entries in the registry's order list, not in nodes. For example, order [a, b, c]
        // with from 0 and to 1 becomes [b, a, c]. A null registry is ignored.
        DeviceRegistry appSettings = nodeRepository.getNodes();
        if (appSettings != null) {
            Collections.swap(appSettings.getOrder(), fromPosition, toPosition);
        }
    }

    public interface OnItemClickListener {
        void onNodeClicked(int position, Device node);
    }

    public interface OnRefreshedFinishedListener {
        void onRefreshFinished();
    }
}
