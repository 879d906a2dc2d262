/*
 * Shows the remote-control screen for one Z-Wave device by hosting a RemoteFragment in a container
 * that has a progress overlay. The static start method puts the device's node id and name into the
 * intent, and onCreate hands them to the fragment. The overlay is shown on each resume and hidden
 * once the data manager holds data or a refresh result that is not a failure arrives. The Up
 * button follows the fragment back stack, so it is turned off when the stack becomes empty.
 */
package com.elnotra.piper.accessories;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.evvovio.piper.R;
import com.evvovio.piper.data.AlarmStatusManager;
import com.evvovio.piper.data.DataSet;
import com.evvovio.piper.data.DataSetListener;
import com.evvovio.piper.model.Device;
import com.elnotra.piper.base.ThemedActivity;

public class ACRCRemoteActivity extends ThemedActivity implements DataSetListener
{
    private AlarmStatusManager dataManager;
    private View progressContainer;

    /**
     * Does nothing when device is null. CLEAR_TOP means that if this activity is already in the
     * task, the activities above it are cleared rather than a second copy being stacked.
     */
    public static void start(Context context, Device device)
    {
        if (device != null)
        {
            Intent intent = new Intent(context, ACRCRemoteActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra(RemoteFragment.EXTRA_ACRC_NODE_ID, device.getZwaveNodeId());
            intent.putExtra(RemoteFragment.EXTRA_ACRC_NAME, device.getName());
            context.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The portrait lock applies only on releases below Android O; from O onward the manifest
        // or theme decides the orientation.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_fragment_container_with_progress);


        // onResume reads this manager to decide whether the overlay can be hidden at once.
        dataManager = getDeviceState();
        // -1 stands in for a missing node id and is passed on to the fragment unchanged.
        int nodeId = getIntent().getIntExtra(RemoteFragment.EXTRA_ACRC_NODE_ID, -1);
        String nodeName = getIntent().getStringExtra(RemoteFragment.EXTRA_ACRC_NAME);

        //set home button
        setHomeUpEnabled(getSupportFragmentManager().getBackStackEntryCount() > 0);

        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setElevation(0);
        }

        progressContainer = findViewById(R.id.progress_container);

        // After recreation the system restores the old fragment into the container, so a new one
        // is added only when the container is empty; otherwise two remotes would stack.
        if(getSupportFragmentManager().findFragmentById(R.id.container) == null)
        {
            getSupportFragmentManager().beginTransaction().add(R.id.container, RemoteFragment.newInstance(nodeId, nodeName)).commit();
        }

        // This listener can only turn Up off. Up is turned on solely by the back-stack check in
        // onCreate.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener()
        {
            @Override
            public void onBackStackChanged()
            {
                if (getSupportFragmentManager().getBackStackEntryCount() == 0)
                {
                    setHomeUpEnabled(false);
                }
            }
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Shown on every resume and hidden straight away if the data has already loaded; otherwise
        // onRefreshResult hides it.
        progressContainer.setVisibility(View.VISIBLE);
        if(dataManager.getData() != null)
        {
            progressContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing when the theme provides no support action bar.
     */
    private void setHomeUpEnabled(boolean enabled)
    {
        // Enable the Up button
        ActionBar ab = getSupportActionBar();
        if (ab != null)
        {
            ab.setDisplayHomeAsUpEnabled(enabled);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.device_automation, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Home is treated as Back. menu_close finishes the activity and then falls through to the
        // superclass call, whose result is returned.
        switch (item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                return true;

            case R.id.menu_close:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefreshResult(DataSet<?> dataSet, RefreshResult result)
    {
        super.onRefreshResult(dataSet, result);

        // Both success and any other non-failure result hide the overlay. On FAILURE it stays
        // visible.
        if (result != RefreshResult.FAILURE)
        {
            progressContainer.setVisibility(View.GONE);
        }
    }
}
