/*
 * Runs the signed-in main screen: a three-tab pager (dashboard, events, rules) under a toolbar
 * with a navigation drawer, wired to the session's shared data sets, the push service, the pubnub
 * manager and a setup poller. onCreate does nothing further when requireLogin() fails; otherwise
 * it pulls the data sets by index and builds the drawer and the tabs. onResume registers listeners
 * and starts setup polling, and onPause undoes most of those steps, so the two must stay paired.
 * Data-set refreshes drive muting, the app version check and the events badge. Panic callbacks
 * update the alarm flags, publish to the cloud, and then refresh the dashboard on the UI thread
 * through uiHandler.
 */
package com.evvovio.piper.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvovio.piper.AirshipSetup;
import com.evvovio.piper.AppSessionManager;
import com.evvovio.piper.R;
import com.evvovio.piper.logging.CrashReporter;
import com.evvovio.piper.data.AlarmStatusManager;
import com.evvovio.piper.data.DataSet;
import com.evvovio.piper.data.CloudListManager;
import com.evvovio.piper.data.DataSetListener;
import com.evvovio.piper.data.FamilyDataSet;
import com.evvovio.piper.data.PubNubDataSet;
import com.evvovio.piper.data.StatusDataSet;
import com.evvovio.piper.data.ZWaveNodeManager;
import com.evvovio.piper.model.DeviceStatus2;
import com.evvovio.piper.model.FirmwareInfo;
import com.evvovio.piper.pubnub.PubnubManager;
import com.evvovio.piper.settings.AboutPiperActivity;
import com.evvovio.piper.settings.SettingsActivity;
import com.evvovio.piper.ui.adapters.TabPagerAdapter;
import com.evvovio.piper.ui.fragments.DashboardFragment;
import com.evvovio.piper.ui.fragments.MessageDialogFragment;
import com.evvovio.piper.util.AppVersionUtility;
import com.evvovio.piper.util.UriLauncher;
import com.evvovio.piper.wifisetup.SetupProgressingChecker;
import com.elnotra.piper.base.ThemeColors;
import com.elnotra.piper.common.ui.FragmentPageChangeListener;
import com.elnotra.piper.dashboard.ModeSelectorFragment;
import com.elnotra.piper.dashboard.PanicLayout;
import com.elnotra.piper.dashboard.mode.BlankState;
import com.elnotra.piper.dashboard.mode.NotConnectedState;
import com.elnotra.piper.dashboard.mode.StatusManager;
import com.elnotra.piper.events.EventsFragment;
import com.elnotra.piper.events.EventsLoader;
import com.elnotra.piper.plugin.base.AnnouncementManager;
import com.elnotra.piper.plugin.base.PluginRegistry;
import com.elnotra.piper.rules.RulesFragment;
import com.elnotra.piper.transport.TransportInfo;
import com.elnotra.piper.transport.TransportManager;
import com.elnotra.piper.util.IntentUtil;
import com.elnotra.piper.video.NightVisionManager;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hosts the Dashboard, Events and Rules tabs and the navigation drawer
 * with Help, Settings, About and sign-out.
 */
