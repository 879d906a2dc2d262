/*
 * Gives the Events tab tests ways to reach the tab's pages and lists and to act on them as a user
 * would. openEvents signs in, stores the console and selects the tab. Every other helper walks
 * from console through eventsTab and page to the ListView, so openEvents must run first. Rows are
 * found by reading each adapter position's event_title, which date headers lack, and taps go
 * through performItemClick. cloudEvent reads the same events on the cloud side.
 */
package com.elnotra.piper.events;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evvovio.piper.AppTestCase;
import com.evvovio.piper.R;
import com.evvovio.piper.host.cloud.PiperCloud;
import com.evvovio.piper.ui.ConsoleActivity;
import com.evvovio.piper.ui.adapters.TabPagerAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The Events tab's tests: the user signs in and opens the tab; its pages are 0 timeline, 1 video
 * clips, 2 vitals, and rows are found by their titles.
 */
public abstract class EventsTestCase extends AppTestCase {
    protected ConsoleActivity console;

    /** Signs in, opens the Events tab and waits for the timeline's rows. */
    protected ConsoleActivity openEvents() {
        console = signIn(DEMO_EMAIL, PASSWORD);
        ((TabLayout) console.findViewById(R.id.tab_layout)).getTabAt(1).select();
        waitUntil("the timeline", () -> !titles(0).isEmpty());
        return console;
    }

    protected EventsFragment eventsTab() {
        // Searches only the console's top-level fragments, and returns null if the Events fragment
        // is not among them.
        for (Fragment fragment : console.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof EventsFragment) {
                return (EventsFragment) fragment;
            }
        }
        return null;
    }

    protected Fragment page(int index) {
        EventsFragment events = eventsTab();
        ViewPager pager = (ViewPager) events.getView().findViewById(R.id.pager);
        // Finds the page by the tag TabPagerAdapter gives each position of this pager, so a page
        // not yet created gives null.
        return events.getChildFragmentManager().findFragmentByTag(TabPagerAdapter.switcherTag(pager.getId(), index));
    }

    /** Taps the page's tab in the Events tab. */
    protected void showPage(int index) {
        ((TabLayout) eventsTab().getView().findViewById(R.id.tab_layout)).getTabAt(index).select();
        // The 500 ms idle lets the tab switch take effect before the page is read.
        phone.idle(500);
    }

    protected ListView list(int index) {
        Fragment page = page(index);
        // Only EventsFragment2 pages have a list. The vitals page, or a list whose view is not yet
        // made, gives null, which titles turns into an empty list.
        EventsListFragment list = page instanceof EventsFragment2 ? ((EventsFragment2) page).getListFragment() : null;
        return list == null || list.getView() == null ? null : list.getListView();
    }

    /** The titles of the list's rows, top to bottom, as their views show them. */
    protected List<String> titles(int index) {
        List<String> titles = new ArrayList<>();
        ListView list = list(index);
        ListAdapter adapter = list == null ? null : list.getAdapter();
        // Subtracting getFooterViewsCount leaves out footer rows such as Load more. Each row view
        // is built afresh from the adapter, so rows off screen count too. Rows without an
        // event_title, such as date headers, are skipped.
        for (int i = 0; adapter != null && i < adapter.getCount() - list.getFooterViewsCount(); i++) {
            TextView title = (TextView) adapter.getView(i, null, list).findViewById(R.id.event_title);
            if (title != null) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    /** Scrolls the list to the row (the first with this title) and returns its view. */
    protected View row(int index, String title) {
        ListView list = list(index);
        // Unlike titles, titleRows keeps a null for each header, so the index found is the adapter
        // position. A title that is absent gives -1, and the wait below never succeeds.
        int at = titleRows(list).indexOf(title);
        list.setSelection(at);
        waitUntil("the row " + title, () -> list.getFirstVisiblePosition() <= at && at <= list.getLastVisiblePosition());
        // getChildAt counts from the first visible row, so the position is shifted. For example,
        // position 7 with rows 5 to 12 on screen is child 2.
        return list.getChildAt(at - list.getFirstVisiblePosition());
    }

    /** Each row's title, or null for a date header, by position. */
    private static List<String> titleRows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount() - list.getFooterViewsCount(); i++) {
            TextView text = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.event_title);
            rows.add(text == null ? null : text.getText().toString());
        }
        return rows;
    }

    protected void tapRow(int index, String title) {
        tap(list(index), row(index, title));
    }

    /** Taps the list's last row. */
    protected void tapLastRow(int index) {
        ListView list = list(index);
        // The last data row, before any footer. For example, a count of 7 with one footer gives 5.
        int last = list.getCount() - list.getFooterViewsCount() - 1;
        list.setSelection(last);
        waitUntil("the last row", () -> list.getLastVisiblePosition() >= last);
        tap(list, list.getChildAt(last - list.getFirstVisiblePosition()));
    }

    private void tap(ListView list, View row) {
        // Reads the position back from the view so the click carries the adapter's id for that
        // row.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        phone.idle(200);
    }

    /** Taps the row of the shown popup menu that reads this text. */
    protected void tapPopup(String text) {
        // Robolectric's shadow of the application keeps the most recently shown popup window.
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        AdapterView<?> items = adapterView(popup.getContentView());
        for (int i = 0; i < items.getCount(); i++) {
            // Matches each item's adapter value against the text with equals, so the entries must
            // be Strings. Every match is clicked, not only the first.
            if (text.equals(items.getItemAtPosition(i))) {
                items.performItemClick(null, i, i);
            }
        }
        phone.idle(500);
    }

    private static AdapterView<?> adapterView(View view) {
        if (view instanceof AdapterView) {
            return (AdapterView<?>) view;
        }
        // Searches depth-first. The loop ends at once for a view that is not a ViewGroup, and null
        // means no AdapterView was found.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            AdapterView<?> found = adapterView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The Events tab's unread badge, or null while it is hidden. */
    protected String badge() {
        TextView count = (TextView) ((TabLayout) console.findViewById(R.id.tab_layout)).getTabAt(1).getCustomView().findViewById(R.id.count);
        // The badge sits in the tab's custom view. While it is not VISIBLE its text is ignored and
        // null is returned.
        return count.getVisibility() == View.VISIBLE ? count.getText().toString() : null;
    }

    /** The event as the cloud holds it now. */
    protected static JSONObject cloudEvent(int eventId) {
        // Scans the account's events in order and returns null when none has this id.
        JSONArray events = PiperCloud.account(DEMO_EMAIL).optJSONArray("events");
        for (int i = 0; i < events.length(); i++) {
            if (events.optJSONObject(i).optInt("event_id") == eventId) {
                return events.optJSONObject(i);
            }
        }
        return null;
    }
}
