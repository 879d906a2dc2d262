/*
 * Drives the dashboard's bottom mode selector: a draggable drawer whose ring of three mode buttons
 * arms away, arms stay or disarms the device, with a centre button and a bar that show the current
 * status. Alarm-status and event data sets fetched in onAttach notify it through onRefreshResult,
 * which hands device status to the shared StatusManager singleton. bindDashboardState copies that
 * manager's current DashboardState into icons, tints, labels and spinners. On release, a touch is
 * resolved by its distance and angle from the ring centre into a mode request, a status dialog or
 * a drawer toggle. Mode requests go out through the device API client, with the spinner doubling
 * as a lock against overlapping requests, and list-dialog choices come back through onItemClicked
 * keyed by the dialog's title resource.
 */
package com.elnotra.piper.dashboard;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvovio.piper.AppSessionManager;
import com.evvovio.piper.PiperConstants;
import com.evvovio.piper.R;
import com.evvovio.piper.api.DeviceApiRequest;
import com.evvovio.piper.api.DeviceRequestFactory;
import com.evvovio.piper.api.DeviceResponse;
import com.evvovio.piper.data.AlarmStatusManager;
import com.evvovio.piper.data.DataSet;
import com.evvovio.piper.data.DataSetListener;
import com.evvovio.piper.data.StatusDataSet;
import com.evvovio.piper.model.DeviceStatus2;
import com.evvovio.piper.model.Event;
import com.evvovio.piper.settings.ManageMultiPiperActivity;
import com.evvovio.piper.ui.PiperBaseActivity;
import com.evvovio.piper.ui.TroubleshootingActivity;
import com.evvovio.piper.ui.fragments.AlarmAwareFragment;
import com.evvovio.piper.ui.fragments.ListDialogFragment;
import com.evvovio.piper.util.Toaster;
import com.evvovio.piper.wifisetup.SetupProgressingChecker;
import com.evvovio.piper.wifisetup.UnattendedSetupInstructions;
import com.elnotra.piper.base.ThemeColors;
import com.elnotra.piper.dashboard.mode.BlankState;
import com.elnotra.piper.dashboard.mode.DashboardState;
import com.elnotra.piper.dashboard.mode.SetupFailedState;
import com.elnotra.piper.dashboard.mode.SetupInProgressState;
import com.elnotra.piper.dashboard.mode.StatusManager;
import com.elnotra.piper.events.EventsLoader;
import com.elnotra.piper.events.EventsManager;
import com.elnotra.piper.plugin.ftue.announcement.VacationDialogActivity;
import com.elnotra.piper.rules.RulesFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The bottom panel content of the Dashboard
 */
public class ModeSelectorFragment extends AlarmAwareFragment implements View.OnTouchListener, DataSetListener, ListDialogFragment.ListDialogItemClickedListener, SetupProgressingChecker.SetupInProgressUpdatedListener {

	public static final String CANONICAL_NAME = ModeSelectorFragment.class.getCanonicalName();
    private static final Logger logger = LoggerFactory.getLogger(ModeSelectorFragment.class);

    /**
     * Values applied by the previous bindDashboardState call, starting at 0, so unchanged icons
     * and tints are not redone. The three mode-button fields hold the state's primary, secondary
     * and tertiary colours, not icon ids.
     */
    private int lastOffIcon;
    private int lastAwayIcon;
    private int lastHomeIcon;
    private int lastModeTextRes;
    private int lastMiddleIcon;
    private int lastModeImage;
    /**
     * Difference between the dragged view's Y and the finger's raw Y at ACTION_DOWN; adding it to
     * a later raw Y keeps the finger on the same spot of the drawer.
     */
    private float touchOffsetY;
    /**
     * Raw screen position of ACTION_DOWN, used to measure total travel against the touch slop.
     */
    private float touchDownRawX;
    private float touchDownRawY;
    /**
     * True from ACTION_DOWN until a move passes the touch slop; only while it stays true does
     * ACTION_UP resolve the release into a ring or centre tap.
     */
    private boolean touchTracking;
	/**
	 * A closed drawer sits at mainView.getBottom() minus this value, so only the bar stays
	 * visible.
	 */
	private float bottomBarOffset;
    /**
     * Dialog references that onPause dismisses and clears when set.
     */
    private Dialog alarmDialog;
    private Dialog sirenDialog;
    private Dialog unknownModeDialog;
    private Dialog notConnectedDialog;
    private Dialog modeChoiceDialog;
    private SharedPreferences preferences;

    private StatusManager modeStateManager;
	ThemeColors tinter;
    private EventsLoader setupMonitor;
    private EventsManager eventLog;
    private ImageView wirelessDrawerButton;
    private ImageView awayModeButton;
    private ImageView homeModeButton;
    private ImageView offModeButton;
    private ImageView  modeImage;
    private TextView modeText;
    private ImageView middleButton;
    private View statusInfoFrame;
    private ProgressBar dashboardProgress;
    private ProgressBar statusProgress;
    private RelativeLayout fullView;
    private View mainView;
    private AlarmStatusManager dataSource;
    private Handler handler;
    private DeviceRequestFactory apiClient;
	/**
	 * Set from the alarm data set in bindDashboardState and after each successful mode change;
	 * null before that, which gives an empty dialog title and makes re-arm do nothing.
	 */
	private PiperConstants.Modes currentMode = null;
	/**
	 * Host-activity callbacks, set in onAttach only when the activity implements them and cleared
	 * in onDetach, so each use checks for null.
	 */
	PanicLayout.PanicListener panicListener;
	DrawerStateListener drawerListener;

    public ModeSelectorFragment() {
		// The Handler binds to the looper of the thread that constructs the fragment; API and
		// setup callbacks post their UI work through it.
		handler = new Handler();
	}

