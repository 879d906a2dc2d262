/*
 * Holds a pager's pages as fragment classes plus argument bundles, and builds a fresh fragment for
 * a position on request. create() picks the plain or the right-to-left variant once, from
 * RtlUtil.isRtl(). The right-to-left variant prepends each added item and reports the last index
 * as the first page, so callers should start the pager at getFirstIndex() rather than at 0.
 */
package com.elnotra.piper.common.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.elnotra.piper.util.RtlUtil;

/**
 * Ordered list of fragment pages; the order is reversed when {@link RtlUtil#isRtl()} is true.
 */
public abstract class FragmentPages {

    private static final Logger log = LoggerFactory.getLogger(FragmentPages.class);

    final List<FragmentItem> items = new ArrayList<>();

    public static FragmentPages create() {
        return RtlUtil.isRtl() ? new ReversedFragmentPages() : new OrderedFragmentPages();
    }
    public void addFragment(Class<? extends Fragment> fragmentClass, Bundle arguments) {
        addItem(new FragmentItem(fragmentClass, arguments));
    }

    public int getFirstIndex() {
        return 0;
    }

    public void addItem(FragmentItem item) {
        items.add(item);
    }

    public FragmentItem getItem(int position) {
        if (position >= 0 && position < items.size()) {
            return items.get(position);
        } else {
            return null;
        }
    }

    public Fragment getFragment(int position) {
        FragmentItem fi = getItem(position);
        // Each call instantiates a new fragment; an out-of-range position or a failed
        // instantiation gives null.
        return fi != null ? fi.createFragment() : null;
    }

    public int size() {
        return items.size();
    }

    public void clear() {
        items.clear();
    }

    public static class FragmentItem {
        private Class<? extends Fragment> fragmentClass;
        private Bundle arguments;

        public FragmentItem(Class<? extends Fragment> fragmentClass, Bundle arguments) {
            this.fragmentClass = fragmentClass;
            this.arguments = arguments;
        }

        public Bundle getArguments() {
            return arguments;
        }

        public Fragment createFragment() {
            Fragment fragment;
            try {
                // newInstance needs an accessible no-argument constructor; when it fails, the
                // error is logged and null is returned, so arguments are only set on a real
                // instance.
                fragment = fragmentClass.newInstance();
            } catch (InstantiationException ex) {
                log.error("getItem: InstantiationException");
                fragment = null;
            } catch (IllegalAccessException ex) {
                log.error("getItem: IllegalAccessException");
                fragment = null;
            }
            if (fragment != null) {
                fragment.setArguments(getArguments());
            }
            return fragment;
        }
    }

    private static class ReversedFragmentPages extends FragmentPages {
        @Override
        public void addItem(FragmentItem item) {
            // Prepending reverses insertion order: adding A, B, C yields [C, B, A], and
            // getFirstIndex() then returns 2, which is A.
            items.add(0, item);
        }

        @Override
        public int getFirstIndex() {
            // On an empty list this is -1, for which getItem returns null.
            return items.size() - 1;
        }
    }

    private static class OrderedFragmentPages extends FragmentPages {
        // inherits default behaviour
    }
}
