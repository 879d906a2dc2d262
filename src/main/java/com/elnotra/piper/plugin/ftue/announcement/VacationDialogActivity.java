/*
 * Info screen on the shared activity_info layout. It sets both the window title and the title text
 * to the vacation label, fills the message with the vacation explanation, and closes when OK is
 * tapped.
 */
package com.elnotra.piper.plugin.ftue.announcement;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.evvovio.piper.R;

/**
 * Explains vacation mode, which Piper can be in but the mode ring cannot select.
 */
public class VacationDialogActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        setTitle(R.string.dashboard_mode_vacation_label);

        ((TextView) findViewById(R.id.title_text)).setText(R.string.dashboard_mode_vacation_label);
        ((TextView) findViewById(R.id.message_text)).setText(R.string.vacation_mode_message);
        findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only closes the screen; nothing is stored.
                finish();
            }
        });
    }
}
