/*
 * Decides where the user goes at launch: on resume it runs the EULA check, then continueStartup
 * handles a piper deep link, an explicit login request or a stored session, ending in
 * ConsoleActivity, LoginActivity or the welcome layout. Child activities report back through
 * onActivityResult with request codes 1 (login), 2 (create account) and 3 (EULA). Failed or absent
 * sessions post showLayoutRunnable, whose positionViews measures the views and plays a one-time
 * intro animation. The started flag keeps the start-up sequence from repeating, and onPause
 * cancels pending layout work, the EULA request and any error dialog.
 */
package com.evvovio.piper.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

import com.evvovio.piper.R;
import com.evvovio.piper.api.ApiResponse;
import com.evvovio.piper.api.CloudApiRequest;
import com.evvovio.piper.model.HtmlNotice;
import com.evvovio.piper.logging.CrashReporter;
import com.evvovio.piper.util.DisplayUtils;
import com.evvovio.piper.util.EulaUtility;
import com.elnotra.piper.common.api.ApiClient;
import com.elnotra.piper.dashboard.mode.StatusManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainActivity extends PiperBaseActivity {
	private static final Logger logger = LoggerFactory.getLogger(MainActivity.class);

	private EulaUtility eulaUtility;
	/**
	 * Set once animateIn runs; later posts of showLayoutRunnable then return early, so margins and
	 * animation are applied only once.
	 */
	private boolean animationStarted;

	/**
	 * Set by continueStartup so onResume does not repeat the EULA check after returning from a
	 * child activity.
	 */
	private boolean started = false;
	/**
	 * The EULA error dialog; non-null while one is showing, which stops onError from stacking a
	 * second one.
	 */
	private AlertDialog errorDialog2;

	private Runnable showLayoutRunnable = new Runnable() {
		@Override
		public void run() {
			positionViews();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		((TextView)findViewById(R.id.version_text)).setText(getVersionName());

        // Lays content out behind the status and navigation bars; positionViews compensates by
        // adding the status-bar height and subtracting the navigation-bar height.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

		eulaUtility = new EulaUtility(this, getPiperController().getApiRequests());
		StatusManager.getInstance().reset();
	}

	private void checkEula() {
		// A false return means no request was made, so start-up continues at once; otherwise
		// eulaCallbacks resumes the flow.
		if (!eulaUtility.requestEulaIfNeeded(eulaCallbacks)) {
			continueStartup();
		}
	}

	private void continueStartup() {

		// Set first so the onResume that follows any child activity started below skips the EULA
		// step.
		started = true;

		// Let the user resolve any Google Play Services problem.
		if (com.urbanairship.google.PlayServicesUtils.isGooglePlayStoreAvailable(this)) {
			com.urbanairship.google.PlayServicesUtils.handleAnyPlayServicesError(this);
		}

		// A handled deep link takes precedence; EXTRA_START_LOGIN_ACTIVITY is checked only when
		// handleDeepLink returns false.
		if (!handleDeepLink(getIntent().getData())) {
			if (getIntent().getBooleanExtra("EXTRA_START_LOGIN_ACTIVITY", false)) {
				openLoginActivity();
			}
			else if (isLoggedIn()) {
				// Proceed to the Dashboard and validate the user's session.
				String cloudServer = getPiperController().getNxtUrl();
				// With a cloud address, the stored session counts as valid only if token
				// authentication succeeds.
				if (cloudServer != null && !cloudServer.isEmpty()) {

					getPiperController().getSecureCloud().authenticate(new ApiClient.TokenCallback() {
						@Override
						public void onFinished(Exception exception, ApiClient.TokenPair tokens) {
							// If we can obtain valid tokens, the user's session is valid.
							if (exception == null) {
								openConsole();
							} else {
								handler.post(showLayoutRunnable);
							}
						}
					}, true);
				} else { // Otherwise the user will need to log in again.
					// Without an address the condition is reported to CrashReporter as a non-fatal
					// exception and the session is checked with validateSession instead; only an
					// ok response opens the console.
					String msg = "App does not have a proper cloud service address";
					CrashReporter.log(Log.VERBOSE, "Main Activity", msg);
					CrashReporter.logException(new IllegalArgumentException(msg));
					getPiperController().getApiRequests()
							.validateSession(new CloudApiRequest.Callbacks() {
									 @Override
									 public void onSuccess(ApiResponse response) {
										 if (response.isOk()) {
											 openConsole();
										 } else {
											 // If the auth result is not positive, the user's session is invalid.
											 handler.post(showLayoutRunnable);
										 }
									 }

									 @Override
									 public void onError(Exception e) {
										 handler.post(showLayoutRunnable);
									 }
								 }
							)
							.execute();
				}
			}
			else {
				handler.post(showLayoutRunnable);
			}
		}
	}

	/**
	 * Returns the installed versionName, or "" if the package lookup fails.
	 */
	private String getVersionName() {
		String versionName = "";
		try {
			PackageManager manager = getPackageManager();
			PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
			versionName = info.versionName;
		} catch (PackageManager.NameNotFoundException ignored) {
		}
		return versionName;
	}

	private boolean handleDeepLink(Uri uri) {
		boolean uriHandled = false;

		if (uri != null && "piper".equals(uri.getScheme())) {
			if ("dashboard".equals(uri.getAuthority())) {
				if (!isLoggedIn()) {
					return uriHandled;
				}

				openConsole();
			} else if ("login".equals(uri.getAuthority())) {

				openLoginActivity();

			} else {

				openLoginActivity();
			}

			uriHandled = true;
		}

		return uriHandled;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!started) {
			// Runs on every resume until continueStartup sets started, so a EULA check cancelled
			// by onPause is retried on the next resume.
			checkEula();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pending layout work and the EULA request are dropped while paused; errorDialog2 is
		// cleared so onError can show a fresh dialog later.
		handler.removeCallbacks(showLayoutRunnable);
		eulaUtility.cancel();

		if (errorDialog2 != null && errorDialog2.isShowing()) {
	        errorDialog2.dismiss();
		}
		errorDialog2 = null;
	}

	public void onClickCreateAccount(View view) {

		Intent intent = new Intent(this, CreateAccountActivity.class);
		// Request code 2 shares the login result handling in onActivityResult.
		startActivityForResult(intent, 2);
	}

	public void onClickSignIn(View view) {

		openLoginActivity();
	}

	private void openLoginActivity() {

		// Clear the auth tokens in case they're invalid somehow - this will force the user to login.

        getPiperController().getSecureCloud().clearTokens();

		Intent intent = new Intent(this, LoginActivity.class);

		// An empty email extra makes LoginActivity start with a blank field.
		intent.putExtra("EXTRA_EMAIL", "");
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// Codes 1 and 2 open the console on RESULT_OK and otherwise show the welcome layout; code
		// 3 is the EULA result, where RESULT_OK resumes start-up and anything else finishes this
		// activity.
		switch (requestCode) {

			case 2:
			case 1:

				if (resultCode == RESULT_OK) {

					openConsole();
				} else {

					handler.post(showLayoutRunnable);
				}
				break;
				case 3:
				if (resultCode == RESULT_OK) {
					continueStartup();
				}
				else {
					finish();
				}
		}
	}

	/**
	 * Used for all showLayoutRunnable posts, including those from API callbacks, and for removing
	 * them in onPause.
	 */
	private Handler handler = new Handler();

	protected void openConsole()
	{
		Intent intent = new Intent(this, ConsoleActivity.class);
		startActivity(intent);

		// Finishing removes this screen from the back stack, so back from the console does not
		// return here.
		finish();
	}

	protected boolean isLoggedIn() {
		// Based on stored credentials only; continueStartup checks them with the server before
		// opening the console.
		return getPiperController().hasStoredCredentials();
	}

	protected void positionViews() {
		if (animationStarted) {
			return;
		}

		final View formContainer = findViewById(R.id.form_container);
		final View imgBgWelcome = findViewById(R.id.img_bg_welcome);
		final View bottomLayout = findViewById(R.id.bottom_layout);
		final View imgPoweredBy = findViewById(R.id.img_powered_by_icontrol);

		int btnFormHeight = formContainer.getMeasuredHeight();
		int imgHeight = imgBgWelcome.getMeasuredHeight();
		int imgIconHeight = imgPoweredBy.getHeight();

		int availableHeight = DisplayUtils.getScreenHeight(this);
		int statusHeight = DisplayUtils.getStatusBarHeight(getResources());

		logger.debug("imgHeight={}, btnFormHeight={}", imgHeight, btnFormHeight);

		// A zero height means layout has not happened yet, so the runnable reposts itself and
		// retries on a later pass until all three are measured.
		if (btnFormHeight == 0 || imgHeight == 0 || imgIconHeight == 0) {
			// The views may not be measured yet; try again in a bit
			handler.post(showLayoutRunnable);
			return;
		}

		int bottomMargin = getResources().getDimensionPixelOffset(R.dimen.main_activity_margin_bottom);
		int littleMargin = getResources().getDimensionPixelOffset(R.dimen.small_padding);

		// Calculate vertical bias, measured from the top of the image.
		int space = availableHeight - (statusHeight + imgHeight + btnFormHeight +
		imgIconHeight + littleMargin);
		// Example: screen 1920, status 60, image 600, form 400, icon 100 and small margin 20 give
		// space 740 and biasMargin 246 after integer division, splitting the leftover height into
		// thirds.
		int biasMargin = space / 3;

		// Set the top margin for the form
		ViewGroup.MarginLayoutParams lp =
				(ViewGroup.MarginLayoutParams)formContainer.getLayoutParams();
		// With those numbers the form's top margin is 60 + 246 + 600 + 246 = 1152, one bias margin
		// below where the image ends up.
		lp.topMargin = statusHeight + biasMargin + imgHeight + biasMargin;
		formContainer.setLayoutParams(lp);

		logger.debug("lp.topMargin={}", lp.topMargin);

		// Moves the image from its laid-out top to statusHeight + biasMargin; if its top is 0 the
		// example gives 306 pixels down.
		int translationY = statusHeight + biasMargin - imgBgWelcome.getTop();
		logger.debug("translationY={}", translationY);

		// Shifts the bottom layout by its margin minus the navigation-bar height and small
		// padding; a zero result skips that animation in animateIn.
		float bottomTranslation = bottomMargin - DisplayUtils.getNavigationBarHeight(this) - littleMargin;

		animateIn(formContainer, imgBgWelcome, translationY, bottomLayout, bottomTranslation);
	}

	private void animateIn(final View btnFormView, final View imgBgView, final float translationY, final View bottomLayout, final float bottomTranslation) {
		int animTime = getResources().getInteger(android.R.integer.config_mediumAnimTime);
		// The form fade and bottom slide use half the medium duration, for example 200 ms when it
		// is 400 ms.
		int shortAnim = animTime/2;

		// The form starts transparent but visible so the alpha animation can reveal it.
		btnFormView.setAlpha(0.0F);
		btnFormView.setVisibility(View.VISIBLE);

		// Slide the image view to the middle.
		ObjectAnimator imgAnim = ObjectAnimator.ofFloat(imgBgView, "translationY", 0f, translationY).setDuration(animTime);

		ObjectAnimator formAnim = ObjectAnimator.ofFloat(btnFormView, "alpha", 0f, 1f).setDuration(shortAnim);

		AnimatorSet set = new AnimatorSet();
		set.setInterpolator(new AccelerateDecelerateInterpolator());
		set.play(imgAnim).with(formAnim);

		if (bottomLayout != null && bottomTranslation != 0) {
			ObjectAnimator bottomAnim = ObjectAnimator.ofFloat(bottomLayout, "translationY", 0f, bottomTranslation).setDuration(shortAnim);
			set.play(bottomAnim);
		}

		// Delayed fade in on Sign in button...
		set.play(formAnim).after(shortAnim);
		// The preceding after(shortAnim) delays the form fade by half the duration, so it begins
		// while the image is still sliding.
		set.start();

		// Set right after start so later showLayoutRunnable posts cannot start a second animation.
		animationStarted = true;
	}

	private EulaUtility.EulaRequestCallbacks eulaCallbacks = new EulaUtility.EulaRequestCallbacks() {
		@Override
		public void onEulaText(HtmlNotice notice) {
			// A null HTML text means there is nothing to show; the app version is saved and
			// start-up continues without EulaActivity.
			if (notice.getHtmlText() != null) {
				Intent intent = new Intent(MainActivity.this, EulaActivity.class);
				intent.putExtra(EulaActivity.extraEulaText, notice.getHtmlText());
				intent.putExtra(EulaActivity.extraEulaVersion, notice.getVersion());
				// The user's answer comes back as request code 3 in onActivityResult.
				startActivityForResult(intent, 3);
			} else {
				// No EULA to show, so record the current app version.
				logger.info("eula not displayed for app version {}", eulaUtility.getCurrentAppVersion());
				eulaUtility.saveAppVersion();
				continueStartup();
			}
		}

		@Override
		public void onError(Exception e) {
			// Shown only while resumed and when no error dialog exists; Retry clears the field and
			// checks again, while cancelling finishes the activity.
			if (resumed && errorDialog2 == null) {
				errorDialog2 = new AlertDialog.Builder(MainActivity.this)
						.setMessage(R.string.app_problem_contacting_pipers_servers_messasge)
						.setNeutralButton(R.string.app_retry_action, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								errorDialog2 = null;
								checkEula();
							}
						})
						.setCancelable(true)
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								errorDialog2 = null;
								finish();
							}
						})
						.show();
			}
		}
	};
}
