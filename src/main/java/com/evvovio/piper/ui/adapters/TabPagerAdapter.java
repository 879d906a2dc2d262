/*
 * Backs a tab pager with a registry of fragment tabs. addTab records each tab's fragment class,
 * title, label, icon and arguments and notifies the pager, which then reads fragments and the
 * count by position from the registry. removeFragmentsForPage detaches fragments already attached
 * under the "android:switcher:" tag prefix for a given number, the tag format FragmentPagerAdapter
 * uses to find existing fragments. Tabs can be looked up by title, and switcherTag builds that
 * same tag.
 */
package com.evvovio.piper.ui.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.evvovio.piper.model.FragmentTab;
import com.elnotra.piper.common.ui.FragmentPages;

public class TabPagerAdapter extends FragmentPagerAdapter {
    private final FragmentPages registry = FragmentPages.create();
    private final FragmentManager fragmentManager;

    public TabPagerAdapter(FragmentManager fm) {
        super(fm);
        this.fragmentManager  = fm;
    }

    public void removeFragmentsForPage(int page) {
        if (fragmentManager.getFragments() != null) {
            FragmentTransaction ft = null;
            for (Fragment f : fragmentManager.getFragments()) {
                if (f != null && f.getTag() != null && f.getTag().startsWith("android:switcher:" + page)) {
                    // The transaction opens lazily on the first match, so nothing is begun or
                    // committed when no fragment matches.
                    if (ft == null)
                        ft = fragmentManager.beginTransaction();
                    Log.d("TabPagerAdapter", "removeExistingFragmentsForViewPager removing " + f.getTag());
                    ft.remove(f);
                }
            }
            if (ft != null) {
                // Committing with state loss allowed, then executing pending transactions, makes
                // the removal take effect at once, even after state has been saved.
                ft.commitAllowingStateLoss();
                fragmentManager.executePendingTransactions();
            }
        }
    }

    public void addTab(Class<? extends Fragment> fragmentClass, String tabTitle, int labelResId, int iconResId) {
        addTab(fragmentClass, tabTitle, labelResId, iconResId, null);
    }

    public void addTab(Class<? extends Fragment> fragmentClass, String tabTitle, int labelResId, int iconResId, Bundle args) {
        FragmentTab item = new FragmentTab(fragmentClass, tabTitle, labelResId, iconResId, args);
        registry.addItem(item);
        // Notifying makes the pager read getCount again and pick up the new tab.
        notifyDataSetChanged();
    }

    public Fragment getItem(int position) {
        return registry.getFragment(position);
    }

    @Override
    public int getCount() {
        return registry.size();
    }

    private FragmentTab getTab(int position) {
        return (FragmentTab) registry.getItem(position);
    }

    public int getTabLabelRes(int position) {
        // getTab casts the registry item, so every item must have been added through addTab as a
        // FragmentTab.
        return getTab(position).getTitleResId();
    }

    public int getTabIconRes(int position) {
        return getTab(position).getIconResId();
    }

    public int findTabIndex(String title) {
        int size = getCount();
        for (int i = 0; i < size; i++) {
            final FragmentTab existingTab = getTab(i);
            final String existingTitle = existingTab.getTitle();
            if (existingTitle != null && existingTitle.equals(title))
                return i;
        }
        // A missing title yields 0, the same as a match on the first tab, so callers cannot tell a
        // miss from index 0.
        return 0;
    }

    public int getFirstTabIndex() {
        return registry.getFirstIndex();
    }

    public static String switcherTag(int pagerId, int position) {
        // For example, pager id 7 and position 2 give "android:switcher:7:2".
        return "android:switcher:" + pagerId + ":" + position;
    }
}