	public static ModeSelectorFragment newInstance() {
		return new ModeSelectorFragment();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a PiperBaseActivity or this cast throws. The two data sets fetched here
		// are used from onCreateView onward, which the fragment lifecycle runs after onAttach.
		PiperBaseActivity ppb = (PiperBaseActivity) activity;
		dataSource = (AlarmStatusManager) ppb.getDataSetAt(AppSessionManager.ALARM_STATUS_INDEX);
		setupMonitor = (EventsLoader) ppb.getDataSetAt(AppSessionManager.EVENTS_INDEX);

		if (getActivity() instanceof PanicLayout.PanicListener) {
			panicListener = (PanicLayout.PanicListener) getActivity();
		}
		if (getActivity() instanceof DrawerStateListener) {
			drawerListener = (DrawerStateListener) getActivity();
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		panicListener = null;
		drawerListener = null;
	}

	/**
	 * bindDashboardState runs last because it needs every view, the tinter, the state manager and
	 * the data source from onAttach to be set already.
	 */
	@Nullable
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_mode_selector, container, false);

		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

		tinter = new ThemeColors(getActivity());

		modeStateManager = StatusManager.getInstance();
		float barHeight = getResources().getDimension(R.dimen.mode_selector_bar_height);
		float barShadow = getResources().getDimension(R.dimen.piper_drawer_shadow_height);

        // height of the bar including its shadow
		bottomBarOffset = barHeight + barShadow;

		mainView = root.findViewById(R.id.main_view);

		middleButton = (ImageView) root.findViewById(R.id.middle_button);

		offModeButton = (ImageView) root.findViewById(R.id.offModeButton);
		// Each mode button's tag holds its drawable resource id; tintIcon reloads the drawable
		// from this id whenever the button's colour changes.
		offModeButton.setTag(R.drawable.dashboard_security_disarmed_icon);

		homeModeButton = (ImageView) root.findViewById(R.id.homeModeButton);
		homeModeButton.setTag(R.drawable.dashboard_security_stay_icon);

		awayModeButton = (ImageView) root.findViewById(R.id.awayModeButton);
		awayModeButton.setTag(R.drawable.dashboard_security_away_icon);

		// The drawer and the full-screen layer share this fragment's onTouch; shouldIgnoreTouch
		// tells them apart by view id.
		mainView.setOnTouchListener(this);

        dashboardProgress = (ProgressBar) root.findViewById(R.id.dboardProgbar);
        statusProgress = (ProgressBar) root.findViewById(R.id.status_progress);
		statusInfoFrame = root.findViewById(R.id.status_info_frame);

		modeText = (TextView) root.findViewById(R.id.mode_text);

