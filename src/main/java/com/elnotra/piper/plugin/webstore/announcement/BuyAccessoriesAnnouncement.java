/*
 * An announcement that opens BuyAccessoriesAnnouncementActivity. It has a fixed priority of 19000
 * and is shown whenever it has not been shown recently, with that history kept under a fixed
 * preference key.
 */
package com.elnotra.piper.plugin.webstore.announcement;

import android.app.Activity;
import android.content.Context;

import com.elnotra.piper.plugin.base.BaseAnnouncement;

public class BuyAccessoriesAnnouncement extends BaseAnnouncement {
    @Override
    public int getPriority() { return 19000; }

    @Override
    public boolean shouldShow(Context context) {
        // Shown unless it was shown recently, as recorded under the preference key below.
        return !wasShownRecently(context);
    }

    @Override
    public String getPreferenceKey() {
        // Renaming this key would lose the record of earlier showings, so the announcement would
        // count as not shown recently.
        return "MARKETPLACE_ANNOUNCEMENT_KEY";
    }

    @Override
    public Class<? extends Activity> getActivityClass() {
        return BuyAccessoriesAnnouncementActivity.class;
    }
}
