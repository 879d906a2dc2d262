/*
 * Extends a fragment page item with tab display data: a literal title, a title string resource id
 * and an icon resource id, all fixed at construction.
 */
package com.evvovio.piper.model;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.elnotra.piper.common.ui.FragmentPages;

public class FragmentTab extends FragmentPages.FragmentItem {
    private int titleResId;
    private int iconResId;
    private String title;

    /**
     * fragmentClass and b are passed unchanged to the FragmentItem constructor.
     */
    public FragmentTab(Class<? extends Fragment> fragmentClass, String title, int titleResId, int iconResId, Bundle b) {
        super(fragmentClass, b);
        this.titleResId = titleResId;
        this.iconResId = iconResId;
        this.title = title;
    }

    public int getTitleResId() {
        return titleResId;
    }

    public int getIconResId() {
        return iconResId;
    }

    public String getTitle() { return title; }
}