		modeImage = (ImageView) root.findViewById(R.id.mode_image);
		modeImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleModeButtonTap();
			}
		});

		apiClient = getServices().getDataHub();

		wirelessDrawerButton = (ImageView) root.findViewById(R.id.wireless_drawer);
		wirelessDrawerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles from the persisted flag, not from the drawer's current position.
				setDrawerOpen(!isDrawerOpen());
			}
		});
		tinter.tintImage(wirelessDrawerButton, tinter.getColor(R.color.piper_primary));
		wirelessDrawerButton.setTag(R.drawable.accessories_drawer_icon);

		fullView = (RelativeLayout) root.findViewById(R.id.full_view);
		fullView.setOnTouchListener(this);

        // The command queue gets the events data set as its loader; its current event supplies the
        // alarm dialog's message and the activity-state bar text.
        eventLog = getPiperActivity().getPiperController().getCommandQueue();
        eventLog.setLoader(setupMonitor);

        bindDashboardState();
		return root;
	}


    /** We don't save state since we reload data on resume */
	@Override
	public void onPause() {
		// Unregistering here pairs with onResume, so no refresh reaches the fragment while paused.
		// The drawer snaps to its nearest rest position, so a drag cut short by pausing does not
		// leave it mid-way.
		super.onPause();
		dataSource.removeListener(this);
        setupMonitor.removeListener(this);
		settleDrawer();
		if (alarmDialog != null) {
			alarmDialog.dismiss();
			alarmDialog = null;
		}
		if (sirenDialog != null) {
			sirenDialog.dismiss();
			sirenDialog = null;
		}
		if (unknownModeDialog != null) {
			unknownModeDialog.dismiss();
			unknownModeDialog = null;
		}
		if (notConnectedDialog != null) {
			notConnectedDialog.dismiss();
			notConnectedDialog = null;
		}
		if (modeChoiceDialog != null) {
			modeChoiceDialog.dismiss();
			modeChoiceDialog = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
        // Listeners are added first so later refreshes reach onRefreshResult, while setMode
        // applies the data already held.
        dataSource.addListener(this);
        setupMonitor.addListener(this);
		modeStateManager.setMode(dataSource.getData());
	}

    /**
     * Handle touch events for the dragger/handle bar.
     *
     * General logic:
     *
     * When touch starts on drawer, remember the location relative to the drawer top.
     * As touch moves, move the whole drawer to keep that relative position. This feels like
     * dragging the drawer.
     *
     * When the touch ends, animate the drawer to the closest open/closed position. This feels
     * like releasing the drawer.
     *
     * Closest open/closed calculation is done by comparing the top of the drawer to the mid
     * point of the screen.
     *
     * @param v - the view that is being dragged
     * @param event - touch events
     */
	@Override
    public boolean onTouch(View v, MotionEvent event) {
        // Masking drops the pointer-index bits of multi-touch actions. Touch slop is the
        // platform's scaled distance a finger may move before a touch counts as a drag.
        final int action = MotionEventCompat.getActionMasked(event);
        final int touchSlop = ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
        Boolean ignoreTouch;
		switch (action) {

			case MotionEvent.ACTION_DOWN: // begins when touching mode selector bar
				// A non-null answer is returned as is and tracking is not started, so the later
				// ACTION_UP resolves no ring tap.
				if ((ignoreTouch = shouldIgnoreTouch(v)) != null) {
					return ignoreTouch;
				}
				touchTracking = true;
				// Example: a drawer top at Y 300 with the finger at raw Y 420 gives an offset of
				// -120, so moving the finger to raw Y 500 places the top at 380.
				touchOffsetY = v.getY() - event.getRawY();
				touchDownRawX = event.getRawX();
				touchDownRawY = event.getRawY();
				break;

			// Drawer released, animate settling.
			case MotionEvent.ACTION_UP:
				// The listener gets false on every release, whether or not a drag took place.
				if (drawerListener != null) {
					drawerListener.onDrawerToggled(false);
				}
				// Example with the away button 200 px tall, so radius 100: a release 10 px right
				// and 10 px below centre is 14 px away, inside the 25 px dead zone, and taps the
				// centre. At 60 px right it lands on the ring and selects by angle. At 120 px
				// right it is outside the ring and counts as a plain tap.
				if (touchTracking) {
					float x = event.getX();
					float y = event.getY();
					float midX = v.getWidth()/2;  // view center
					float midY = v.getHeight()/2;
					x -= midX;
					y -= midY;

					// The ring radius is half the away button's height, capped by half its maximum
					// width; both halves use integer division.
					float modeRadius = awayModeButton.getHeight()/2;
					modeRadius = Math.min(modeRadius, awayModeButton.getMaxWidth() / 2);

                    // A tap beyond the ring returns here, before the drawer is settled.
                    if (isOutsideRing(modeRadius, x, y)) {
                        handleTapAt(event.getX(), event.getY());
                        return true;
                    }
                    if (isInsideDeadZone(modeRadius, x, y)) {
                        handleModeButtonTap();
                    } else {
                        // While disconnected the ring sends no mode request, but a dead-zone tap
                        // still opens the status dialog.
                        if (!modeStateManager.isNotConnected()) {
                            selectModeByAngle(x, y);
                        }
                    }
				}
				// Both drags and ring or centre taps end here, snapping the drawer to a rest
				// position.
				settleDrawer();
				break;

            // moving the mode selector
			case MotionEvent.ACTION_MOVE:
				// Every move shows the status frame again and hides the small status spinner, even
				// before the slop is passed.
				showStatusInfo();
            	// Travel is measured from ACTION_DOWN, so slow moves that add up past the slop
            	// still count as a drag. Past it, tracking stops and ACTION_UP skips ring
            	// handling. The new top is applied only while it lies strictly between the open
            	// position 0 and the closed position, so neither limit can be overshot.
            	float totalDeltaX = event.getRawX() - touchDownRawX;
            	float totalDeltaY = event.getRawY() - touchDownRawY;
                // cancel ring touch events when user is dragging drawer
				if (Math.abs(totalDeltaX) > touchSlop || Math.abs(totalDeltaY) > touchSlop) {
					if (drawerListener != null) {
						drawerListener.onDrawerToggled(true);
					}
					touchTracking = false;
					float targetValue = event.getRawY() + touchOffsetY;
					// don't drag beyond drawer hidden/shown states. No up/down state transitions
					if (targetValue > 0 && targetValue < v.getBottom() - bottomBarOffset) {
						// A zero-duration animation moves the view at once, keeping it under the
						// finger.
						v.animate().y(event.getRawY() + touchOffsetY).setDuration(0).start();
					}
                    break;
                }
		}
		return true;
	}

	/**
	 * Picks the rest position from the drawer top: above half of mainView's bottom it opens to 0,
	 * otherwise it closes. Example: a bottom of 1000 and a bar offset of 80 give a closed Y of
	 * 920, so a top at 400 opens and a top at 600 closes. setDrawerOpen also persists the choice.
	 */
	public void settleDrawer() {
		// animate drawers to nearest state on release
		float top = mainView.getY();
		// put drawer at the nearest top/bottom position
		float targetValue = top < mainView.getBottom()/2? 0f : mainView.getBottom() - bottomBarOffset;
		setDrawerOpen(targetValue == 0);
	}

	/** Detect taps inside the center of the mode selector ring */
	private boolean isInsideDeadZone(float modeRadius, float x, float y) {
		// x and y are offsets from the centre. Example: a radius of 100 gives a dead zone of 25,
		// so a release 20 px from centre counts as a centre tap.
		float dist = (float) Math.sqrt(x * x + y * y);
		float deadZoneRadius = modeRadius/4.0f; // the dead-zone is roughly 1/4 of the ring radius to either side
		return dist < deadZoneRadius;
	}

    /** Detect taps in the ring, outside the inner button layout */
    private boolean isOutsideRing(float modeRadius, float x, float y) {
        float dist = (float) Math.sqrt(x * x + y * y);
        // A point exactly on the radius still counts as inside the ring.
        return dist > modeRadius;
    }

    /**
     * Determine if we should ignore this touch event and return the appropriate value.
     * If this method returns NULL, then the touch should be processed
     */
    private Boolean shouldIgnoreTouch(View view) {
        // null means onTouch handles the event; a non-null value is returned from onTouch at once.
        // The full-screen layer always gets false, and the drawer gets false while it sits between
        // rest positions.
        Boolean returnValue = null;
        switch (view.getId()) {
            case R.id.main_view:
                if (!isDrawerAtRest(mainView.getY())) {
                    // if the drawer is moving, ignore all non-move touch events
                    returnValue = false;
                }
                break;
            case R.id.full_view:
                // all touch events consumed to prevent click through
                returnValue = false;
                break;
        }
        return returnValue;
    }

	private boolean isDrawerAtRest(float mainViewY) {
		// Exact float comparison, so a drawer anywhere in between, such as mid-settle, is not at
		// rest.
		return mainViewY == 0 || mainViewY == mainView.getBottom() - bottomBarOffset;
	}

	/**
	 * Chooses one action by fixed priority: siren, activity state, not connected, vacation, setup
	 * in progress, setup failed, then arming. Only when none applies and the collapsed bar's mode
	 * image is visible does it offer the mode choices. While the manager is contacting the device,
	 * nothing happens.
	 */
	public void handleModeButtonTap() {
		if (modeStateManager == null) {
			showNotConnectedDialog();
        } else if (!modeStateManager.isContacting()) {
            if (modeStateManager.isAlarmActive()) {
				showSirenDialog();
			} else  if (modeStateManager.isActivityState()) {
				showAlarmActiveDialog();
			} else if (modeStateManager.isNotConnected()) {
				showNotConnectedDialog();
			} else if (modeStateManager.isVacation()) {
				showModeUnknownDialog();
			} else if (modeStateManager.isSetupInProgress()) {
				startUnattendedSetup();
			} else if (modeStateManager.isSetupFailed()) {
				showMasterSetupFailed();
			} else if (modeStateManager.isArming()) {
				showSlaveSetupFailed();
			} else if (modeImage.getVisibility() == View.VISIBLE) {
				showModeChoiceDialog();
			}
		}
	}


	/** handle tap actions that occur outside the menu ring when the drawer is closed (at rest).
	 * Drawer actions handled here are not sent to plugins */
	private void handleTapAt(float x, float y) {
		// Coordinates are those of the touched view and are compared with each child's bounds in
		// its parent. An empty branch means the point lies outside that child and testing goes on;
		// a hit on the drawer button toggles the drawer and stops.
		if (x < wirelessDrawerButton.getLeft() || x > wirelessDrawerButton.getRight()) {

		} else if (y < wirelessDrawerButton.getTop() || y > wirelessDrawerButton.getBottom()) {

		} else {
			setDrawerOpen(!isDrawerOpen());
			return;
		}

		// The mode text reacts only while visible. A siren takes priority over an active alarm,
		// and the tap is consumed even when neither is active.
		if (modeText.getVisibility() == View.VISIBLE) {
			if (x < modeText.getLeft() || x > modeText.getRight()) {

			} else if (y < modeText.getTop() || y > modeText.getBottom()) {

			} else {
				if (dataSource.isSirenActive()) {
					showSirenDialog();
				} else if (dataSource.isAlarmActive()) {
					showAlarmActiveDialog();
				}
				return;
			}
		}

		if (modeImage.getVisibility() == View.VISIBLE) {
			if (x < modeImage.getLeft() || x > modeImage.getRight()) {

			} else if (y < modeImage.getTop() || y > modeImage.getBottom()) {

			} else {
				// A hit on the visible mode image acts like a centre tap.
				handleModeButtonTap();
			}
		}
	}

	public void showAlarmActiveDialog() {
		// onItemClicked maps index 0 to re-arm and 1 to disarm, following this row order.
		ArrayList<String> items = new ArrayList<>();
				items.add(getString(R.string.dashboard_re_arm_action));
				items.add(getString(R.string.dashboard_disarm_action));

		// The message is the current event's title, or null when there is no command queue or no
		// current event.
		String eventTitle = null;
		if (eventLog != null) {
			Event currentEvent = eventLog.getCurrentEvent();
			if (currentEvent != null) {
				eventTitle = currentEvent.getTitle();
			}
		}
		showListDialog(R.string.app_alarm_active_title,
				eventTitle,
				items);
	}

	public void showSirenDialog() {
		// the only action offered is to deactivate the siren
		ArrayList<String> items = new ArrayList<>();
		items.add(getString(R.string.app_panic_deactivate_siren));
		// The title resource doubles as the dialog id that onItemClicked switches on.
		showListDialog(R.string.app_panic_siren_activated,
				getString(R.string.app_panic_siren_activated),
				items);
	}

	public void showNotConnectedDialog() {
		// they must choose an action: retry, troubleshoot, ignore
		ArrayList<String> items = new ArrayList<>();
		// onItemClicked matches indexes 0 to 2 in this order.
		items.add(getString(R.string.app_retry_action));
		items.add(getString(R.string.app_troubleshoot_action));
		items.add(getString(R.string.app_ignore_action));
		showListDialog(R.string.dashboard_not_connected_to_piper_title,
				getString(R.string.dashboard_not_connected_to_piper_title),
				items);
	}

	public void showModeUnknownDialog() {
		// gives user a chance to clear the status
		// there are 4 buttons
		// - arm away
		// - arm stay
		// - disarm
		// - help
		ArrayList<String> items = new ArrayList<>();
		// onItemClicked maps indexes 0 to 3 to away, stay, off and the vacation dialog.
		items.add(getString(R.string.app_arm_away_action));
		items.add(getString(R.string.app_arm_stay_action));
		items.add(getString(R.string.app_disarm_action));
		items.add(getString(R.string.troubleshooting_help_action));
		showListDialog(R.string.dashboard_mode_unknown_label, getString(R.string.dashboard_mode_unknown_label), items);
	}



	/**
	 * showNoRulesDialog casts the host activity to this to switch to the rules screen.
	 */
	public interface RuleSetListener {
		public void onRuleSetSelected(String name);
	}

	private void startUnattendedSetup() {
		// The handshake data set supplies the device whose model is checked below. The setup
		// instructions are also told whether notifications are enabled for the app.
		StatusDataSet sds = (StatusDataSet) getPiperActivity().getDataSetAt(AppSessionManager.HANDSHAKE_INDEX);
		// The device model decides which of the two numeric values is passed to the setup
		// instructions.
		if (sds.getDevice().isV1Model()) {
			UnattendedSetupInstructions.start(getActivity(), true,
					NotificationManagerCompat.from(getActivity()).areNotificationsEnabled(), 20);
		} else {
			UnattendedSetupInstructions.start(getActivity(), true,
					NotificationManagerCompat.from(getActivity()).areNotificationsEnabled(), 10);
		}
	}

	private void showMasterSetupFailed() {

		// Single-button dialog whose troubleshoot button opens the troubleshooting screen. It is
		// not stored in a field, so onPause does not dismiss it.
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

		alertDialog.setMessage(R.string.dashboard_setup_master_failed_label);
		alertDialog.setPositiveButton(R.string.app_troubleshoot_action, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(getActivity(), TroubleshootingActivity.class);
				startActivity(intent);
			}
		});

		alertDialog.show();

	}

	private void showSlaveSetupFailed() {

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

		alertDialog.setMessage(R.string.dashboard_setup_slave_failed_label);
		alertDialog.setPositiveButton(R.string.app_troubleshoot_action, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(getActivity(), ManageMultiPiperActivity.class);
				startActivity(intent);
			}
		});

		alertDialog.show();
		// The status is reset to blank and rebuilt from the latest device data, so the failure
		// shown in the dialog does not stay on the dashboard.
		StatusManager.getInstance().setState(new BlankState());
		StatusManager.getInstance().setMode(dataSource.getData());
	}

	public void showModeChoiceDialog() {
		List<String> items = new ArrayList<>();
		// Example: current off gives [Arm away, Arm stay]; away gives [Arm stay, Disarm]; stay
		// gives [Arm away, Disarm]; null gives [Arm away, Arm stay] under an empty title. Off is
		// added only when a single row exists, so every case ends with two rows.
		String title = getModeLabel(currentMode, true);
		// if away is not current mode, add the 'Arm' action
		if (currentMode != PiperConstants.Modes.away) {
			items.add(getModeLabel(PiperConstants.Modes.away, false));
		}
		// if stay is not current mode, add the 'arm stay' action
		if (currentMode != PiperConstants.Modes.stay) {
			items.add(getModeLabel(PiperConstants.Modes.stay, false));
		}
		// if we only have one item, add the off option
		if (items.size() < 2 && currentMode != PiperConstants.Modes.off) {
			items.add(getModeLabel(PiperConstants.Modes.off, false));
		}
		// The away label id is only the dialog's key for onItemClicked, not its shown title.
		showListDialog(R.string.dashboard_mode_away_label, title, items);
	}

	private void showListDialog(int id, String title, List<String> items) {
		// Dialogs asked for while not resumed are dropped without notice. This fragment becomes
		// the dialog's target and implements its click listener through onItemClicked.
		if (isResumed()) {
			ListDialogFragment dialog = ListDialogFragment.newInstanceWithTitle(id, title, items);
			dialog.setTargetFragment(this, 0);
			dialog.show(getFragmentManager(), null);
		}
	}

	@Override
	public void onItemClicked(int id, int index) {
		// id is the title resource passed to showListDialog and index is the row picked, so each
		// case must follow its dialog's row order.
		switch (id) {
			case R.string.app_alarm_active_title:
				switch (index) {
					case 0: // re-arm
						// Re-arm resends the recorded mode; with no recorded mode nothing is sent.
						if (currentMode != null) {
							requestMode(currentMode);
						}
						break;
					case 1: // disarm
						requestMode(PiperConstants.Modes.off);
						break;
				}
				break;

			case R.string.app_panic_siren_activated:
				switch (index) {
					case 0: // deactivate siren
						// Siren shut-off goes to the host's panic listener; without one the choice
						// does nothing.
						if (panicListener != null) {
							panicListener.onPanicDenied();
						}
						break;
				}
				break;
			case R.string.dashboard_mode_away_label: // mode choice dialog
				// Maps the row index back to the mode built in showModeChoiceDialog. For current
				// off, the rows are [away, stay], so 0 gives away and 1 gives stay. For current
				// away, the rows are [stay, off], so 0 gives stay and 1 gives off. For current
				// stay, the rows are [away, off], so 0 gives away and 1 gives off. For any other mode
				// the rows are [away, stay], as for off. This must be kept in step with the order in
				// which items are added there.
				requestMode(index == 0 ? currentMode != PiperConstants.Modes.away? PiperConstants.Modes.away : PiperConstants.Modes.stay : currentMode == PiperConstants.Modes.away || currentMode == PiperConstants.Modes.stay ? PiperConstants.Modes.off : PiperConstants.Modes.stay );
				break;
			case R.string.dashboard_mode_unknown_label:
				switch (index) {
					case 0: // arm away
						requestMode(PiperConstants.Modes.away);
						break;
					case 1: // arm stay
						requestMode(PiperConstants.Modes.stay);
						break;
					case 2: // disarm
						requestMode(PiperConstants.Modes.off);
						break;
					case 3: //vacation
						openVacationDialog();
						break;
				}
				break;
			case R.string.dashboard_not_connected_to_piper_title:
				switch (index) {
					case 0: // retry
						// Retry asks the host activity to send a disconnect.
						PiperBaseActivity activity = (PiperBaseActivity) getActivity();
						activity.sendDisconnect();
						break;
					case 1: // troubleshoot
						// Troubleshoot and ignore both suspend the services; troubleshoot then
						// opens the troubleshooting screen.
						getServices().setSuspended(true);
				Intent intent = new Intent(getActivity(), TroubleshootingActivity.class);
						startActivity(intent);
						break;
					case 2: // ignore for now
						getServices().setSuspended(true);
						break;
				}
				break;
		}
	}

	private void openVacationDialog() {
		Intent intent = new Intent(getActivity(), VacationDialogActivity.class);
		getActivity().startActivity(intent);
	}

	/**
	 * x and y are offsets from the ring centre, with y growing downward. Adding π and π/6 to atan2
	 * and dividing by a third of a turn gives sectors 0 to 3, and 3 folds back to 0. Example:
	 * straight left gives (2π+π/6)/(2π/3) = 3.25, floor 3, so away; straight up gives exactly 1,
	 * stay; straight right gives 1.75, stay; straight down gives 2.5, off.
	 */
	private void selectModeByAngle(float x, float y) {
		// combine PI with half slice to offset to use floor operator to calculate area
		int angle = (int) Math.floor(((Math.atan2(y, x) + Math.PI + (Math.PI / 6)) / ((2.0f * Math.PI) / 3.0f)));
		angle = angle == 3? 0 : angle;
		switch (angle) {
			case 0: requestMode(PiperConstants.Modes.away); break;
			case 1: requestMode(PiperConstants.Modes.stay); break;
			case 2: requestMode(PiperConstants.Modes.off); break;
		}
	}

	private void animateDrawerTo(View view, float y) {
		// Moves the drawer over 500 ms with deceleration, keeping its X. Opening to 0 swaps the
		// collapsed mode image for the mode text and closing swaps back, but only when the view to
		// show is not already visible.
		view.animate().x(view.getX()).y(y).setDuration(500).setInterpolator(new DecelerateInterpolator(1.0f)).start();
		// the modeImage and modeText are at the same x position. They crossfade
		if (modeImage.getVisibility() != View.VISIBLE && y != 0 || modeText.getVisibility() != View.VISIBLE && y == 0) {
			// y == 0 is an open drawer
			crossfadeModeViews(y == 0);
		}
	}

	private void crossfadeModeViews(boolean modeMatrixIsOpening) {
		View hidingView = modeMatrixIsOpening ? modeImage : modeText;
		View showingView = modeMatrixIsOpening ? modeText : modeImage;
		crossfadeViews(hidingView, showingView);
	}

	/**
	 * true fades the target in; false fades it out and then removes it from layout.
	 */
	private void fadeInView(View target, boolean fadeIn) {
		if (fadeIn) {
			crossfadeViews(null, target);
		} else {
			crossfadeViews(target, null);
		}
	}

	private void crossfadeViews(final View toHide, View toShow) {
		// An already visible view is left alone, so repeated calls do not restart its fade. The
		// listener is cleared because View.animate() returns the same animator for a view, and a
		// listener left by an earlier hide would otherwise set it GONE.
		if (toShow != null && toShow.getVisibility() != View.VISIBLE) {
			toShow.setAlpha(0.0f);
			toShow.setVisibility(View.VISIBLE);
			toShow.animate().alpha(1.0f).setDuration(250).setListener(null);
		}
		if (toHide != null) {
			// The view becomes GONE only after its fade ends, so it leaves the layout without a
			// visible jump.
			toHide.animate().alpha(0.0f).setDuration(250).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					toHide.setVisibility(View.GONE);
				}
			});
		}
	}


	/**
	 * called to update the Views after a data set has been refreshed.
	 */
	@Override
	public void onRefreshResult(DataSet<?> dataSet, DataSetListener.RefreshResult result) {
		// Calls after detach are logged and dropped. A failure from either data set clears the
		// status by passing null and hides both spinners.
		if (getActivity() == null) {
			logger.debug("onRefreshResult({}) called after onDetach. ignored", dataSet);
		} else if (result == DataSetListener.RefreshResult.FAILURE) {
			refreshDashboard(null);
			hideProgress();
		} else if (dataSet == dataSource) {
			refreshDashboard(dataSource.getData());
			// Re-applying the persisted flag recomputes the closed Y, which depends on mainView's
			// bottom.
			setDrawerOpen(isDrawerOpen()); // move mode matrix dialog when hub pops up or goes away
		}	else if (dataSet == setupMonitor && modeStateManager.isActivityState()) {
			Event currentEvent = eventLog.getCurrentEvent();
			String title = currentEvent != null? currentEvent.getTitle() : null;
			modeText.setText(title);
		}
	}

	public void bindDashboardState() {
		// Each UI property comes from the StatusManager's current state; with no state, nothing
		// below changes.
		currentMode = dataSource.getMode();

		DashboardState dashState;

		if (modeStateManager.getCurrentState() != null) {
			dashState = modeStateManager.getCurrentState();

			//center button needs a special case
			setIconIfChanged(middleButton,lastMiddleIcon,dashState.getEmblemIcon());
			// A colour of 0 means no tint, so any earlier filter is cleared.
			if (dashState.getIconColor() != 0) {
				tinter.tintImage(middleButton, tinter.getColor(dashState.getIconColor()));
			} else {
				middleButton.setColorFilter(null);
			}

			// The three mode buttons are enabled or disabled together.
			offModeButton.setEnabled(dashState.isControlEnabled());
			awayModeButton.setEnabled(dashState.isControlEnabled());
			homeModeButton.setEnabled(dashState.isControlEnabled());

			// Buttons are retinted only when their colour differs from the last bind; the first
			// bind retints any colour other than 0.
			if (lastOffIcon != dashState.getPrimaryColor()) {
				tintIcon(offModeButton, dashState.getPrimaryColor());
			}
			if (lastAwayIcon != dashState.getSecondaryColor()) {
				tintIcon(awayModeButton,  dashState.getSecondaryColor());
			}
			if (lastHomeIcon != dashState.getTertiaryColor()) {
				tintIcon(homeModeButton, dashState.getTertiaryColor());
			}

			setIconIfChanged(modeImage,lastModeImage, dashState.getBarIcon());

			if (dashState.getBarColor() != 0) {
				tinter.tintImage(modeImage, tinter.getColor(dashState.getBarColor()));
			} else {
				modeImage.setColorFilter(null);
			}

			// Gets the previous label resource, because lastModeTextRes is updated only further
			// down; updateModeText uses it to decide whether to overwrite the activity-state text.
			updateModeText(lastModeTextRes);

			modeText.setTextColor(tinter.getColor(dashState.getTextColor()));


			// Transitional states show the spinners, which also blocks requestMode until they are
			// hidden.
			if (dashState.isTransitional()) {
				showProgress();
			} else {
				hideProgress();
			}

			// These records are written last so each comparison above sees the previous bind's
			// values.
			lastOffIcon = dashState.getPrimaryColor();
			lastAwayIcon = dashState.getSecondaryColor();
			lastHomeIcon = dashState.getTertiaryColor();
			lastModeTextRes = dashState.getLabelRes();
			lastMiddleIcon = dashState.getEmblemIcon();
			lastModeImage = dashState.getBarIcon();

		}
	}

	private void setIconIfChanged(ImageView icon, int lastIcon, int newIcon){
		if (lastIcon != newIcon) {
			icon.setImageResource(newIcon);
		}
	}

	private void updateModeText(int lastString){
		// Outside the activity state the label is always set from the state's resource.
		if (!modeStateManager.isActivityState()) {
			String state = getString(modeStateManager.getCurrentState().getLabelRes());
			modeText.setText(state);
		} else {
			// In the activity state, the text is only replaced when the previous bind had a
			// resource. Otherwise the event title written by onRefreshResult is kept.
			if (lastString != 0) {
				if (modeStateManager.getCurrentState().getLabelRes() == 0) {
					modeText.setText(null);
				} else {
					modeText.setText(modeStateManager.getCurrentState().getLabelRes());
				}
			}
		}
	}

	private void tintIcon(ImageView icon, int color){
		// The drawable is loaded from the tag's resource id, tinted and set; nothing happens when
		// the tag holds no id.
		WeakReference<Drawable> iconRef = new WeakReference<>(getTagDrawable(icon));
		if (iconRef.get() != null) {
			tinter.tintDrawable(iconRef.get(), tinter.getColor(color));
			icon.setImageDrawable(iconRef.get());
		}
	}

	/**
	 * Attempts to retrieve a drawable by dynamically inflating a resource.
	 *
	 * @param v The view whose tag holds the drawable resource id.
	 * @return The drawable.
	 */
	private Drawable getTagDrawable(ImageView v) {
		// Returns null unless the tag is an Integer, which onCreateView sets on the three mode
		// buttons and the drawer button.
		return v != null && v.getTag() instanceof Integer
				? new WeakReference<>(ContextCompat.getDrawable(getActivity(), (int) v.getTag())).get() : null;
	}

	/**
	 * Animates to the open position 0 or the closed Y and persists the choice, so isDrawerOpen
	 * answers from the stored flag, not from the view's position.
	 */
	private void setDrawerOpen(boolean open) {
		SharedPreferences.Editor editor = preferences.edit();
		float drawerY = open ? 0 : mainView.getBottom() - bottomBarOffset;
		animateDrawerTo(mainView, drawerY);
		editor.putBoolean(getString(R.string.pref_key_dashboard_mode_selector_state), open);
		editor.apply();
	}

	private boolean isDrawerOpen() {
		// With no stored value the drawer counts as open.
		return preferences.getBoolean(getString(R.string.pref_key_dashboard_mode_selector_state), true);
	}

	private String getModeTitle(PiperConstants.Modes mode) {
		// Null or unlisted modes give an empty string, which is then used as the mode name in the
		// no-rules message.
		if (mode == null) {
			return "";
		}
		int resId = 0;
		switch (mode) {
			case off: resId = R.string.dashboard_mode_off_label; break;
			case stay: resId = R.string.dashboard_mode_stay_label; break;
			case away: resId = R.string.dashboard_mode_away_label; break;
		}
		return  resId == 0? "" : getString(resId);
	}

	private String getModeLabel(PiperConstants.Modes mode, boolean isTitle) {
		// isTitle picks the mode's name for a dialog title; false picks the action label offered
		// as a row. Null or unlisted modes give an empty string.
		if (mode == null) {
			return "";
		}
		int resId = 0;
		switch (mode) {
			case off: resId = isTitle? R.string.dashboard_mode_off_label : R.string.app_disarm_action; break;
			case stay: resId = isTitle? R.string.dashboard_mode_stay_label : R.string.app_arm_stay_action; break;
			case away: resId = isTitle? R.string.dashboard_mode_away_label : R.string.app_arm_away_action; break;
		}
		return  resId == 0? "" : getString(resId);
	}

	private boolean isProgressShowing() {
		// The dashboard spinner's visibility serves as the in-flight flag for requestMode.
		return dashboardProgress.getVisibility() == View.VISIBLE;
	}

    public void showProgress() {
	    // The bar's status spinner replaces the status frame only while the collapsed mode image
	    // is showing.
	    middleButton.setVisibility(View.GONE);
	    dashboardProgress.setVisibility(View.VISIBLE);
        if (modeImage.getVisibility() == View.VISIBLE) {
            statusInfoFrame.setVisibility(View.GONE);
            statusProgress.setVisibility(View.VISIBLE);
        }
    }

    public void hideProgress() {
        // Hides both spinners whichever were shown, and fades the centre button back in.
        dashboardProgress.setVisibility(View.GONE);
        statusProgress.setVisibility(View.GONE);
	    fadeInView(middleButton, true);
        statusInfoFrame.setVisibility(View.VISIBLE);
    }

    public void showStatusInfo() {
        // Used while dragging, so the bar shows status rather than a spinner.
        statusInfoFrame.setVisibility(View.VISIBLE);
        statusProgress.setVisibility(View.GONE);
    }

    public void requestMode(final PiperConstants.Modes mode) {
		// While a spinner shows, whether for a pending request or a transitional state, the call
		// is ignored. Example: a second ring tap before the first reply is dropped.
		if (!isProgressShowing()) {
	        showProgress();
	        sendModeChange(mode);
		}
    }

    public void sendModeChange(final PiperConstants.Modes modes) {
        // Both callbacks post to the Handler and hide the spinner first, which reopens
        // requestMode.
        DeviceApiRequest r = apiClient.setMode(modes, new DeviceApiRequest.Callbacks() {
	        @Override public void onSuccess(final DeviceResponse response) {
		        handler.post(new Runnable() {
			        @Override public void run() {
                        hideProgress();
                        // The response goes to the alarm data set before the result and mode are
                        // read from it below.
                        dataSource.onSuccess(response);
				        if (response.isOk()) {
					        DeviceStatus2 ds = dataSource.getData();
					        handleModeChangeResult(modes, ds.getModeChangeResult());
					        currentMode = dataSource.getMode();
                            refreshDashboard(ds);
                        } else {
                            logger.error("changeModesOnPiper: !res.isOK");
					        reportGenericError();
                        }
			        }
		        });
	        }

            @Override public void onError(Exception e) {
	            handler.post(new Runnable() {
		            @Override public void run() {
                        hideProgress();
				        reportGenericError();
		            }
	            });
	        }
        });
        r.execute();
    }

	/** update UI with error messages when there is a problem changing modes */
	private void handleModeChangeResult(final PiperConstants.Modes modes, int modeChangeResult) {
		// mode change requires a prerequisite rules be configured
		if (modeChangeResult !=0) {
			// 0 needs nothing; -1 offers to open the rules screen for the requested mode; -2
			// reports a generic error; any other non-zero value is ignored.
			if (modeChangeResult == -1) {
				hideProgress();
				showNoRulesDialog(modes);
			} else if (modeChangeResult == -2) {
				logger.error("checkModeChangeResult: result=-2");
				reportGenericError();
			}
		}
	}

	private void reportGenericError() {
		logger.debug("reportGenericError");
		Toaster toaster = new Toaster(getActivity());
		toaster.showToast(R.string.app_an_error_occurred_message);
	}



	private void showNoRulesDialog(final PiperConstants.Modes modes) {
        // Shown only while both this fragment and its activity are resumed; otherwise the offer is
        // dropped. The host must implement RuleSetListener or the cast in the yes handler throws.
        if (isResumed()) {
            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
		            switch (which) {
			            case DialogInterface.BUTTON_POSITIVE: {
				            // switch to rules menu and expect modes to be set
				            if (getServices() != null) {
					            // The pending token carries the requested mode's key for the rules
					            // screen.
					            getServices().setPendingToken(RulesFragment.modeToKey(modes));
				            }
				            ((RuleSetListener) getActivity()).onRuleSetSelected(RulesFragment.CANONICAL_NAME);
				            break;
			            }
		            }
                }
            };
	        String modeTitle = getModeTitle(modes);

	        if (getPiperActivity() != null && getPiperActivity().isActivityResumed()) {
		        new AlertDialog.Builder(getActivity())
			        .setTitle(R.string.dashboard_no_rules_for_mode_title)
			        .setMessage(getString(R.string.dashboard_no_rules_for_mode_message, modeTitle))
			        .setPositiveButton(R.string.app_yes_action, clickListener)
			        .setNegativeButton(R.string.app_no_action, null)
			        .show();
	        }
        }
    }

    public void refreshDashboard(DeviceStatus2 deviceStatus) {
        if (getActivity() == null) {
            logger.debug("refreshDashboard called after onDetach. ignored");
        } else {
            // A null status, as sent after a failed refresh, is passed to the StatusManager
            // unchanged.
            StatusManager.getInstance().setMode(deviceStatus);
        }
    }

	@Override
	public void onDestroy(){
		super.onDestroy();
		// Drawables are released and the buttons hidden before their references are cleared; each
		// is null-checked because the view may never have been created.
		if(middleButton != null ){
			middleButton.setImageDrawable(null);
			middleButton.setVisibility(View.GONE);
		}
		if(awayModeButton != null){
			awayModeButton.setImageDrawable(null);
			awayModeButton.setVisibility(View.GONE);
		}
		if(homeModeButton != null){
			homeModeButton.setImageDrawable(null);
			homeModeButton.setVisibility(View.GONE);
		}
		if(offModeButton != null){
			offModeButton.setImageDrawable(null);
			offModeButton.setVisibility(View.GONE);
		}
		middleButton = null;
		awayModeButton = null;
		homeModeButton = null;
		offModeButton = null;
	}

	@Override
	public void onSetupInProgress(@NonNull List<String> completedSteps, @NonNull String currentStep) {
		logger.debug("Progress {} , {} in modeselectorfragment", !completedSteps.isEmpty(), !currentStep.isEmpty());
		StatusManager smanager = StatusManager.getInstance();
		// A non-empty current step marks setup as in progress. An empty one resets to blank only
		// when setup is the current state, leaving other states alone.
		if (!currentStep.isEmpty()) {
			smanager.setState(new SetupInProgressState());
		} else if (smanager.isSetupInProgress()) {
			smanager.setState(new BlankState());
		}
	}

	@Override
	public void onSetupFailed(@NonNull List<String> completedSteps, @NonNull final String currentStep) {
		logger.debug("Failed {} , {} in modeselectorfragment", !completedSteps.isEmpty(), !currentStep.isEmpty());
		// The failed state is applied through the Handler and only when a step is named; an empty
		// step changes nothing.
		handler.post(new Runnable() {
			@Override public void run() {
				StatusManager smanager = StatusManager.getInstance();
				if (!currentStep.isEmpty()) {
					smanager.setState(new SetupFailedState());
				}
			}
		});

	}

	/**
	 * The host activity gets true when a drag passes the touch slop and false on every finger
	 * lift.
	 */
	public interface DrawerStateListener {
		public void onDrawerToggled(boolean isDrawerOpen);
	}

}
