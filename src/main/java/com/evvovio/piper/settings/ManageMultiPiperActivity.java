/*
 * Hosts the multi-Piper management screens, acting as listener for both fragments. A list fragment
 * shows the devices, and a properties fragment for a single device is pushed onto the back stack
 * above it. The device list comes from the family data set and per-device status from the status
 * data set, and both are reloaded on resume, after removal and after a setup result. Adding a
 * device fires two requests at once: a cloud device registration and a read of Wi-Fi credentials
 * from the data hub. The Wi-Fi setup activity starts only once both have succeeded. Every request
 * callback posts its work onto mainHandler before touching fields or UI.
 */
package com.evvovio.piper.settings;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NotificationManagerCompat;
import android.view.MenuItem;
import android.view.View;

import com.evvovio.piper.AppSessionManager;
import com.evvovio.piper.R;
import com.evvovio.piper.api.ApiResponse;
import com.evvovio.piper.api.CloudApiRequest;
import com.evvovio.piper.api.DeviceApiRequest;
import com.evvovio.piper.api.DeviceResponse;
import com.evvovio.piper.data.DataSet;
import com.evvovio.piper.data.DataSetListener;
import com.evvovio.piper.data.FamilyDataSet;
import com.evvovio.piper.data.StatusDataSet;
import com.evvovio.piper.data.SystemStatusManager;
import com.evvovio.piper.model.Device2;
import com.evvovio.piper.model.DeviceStatus;
import com.evvovio.piper.model.WifiNetwork;
import com.evvovio.piper.settings.fragments.MultiPiperListFragment;
import com.evvovio.piper.settings.fragments.PiperPropertiesFragment;
import com.evvovio.piper.ui.PiperBaseActivity;
import com.evvovio.piper.ui.fragments.MessageDialogFragment;
import com.evvovio.piper.util.Toaster;
import com.evvovio.piper.wifisetup.SetupProgressingChecker;
import com.evvovio.piper.wifisetup.UnattendedSetupInstructions;
import com.evvovio.piper.wifisetup.WifiSetupActivity;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManageMultiPiperActivity extends PiperBaseActivity
        implements View.OnClickListener,
        DataSetListener,
        MultiPiperListFragment.MultiPiperListFragmentListener,
        PiperPropertiesFragment.PiperPropertiesFragmentListener,
        MessageDialogFragment.MessageDialogFragmentClickListener {

    private static final Logger LOG = LoggerFactory.getLogger(ManageMultiPiperActivity.class);

    /**
     * These data sets are taken from the session in onCreate. piperRepository holds the device
     * list, and deviceRegistry answers per-device status lookups.
     */
    private FamilyDataSet piperRepository;
    private SystemStatusManager refresher;
    private StatusDataSet deviceRegistry;

    private Handler mainHandler;
    private CharSequence originalTitle;

    /**
     * Polls from onResume until onPause.
     */
    private SetupProgressingChecker setupChecker;
    /**
     * addInProgress blocks a second add while one is running. cloudSucceeded and newPiperSetup
     * record which half of the add flow has finished.
     */
    private boolean addInProgress = false;
    private boolean cloudSucceeded = false;
    private WifiNetwork newPiperSetup = null;

    private CloudApiRequest cloudRequest;
    /**
     * This is the cloud half of the add flow. Both branches post to mainHandler, so fields and
     * dialogs are changed on the thread that created the handler.
     */
    private CloudApiRequest.Callbacks cloudCallbacks = new CloudApiRequest.Callbacks() {
        @Override
        public void onSuccess(final ApiResponse response) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (response.isOk()) {
                        cloudSucceeded = true;
                        // This proceeds only if the credentials half has already finished;
                        // otherwise the later credentials callback starts setup.
                        startWifiSetup();
                    }
                    else {
                        LOG.error(String.format("Response code from POST /devices was: %d %s",
                                response.getStatusCode(), response.getResultMessage()));
                        // -11 marks a non-OK cloud response and -10 a cloud exception, and
                        // showSetupError maps both to the server-contact message.
                        showSetupError(-11);
                    }
                }
            });
        }

        @Override
        public void onError(final Exception ex) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    LOG.error("Exception posting to /devices", ex);
                    showSetupError(-10);
                }
            });
        }
    };

    private DeviceApiRequest deviceRequest;
    private DeviceApiRequest.Callbacks deviceCallbacks = new DeviceApiRequest.Callbacks() {
        @Override
        public void onSuccess(final DeviceResponse response) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (response.isOk()) {
                        // The credentials are filled into a new WifiNetwork by handleObject. It is
                        // marked disabled before startWifiSetup passes it on as the master
                        // network.
                        newPiperSetup = new WifiNetwork();
                        response.handleObject(newPiperSetup);

                        newPiperSetup.setEnabled(false);
                        startWifiSetup();
                    }
                    else {
                        LOG.error(String.format("Response code from GET /wifi/credentials was: %d %s",
                                response.getStatusCode(), response.getResultMessage()));
                        // -21 and -20 are the credentials counterparts of -11 and -10, mapped to
                        // the setup-info message.
                        showSetupError(-21);
                    }
                }
            });
        }

        @Override
        public void onError(final Exception ex) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    LOG.error("Exception during GET /wifi/credentials", ex);
                    showSetupError(-20);
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getDeviceState();

        // Created in onCreate with no looper argument, so it binds to the UI thread and every
        // posted runnable runs there.
        mainHandler = new Handler();

        piperRepository = (FamilyDataSet) getDataSetAt(AppSessionManager.FAMILY_INDEX);
        refresher = (SystemStatusManager) getDataSetAt(AppSessionManager.STILLS_INDEX);
        deviceRegistry =
                (StatusDataSet) getDataSetAt(AppSessionManager.HANDSHAKE_INDEX);
        deviceRegistry.refreshIfNeeded();

        // Saved so updateTitle can restore it once the properties fragment is gone.
        originalTitle = getTitle();

        setupChecker = new SetupProgressingChecker(this);
        // Any push or pop of the properties fragment redraws the list from the repository and sets
        // the title to match what is now shown.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                refreshPiperList();
                updateTitle();
            }
        });

        setContentView(R.layout.activity_single_fragment_container);
        enableHomeUp();

        // Only on first creation; after recreation the fragment manager restores the existing list
        // fragment.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, new MultiPiperListFragment(), MultiPiperListFragment.TAG)
                    .commit();
        }
    }

    /**
     * Looks up the properties fragment by tag. While it is present, the bar shows that device's
     * display name.
     */
    protected void updateTitle() {
        PiperPropertiesFragment propFrag =
                (PiperPropertiesFragment) getSupportFragmentManager().
                        findFragmentByTag(PiperPropertiesFragment.TAG);
        if (propFrag != null) {
            getSupportActionBar().setTitle(propFrag.getDisplayName());
        }
        else {
            getSupportActionBar().setTitle(originalTitle);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Both in-flight add requests are cancelled and addInProgress is cleared, so an add cut
        // off by pausing has to be requested again from the list.
        if (cloudRequest != null) {
            cloudRequest.cancel();
            cloudRequest = null;
        }

        if (deviceRequest != null) {
            deviceRequest.cancel();
            deviceRequest = null;
        }

        setupChecker.stopPolling();
        addInProgress = false;
    }

    private void showPiperLimitDialog() {
        // Dialogs are shown only while resumed and not finishing, because committing a
        // DialogFragment after state is saved can throw.
        if (!isFinishing() && resumed) {
            MessageDialogFragment.newInstanceWithIds(R.string.multipiper_limit_reached_title,
                    R.string.multipiper_limit_reached_title,
                    R.string.multipiper_limit_reached_message,
                    R.string.app_ok_action, 0)
                    .show(getSupportFragmentManager(), getString(R.string.multipiper_limit_reached_title));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the Wi-Fi setup started by startWifiSetup. A successful result reloads
        // device status and the refresher data set.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            onRefreshRequested();
            refresher.refresh();
        }
    }

    private void startWifiSetup() {
        // Both callbacks call this method, and only the one that finishes second gets past the
        // check. Example: credentials arrive first and set newPiperSetup, but nothing happens
        // because cloudSucceeded is false; the cloud success then sets it and launches setup.
        if (cloudSucceeded && newPiperSetup != null) {
            Intent intent = new Intent(this, WifiSetupActivity.class);
            Bundle wifiSetupBundle = new Bundle();
            wifiSetupBundle.putBoolean(WifiSetupActivity.EXTRA_SLAVE_SETUP, true);
            wifiSetupBundle.putSerializable(WifiSetupActivity.EXTRA_MASTER_WIFI_NETWORK,
                    newPiperSetup);
            intent.putExtras(wifiSetupBundle);

            // Once setup is handed to the other activity, the add guard is cleared.
            startActivityForResult(intent, 1);
            addInProgress = false;
            setListEnabled(false);
        }
    }

    /**
     * Clears the add state so another attempt can start, then shows a dialog chosen by code. Any
     * other code is only logged.
     */
    private void showSetupError(int resultCode) {
        addInProgress = false;
        setListEnabled(false);

        switch (resultCode) {
            case -11:
            case -10:
                showErrorDialog(R.string.app_problem_contacting_pipers_servers_messasge);
                break;
            case -21:
            case -20:
                showErrorDialog(R.string.multipiper_problem_retrieving_setup_info_message);
                break;
            default:
                break;
        }

        LOG.error("start add piper failed. " + resultCode);
    }

    /**
     * Posted to mainHandler, so callers on any thread are fine. Nothing happens if no list
     * fragment is attached under its tag.
     */
    private void setListEnabled(final boolean canAdd) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                MultiPiperListFragment fragment = (MultiPiperListFragment)
                        getSupportFragmentManager().findFragmentByTag(MultiPiperListFragment.TAG);
                if (fragment != null) {
                    if (canAdd) {
                        fragment.disableAddButton();
                    }
                    else {
                        fragment.enableAddButton();
                    }
                }
            }
        });
    }

    private void showErrorDialog(int messageResId) {
        if (!isFinishing() && resumed) {
            MessageDialogFragment.newInstanceWithIds(R.string.app_an_error_occurred_title,
                    R.string.app_an_error_occurred_title,
                    messageResId,
                    R.string.app_ok_action, 0)
                    .show(getSupportFragmentManager(), getString(R.string.app_an_error_occurred_title));
        }
    }

    @Override
    public void onBackPressed() {
        // The properties fragment takes over back while it holds unsaved edits, asking for
        // confirmation instead of being popped.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);

        if (fragment instanceof PiperPropertiesFragment) {
            PiperPropertiesFragment propertiesFragment = (PiperPropertiesFragment) fragment;
            if (propertiesFragment.hasChanges()) {
                propertiesFragment.confirmDiscard();
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                // close if we're at top, else back up a level
                onBackPressed();
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onRemove(final Device2 piper) {
        // The properties fragment is popped and a toast is shown before the cloud removal
        // finishes. On success, both data sets are reset and status is reloaded; on failure, only
        // an error toast appears.
        getSupportFragmentManager().popBackStack();
        Toaster toaster = new Toaster(this);
        toaster.showFormattedToast(R.string.multipiper_removing_x_message, new Object[]{piper.getName()});
        piperRepository.removeMember(piper, new CloudApiRequest.Callbacks() {

            @Override
            public void onSuccess(ApiResponse response) {

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        deviceRegistry.reset();
                        piperRepository.reset();
                        deviceRegistry.refresh();
                    }
                });
            }

            @Override
            public void onError(final Exception ex) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        LOG.error("removePiper: onCloudApiRequestError", ex);
                        new Toaster(ManageMultiPiperActivity.this)
                                .showToast(R.string.app_an_error_occurred_message);
                    }
                });

            }
        });

        // This runs right away, not after the removal callback.
        refresher.refresh();
    }

    @Override
    public void onSave(Device2 piper) {
        // The edited device goes to the repository before the pop. The pop then fires the
        // back-stack listener, which redraws the list.
        piperRepository.addMember(piper);
        getSupportFragmentManager().popBackStack();
        new Toaster(this).showToast(R.string.app_saving_);
    }

    @Override
    public boolean canRemove() {
        boolean result = true;
        if (piperRepository.getDeviceList() != null) {
            result = (piperRepository.getDeviceList().size() > 1);
        }
        else {
            result = false;
        }
        return result;
    }

    @Override
    public DeviceStatus getDeviceStatus(String piperId) {
        return deviceRegistry.getStatus(piperId);
    }

    @Override
    public void onRefreshRequested() {
        deviceRegistry.refresh();
    }

    @Override
    public void onPiperSelected(String piperId) {
        // Replacing the list and adding to the back stack lets back or home return to the list.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, PiperPropertiesFragment.newInstance(piperId), PiperPropertiesFragment.TAG)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onAddPiperRequested() {
        // Repeated taps are ignored while an add runs. When the repository reports no room for
        // another member, the limit dialog is shown instead.
        if (!addInProgress) {
            if (!hasPiperData()) {
                showPiperLimitDialog();
                setListEnabled(false);
            }
            else {
                // Both results are reset before the requests start, so values left from an earlier
                // attempt can't satisfy startWifiSetup.
                addInProgress = true;
                cloudSucceeded = false;
                newPiperSetup = null;

                // The two requests run concurrently and may finish in either order.
                cloudRequest = getPiperController().getApiRequests().addDevice(cloudCallbacks);
                cloudRequest.execute();

                deviceRequest = getPiperController().getDataHub().getWifiCredentials(deviceCallbacks);
                deviceRequest.execute();
            }
        }
    }

    /**
     * Determines whether another Piper may be added.
     *
     * @return True if a Piper can be added, False otherwise.
     */
    public boolean hasPiperData() {
        return piperRepository.canAddMember();
    }

    @Override
    protected void onResume() {
        super.onResume();
        deviceRegistry.refresh();
        // The list is redrawn here only when refreshIfNeeded returns true. onRefreshResult also
        // redraws it whenever the family data set reports a result.
        if (piperRepository.refreshIfNeeded()) {
            refreshPiperList();
        }
        setupChecker.startPolling();
        // Clears the add guard in case an add was cut off while paused.
        addInProgress = false;
    }

    private void refreshPiperList() {
        MultiPiperListFragment fragment = (MultiPiperListFragment)
                getSupportFragmentManager().findFragmentByTag(MultiPiperListFragment.TAG);
        if (fragment != null) {
            // A null device list is passed on as null rather than as an empty list.
            if (piperRepository.getDeviceList() != null) {
                LOG.debug("calling updateList on {}", fragment);
                fragment.showPipers(piperRepository.getDeviceList().copyDevices());
            }
            else {
                LOG.debug("updating {} with empty list due to refresh failure.", fragment);
                fragment.showPipers((List<Device2>)null);
            }
        }

    }

    @Override
    public void onRefreshResult(DataSet<?> sender, RefreshResult result) {
        super.onRefreshResult(sender, result);
        // Only the family data set drives the list; results from other data sets are left to the
        // base class.
        if (sender == piperRepository) {
            refreshPiperList();
        }
    }

    @Override
    public void onButtonClicked(int titleId, int whichButton) {
        // Intentionally empty
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case android.R.id.button1:
                // The button's tag carries the device id. Instructions open only for a known
                // device whose setup is in progress and has not failed.
                String deviceId = (String)v.getTag();
                Device2 piper = piperRepository.getMember(deviceId);
                if (piper != null &&
                        !piper.isSetupFailed() &&
                        piper.isSetupInProgress()) {
                    // The timeout passed on is 10, or 20 for a V1 model. It goes along with
                    // whether notifications are enabled for the app.
                    int timeoutLimit = 10;
                    if (piper.isV1Model()) {
                        timeoutLimit = 20;
                    }

                    UnattendedSetupInstructions.start(this, true,
                            NotificationManagerCompat.from(this).areNotificationsEnabled(), timeoutLimit);
                }
        }
    }

}
