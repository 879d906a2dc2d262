/*
 * Hosts the app's settings screen as a header-based preference activity. onCreate re-parents the
 * framework's preference list into a custom settings layout, refreshes the family data set, and
 * rebuilds the headers when the screen was started without an intent action. Headers are loaded
 * from an XML resource, plugin-supplied entries are inserted at their sort positions, and headers
 * gated on the device's software version are then removed. The two-pane layout is used only on
 * extra-large screens, and closing slides the screen down only when it was started without an
 * action.
 */
package com.evvovio.piper.settings;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.evvovio.piper.AppSessionManager;
import com.evvovio.piper.R;
import com.evvovio.piper.util.VersionChecker;
import com.elnotra.piper.plugin.SettingsEntry;
import com.elnotra.piper.plugin.base.PluginRegistry;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A {@link android.preference.PreferenceActivity} that presents a set of
 * application settings. On handset devices, settings are presented as a
 * single list. On extra-large screens, settings are split by category, with
 * category headers shown to the left of the list of settings.
 */

public class SettingsActivity extends BasePreferenceActivity
{
    /**
     * Created in onBuildHeaders and read by isHeaderHidden, so it is only set once headers have
     * been built.
     */
    private VersionChecker versionChecker;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setupToolbar();
        applyTheme();

        // Wrap the existing content view inside the settings layout.
        ViewGroup rootView = (ViewGroup) findViewById(android.R.id.content);
        // The preference list is the content frame's first child. It is detached by removeAllViews
        // before being added to the inflated layout, because a view that still has a parent cannot
        // be added to another.
        View listFrame = rootView.getChildAt(0);
        LinearLayout root = (LinearLayout) View.inflate(this, R.layout.activity_settings, null);
        rootView.removeAllViews();
        root.addView(listFrame);
        rootView.addView(root);

        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getDataSet(AppSessionManager.FAMILY_INDEX).refresh();

        // With no action the screen was opened as the plain settings list, so invalidateHeaders
        // makes the framework call onBuildHeaders again now that the layout and data set are
        // ready.
        if (getIntent().getAction() == null)
        {
            invalidateHeaders();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean isHandled;
        switch (item.getItemId())
        {
            case android.R.id.home:
                // This ID represents the Home or Up button.
                onBackPressed();
                isHandled = true;
                break;

            default:
                isHandled = super.onOptionsItemSelected(item);
                break;
        }

        return isHandled;
    }

    @Override
    public void finish()
    {
        super.finish();

        // Uses the same no-action test as onCreate, so only the plain settings screen gets the
        // slide-down exit.
        if (getIntent().getAction() == null)
        {
            overridePendingTransition(R.anim.no_anim, R.anim.slide_out_to_bottom);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Runs on every return to the foreground, not just on first creation.
        getPiperController().refreshUserInfoFromCloud();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onIsMultiPane()
    {
        return isLargeScreen(this);
    }

    /**
     * Helper method to determine if the device has an extra-large screen.
     */
    private static boolean isLargeScreen(Context context)
    {
        // The mask keeps only the size bits of screenLayout. The size constants increase from
        // small to xlarge, so only xlarge or a larger size passes the comparison.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBuildHeaders(List<PreferenceActivity.Header> target)
    {
        loadHeadersFromResource(R.xml.pref_headers, target);

        // Must be created before removeUnavailableHeaders below, because isHeaderHidden calls it.
        versionChecker = new VersionChecker(this, R.string.pref_key_device_software_version);

        // Plugin headers are inserted by index into the resource-loaded list before hidden headers
        // are removed, so each sort order counts resource headers plus earlier insertions.
        addPluginHeaders(target);
        removeUnavailableHeaders(target);
    }

    private void addPluginHeaders(List<PreferenceActivity.Header> target)
    {
        List<SettingsEntry> settings = PluginRegistry.getInstance().getSettingsEntries();
        // The comparator puts higher sort orders first. For orders 5 and 2, the first entry goes
        // to index 5, and inserting the second at index 2 then shifts it to 6. Each sort order
        // must lie between 0 and the list's current size, or add throws IndexOutOfBoundsException.
        Collections.sort(settings, new HeaderComparator());
        for (SettingsEntry plugin : settings)
        {
            target.add(plugin.getSortOrder(), plugin.createHeader(this));
        }
    }

    private void removeUnavailableHeaders(List<PreferenceActivity.Header> target)
    {
        // Walks backwards so that removing an entry does not shift the indexes still to be
        // visited.
        for (int i = target.size() - 1; i >= 0; i--)
        {
            if (isHeaderHidden(target.get(i).titleRes))
            {
                target.remove(i);
            }
        }
    }

    private boolean isHeaderHidden(int titleRes)
    {
        boolean hidden = false;

        // Matching is by title resource, and only the multi-Piper management header is gated.
        // Every other header, including one with no title resource, stays visible.
        switch (titleRes)
        {
            case R.string.settings_multi_piper_management_title:
                if (!versionChecker.isAtLeast("1.0.6"))
                {
                    hidden = true;
                }
                break;
        }

        return hidden;
    }

    @Override
    protected boolean isValidFragment(String fragmentName)
    {
        // Accepts every fragment name, so any header may open any fragment.
        return true;
    }

    private static class HeaderComparator implements Comparator
    {
        @Override
        public int compare(Object lval, Object rval)
        {
            return compareHeaders((SettingsEntry) lval, (SettingsEntry) rval);
        }

        public int compareHeaders(SettingsEntry lhs, SettingsEntry rhs)
        {
            // Equal sort orders fall back to ascending id. Otherwise the order is descending:
            // compare(order 3, order 7) returns 7 - 3 = 4, which places the order-7 entry first.
            int result = lhs.getSortOrder() == rhs.getSortOrder() ? lhs.getId() - rhs.getId() :
                    rhs.getSortOrder() - lhs.getSortOrder();
            return result;
        }
    }

    public enum BaseRowIndex
    {
        MyDetails,
        PiperOptions,
        DiscreetOperations,
        TrustedCircle,
        WirelessAccessories,
        VideoSettings,
        MultiPiper,
        CVR
    }
}
