/*
 * Fills the shared activity_info layout with the store announcement texts and two buttons: one to
 * shop, and one to dismiss, labelled with app_dismiss_action.
 */
package com.elnotra.piper.plugin.webstore.announcement;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evvovio.piper.R;
import com.evvovio.piper.model.AccessoriesConfig;
import com.evvovio.piper.util.UriLauncher;

/**
 * Offers the accessories store named by the server's app_config; shopping opens it in the browser.
 */
public class BuyAccessoriesAnnouncementActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        setTitle(R.string.webstore_announcement_title);

        ((TextView) findViewById(R.id.title_text)).setText(R.string.webstore_announcement_title);
        ((TextView) findViewById(R.id.message_text)).setText(R.string.webstore_announcement_message);

        Button shopButton = (Button) findViewById(R.id.action_button);
        shopButton.setText(R.string.ev_shop_accessories_action);
        // Made visible here; VacationDialogActivity uses the same layout without touching this
        // button.
        shopButton.setVisibility(View.VISIBLE);
        shopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The URL is read from AccessoriesConfig when the button is tapped, not when the
                // screen opens; finish then drops this screen so Back does not return to it.
                UriLauncher.openUri(BuyAccessoriesAnnouncementActivity.this, AccessoriesConfig.getInstance().getBuyAccessoriesUrl());
                finish();
            }
        });
        Button laterButton = (Button) findViewById(R.id.ok_button);
        laterButton.setText(R.string.app_dismiss_action);
        laterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing writes nothing; when AnnouncementManager opened this screen, the
                // showing is already recorded.
                finish();
            }
        });
    }
}
