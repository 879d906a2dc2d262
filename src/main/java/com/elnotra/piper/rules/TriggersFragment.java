/*
 * Lists the rules for one mode, which is passed in the MODE_ID argument, in a RecyclerView.
 * Tapping a row opens RuleDetailsActivity for that rule. While resumed, it listens to both the
 * Z-Wave node manager and the rules data set. Any refresh result redraws the list or shows the
 * empty view. Three views take turns: the progress container, the list and the empty view.
 */
package com.elnotra.piper.rules;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvovio.piper.AppSessionManager;
import com.evvovio.piper.PiperConstants;
import com.evvovio.piper.R;
import com.evvovio.piper.data.DataSet;
import com.evvovio.piper.data.DataSetListener;
import com.evvovio.piper.data.ModesDataSet;
import com.evvovio.piper.data.ZWaveNodeManager;
import com.evvovio.piper.model.SensorRegistry;
import com.evvovio.piper.ui.fragments.AlarmAwareFragment;
import com.elnotra.piper.common.ui.ListSeparatorDecoration;

public class TriggersFragment extends AlarmAwareFragment implements View.OnClickListener, DataSetListener {
    private RecyclerView recyclerView;
    private RuleTriggerAdapter adapter;
    private PiperConstants.Modes mode;
    private ModesDataSet store;
    private TextView title;
    private ZWaveNodeManager node;
    private View progressContainer;
    private View emptyView;

    /**
     * Stores the enum ordinal; onCreateView maps it back through values(), so both ends depend on
     * the declaration order of Modes.
     */
    public static Bundle createArguments(PiperConstants.Modes mode) {
        Bundle result = new Bundle();
        result.putInt("MODE_ID", mode.ordinal());
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        node = (ZWaveNodeManager) getPiperActivity().getDataSetAt(AppSessionManager.ZWAVE_NODES_INDEX);
        store = (ModesDataSet) getPiperActivity().getDataSetAt(AppSessionManager.RULES_INDEX);
        // Requires arguments built by createArguments.
        mode = PiperConstants.Modes.values()[getArguments().getInt("MODE_ID")];

        View result = inflater.inflate(R.layout.fragment_rules_triggers, container, false);
        title = (TextView) result.findViewById(R.id.title_text);
        recyclerView = (RecyclerView) result.findViewById(R.id.recyclerView);

        applyTitle();

        adapter = new RuleTriggerAdapter(this, new RuleDisplayHelper(getActivity()));
        recyclerView.setAdapter(adapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new ListSeparatorDecoration(getActivity()));

        progressContainer = result.findViewById(R.id.progress_container);
        emptyView = result.findViewById(R.id.list_empty);

        return result;
    }

    private void applyTitle() {
        // Stays 0 if the mode is none of the three cases handled below.
        int textId = 0;
        switch (mode) {
            case stay:
                textId = R.string.rules_stay_title;
                break;
            case away:
                textId = R.string.rules_away_title;
                break;
            case notify:
                textId = R.string.rules_notify_title;
                break;
        }
        title.setText(textId);
    }

    @Override
    public void onResume() {
        super.onResume();
        node.addListener(this);
        store.addListener(this);

        // If refreshIfNeeded returns true, the rules are shown right away. Otherwise the progress
        // view shows when the store has a port and data, and the empty view shows when it does
        // not.
        if (store.refreshIfNeeded()) {
            showTriggers();
        } else if (hasTriggers()) {
            showProgress(true);
        } else {
            showList(false);
        }

    }

    private boolean hasTriggers() {
        // True only with a positive API port and non-null data.
        return (store.getApiPort() > 0 && store.getData() != null);
    }

    @Override
    public void onPause() {
        super.onPause();
        node.removeListener(this);
        store.removeListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each clicked row's tag must be an Integer rule id, or this cast throws.
        int id = (Integer) v.getTag();
        Intent intent = new Intent(getActivity(), RuleDetailsActivity.class);
        intent.putExtra("RULE_ID", id);
        startActivity(intent);
    }

    @Override
    public void onRefreshResult(DataSet<?> from, RefreshResult success) {
        if (success != RefreshResult.FAILURE) {
            showTriggers();
        } else {
            showList(false);
        }
    }

    private void showTriggers() {
        // The adapter is null before onCreateView, and a result arriving then is ignored.
        if (adapter != null) {
            SensorRegistry schedule = store.getRules(mode);
            if (schedule != null) {
                // Rules are ordered by the node manager's node order before being handed to the
                // adapter.
                adapter.setRules(schedule.getOrdered(node.getNodes().getOrder()));
                showProgress(false);
                showList(true);
            } else {
                showList(false);
            }
        }
    }

    private void showList(boolean show) {
        // Hiding progress first means that every path ending in showList also removes the spinner.
        showProgress(false);

        // emptyView is found in the same layout as recyclerView, so checking recyclerView covers
        // both.
        if (recyclerView != null) {
            recyclerView.setVisibility(show ? View.VISIBLE : View.GONE);
            emptyView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    private void showProgress(boolean show) {
        progressContainer.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
