package com.elnotra.piper.plugin.webstore.announcement;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.evvovio.piper.model.AccessoriesConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens the accessories store named by the server's app_config in the browser, then finishes.
 */
public class BuyAccessoriesAnnouncementActivity extends Activity {
    private static final Logger LOG = LoggerFactory.getLogger(BuyAccessoriesAnnouncementActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AccessoriesConfig config = AccessoriesConfig.getInstance();
        if (config.hasBuyAccessoriesUrl()) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(config.getBuyAccessoriesUrl())));
            } catch (ActivityNotFoundException e) {
                LOG.error("no browser for {}", config.getBuyAccessoriesUrl());
            }
        }
        finish();
    }
}
