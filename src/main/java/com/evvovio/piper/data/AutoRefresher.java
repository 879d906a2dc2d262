/*
 * Drives periodic refreshes of a Refreshable on an Android Handler. start either posts the refresh
 * task at once when the data is stale, or after whatever is left of the interval. The task calls
 * refresh and records the time only when refresh returns true. While enabled it then reposts
 * itself one full interval later. stop removes pending posts, and reset also clears the last
 * refresh time so the next start refreshes immediately.
 */
package com.evvovio.piper.data;

import android.os.Handler;

/**
 * Maintains track of the last successful refresh of a data set and refreshes it when it gets stale.
 */
public class AutoRefresher {

    public interface Refreshable {
        boolean refresh();
    }

    /**
     * The task reschedules only while enabled; a refresh that returns false keeps the old
     * timestamp but still reposts after the full interval.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            if (isEnabled()) {
                if (refreshable.refresh()) {
                    lastRefreshTime = System.currentTimeMillis();
                }

                scheduleRefresh(getInterval());
            }
        }
    };

    /**
     * Created with the no-argument constructor, so it posts to the Looper of the thread that
     * builds this object, and that thread must have one.
     */
    private final Handler handler = new Handler();
    private final Refreshable refreshable;

    private int intervalMs;
    private long lastRefreshTime = 0;
    private boolean enabled;

    public AutoRefresher(int intervalMs, Refreshable refreshable) {
        this.intervalMs = intervalMs;
        this.refreshable = refreshable;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isStale() {
        // With lastRefreshTime 0 (never refreshed, or after reset) this is true for any real clock
        // value.
        return lastRefreshTime + intervalMs < System.currentTimeMillis();
    }

    /**
     * Example: interval 60000 and last refresh 45000 ms ago gives 15000; 90000 ms ago gives 60000
     * - 60000 = 0.
     */
    public int remainingDelay() {
        // Time left of the interval since the last refresh, never below 0.
        return (int) (getInterval() - Math.min(getInterval(), System.currentTimeMillis() - lastRefreshTime));
    }

    public int getInterval() {
        return intervalMs;
    }

    public void start() {
        enabled = true;

        if (isStale()) {
            handler.post(refreshTask);
        } else {
            scheduleRefresh(remainingDelay());
        }
    }

    public void stop() {
        enabled = false;
        handler.removeCallbacks(refreshTask);
    }

    /**
     * Removing first keeps at most one pending task, so repeated calls such as BaseDataSet backoff
     * replace the pending tick instead of stacking.
     */
    public void scheduleRefresh(int delayMs) {
        handler.removeCallbacks(refreshTask);
        handler.postDelayed(refreshTask, delayMs);
    }

    /**
     * Clearing the timestamp makes isStale true, so a following start refreshes at once.
     */
    public void reset() {
        stop();
        lastRefreshTime = 0;
    }
}
