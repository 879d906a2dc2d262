/*
 * Checks the Events tab's lists against the cloud account's events: the timeline and clips pages,
 * the unread badge, loading older events, pull to refresh, and what tapping a row does. Events are
 * added through changeAccount. Taps are checked both on screen and in the cloud's read flags.
 */
package com.elnotra.piper.events;

import android.support.v4.widget.SwipeRefreshLayout;

import com.evvovio.piper.R;
import com.evvovio.piper.ui.VideoActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class EventsListFragmentTest extends EventsTestCase {

    @Test
    public void theTimelineAndTheClipsShowTheCloudsEventsAndTheTabCountsTheUnread() {
        openEvents();
        assertEquals(asList("Motion detected", "Door opened", "Loud sound", "Temperature alert", "Piper back online", "Motion detected"), titles(0));
        waitUntil("the unread badge", () -> "3".equals(badge()));

        showPage(1);
        waitUntil("the clips", () -> !titles(1).isEmpty());
        // Only three of the six events have clips, so the clips page lists that subset in the same
        // order.
        assertEquals(asList("Motion detected", "Loud sound", "Motion detected"), titles(1));
    }

    @Test
    public void loadMoreAddsTheOlderEventsAndAPullBringsInANewOne() {
        changeAccount(DEMO_EMAIL, account -> {
            JSONArray events = account.getJSONArray("events");
            // Adds a hundred read motion events a minute apart. The first load then fills exactly
            // 100 rows, and Load more brings the total to 106.
            for (int i = 0; i < 100; i++) {
                events.put(new JSONObject().put("event_id", 8000 + i).put("device_id_hash", "d1living01")
                        .put("stamp_bigint", 1735000000 - i * 60).put("device_timestamp_bigint", 1735000000 - i * 60)
                        .put("event_type", "sensor_triggered").put("sensor_type", "motion").put("title", "Earlier motion").put("read", 1).put("on_tap", "none"));
            }
        });
        openEvents();
        assertEquals(100, titles(0).size());
        // Scrolling to the last row brings the Load more footer into view so clickText can find
        // it.
        list(0).setSelection(list(0).getCount() - 1);
        clickText(R.string.events_load_more_action);
        waitUntil("the older events", () -> titles(0).size() == 106);

        // A new unread event with a later stamp, on the other Piper, should top the timeline after
        // the pull.
        changeAccount(DEMO_EMAIL, account -> account.getJSONArray("events").put(new JSONObject().put("event_id", 9007)
                .put("device_id_hash", "d1garage02").put("stamp_bigint", 1735730000).put("device_timestamp_bigint", 1735730000)
                .put("event_type", "sensor_triggered").put("sensor_type", "binary_sensor").put("title", "Window opened").put("read", 0).put("on_tap", "none")));
        // Scrolls back to the top, because SwipeRefreshLayout starts a pull only when its list
        // cannot scroll up.
        list(0).setSelection(0);
        phone.idle(300);
        SwipeRefreshLayout pull = (SwipeRefreshLayout) ((EventsFragment2) page(0)).getListFragment().getView();
        pullDown(pull);
        assertTrue("the spinner after the pull", pull.isRefreshing());
        // Within 30 s the refresh must both put the new row first and stop the spinner.
        assertTrue("the new event", phone.waitUntil(() -> "Window opened".equals(titles(0).get(0)) && !pull.isRefreshing(), 30000));
    }

    @Test
    public void tappingAnUnreadEventOpensItsPlaybackAndMarksItRead() {
        openEvents();
        tapRow(0, "Door opened");
        waitFor(VideoActivity.class);
        // Event 9005 is Door opened, and opening its playback marks it read.
        waitUntil("the event read in the cloud", () -> cloudEvent(9005).optInt("read") == 1);
    }

    @Test
    public void detailsAndClipsStillUploadingOpenAMessageInstead() {
        openEvents();
        tapRow(0, "Temperature alert");
        assertNotNull(phone.find("The temperature in the Living Room rose above the limit set in its rule."));
        clickText(R.string.app_ok_action);

        // the last "Motion detected" is still uploading: no video yet, and it stays unread
        tapLastRow(0);
        assertNotNull(findText(R.string.events_recording_will_be_available_shortly_message));
        // Event 9001 is that last row, and its read flag must stay 0.
        assertEquals(0, cloudEvent(9001).optInt("read"));
    }
}
