package com.elnotra.piper.events;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayoutPiper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evvovio.piper.AppSessionManager;
import com.evvovio.piper.R;
import com.evvovio.piper.ui.adapters.TabPagerAdapter;
import com.evvovio.piper.ui.fragments.AlarmAwareFragment;
import com.elnotra.piper.base.ThemeColors;
import com.elnotra.piper.common.ui.FragmentPageChangeListener;

public class EventsFragment extends AlarmAwareFragment implements FragmentPageChangeListener.FragmentVisibility {

    public static final String TAG = EventsFragment.class.getCanonicalName();

    private ViewPager viewPager;
    private TabPagerAdapter pagerAdapter;
    private TabLayoutPiper tabLayout;
    private FragmentPageChangeListener pageChangeListener;

    /**
     * Inflates the events layout and sets up the timeline, recordings and vitals tabs.
     *
     * @param inflater  layout inflater required by the toolkit
     * @param container view group required by the toolkit
     * @param args      saved state passed by the toolkit
     * @return a properly constructed/inflated view object for the fragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle args) {

        getPiperActivity().requireLogin();
        getPiperActivity().getDeviceState();
        getPiperActivity().getDataSetAt(AppSessionManager.EVENTS_INDEX);

        View view = inflater.inflate(R.layout.activity_events, container, false);
        viewPager = (ViewPager) view.findViewById(R.id.pager);
        pagerAdapter = new TabPagerAdapter(getChildFragmentManager());
        // Clears page fragments left over for this pager id, so re-creating the view does not keep
        // stale tabs.
        pagerAdapter.removeFragmentsForPage(viewPager.getId());
        // Each list tab gets its own EventsFragment2 instance, with arguments 1 and 2 in the same
        // order as the tabs.
        pagerAdapter.addTab(EventsFragment2.class, "events", R.string.events_timeline_title, R.drawable.events_subtab_timeline_icon, EventsFragment2.newInstance(1));
        pagerAdapter.addTab(EventsFragment2.class, "recordings", R.string.events_video_clips_title, R.drawable.events_subtab_videos_icon, EventsFragment2.newInstance(2));
        // Vitals has no instance argument, so the adapter creates it from the class.
        pagerAdapter.addTab(VitalsFragment.class, "vitals", R.string.events_home_vitals_title, R.drawable.events_subtab_vitals_icon, null);
        viewPager.setAdapter(pagerAdapter);
        tabLayout = (TabLayoutPiper) view.findViewById(R.id.tab_layout);
        pageChangeListener = new FragmentPageChangeListener(viewPager, getChildFragmentManager());
        viewPager.addOnPageChangeListener(pageChangeListener);
        // Tabs are created from the adapter here, so the icon loop below must run after this call.
        tabLayout.setupWithViewPager(viewPager);

        // tint each tab's icon
        ThemeColors themeColors = new ThemeColors(getContext());
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayoutPiper.Tab tab = tabLayout.getTabAt(i);
            // getTabAt may return null, so each tab is checked before its icon is set.
            if (tab != null) {
                tab.setIcon(themeColors.tintedDrawable(pagerAdapter.getTabIconRes(i)));
            }
        }
        // Selects the first page (the last index under right-to-left).
        selectTab(pagerAdapter.getFirstTabIndex());

        return view;
    }

    private void selectTab(int position) {
        TabLayoutPiper.Tab tab = tabLayout.getTabAt(position);
        if (tab != null) tab.select();
    }

    /**
     * Called to inform the fragment that it has become the focus of the activity.
     */
    @Override
    public void onShown() {
        // Simulates an idle scroll state so the page change listener tells the current page it is
        // visible when this fragment is shown.
        pageChangeListener.onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
    }

    /**
     * Called to inform the fragment that it has become invisible to the user.
     */
    @Override
    public void onHidden() {
    }

    private Fragment getPageFragment(int position) {
        // Child pages are found through the adapter's tag scheme for this pager id.
        String tag = TabPagerAdapter.switcherTag(viewPager.getId(), position);
        return getChildFragmentManager().findFragmentByTag(tag);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Permission results go to the activity or parent, so they are passed on to every page
        // that is currently attached.
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            Fragment fragment = getPageFragment(i);
            if (fragment != null) {
                fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }


}
