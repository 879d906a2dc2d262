/*
 * Pages through video stills. loadStills replaces the registry with one page per still, each
 * page's arguments carrying its still index. The pager reads pages and the count from that
 * registry, and getStillPosition maps a pager position back to the still index stored in that
 * page's arguments.
 */
package com.evvovio.piper.ui.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.evvovio.piper.ui.fragments.VideoStillFragment;
import com.elnotra.piper.common.ui.FragmentPages;

public class VideoStillPagerAdapter extends FragmentStatePagerAdapter {
    final FragmentPages registry = FragmentPages.create();

    public VideoStillPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public void loadStills(int count) {
        // Clearing first makes repeated loads replace the pages instead of appending to them, and
        // a count of 0 leaves no pages. For example, a count of 3 creates pages for stills 0, 1
        // and 2.
        registry.clear();
        for (int i = 0; i < count; i++)
            registry.addFragment(VideoStillFragment.class, VideoStillFragment.createArguments(i));
    }

    @Override
    public Fragment getItem(int position) {
        return registry.getFragment(position);
    }

    @Override
    public int getCount() {
        return registry.size();
    }

    /**
     * Returns registry.getFirstIndex(): 0, or the last position under right-to-left.
     */
    public int getFirstIndex() {
        return registry.getFirstIndex();
    }

    public int getStillPosition(int position) {
        // The registry may return null for a position, which the check below handles.
        final FragmentPages.FragmentItem item = registry.getItem(position);
        // A position with no page maps to getFirstIndex().
        return item != null ? VideoStillFragment.getPosition(item.getArguments()) : getFirstIndex();
    }
}
