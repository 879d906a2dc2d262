/*
 * Each step is a fragment in one container. goToNextStep finds the current step's place in STEPS
 * or SLAVE_STEPS, chosen by EXTRA_SLAVE_SETUP, and shows the next one, or completes setup after
 * the last. Every step is created from the same arguments bundle, and steps store shared values
 * through the WifiSetupController setters, so later steps see them. Back uses a hand-kept history
 * of class names rather than the fragment back stack. Finishing sets RESULT_OK, or on cancel
 * restores the phone's Wi-Fi and sets RESULT_CANCELED.
 */
package com.evvovio.piper.wifisetup;

import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Criteria;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import com.evvovio.piper.R;
import com.evvovio.piper.receivers.LocationReceiver;
import com.evvovio.piper.ui.PiperBaseActivity;
import com.evvovio.piper.ui.fragments.MessageDialogFragment;
import com.evvovio.piper.wifisetup.fragments.NetworkRemovalDialogFragment;
import com.evvovio.piper.wifisetup.fragments.WifiConfigureDetailsFragment;
import com.evvovio.piper.wifisetup.fragments.WifiConfirmFragment;
import com.evvovio.piper.wifisetup.fragments.WifiConnectFragment;
import com.evvovio.piper.wifisetup.fragments.WifiFinishFragment;
import com.evvovio.piper.wifisetup.fragments.WifiFirmwareUpdateFragment;
import com.evvovio.piper.wifisetup.fragments.WifiNameFragment;
import com.evvovio.piper.wifisetup.fragments.WifiNetworkListFragment;
import com.evvovio.piper.wifisetup.fragments.WifiNetworkSwitcherFragment;
import com.evvovio.piper.wifisetup.fragments.WifiRegisterFragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hosts the Wi-Fi setup of a Piper: of the first one, or with EXTRA_SLAVE_SETUP of another one
 * that joins the Wi-Fi network of the first (EXTRA_MASTER_WIFI_NETWORK, a WifiNetwork). The steps
 * follow each other in the order below and share one arguments bundle, seeded from the intent's
 * extras and kept across recreation; a headless WifiNetworkSwitcherFragment joins the Piper's own
 * network for them. Back returns to the last step that was left with addToBackStack.
 */
