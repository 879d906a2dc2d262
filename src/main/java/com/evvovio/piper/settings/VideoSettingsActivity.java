/*
 * Lets the user pick Wi-Fi and cellular video bitrate levels for the current device, using two
 * seek bars and add/subtract buttons. Each network gets a VideoBitrateLadder built from the
 * handshake data set's device, and seek bar progress maps one-to-one onto the ladder's level.
 * Levels are read from the default shared preferences on create and written back only in
 * onBackPressed, which the Up button also reaches. Reset deletes both stored keys so each ladder
 * falls back to its default, then re-positions the bars.
 */
package com.evvovio.piper.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evvovio.piper.AppSessionManager;
import com.evvovio.piper.R;
import com.evvovio.piper.data.StatusDataSet;
import com.evvovio.piper.model.Device2;
import com.evvovio.piper.ui.PiperBaseActivity;
import com.evvovio.piper.util.VideoBitrateLadder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoSettingsActivity extends PiperBaseActivity implements View.OnClickListener
{
    private static Logger LOG = LoggerFactory.getLogger(VideoSettingsActivity.class);

    /**
     * Static keys filled in onCreate from each ladder's max-level string, so the preference key
     * depends on the device's ladder. They are shared by every instance of this activity.
     */
    private static String wifiKey;
    private static String cellKey;

    private SeekBar wifiBandwidthBar;
    private SeekBar cellBandwidthBar;
    private VideoBitrateLadder wifiBandwidth;
    private VideoBitrateLadder cellBandwidth;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getDeviceState();
        setContentView(R.layout.activity_video_settings);
        enableHomeUp();

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        StatusDataSet statusVm = (StatusDataSet) getDataSetAt(AppSessionManager.HANDSHAKE_INDEX);
        Device2 location = statusVm.getDevice();
        // The true ladder is stored and saved as the Wi-Fi setting, and the false ladder as the
        // cellular one.
        wifiBandwidth = VideoBitrateLadder.forDevice(location, true);
        cellBandwidth = VideoBitrateLadder.forDevice(location, false);

        // getString takes a resource id, so getMaxLevel yields a string resource whose text
        // becomes the preference key. Ladders with different max levels therefore store their
        // levels under different keys.
        wifiKey = getString(wifiBandwidth.getMaxLevel());
        cellKey = getString(cellBandwidth.getMaxLevel());

        wifiBandwidthBar = (SeekBar) findViewById(R.id.wifi_bandwidth);
        cellBandwidthBar = (SeekBar) findViewById(R.id.cell_bandwidth);

        findViewById(R.id.reset_button).setOnClickListener(this);
        findViewById(R.id.wifi_subtract).setOnClickListener(this);
        findViewById(R.id.wifi_add).setOnClickListener(this);
        findViewById(R.id.cell_subtract).setOnClickListener(this);
        findViewById(R.id.cell_add).setOnClickListener(this);

        // loadValues must run before setupSeekBars, because each bar's starting progress is read
        // from its ladder's current level.
        loadValues();
        setupSeekBars();
    }

    private void loadValues()
    {
        // If the key has not been stored, or was removed by reset, the ladder's default level is
        // used.
        wifiBandwidth.setLevel(prefs.getInt(wifiKey, wifiBandwidth.getDefaultLevel()));
        cellBandwidth.setLevel(prefs.getInt(cellKey, cellBandwidth.getDefaultLevel()));

        LOG.info("loaded values wifi=({}, {}), cell=({}, {})",
                wifiBandwidth.getLevel(), wifiBandwidth.getCurrentBitrate(),
                cellBandwidth.getLevel(), cellBandwidth.getCurrentBitrate());
    }

    private void setupSeekBars()
    {
        // A range of 0 to count - 1 with step 1 makes progress equal to level. With a five-level
        // ladder the bar runs 0 to 4. No label is passed, so no text is updated.
        setupSeekBar(wifiBandwidthBar, null, 0, wifiBandwidth.getLevelCount() - 1, 1, wifiBandwidth);
        setupSeekBar(cellBandwidthBar, null, 0, cellBandwidth.getLevelCount() - 1, 1, cellBandwidth);
    }

    private void setupSeekBar(SeekBar bar, final TextView valueText, final int minV, final int maxV,
                              final int step, final VideoBitrateLadder bandwidth)
    {
        // Maps levels to progress. With minV 0, maxV 4 and step 1, max becomes 4, and a stored
        // level of 3 gives progress 3.
        bar.setMax((maxV - minV) / step);
        bar.setProgress((bandwidth.getLevel() - minV) / step);

        if (valueText != null)
        {
            setValueText(valueText, bandwidth.getLevel());
        }

        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Inverse of the mapping above: progress 3 gives 3 * 1 + 0 = level 3. fromUser is
                // ignored, so programmatic changes from the add/subtract buttons also update the
                // ladder through this listener.
                bandwidth.setLevel((progress * step) + minV);
                if (valueText != null)
                {
                    setValueText(valueText, bandwidth.getLevel());
                }
            }
        });
    }

    private void setValueText(TextView textView, int minV)
    {
        textView.setText(minV);
    }

    private void resetValues()
    {
        // Removing the keys makes loadValues fall back to the defaults. apply updates the
        // in-memory preferences immediately, so the reload below already sees the removal.
        prefs.edit().
                remove(cellKey).
                remove(wifiKey).
                apply();

        loadValues();
        setupSeekBars();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean isHandled;
        switch (item.getItemId())
        {
            case android.R.id.home:
                // This ID represents the Home or Up button.
                onBackPressed();
                isHandled = true;
                break;

            default:
                isHandled = super.onOptionsItemSelected(item);
                break;
        }

        return isHandled;
    }

    @Override
    public void onBackPressed()
    {
        // Saving happens before super so the levels are stored before the screen closes. Leaving
        // by any route other than back or Up does not persist them.
        saveValues();
        super.onBackPressed();
    }

    private void saveValues()
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(wifiKey, wifiBandwidth.getLevel());
        editor.putInt(cellKey, cellBandwidth.getLevel());
        editor.apply();

        LOG.info("saved values wifi=({}, {}), cell=({}, {})",
                wifiBandwidth.getLevel(), wifiBandwidth.getCurrentBitrate(),
                cellBandwidth.getLevel(), cellBandwidth.getCurrentBitrate());
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.wifi_add:
                // incrementProgressBy clamps progress to the bar's 0..max range and fires the
                // change listener, which moves the ladder level.
                wifiBandwidthBar.incrementProgressBy(1);
                break;
            case R.id.wifi_subtract:
                wifiBandwidthBar.incrementProgressBy(-1);
                break;
            case R.id.cell_add:
                cellBandwidthBar.incrementProgressBy(1);
                break;
            case R.id.cell_subtract:
                cellBandwidthBar.incrementProgressBy(-1);
                break;
            case R.id.reset_button:
                resetValues();
                break;
            default:
                break;
        }
    }
}
