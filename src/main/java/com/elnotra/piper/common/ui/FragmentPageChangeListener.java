/*
 * Tells tab fragments when they become shown or hidden, but only after a swipe has fully settled.
 * onPageSelected only records the position. When the scroll state returns to idle on a page
 * different from the last settled one, both fragments are looked up by TabPagerAdapter.switcherTag
 * names. The new fragment gets onShown and the old one gets onHidden.
 */
package com.elnotra.piper.common.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import com.evvovio.piper.ui.adapters.TabPagerAdapter;

public class FragmentPageChangeListener extends ViewPager.SimpleOnPageChangeListener {

    private ViewPager pager;
    private FragmentManager fragmentManager;
    private int selectedPage;
    /**
     * -1 means no page has settled yet, so the first settle always counts as a change, and the
     * hide lookup then runs with position -1.
     */
    private int previousPage = -1;


    public FragmentPageChangeListener(ViewPager pager, FragmentManager fragmentManager) {
        this.pager = pager;
        this.fragmentManager = fragmentManager;
    }

    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
        this.selectedPage = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        super.onPageScrollStateChanged(state);
        if (state == ViewPager.SCROLL_STATE_IDLE && selectedPage != previousPage) {
            String tag = TabPagerAdapter.switcherTag(pager.getId(), selectedPage);
            Fragment fragment = fragmentManager.findFragmentByTag(tag);
            if (fragment instanceof FragmentVisibility) {
                ((FragmentVisibility) fragment).onShown();
            }
            String lastTag = TabPagerAdapter.switcherTag(pager.getId(), previousPage);
            Fragment lastFragment = fragmentManager.findFragmentByTag(lastTag);
            if (lastFragment instanceof FragmentVisibility) {
                ((FragmentVisibility) lastFragment).onHidden();
            }
            previousPage = selectedPage;
        }
    }

    public interface FragmentVisibility {
        void onShown();

        void onHidden();
    }
}