public class ConsoleActivity extends PiperBaseActivity implements
        ConnectionStateListener,
        MessageDialogFragment.MessageDialogFragmentClickListener,
        SetupProgressingChecker.SetupInProgressUpdatedListener,
        TransportManager.TransportInfoListener,
        PanicLayout.PanicListener,
        ModeSelectorFragment.RuleSetListener,
        ModeSelectorFragment.DrawerStateListener,
        StatusManager.StateListener  {

    static private final Logger logger = LoggerFactory.getLogger(ConsoleActivity.class);

    /**
     * Events data set; its refreshes update the Events tab badge, and the activity listens to it
     * only between onResume and onPause.
     */
    private EventsLoader eventStore;
    private ZWaveNodeManager nodeStore;
    /**
     * Alarm status taken from getDeviceState(); its data feeds every dashboard reset and is the
     * mode handed to StatusManager after panic changes.
     */
    private AlarmStatusManager panicStore;
    /**
     * Handshake data set, refreshed 45 seconds after setup is reported finished.
     */
    private StatusDataSet handshakeManager;
    private FamilyDataSet deviceStore;

    private PubnubManager pubnub;

    /**
     * Created in onCreate on the main thread, so its posts from network and poller callbacks run
     * on the UI thread.
     */
    private Handler uiHandler;

    private TabPagerAdapter tabAdapter;
    private TabLayout tabLayout;
    private ViewPager viewPager;

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private NavigationView navigationView;

    private SetupProgressingChecker setupChecker;

    /**
     * Set when the update dialog is shown and cleared by any of its buttons; while true, refreshes
     * skip the version check.
     */
    private boolean updatePromptShown = false;


    /**
     * Drawer item id chosen by the user, acted on once the drawer has finished closing; 0 means
     * nothing is pending.
     */
    private int pendingMenuAction;
    private AppVersionUtility appVersionChecker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When requireLogin() returns false, none of the fields or views below are set up.
        if (requireLogin()) {

            panicStore = getDeviceState();
            setupChecker = new SetupProgressingChecker(this);

            // Data sets are fetched from the session by fixed index, and each cast must match the
            // type stored at that index or a ClassCastException is thrown.
            nodeStore = (ZWaveNodeManager) getDataSetAt(AppSessionManager.ZWAVE_NODES_INDEX);
            handshakeManager = (StatusDataSet) getDataSetAt(AppSessionManager.HANDSHAKE_INDEX);
            eventStore = (EventsLoader) getDataSetAt(AppSessionManager.EVENTS_INDEX);

            deviceStore = (FamilyDataSet) getDataSetAt(AppSessionManager.FAMILY_INDEX);

            setAudioEnabled(true);
            setStatusView(this);

            pubnub = getPiperController().getPubnub();

            uiHandler = new Handler();

            // Inflate shell views
            setContentView(R.layout.activity_console);

            // Set up toolbar as our action bar
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }

            // setStatusBarColor only exists from API 21, hence the version guard.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Allow the main NavigationView view to appear under the system status
                // bar.
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(0x01000000);
            }
            appVersionChecker = new AppVersionUtility(this, getPiperController().getApiRequests());

            // Add a drawer toggle to permit swiping out the DrawerLayout
            drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            // The two string resources are passed as the open and close content descriptions the
            // toggle requires.
            drawerToggle = new ActionBarDrawerToggle(
                    this, drawerLayout, toolbar,
                    R.string.app_yes_action, R.string.app_no_action) {

                /**
                 * Runs the navigation action chosen while the drawer was open.
                 */
                @Override
                public void onDrawerClosed(View drawerView) {
                    super.onDrawerClosed(drawerView);
                    // Starting the chosen screen here, after the close completes, lets the drawer
                    // animation finish first. For example, tapping Settings stores
                    // action_settings, closeDrawers() animates, and this switch then calls
                    // openSettings().
                    switch (pendingMenuAction) {
                        case R.id.action_help:
                            openHelp();
                            break;
                        case R.id.action_settings:
                            openSettings();
                            break;
                        case R.id.action_about_piper:
                            openAbout();
                            break;
                        default:
                            break;
                    }
                    // Resetting to 0 stops a later close by swipe from launching the same screen
                    // again.
                    pendingMenuAction = 0;
                    // Rebuilds the options menu for the drawer's new open or closed state.
                    invalidateOptionsMenu();
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    invalidateOptionsMenu();
                }

            };
            navigationView = (NavigationView) findViewById(R.id.nav_view);
            if (navigationView != null) {
                bindNavigation(navigationView);
                navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {

                        // The toggle only consumes the home item; every other item is mapped to a
                        // pending action, and the drawer is closed so onDrawerClosed can run it.
                        if (!drawerToggle.onOptionsItemSelected(menuItem)) {
                            switch (menuItem.getItemId()) {
                                case R.id.action_help:
                                    pendingMenuAction = R.id.action_help;
                                    break;
                                case R.id.action_settings:
                                    pendingMenuAction = R.id.action_settings;
                                    break;
                                case R.id.action_about_piper:
                                    pendingMenuAction = R.id.action_about_piper;
                                    break;
                                // Sign-out is not deferred; it shows its confirmation dialog at
                                // once and leaves nothing pending.
                                case R.id.action_sign_out:
                                    pendingMenuAction = 0;
                                    confirmSignOut();
                                    break;
                                default:
                                    pendingMenuAction = 0;
                                    break;
                            }

                            drawerLayout.closeDrawers();
                        }
                        // Returning true marks the item as handled.
                        return (true);
                    }
                });
            }
            // Registering the toggle as the listener keeps its icon in step with the drawer and
            // makes the overridden closed and opened callbacks fire.
            drawerLayout.setDrawerListener(drawerToggle);

            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }

            // Show tabs
            viewPager = (ViewPager) findViewById(R.id.pager);
            // A limit of 2 keeps all three tab fragments alive, so getFragmentAt can find each one
            // by tag even when it is off screen.
            viewPager.setOffscreenPageLimit(2);
            tabAdapter = new TabPagerAdapter(getSupportFragmentManager());
            tabAdapter.removeFragmentsForPage(viewPager.getId());
            // Tabs are added in the order dashboard, events, rules; the tags given here are what
            // findTabIndex later matches, for example DashboardFragment.CLASS_NAME in
            // getDashboardFragment.
            tabAdapter.addTab(DashboardFragment.class, DashboardFragment.CLASS_NAME, R.string.app_dashboard_title, R.drawable.dashboard_tab_icon);
            tabAdapter.addTab(EventsFragment.class, EventsFragment.TAG, R.string.events_events_title, R.drawable.events_tab_icon);
            tabAdapter.addTab(RulesFragment.class, RulesFragment.CANONICAL_NAME, R.string.app_rules_title, R.drawable.rules_tab_icon);

            viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

                @Override
                public void onPageSelected(int position) {
                    // Keeps the activity title equal to the selected tab's label.
                    setTitle(tabAdapter.getTabLabelRes(position));
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    super.onPageScrollStateChanged(state);
                    switch (state) {
                        // When a swipe starts, the dashboard's mode selector drawer is settled so
                        // it is not left half open.
                        case ViewPager.SCROLL_STATE_DRAGGING:
                            ModeSelectorFragment modeSelector = getResumedDashboard();
                            if (modeSelector != null && modeSelector.isResumed()) {
                                modeSelector.settleDrawer();
                            }
                            break;
                        default:
                            break;
                    }
                }

            });

            viewPager.setAdapter(tabAdapter);

            tabLayout = (TabLayout) findViewById(R.id.tab_layout);
            // setupWithViewPager creates the tabs from the adapter, so the custom-view loop below
            // must come after it.
            tabLayout.setupWithViewPager(viewPager);

            viewPager.addOnPageChangeListener(new FragmentPageChangeListener(viewPager, getSupportFragmentManager()));

            // Selects the first page (the last index under right-to-left).
            selectTab(tabAdapter.getFirstTabIndex());

            ThemeColors themeColors = new ThemeColors(this);

            // Each tab gets the tab_centered layout with a themed state drawable. Its selected
            // flag is copied so the icon state is right at once. The same view holds the count
            // label that updateEventsBadge fills.
            for (int index = 0; index < tabLayout.getTabCount(); ++index) {
                TabLayout.Tab tab = tabLayout.getTabAt(index);
                if (tab != null) {
                    tab.setCustomView(R.layout.tab_centered);
                    View customView = tab.getCustomView();

                    ImageView iconView = (ImageView) customView.findViewById(R.id.tab_icon);
                    iconView.setImageDrawable(themeColors.stateDrawable(tabAdapter.getTabIconRes(index)));

                    customView.setSelected(tab.isSelected());
                }
            }

            getPiperController().getDeviceSettings().fetchFeatures();

        }
    }

    /**
     * An index with no tab gives a null tab and is ignored.
     */
    private void selectTab(int tabIndex) {
        TabLayout.Tab tab = tabLayout.getTabAt(tabIndex);
        if (tab != null) {
            tab.select();
        }
    }

    /**
     * For example, on the Rules tab the first Back returns to the dashboard, and a second Back
     * runs the default behaviour.
     */
    @Override
    public void onBackPressed() {
        // Back first returns to the first page; only from there does it leave the console.
        if (tabLayout.getSelectedTabPosition() != tabAdapter.getFirstTabIndex()) {
            selectTab(tabAdapter.getFirstTabIndex());
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Marks the tapped item as checked and closes the drawer.
     */
    private void bindNavigation(@NonNull NavigationView navigationView) {
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {

            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {

                menuItem.setChecked(true);

                drawerLayout.closeDrawers();

                return (true);
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Called after state restore so the toolbar indicator matches whether the drawer is open.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    private void openSettings() {
        startActivity(new Intent(this, SettingsActivity.class));
        // The new screen slides up from the bottom while this one stays still.
        overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.no_anim);
    }

    private void openAbout() {
        startActivity(new Intent(this, AboutPiperActivity.class));
        overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.no_anim);
    }

    /**
     * Looks for an existing dialog by tag first. The update prompt uses the same tag, so while it
     * is open the sign-out dialog is not shown and only a log line is written.
     */
    private void confirmSignOut() {

        FragmentManager frags = getSupportFragmentManager();

        Fragment messageDialog = frags.findFragmentByTag(MessageDialogFragment.CLASS_NAME);

        if (messageDialog != null) {
            logger.info("Logout: attempted to show a second dialog");
        } else {
            // The first argument is the dialog id that onButtonClicked switches on; its positive
            // button leads to signOut().
            MessageDialogFragment logoutDialog = MessageDialogFragment.newInstance(
                    R.string.logout_sign_out_action,
                    null,
                    getString(R.string.logout_confirm_sign_out_title),
                    R.string.logout_sign_out_action,
                    R.string.app_cancel_action);
            logoutDialog.show(frags, MessageDialogFragment.CLASS_NAME);
        }
    }

    private void openHelp() {
        String url = getString(R.string.app_url_help);
        UriLauncher.openUri(this, url);
    }

    @Override
    public void onRuleSetSelected(@NonNull String ruleSet) {
        // The rule set name is used as a tab tag, and the matching tab is selected.
        selectTab(tabAdapter.findTabIndex(ruleSet));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When the controller is not logged in, push configuration is built from string resources
        // and Airship is started through AirshipSetup.
        if (!getPiperController().isLoggedIn()) {
            logger.info("Airship hasn't taken off yet, starting from console");

            logger.info("Create Urban Airship");
            AirshipConfigOptions options = new AirshipConfigOptions.Builder()
                    .setGcmSender(getString(R.string.config_ua_gcmSender))
                    .setDevelopmentAppKey(getString(R.string.config_ua_developmentAppKey))
                    .setDevelopmentAppSecret(getString(R.string.config_ua_developmentAppSecret))
                    .setProductionAppKey(getString(R.string.config_ua_productionAppKey))
                    .setProductionAppSecret(getString(R.string.config_ua_productionAppSecret))
                    .a(true)
                    .b(false)
                    .e(true)
                    .build();

            AirshipSetup launcher = new AirshipSetup(PluginRegistry.getInstance());
            launcher.initAirship(getApplication(), options);
        }

        // The callback runs once Airship is ready; it sets the push alias to the stored user id
        // and updates the registration.
        UAirship.shared(new UAirship.OnReadyCallback() {
            @Override
            public void onAirshipReady(UAirship piper) {
                logger.info("On Airship Ready Console");
                piper.getPushManager()
                        .setAlias(getPiperController().loadUser().getUserId());
                piper.getPushManager().a(true);
                piper.getPushManager().b(true);
                piper.getPushManager().updateRegistration();
            }
        });

        TransportManager.setDoImmediately(false);

        // Registered here and removed in onPause, so refresh results for events arrive only while
        // the activity is resumed.
        eventStore.addListener(this);

        // Supplies the pubnub manager with its key and zone data sets, routes node updates to the
        // Z-Wave node data set (which must implement OnUpdateListener), and routes night vision
        // updates to the NightVisionManager singleton.
        pubnub.setDataSources(
                (PubNubDataSet) getDataSetAt(AppSessionManager.PUBNUB_KEYS_INDEX),
                (CloudListManager) getDataSetAt(AppSessionManager.ZONES_INDEX));
        pubnub.addUpdateListener("node_update", (PubnubManager.OnUpdateListener)
                getDataSetAt(AppSessionManager.ZWAVE_NODES_INDEX));
        pubnub.addUpdateListener("night_vision_update", NightVisionManager.getInstance());

        // StatusManager holds this single listener until onPause sets it back to null.
        StatusManager.getInstance().setListener(this);

        setupChecker.addListener(this);
        logger.debug("Start polling called");
        // Polling restarts on every resume; it stops in onPause, and also once setup is reported
        // finished and the status has settled.
        setupChecker.startPolling();
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // With the tunnel closed, the dashboard is put into the not-connected state.
        if (!getPiperController().isTunnelOpen()) {
            showConnectionClosedDialog();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        eventStore.removeListener(this);

        // Undoes the setMuted(true) that is applied once the node and alarm data have both loaded.
        setMuted(false);

        StatusManager.getInstance().setListener(null);

        // Cancel version check
        appVersionChecker.cancel();

        // Stop setup polling
        setupChecker.removeListener(this);
        setupChecker.stopPolling();
    }

    @Override
    public void onRefreshResult(DataSet<?> dataSet, DataSetListener.RefreshResult result) {
        super.onRefreshResult(dataSet, result);

        if (result != DataSetListener.RefreshResult.FAILURE) {
            // All four checks are needed because the stores are null when requireLogin() failed
            // and their data is null before the first load.
            boolean allReady = nodeStore != null && panicStore != null && nodeStore.getData() != null && panicStore.getData() != null;
            if (allReady) {
                setMuted(true);

                // An update prompt is already pending
                if (updatePromptShown) {
                    // Returning here also skips the events badge update below while the prompt is
                    // pending.
                    return;
                }

                // Check for a newer app version
                appVersionChecker.checkForUpdate(new AppVersionUtility.AppVersionRequestCallbacks() {

                    @Override
                    public void onError(Exception exception) {
                        logger.error("Error checking app version: " + exception.getMessage());
                    }

                    @Override
                    public void onOutdated(FirmwareInfo info) {
                        String msg = getString(R.string.app_new_app_available_message, info.getVersion());
                        // The message resource doubles as the dialog id that onButtonClicked
                        // matches to open the download link.
                        MessageDialogFragment dialog = MessageDialogFragment.newInstance(
                                R.string.app_new_app_available_message,
                                null,
                                msg,
                                R.string.app_ok_action,
                                R.string.app_no_action);
                        dialog.show(getSupportFragmentManager(), MessageDialogFragment.CLASS_NAME);
                        updatePromptShown = true;
                    }

                    @Override
                    public void onUpToDate(FirmwareInfo info) {
                        AnnouncementManager manager = AnnouncementManager.getInstance();
                        // Pending announcements are shown only when the app is up to date, so they
                        // never appear alongside the update prompt.
                        if (manager.hasPendingAnnouncement(ConsoleActivity.this)) {
                            manager.showPendingAnnouncement(ConsoleActivity.this);
                        }
                    }
                });
            }

            if (dataSet == panicStore) {

            }

            if (dataSet == nodeStore) {

            }

            if (dataSet == eventStore) {
                updateEventsBadge();
            }
        }
    }

    /**
     * Finds the Events tab by its label resource and shows the unread count on it. For example, 5
     * shows "5", 150 shows "99+" preceded by a left-to-right mark so the plus stays on the right
     * in right-to-left layouts, and 0 hides the label while keeping its space.
     */
    private void updateEventsBadge() {
        for (int index = 0; index < tabAdapter.getCount(); ++index) {
            if (tabAdapter.getTabLabelRes(index) == R.string.events_events_title) {
                TabLayout.Tab tab = tabLayout.getTabAt(index);
                // The custom view set in onCreate must contain the count view, or this lookup
                // fails.
                TextView countLabel = (TextView) tab.getCustomView().findViewById(R.id.count);

                int count = getEventCount();
                if (count > 0) {
                    countLabel.setVisibility(View.VISIBLE);
                    String label = (count <= 99) ? String.valueOf(count) : "\u200e99+";
                    countLabel.setText(label);
                } else {
                    countLabel.setVisibility(View.INVISIBLE);
                }

            }
        }
    }

    private int getEventCount() {
        return eventStore.getUnreadCount();
    }

    @Override
    public void showConnectionClosedDialog() {
        // Puts the status into the not-connected state built from the handshake data set, then
        // resets the dashboard with the current alarm data.
        StatusManager.getInstance().setState(
                NotConnectedState.create(this,
                        (StatusDataSet) getDataSetAt(AppSessionManager.HANDSHAKE_INDEX)));
        refreshDashboard(panicStore.getData());
        setProgressVisible(false);
    }

    private void setProgressVisible(boolean show) {
        // No progress indicator is shown.
    }

    @Override
    public void hideProgress() {
        setProgressVisible(true);
    }

    @Override
    public void showProgress() {
        StatusManager.getInstance().setState(
                NotConnectedState.create(this,
                        (StatusDataSet) getDataSetAt(AppSessionManager.HANDSHAKE_INDEX)));
        refreshDashboard(panicStore.getData());
    }

    /**
     * Does nothing unless the dashboard fragment exists and is resumed.
     */
    private void refreshDashboard(DeviceStatus2 status) {
        DashboardFragment dashboard = getDashboardFragment();
        if (dashboard != null && dashboard.isResumed()) {
            dashboard.resetDashboard(status);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int requestResult, Intent intent) {
        super.onActivityResult(requestCode, requestResult, intent);
    }

    @Override
    public void onPanicActivated() {
        // The local alarm flags are set before the publish, so the dashboard can reflect the panic
        // before the cloud answers.
        panicStore.setAlarmFlags(true);

        // Send to cloud
        pubnub.sendPanic(true, new PubnubManager.OnPublishResultListener() {
            @Override
            public void onPublishResult(com.c.a.t error, Object arg) {
                // A non-null error means the publish failed. Work that touches the dashboard or
                // fragments goes through uiHandler to run on the UI thread.
                if (error != null) {
                    onPanicResult(R.string.app_an_error_occurred_message);
                } else {
                    onPanicResult(R.string.app_panic_activated_message);
                    // Tell listeners panic state has been refreshed
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            StatusManager.getInstance().setMode((DeviceStatus2) panicStore.getData());

                            // Every tab's fragment that listens for panic is told.
                            for (int childIndex = 0; childIndex < tabAdapter.getCount(); childIndex++) {
                                // Tab fragments are looked up by tag, and only resumed ones that
                                // implement PanicListener are told about the activation.
                                Fragment deviceFragment = getFragmentAt(childIndex);

                                if (deviceFragment instanceof PanicLayout.PanicListener &&
                                        deviceFragment.isResumed()) {
                                    ((PanicLayout.PanicListener) deviceFragment).onPanicActivated();
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onPanicDenied() {
        // Unlike activation, the local state, a blank status and the mode are all applied before
        // the publish rather than after it succeeds.
        panicStore.setAlarmFlags(false);
        StatusManager.getInstance().setState(
                new BlankState());
        StatusManager.getInstance().setMode(panicStore.getData());

        // Send to cloud
        pubnub.sendPanic(false, new PubnubManager.OnPublishResultListener() {
            @Override
            public void onPublishResult(com.c.a.t error, Object arg) {
                if (error != null) {
                    onPanicResult(R.string.app_an_error_occurred_message);
                } else {
                    onPanicResult(R.string.app_panic_deactivated_message);
                }
            }
        });
    }

    @Override
    public void onPanicDragged() {
        // The drawer is locked while the panic control is dragged, so a drag is not taken as a
        // drawer swipe.
        setDrawerEnabled(false);
    }

    @Override
    public void onPanicReleased() {
        setDrawerEnabled(true);
    }

    /**
     * LOCK_MODE_LOCKED_CLOSED keeps the drawer shut and ignores edge swipes until it is unlocked.
     */
    private void setDrawerEnabled(boolean enabled) {
        drawerLayout.setEnabled(enabled);
        drawerLayout.setDrawerLockMode(enabled ?
                DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * Posts a dashboard refresh onto the UI thread.
     */
    private void onPanicResult(final int resultMsgRes) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                logger.debug("onPanicResult");
                refreshPanic();
            }
        });
    }

    private void refreshPanic() {
        refreshDashboard(panicStore.getData());
    }

    @Override
    public void onButtonClicked(int dialogId, int buttonType) {

        switch (dialogId) {
            case R.string.app_new_app_available_message:
                // Open a browser window to download the new app
                if (buttonType == DialogInterface.BUTTON_POSITIVE) {
                    // The version info comes from the last check; when it is null, no browser is
                    // opened.
                    FirmwareInfo info = appVersionChecker.getAppVersion();
                    if (info != null) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(info.getUrl()));
                        startActivity(intent);
                    }
                }
                // Cleared for any button, so a later refresh can check and prompt again.
                updatePromptShown = false;
                break;

            case R.string.events_to_save_recordings_give_access_to_storage_message:
                if (buttonType == DialogInterface.BUTTON_POSITIVE) {
                    Intent appDetailIntent = new Intent(android.provider.Settings.
                            ACTION_APPLICATION_DETAILS_SETTINGS);
                    appDetailIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The "package:" URI opens this app's system details page, where storage
                    // access can be granted.
                    appDetailIntent.setData(Uri.parse("package:" + getPackageName()));
                    startActivity(appDetailIntent);
                }
                break;

            case R.string.logout_sign_out_action:
                if (buttonType == DialogInterface.BUTTON_POSITIVE) {
                    signOut();
                }

                break;

            default:
                break;
        }
    }

    /**
     * Logs the sign-out and logs out through the controller. It then starts MainActivity with a
     * clear-top intent and finishes, so Back cannot return to the console.
     */
    private void signOut() {
        // Log
        CrashReporter.log(Log.VERBOSE, "Console Activity", "User logged out through main menu");
        // Sign out
        getPiperController().logout();

        // Redirect to main
        startActivity(IntentUtil.createClearTopIntent(this, MainActivity.class));
        finish();
    }


    /**
     * Returns null when the dashboard fragment has not been created yet.
     */
    private DashboardFragment getDashboardFragment() {
        String tabName = DashboardFragment.CLASS_NAME;
        int tabIndex = tabAdapter.findTabIndex(tabName);
        return (DashboardFragment) getFragmentAt(tabIndex);
    }

    /**
     * Gives the mode selector child only while the dashboard is resumed; callers still check the
     * selector's own isResumed.
     */
    private ModeSelectorFragment getResumedDashboard() {
        DashboardFragment fragment = getDashboardFragment();
        if (fragment != null && fragment.isResumed()) {
            String tabName = ModeSelectorFragment.CANONICAL_NAME;
            return (ModeSelectorFragment) fragment.findChildFragmentByTag(tabName);
        } else {
            return (null);
        }
    }

    private Fragment getFragmentAt(int index) {
        // The tag is built from the pager id and position, and must match the tag the adapter
        // gives its fragments.
        String tag = TabPagerAdapter.switcherTag(viewPager.getId(), index);
        return getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Override
    public void onTransportChanged(TransportInfo info) {
        switch (info.connectionState) {
            default:
                return;
        }
    }

    @Override
    public void onDrawerToggled(boolean open) {
        // While the mode selector's drawer is open, the navigation drawer is locked closed.
        setDrawerEnabled(!open);
    }

    /**
     * Called by StatusManager when the status state changes; it rebinds the mode selector if
     * visible and redraws the panic state.
     */
    @Override
    public void onStateChanged() {
        // update the mode selector
        ModeSelectorFragment modeSelector = getResumedDashboard();
        if (modeSelector != null && modeSelector.isResumed()) {
            modeSelector.bindDashboardState();
        }
        
        // update the panic button
        refreshPanic();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        // Every existing tab fragment receives the result, so each must ignore request codes it
        // did not issue.
        for (int index = 0; index < tabAdapter.getCount(); index++) {
            Fragment fragment = getFragmentAt(index);
            if (fragment != null) {
                fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    public void onSetupInProgress(@NonNull final List<String> pending, @NonNull final String status) {
        logger.debug("Setupinprogress = {} in console", !pending.isEmpty());
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ModeSelectorFragment modeSelector = getResumedDashboard();
                if (modeSelector != null && modeSelector.isResumed()) {
                    modeSelector.onSetupInProgress(pending, status);
                }

                if (pending.isEmpty()) {
                    getPiperController().setSuspended(false);
                    if (StatusManager.getInstance().isSettled()) {
                        // setup is finished, stop polling for it.
                        setupChecker.stopPolling();
                        // If setup is finished, piper is rebooting, call a handshake after 45s to get right info.
                        logger.debug("Setup finished... Waiting for reboot... Calling handshake in 45000ms");

                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                handshakeManager.refresh();
                            }
                        }, 45000L);
                    }
                    // The returned status is not used; the call is repeated for its side effects.
                    getDeviceState();
                }
            }
        });
    }

    @Override
    public void onSetupFailed(@NonNull final List<String> pending, @NonNull final String errorCode) {
        logger.debug("Setup failed = {} {} in console", !pending.isEmpty(), !errorCode.isEmpty());
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ModeSelectorFragment modeSelector = getResumedDashboard();
                if (modeSelector != null && modeSelector.isResumed()) {
                    modeSelector.onSetupFailed(pending, errorCode);
                }
            }
        });
    }
}
