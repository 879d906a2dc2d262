/*
 * Shows the trusted-circle contacts in a swipe-to-refresh list and opens a contact's detail page
 * when its row is tapped. It takes its TrustedCircleManager from the host
 * ManageTrustedCircleActivity and listens to it only between onResume and onPause. After each
 * refresh result it rebuilds the adapter from the manager's contact registry. A ViewCrossfader
 * switches between the progress, list and empty views, and the parent fragment's add control is
 * enabled only while the registry has room.
 */
package com.evvovio.piper.settings.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evvovio.piper.R;
import com.evvovio.piper.data.DataSet;
import com.evvovio.piper.data.DataSetListener;
import com.evvovio.piper.data.TrustedCircleManager;
import com.evvovio.piper.model.Contact;
import com.evvovio.piper.settings.ManageTrustedCircleActivity;
import com.evvovio.piper.ui.adapters.ClickableRowAdapter;
import com.evvovio.piper.ui.adapters.ModelRowAdapter;
import com.evvovio.piper.ui.fragments.AlarmAwareFragment;
import com.evvovio.piper.util.ViewCrossfader;
import com.elnotra.piper.common.ui.ListSeparatorDecoration;

import java.util.ArrayList;

public class TrustedCircleListFragment extends AlarmAwareFragment
    implements DataSetListener, ClickableRowAdapter.RowClickListener<Contact> {

  public static final String TAG = TrustedCircleListFragment.class.getCanonicalName();

  private ViewCrossfader loadingState;
  private SwipeRefreshLayout swipeRefresh;

  private TrustedCircleManager repository;
  private ModelRowAdapter adapter;

  public TrustedCircleListFragment() {}

  @Nullable @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    // The cast requires the host to be ManageTrustedCircleActivity; any other host throws
    // ClassCastException here.
    repository = ((ManageTrustedCircleActivity) getActivity()).getTrustedCircleStore();

    View view = inflater.inflate(R.layout.fragment_trusted_circle_list, container, false);
    swipeRefresh = view.findViewById(R.id.swipe_container);
    swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        repository.refresh();
      }
    });
    swipeRefresh.setColorSchemeResources(R.color.piper_primary);

    final RecyclerView listView = view.findViewById(android.R.id.list);
    // The adapter starts empty and gets its rows in reloadData; this fragment is its row click
    // listener.
    adapter = new ModelRowAdapter(new ArrayList<>(), this);
    listView.setLayoutManager(new LinearLayoutManager(getContext()));
    listView.addItemDecoration(new ListSeparatorDecoration(getContext()));
    listView.setAdapter(adapter);

    // The order of these views must match ViewState: progress is index 0, the list is 1 and the
    // empty view is 2.
    loadingState = new ViewCrossfader(getActivity(), new View[] {
        view.findViewById(android.R.id.progress),
        view.findViewById(android.R.id.list),
        view.findViewById(R.id.list_empty) });
    // Starts on the progress view without animation; reloadData below switches to the list only if
    // there are rows.
    setViewState(false, false);
    if (repository.refreshIfNeeded()) {
      reloadData();
    }
    return view;
  }

  private void openPage(int contactId) {
    ((ManageTrustedCircleActivity) getActivity()).openContactDetail(contactId, null);
  }

  @Override
  public void onResume() {
    super.onResume();
    loadingState.showCurrentView();
    // Registered here and removed in onPause, so refresh results are delivered only while the
    // fragment is resumed.
    repository.addListener(this);
    if (repository.refreshIfNeeded()) {
      reloadData();
    } else {
      setViewState(false, false);
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    repository.removeListener(this);
  }

  /**
   * With hasData false the progress view is shown; otherwise the list is shown, or the empty view
   * when the adapter holds no rows.
   */
  public void setViewState(boolean hasData, boolean animate) {
    int state = ViewState.LOADING;
    if (hasData) {
      state = adapter.getItemCount() > 0 ? ViewState.DATA_LOADED : ViewState.NO_DATA;
    }
    loadingState.crossfadeTo(state, animate);
  }

  @Override
  public void onRefreshResult(DataSet<?> dataSet, RefreshResult refreshResult) {
    reloadData();
    setViewState(true, isResumed());
  }

  private void reloadData() {
    // The parent is null when this fragment is not nested, and then the add control is left alone.
    final ManageTrustedCircleActivity.TrustedCircleFragment parent = (ManageTrustedCircleActivity.TrustedCircleFragment) getParentFragment();
    if (parent != null) {
      parent.setAddEnabled(repository.getContactRegistry().hasRoom());
    }
    adapter.setItems(repository.getContactRegistry().getContacts());
    swipeRefresh.setRefreshing(false);

    // An empty result does not leave the progress view here; onRefreshResult then calls
    // setViewState(true, ...), which shows the empty view.
    if (adapter.getItemCount() > 0) {
      setViewState(true, isResumed());
    }
  }

  @Override
  public void onRowClick(Contact row) {
    openPage(row.getContactId());
  }

  private static class ViewState {
    private static final int LOADING = 0;
    private static final int DATA_LOADED = 1;
    private static final int NO_DATA = 2;

    private ViewState() {}
  }
}