public class WifiSetupActivity extends PiperBaseActivity implements WifiSetupController,
        WifiNetworkSwitcherFragment.WifiNetworkSwitcherFragmentListener,
        WifiFinishFragment.WifiFinishFragmentListener, WifiConnectFragment.Listener,
        MessageDialogFragment.MessageDialogFragmentClickListener {

    public static final String EXTRA_SLAVE_SETUP = "EXTRA_SLAVE_SETUP";
    public static final String EXTRA_MASTER_WIFI_NETWORK = "EXTRA_MASTER_WIFI_NETWORK";
    /** Arguments the steps share: the serial the user typed, the Piper's board serial and its whitelist flags. */
    public static final String EXTRA_USER_SERIAL_NUMBER = "EXTRA_USER_SERIAL_NUMBER";
    public static final String EXTRA_BIG_BOARD = "EXTRA_BIG_BOARD";
    public static final String EXTRA_WHITELISTED = "EXTRA_WHITELISTED";

    private static final Logger LOG = LoggerFactory.getLogger(WifiSetupActivity.class);
    private static final String STATE_ARGUMENTS = "WifiSetupActivity.STATE_ARGUMENTS";
    private static final String STATE_HISTORY = "WifiSetupActivity.STATE_HISTORY";
    private static final String NETWORK_REMOVAL_TAG = "NetworkRemovalDialogFragment";

    /**
     * goToNextStep moves to the class after the current one's, so changing this order changes
     * where every step leads.
     */
    private static final List<Class<? extends Fragment>> STEPS = Arrays.asList(
            WifiNameFragment.class, WifiConnectFragment.class, WifiNetworkListFragment.class,
            WifiConfigureDetailsFragment.class, WifiConfirmFragment.class, WifiRegisterFragment.class,
            WifiFirmwareUpdateFragment.class, WifiFinishFragment.class);
    /**
     * Another Piper joins the network of the first, so no network is picked.
     */
    private static final List<Class<? extends Fragment>> SLAVE_STEPS = Arrays.asList(
            WifiNameFragment.class, WifiConnectFragment.class, WifiRegisterFragment.class,
            WifiFirmwareUpdateFragment.class, WifiFinishFragment.class);

    /**
     * Fragment.instantiate makes this bundle each new step's arguments, so the steps and this
     * activity write into one object.
     */
    private Bundle arguments;
    /**
     * Class names of the steps Back returns to, the last one first.
     */
    private ArrayList<String> history;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_fragment_container);

        if (savedInstanceState == null) {
            // Copying keeps later writes out of the intent's extras, and an intent without extras
            // starts from an empty bundle.
            arguments = getIntent().getExtras() != null ? new Bundle(getIntent().getExtras()) : new Bundle();
            // The steps read the network to join under the confirm step's key.
            Serializable masterNetwork = arguments.getSerializable(EXTRA_MASTER_WIFI_NETWORK);
            if (masterNetwork != null) {
                arguments.putSerializable(WifiConfirmFragment.EXTRA_WIFI_NETWORK, masterNetwork);
            }
            history = new ArrayList<>();
            // The switcher is added without a container, so it has no view and stays for the whole
            // activity; the first step of the chosen list goes into the container.
            getSupportFragmentManager().beginTransaction()
                    .add(WifiNetworkSwitcherFragment.create(), WifiNetworkSwitcherFragment.TAG)
                    .add(R.id.container, Fragment.instantiate(this, getSteps().get(0).getName(), arguments))
                    .commit();
        } else {
            // The fragment manager restores the switcher and the current step on its own, so
            // nothing is added again here.
            arguments = savedInstanceState.getBundle(STATE_ARGUMENTS);
            history = savedInstanceState.getStringArrayList(STATE_HISTORY);
            // A step restored after the process was gone holds its own copy; it becomes the shared one.
            Fragment step = getCurrentStep();
            if (step != null && step.getArguments() != null) {
                // putAll first copies the saved values into the step's bundle, and then the
                // activity adopts that bundle, so later setter calls reach the step again.
                step.getArguments().putAll(arguments);
                arguments = step.getArguments();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle(STATE_ARGUMENTS, arguments);
        outState.putStringArrayList(STATE_HISTORY, history);
    }

    @Override
    public void onBackPressed() {
        // Entries equal to the showing step are skipped. With history [Name, Connect, Connect]
        // while Connect shows, both Connects are dropped and Name is shown.
        String current = getCurrentStep() != null ? getCurrentStep().getClass().getName() : null;
        while (!history.isEmpty()) {
            String previous = history.remove(history.size() - 1);
            if (!previous.equals(current)) {
                // showStep does not add to history, so pressing Back again goes one step further
                // back.
                showStep(previous);
                return;
            }
        }
        // With no earlier step left, the default Back finishes the activity with whatever result
        // was set.
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 2 and 3 are the actions the connect step requires (system settings, location); without
        // them setup cannot go on.
        if ((requestCode == 2 || requestCode == 3) && resultCode != RESULT_OK) {
            // Only a result other than RESULT_OK cancels; super still forwards every result to the
            // fragments.
            cancelSetup();
        }
    }

    private List<Class<? extends Fragment>> getSteps() {
        // A missing EXTRA_SLAVE_SETUP reads as false, so the full list is used by default.
        return arguments.getBoolean(EXTRA_SLAVE_SETUP) ? SLAVE_STEPS : STEPS;
    }

    private Fragment getCurrentStep() {
        return getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private WifiNetworkSwitcherFragment getNetworkSwitcher() {
        return (WifiNetworkSwitcherFragment) getSupportFragmentManager().findFragmentByTag(WifiNetworkSwitcherFragment.TAG);
    }

    /**
     * Asks for a single location fix of the phone, which LocationReceiver stores for the setup steps.
     */
    public void requestLocationUpdate() {
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // The fix is delivered as a broadcast to LocationReceiver, not to this activity, so it
        // arrives even if the activity is gone.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0,
                new Intent(this, LocationReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        try {
            // Without location permission, or when the request is refused as invalid, this only
            // logs, and the caller gets no sign that no fix will come.
            locationManager.requestSingleUpdate(criteria, pendingIntent);
        } catch (SecurityException | IllegalArgumentException e) {
            LOG.warn("no location update: {}", e.getMessage());
        }
    }

    //region WifiSetupController

    @Override
    public void goToNextStep(boolean addToBackStack) {
        List<Class<? extends Fragment>> steps = getSteps();
        Fragment current = getCurrentStep();
        // Connect, at index 1, leads to the network list, or to Register in slave setup; a current
        // step not in the list gives indexOf -1, so the next step is the first one.
        int next = current == null ? 0 : steps.indexOf(current.getClass()) + 1;

        if (next < steps.size()) {
            goToFragment(steps.get(next), addToBackStack);
        } else {
            // After the last step, next equals the list size, so the activity finishes with
            // RESULT_OK instead of showing a step.
            completeSetup();
        }
    }

    @Override
    public void goToFragment(Class<? extends Fragment> fragmentClass, boolean addToBackStack) {
        Fragment current = getCurrentStep();
        if (addToBackStack && current != null) {
            // Only the step being left is recorded, by class name, so Back builds it afresh from
            // the shared arguments rather than restoring the old instance.
            history.add(current.getClass().getName());
        }
        showStep(fragmentClass.getName());
    }

    private void showStep(String className) {
        LOG.info("setup step {}", className);
        // Steps move on from network callbacks, which may come after the state was saved.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, Fragment.instantiate(this, className, arguments))
                .commitAllowingStateLoss();
    }

    @Override
    public void mergeArguments(Bundle arguments) {
        // putAll overwrites keys already present, so the newest value of each key wins.
        this.arguments.putAll(arguments);
    }

    @Override
    public void setStringArgument(String key, String value) {
        arguments.putString(key, value);
    }

    @Override
    public void setIntArgument(String key, int value) {
        arguments.putInt(key, value);
    }

    @Override
    public void setBooleanArgument(String key, boolean value) {
        arguments.putBoolean(key, value);
    }

    @Override
    public void clearFragmentHolder() {
        WifiNetworkSwitcherFragment switcher = getNetworkSwitcher();
        if (switcher != null) {
            // Only the switcher's target and lock are cleared; the switcher stays attached, and a
            // missing switcher is ignored.
            switcher.setTargetSsid(null);
            switcher.clearLockedBssid();
        }
    }

    @Override
    public void cancelSetup() {
        WifiNetworkSwitcherFragment switcher = getNetworkSwitcher();
        if (switcher != null) {
            // Wi-Fi is restored only on cancel; completeSetup finishes without it.
            switcher.restoreWifiState();
        }
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void completeSetup() {
        setResult(RESULT_OK);
        finish();
    }

    //endregion

    @Override
    public void onStateChanged(int state) {
        Fragment step = getCurrentStep();
        // Steps that do not implement the switcher's listener do not hear state changes, and
        // nothing is kept for a later step.
        if (step instanceof WifiNetworkSwitcherFragment.WifiNetworkSwitcherFragmentListener) {
            ((WifiNetworkSwitcherFragment.WifiNetworkSwitcherFragmentListener) step).onStateChanged(state);
        }
    }

    /**
     * The Piper has left setup mode, so the caller has a new Piper to show even if the user leaves now.
     */
    @Override
    public void onSetupComplete() {
        // Unlike completeSetup this does not finish, so the current step stays on screen.
        setResult(RESULT_OK);
    }

    /**
     * The phone would not join the Piper's network: another app's saved network of that name is in
     * the way, and only the user can remove it.
     */
    @Override
    public void onNetworkSelected(String ssid) {
        // Showing a DialogFragment after the state is saved throws, so the dialog is shown only
        // while resumed; the tag check keeps repeated callbacks from stacking dialogs.
        if (isActivityResumed() && getSupportFragmentManager().findFragmentByTag(NETWORK_REMOVAL_TAG) == null) {
            DialogFragment dialog = NetworkRemovalDialogFragment.newInstance(ssid);
            dialog.show(getSupportFragmentManager(), NETWORK_REMOVAL_TAG);
        }
    }

    @Override
    public void onButtonClicked(int dialogId, int clickedButton) {
        // "Go back" on the warning about an open or weak network returns to picking one.
        if (dialogId == R.string.setup_warn_when_wifi_insecure && clickedButton == DialogInterface.BUTTON_NEGATIVE) {
            // This uses the same history as the Back key, so the network list comes back only if
            // it was left with addToBackStack.
            onBackPressed();
        }
    }
}
