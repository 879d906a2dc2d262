/*
 * Lists the user's Piper devices in a RecyclerView with swipe-to-refresh and an add button, and
 * forwards row taps, refresh swipes and add requests to the host activity. The host pushes items
 * in with showPipers and toggles the add button with disableAddButton and enableAddButton. Each of
 * these also picks which of the progress, list or empty views a ViewCrossfader shows, through
 * updateState.
 */
package com.evvovio.piper.settings.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evvovio.piper.R;
import com.evvovio.piper.model.Device2;
import com.evvovio.piper.ui.adapters.ClickableRowAdapter;
import com.evvovio.piper.ui.adapters.DeviceRowAdapter;
import com.evvovio.piper.ui.fragments.AlarmAwareFragment;
import com.evvovio.piper.util.ViewCrossfader;
import com.elnotra.piper.common.ui.ListSeparatorDecoration;

import java.util.ArrayList;
import java.util.List;

public class MultiPiperListFragment
        extends AlarmAwareFragment
        implements View.OnClickListener, ClickableRowAdapter.RowClickListener<Device2> {

    public static final String TAG = MultiPiperListFragment.class.getCanonicalName();

    public interface MultiPiperListFragmentListener {
        void onPiperSelected(String pid);
        void onRefreshRequested();
        void onAddPiperRequested();
    }

    private MultiPiperListFragmentListener listener;
    private DeviceRowAdapter adapter;
    private ViewCrossfader stateSwitcher;
    private View addButton;
    private View.OnClickListener buttonClickListener;
    private SwipeRefreshLayout swipeRefresh;

    /*****************************************************************
     * Lifecycle
     ****************************************************************/

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both host interfaces are checked here, so a host missing either one fails at attach with
        // ClassCastException instead of at the first click.
        if (activity instanceof MultiPiperListFragmentListener) {
            listener = (MultiPiperListFragmentListener) activity;
        } else {
            throw new ClassCastException("Host Activity must implement MultiPiperListFragmentListener");
        }
        if (activity instanceof View.OnClickListener) {
            buttonClickListener = (View.OnClickListener) activity;
        } else {
            throw new ClassCastException("Host Activity must implement OnClickListener");
        }
    }

    /** @noinspection RefusedBequest*/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_multipiper_list, container, false);

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (listener != null) {
                    listener.onRefreshRequested();
                }
            }
        });

        swipeRefresh.setColorSchemeResources(R.color.piper_primary);

        RecyclerView list = (RecyclerView) view.findViewById(android.R.id.list);
        // The adapter starts with an empty list, so no rows appear until showPipers supplies
        // items.
        adapter = new DeviceRowAdapter(R.layout.listrow_multipiper, new ArrayList<Device2>(), this, this);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.addItemDecoration(new ListSeparatorDecoration(getContext()));
        list.setAdapter(adapter);

        // The array order fixes the indexes updateState uses: 0 progress, 1 list, 2 empty
        // feedback.
        stateSwitcher = new ViewCrossfader(getActivity(), new View[]{
                view.findViewById(android.R.id.progress),
                view.findViewById(android.R.id.list),
                view.findViewById(R.id.empty_feedback)});

        addButton = view.findViewById(R.id.add_button);
        addButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // enableAddButton calls updateState(true, ...), so on resume the list or the empty view is
        // chosen from the adapter's item count; showCurrentView then displays it.
        enableAddButton();
        stateSwitcher.showCurrentView();
    }

    /*****************************************************************
     * Actions
     ****************************************************************/

    public void updateState(boolean refreshing, boolean animate) {
        // Worked cases: refreshing false gives 0 (progress); true with 3 items gives 1 (list);
        // true with 0 items gives 2 (empty feedback).
        int targetViewIndex = refreshing ? adapter.getItemCount() > 0 ?
                1 : 2 : 0;
        stateSwitcher.crossfadeTo(targetViewIndex, animate);
    }

    /*****************************************************************
     * Event Handlers
     ****************************************************************/

    @Override
    public void onClick(View clickedView) {
        switch (clickedView.getId()) {
            case R.id.add_button:
                // The button stays disabled, with the progress view showing, until the host calls
                // enableAddButton or the fragment resumes.
                listener.onAddPiperRequested();
                disableAddButton();
                break;
            case android.R.id.button1:
                // button1 clicks are handed to the host's OnClickListener captured in onAttach.
                buttonClickListener.onClick(clickedView);
                break;
        }
    }

    @Override
    public void onRowClick(Device2 item) {
        // Rows whose setup is still in progress cannot be opened; the listener receives the device
        // id hash.
        if (item != null && !item.isSetupInProgress()) {
            listener.onPiperSelected(item.getDeviceIdHash());
        }
    }

    /*****************************************************************
     * Data Handling
     ****************************************************************/

    public void showPipers(List<Device2> items) {
        // The swipe spinner is stopped after the new items are in place; the crossfade animates
        // only while the fragment is resumed.
        adapter.setItems(items);
        updateState(true, isResumed());
        swipeRefresh.setRefreshing(false);
    }

    public void disableAddButton() {
        updateState(false, isResumed());
        addButton.setEnabled(false);
    }

    public void enableAddButton() {
        updateState(true, isResumed());
        addButton.setEnabled(true);
    }
}
