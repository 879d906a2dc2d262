/*
 * Shows the advanced Z-Wave preference screen from an XML resource. Every activity it starts is
 * launched for a result, and when any of them returns RESULT_OK this screen passes RESULT_OK to
 * its own caller and finishes, so a success in a child closes both screens.
 */
package com.evvovio.piper.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.evvovio.piper.R;

public class ZWaveAdvancedOptionsActivity extends BasePreferenceActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        applyTheme();
        loadAdvancedPreferences();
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
    protected boolean isValidFragment(String fragmentName)
    {
        // Accepts every fragment name.
        return true;
    }

    private void loadAdvancedPreferences()
    {
        addPreferencesFromResource(R.xml.pref_zwave_advanced);
    }

    /**
     * Because this overrides startActivity, every launch made through this activity gets request
     * code 0. onActivityResult does not check the code.
     */
    @Override
    public void startActivity(Intent intent)
    {
        // start for a result so we can finish when the started activity reports success.
        super.startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or any other non-OK result leaves this screen open.
        if (resultCode == RESULT_OK)
        {
            setResult(RESULT_OK);
            finish();
        }
    }
}
