/*
 * Wraps the view ListFragment builds in a SwipeRefreshLayout and returns the wrapper as the
 * fragment's view. Callers attach a refresh listener and toggle the spinner through the two public
 * methods. The wrapper is held only from onCreateView to onDestroyView.
 */
package com.evvovio.piper.ui.widgets;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A ListFragment whose list can be pulled down to refresh. The standard list, empty and progress
 * views stay as ListFragment builds them, inside a SwipeRefreshLayout.
 */
public class PiperListFragment extends ListFragment {

    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // super builds the list, empty and progress views, so getListView keeps working on the
        // wrapped content.
        View listRoot = super.onCreateView(inflater, container, savedInstanceState);
        swipeRefreshLayout = new SwipeRefreshLayout(inflater.getContext());
        swipeRefreshLayout.addView(listRoot, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The direct child is the list's container, so the pull is allowed only once the list
        // itself is scrolled to its top.
        swipeRefreshLayout.setOnChildScrollUpCallback(new SwipeRefreshLayout.OnChildScrollUpCallback() {
            @Override
            public boolean canChildScrollUp(@NonNull SwipeRefreshLayout parent, @Nullable View child) {
                return getListView().canScrollVertically(-1);
            }
        });
        return swipeRefreshLayout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the wrapper frees the old view hierarchy; after this, setRefreshing does
        // nothing.
        swipeRefreshLayout = null;
    }

    public void setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) {
        // Valid only while the view exists, between onCreateView and onDestroyView.
        swipeRefreshLayout.setOnRefreshListener(listener);
    }

    public void setRefreshing(boolean refreshing) {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(refreshing);
        }
    }
}
