/*
 * Shows a fixed title and message in the shared info layout and closes when OK is pressed; it
 * reads no extras and sets no result.
 */
package com.evvovio.piper.wifisetup;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.evvovio.piper.R;

/**
 * Help page of the naming step: where to find the Piper's serial number.
 */
public class SerialNumberInfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        // setTitle sets only the window title, so the layout's own title text is filled in
        // separately.
        setTitle(R.string.setup_serial_number_info_title);
        ((TextView) findViewById(R.id.title_text)).setText(R.string.setup_serial_number_info_title);
        ((TextView) findViewById(R.id.message_text)).setText(R.string.setup_serial_number_info_message);

        findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
