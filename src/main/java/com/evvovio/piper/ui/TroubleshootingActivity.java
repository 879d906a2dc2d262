/*
 * Fills the shared info layout with troubleshooting text and two buttons: one opens the help
 * address from string resources, the other closes the screen.
 */
package com.evvovio.piper.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evvovio.piper.R;
import com.evvovio.piper.util.UriLauncher;

/**
 * What to check when Piper cannot be reached or its setup failed, with a link to the help pages.
 */
public class TroubleshootingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        setTitle(R.string.troubleshooting_title);

        ((TextView) findViewById(R.id.title_text)).setText(R.string.troubleshooting_title);
        ((TextView) findViewById(R.id.message_text)).setText(R.string.troubleshooting_steps_message);

        // This screen uses the layout's action button for the help link, so it is relabelled and
        // made visible here.
        Button helpButton = (Button) findViewById(R.id.action_button);
        helpButton.setText(R.string.troubleshooting_help_action);
        helpButton.setVisibility(View.VISIBLE);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the app_url_help string through UriLauncher with this activity as context.
                UriLauncher.openUri(TroubleshootingActivity.this, getString(R.string.app_url_help));
            }
        });
        findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing only finishes this screen; no result is set.
                finish();
            }
        });
    }
}
