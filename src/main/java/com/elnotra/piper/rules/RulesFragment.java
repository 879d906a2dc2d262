/*
 * Hosts a tab layout with four pages: away, stay and notify TriggersFragment tabs, then a Z-Wave
 * accessory list under automations. onCreateView builds the adapter, tints each tab icon, selects
 * the first tab and marks the initial tab as pending. onShown then switches to the tab named by a
 * one-time token from services. On the first showing after view creation with no token, it uses
 * the tab for the device's current mode instead.
 */
package com.elnotra.piper.rules;

import android.app.Activity;
import android.os.Bundle;
import android.support.design.widget.TabLayoutPiper;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evvovio.piper.PiperConstants;
import com.evvovio.piper.R;
import com.evvovio.piper.data.AlarmStatusManager;
import com.evvovio.piper.ui.adapters.TabPagerAdapter;
import com.evvovio.piper.ui.fragments.AlarmAwareFragment;
import com.elnotra.piper.base.ThemeColors;
import com.elnotra.piper.common.ui.FragmentPageChangeListener.FragmentVisibility;
import com.elnotra.piper.rules.automations.ZWaveAccessoryListFragment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RulesFragment extends AlarmAwareFragment implements FragmentVisibility {
    public static final String CANONICAL_NAME = RulesFragment.class.getCanonicalName();
    private static final Logger LOG15 = LoggerFactory.getLogger(RulesFragment.class);

    private TabLayoutPiper tabLayout;
    private TabPagerAdapter pagerAdapter;
    private AlarmStatusManager settings;
    /**
     * Set when the view is built and cleared by the first onShown, so the mode-based choice
     * happens at most once per view.
     */
    private boolean initialTabPending;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rules, container, false);

        settings = getPiperActivity().getDeviceState();
        ViewPager pager = (ViewPager) view.findViewById(R.id.pager);
        pagerAdapter = new TabPagerAdapter(getChildFragmentManager());
        pagerAdapter.removeFragmentsForPage(pager.getId());
        // The string keys are what findTabIndex matches; modeToKey returns the same "away" and
        // "stay" strings.
        pagerAdapter.addTab(TriggersFragment.class, "away",
                R.string.rules_away_title, R.drawable.rules_subtab_away_icon,
                TriggersFragment.createArguments(PiperConstants.Modes.away));
        pagerAdapter.addTab(TriggersFragment.class, "stay",
                R.string.rules_stay_title, R.drawable.rules_subtab_stay_icon,
                TriggersFragment.createArguments(PiperConstants.Modes.stay));
        pagerAdapter.addTab(TriggersFragment.class, "notify",
                R.string.rules_notify_title, R.drawable.rules_subtab_notify_only_icon,
                TriggersFragment.createArguments(PiperConstants.Modes.notify));

        pagerAdapter.addTab(ZWaveAccessoryListFragment.class, "automations",
                R.string.rules_automations_title, R.drawable.rules_subtab_automations_icon, null);
        pager.setAdapter(pagerAdapter);

        tabLayout = (TabLayoutPiper) view.findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(pager);

        ThemeColors themeColors = new ThemeColors(getContext());

        // Tab icons are replaced with theme-tinted drawables looked up by the same index as the
        // adapter's tabs.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayoutPiper.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                tab.setIcon(themeColors.tintedDrawable(pagerAdapter.getTabIconRes(i)));
            }
        }

        // Selects the first page (the last index under right-to-left); onShown may pick another
        // tab later.
        selectTab(pagerAdapter.getFirstTabIndex());
        initialTabPending = true;

        return view;
    }

    /**
     * A null tab is skipped rather than selected.
     */
    private void selectTab(int index) {
        TabLayoutPiper.Tab tab = tabLayout.getTabAt(index);
        if (tab != null) {
            tab.select();
        }
    }

    /**
     * Only away and stay map to keys; notify and null give null, so in notify mode onShown keeps
     * the current tab.
     */
    public static String modeToKey(PiperConstants.Modes mode) {
        String key = null;
        if (mode != null) {
            switch (mode) {
                case away:
                    key = "away";
                    break;
                case stay:
                    key = "stay";
                    break;
            }
        }

        return key;
    }

    @Override
    public void onShown() {
        // The token is cleared immediately, so it steers tab selection only once.
        String pending = getServices().getPendingToken();
        getServices().clearPendingToken();
        // Falls back to the current mode only on the first showing and only when no token was
        // pending.
        if (initialTabPending && pending == null) {
            pending = modeToKey(settings.getMode());
        }

        if (pending != null) {
            selectTab(pagerAdapter.findTabIndex(pending));
        }

        initialTabPending = false;
    }

    @Override
    public void onHidden() {
        // do nothing
    }
}
