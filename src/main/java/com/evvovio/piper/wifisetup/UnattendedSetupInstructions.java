/*
 * The static start method packs three extras into an intent, and onCreate reads them back. From
 * them it picks the title, fills the message with the minute count and picks the note shown below
 * it. The OK button just closes the screen.
 */
package com.evvovio.piper.wifisetup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.evvovio.piper.R;

/**
 * Tells the user that Piper finishes its setup on its own and about how long that takes, and
 * whether a notification will say when it is done.
 */
public class UnattendedSetupInstructions extends AppCompatActivity {

    private static final String EXTRA_IN_PROGRESS = "EXTRA_IN_PROGRESS";
    private static final String EXTRA_NOTIFICATIONS_ENABLED = "EXTRA_NOTIFICATIONS_ENABLED";
    private static final String EXTRA_MINUTES = "EXTRA_MINUTES";

    /**
     * @param inProgress           true when opened for a setup already under way, false right
     *                             after the setup steps
     * @param notificationsEnabled whether the app may post the notification that setup is done
     * @param minutes              about how long the rest of the setup takes
     */
    public static void start(Context context, boolean inProgress, boolean notificationsEnabled, int minutes) {
        Intent intent = new Intent(context, UnattendedSetupInstructions.class);
        intent.putExtra(EXTRA_IN_PROGRESS, inProgress);
        intent.putExtra(EXTRA_NOTIFICATIONS_ENABLED, notificationsEnabled);
        intent.putExtra(EXTRA_MINUTES, minutes);
        // A context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        Intent intent = getIntent();
        // A missing extra defaults to true, so the screen then shows the in-progress title rather
        // than the almost-done one.
        int titleRes = intent.getBooleanExtra(EXTRA_IN_PROGRESS, true)
                ? R.string.dashboard_setup_in_progress_title : R.string.setup_almost_done_title;
        // The message string takes the minutes as its format argument, and 10 is used when
        // EXTRA_MINUTES is missing.
        setTitle(titleRes);
        ((TextView) findViewById(R.id.title_text)).setText(titleRes);
        ((TextView) findViewById(R.id.message_text)).setText(
                getString(R.string.setup_finishing_on_its_own_message, intent.getIntExtra(EXTRA_MINUTES, 10)));

        TextView note = (TextView) findViewById(R.id.note_text);
        // Notifications count as off unless the extra says otherwise, so by default the note asks
        // the user to turn them on.
        note.setText(intent.getBooleanExtra(EXTRA_NOTIFICATIONS_ENABLED, false)
                ? R.string.setup_will_notify_when_done_message : R.string.setup_turn_on_notifications_message);
        // The note view is made visible only on this screen; SerialNumberInfoActivity leaves it as
        // the shared layout sets it.
        note.setVisibility(View.VISIBLE);

        findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
