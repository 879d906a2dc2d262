/*
 * Setup step that is satisfied only when the app holds fine-location permission and a GPS or
 * network location provider is on. On each unmet resume it can show an explanation dialog.
 * Pressing OK asks Play services to resolve location settings (request code 64) if location is
 * off; otherwise it requests the permission (request code 128). A settings resolution that returns
 * with location on moves straight to the permission request. A denied permission reveals extra
 * text and a button that opens the app's system settings. The requested flag is the only state
 * kept across these callbacks and decides whether a resume prompts again.
 */
package com.elnotra.piper.setup;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.evvovio.piper.R;
import com.evvovio.piper.ui.fragments.MessageDialogFragment;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import java.lang.ref.WeakReference;

@TargetApi(Build.VERSION_CODES.M)
public class LocationPermissionStrategy extends BaseSetupStrategy implements SetupStrategy {

  private LocationStatus status;
  /**
   * Set when the prompt is shown and cleared when the user picks cancel in it. While it is set and
   * only the permission is missing, resumes do not show the prompt again.
   */
  private boolean requested;

  public LocationPermissionStrategy(LocationStatus status) {

    this.status = status;
  }

  @Override
  public int getStrategyId() {

    return 2;
  }

  @Override
  public int getLayoutId() {

    return R.layout.activity_action_required_location_permission;
  }

  @Override
  public boolean isSatisfied() {

    return hasLocationPermission() && isLocationEnabled();
  }

  @Override
  @Nullable
  public SetupAction[] getExtraResumeActions() {

    SetupAction[] actions = null;

    // Location being off always prompts again, whatever requested says. Example: permission
    // denied, location on, requested true gives false, so nothing runs and the settings button is
    // left to the user; with location off the prompt appears again.
    if ((!hasLocationPermission() && !isRequested()) || (!isLocationEnabled())) {

      requested = true;
      actions = new SetupAction[]{new LocationPromptAction()};
    }

    return actions;
  }


  @Override
  @Nullable
  public SetupAction[] getDialogResultHook(int titleResId, int resultCode) {

    // A single slot; when no branch fills it, the slot stays null and runActions skips it.
    SetupAction[] actions = new SetupAction[1];

    switch (titleResId) {

      case R.string.setup_explain_location_permission: {

        if (resultCode == DialogInterface.BUTTON_POSITIVE) {

          // Location settings are resolved first; the permission is then requested from
          // getActivityResultActions once location is on.
          if (!isLocationEnabled()) {

            actions[0] = new ResolveLocationSettingsAction();
          }
          else if (!hasLocationPermission()) {

            actions[0] = new RequestLocationPermissionAction();
          }
        }
        else if (resultCode == DialogInterface.BUTTON_NEGATIVE) {

          // Clearing requested lets the next resume show the prompt again if the user backs out of
          // cancelling.
          actions[0] = new ConfirmCancelAction();
          requested = false;
        }

        break;
      }

      // The base class handles a positive answer to this dialog before this hook runs. A negative
      // answer re-runs the resume logic, which finishes if satisfied or, with requested now false,
      // shows the prompt again.
      case R.string.setup_confirm_cancel_setup_message: {

        if (resultCode == DialogInterface.BUTTON_NEGATIVE) {

          actions = getResumeActions();
        }

        break;
      }
    }

    return actions;
  }

  @Nullable
  @Override
  public SetupAction[] getPermissionActions(int requestCode,
                                            @NonNull String[] permissions,
                                            @NonNull int[] grantResults) {

    SetupAction[] actions = null;

    switch (requestCode) {

      // Matches the request code used by RequestLocationPermissionAction. An empty result array,
      // which the platform delivers when the request is interrupted, counts as a denial. A grant
      // adds nothing here; the next resume finds the condition met and finishes.
      case 128: {

        if ((grantResults.length == 0)
            || (grantResults[0] == PackageManager.PERMISSION_DENIED)) {

          actions = new SetupAction[]{new ShowButtonsAction()};
        }

        break;
      }
    }

    return actions;
  }

  @Nullable
  @Override
  public SetupAction[] getActivityResultActions(int requestCode,
                                                int resultCode,
                                                @Nullable Intent data) {

    SetupAction[] actions = null;

    switch (requestCode) {

      // Matches the code passed to startResolutionForResult. The resultCode is not consulted, only
      // the live state, so the permission is requested whenever location is now on and the
      // permission is still missing.
      case 64: {

        if (isLocationEnabled() && !hasLocationPermission()) {

          actions = new SetupAction[]{new RequestLocationPermissionAction()};
        }
      }
    }

    return actions;
  }

  @Nullable
  @Override
  public SetupAction[] getClickActions(View v) {

    SetupAction[] actions = null;

    // button1 is the button that ShowButtonsAction makes visible.
    if (v.getId() == R.id.button1) {

      actions = new SetupAction[]{
          new OpenSettingsAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
              .setCategory(Intent.CATEGORY_DEFAULT)};
    }

    return actions;
  }

  protected boolean hasLocationPermission() {

    return status.hasPermission();
  }

  protected boolean isLocationEnabled() {

    return status.isProviderEnabled();
  }


  private boolean isRequested() {

    return requested;
  }

  /**
   * Non-cancelable explanation whose title id getDialogResultHook switches on; its negative button
   * leads to the cancel-setup confirmation.
   */
  static class LocationPromptDialog implements ActionRequiredActivity.DialogSpec {

    @Override
    public MessageDialogFragment createDialog() {

      MessageDialogFragment dialog = MessageDialogFragment.newInstanceWithIds(
          R.string.setup_explain_location_permission, 0,
          R.string.setup_explain_location_permission,
          R.string.app_ok_action, R.string.setup_cancel_setup_action);
      dialog.setCancelable(false);
      return dialog;
    }

    @Override
    public String getTag() {

      return "tag_explain_location_permission";
    }
  }

  static class LocationPromptAction extends ActionRequiredActivity.ShowDialogAction implements
      SetupAction {

    public LocationPromptAction() {

      super(new LocationPromptDialog());
    }
  }

  /**
   * Makes text2 and button1 visible after a denial; a view missing from the layout is skipped.
   */
  static class ShowButtonsAction implements SetupAction {

    @Override
    public void execute(Activity activity) {

      View textView = activity.findViewById(android.support.v4.R.id.text2);

      if (textView != null) {

        textView.setVisibility(View.VISIBLE);
      }

      textView = activity.findViewById(R.id.button1);

      if (textView != null) {

        textView.setVisibility(View.VISIBLE);
      }
    }
  }

  static class RequestLocationPermissionAction implements SetupAction {

    @Override
    public void execute(Activity activity) {

      // Asks for ACCESS_FINE_LOCATION only; the answer arrives in onRequestPermissionsResult with
      // code 128.
      ActivityCompat.requestPermissions(activity,
          new String[]{
              Manifest.permission.ACCESS_FINE_LOCATION
          },
          128);
    }
  }

  /**
   * Asks Play services whether the device settings meet a balanced-power location request. If the
   * user can fix them, it shows the system resolution dialog, whose result returns to
   * onActivityResult with code 64.
   */
  static class ResolveLocationSettingsAction implements SetupAction {

    @Override
    public void execute(Activity activity) {

      // Connected here and disconnected in the callback once the check has answered.
      final com.google.android.gms.common.api.GoogleApiClient apiClient =
          (new com.google.android.gms.common.api.GoogleApiClient.Builder(activity))
              .addApi(com.google.android.gms.location.LocationServices.API).build();
      apiClient.connect();
      final LocationRequest lr = LocationRequest.create();
      lr.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
      // Intervals are in milliseconds: 10 s normal and 5 s fastest. setAlwaysShow marks location
      // as required for the resolution dialog.
      lr.setInterval(10000L);
      lr.setFastestInterval(5000L);
      final com.google.android.gms.location.LocationSettingsRequest.Builder builder =
          (new com.google.android.gms.location.LocationSettingsRequest.Builder()).addLocationRequest(lr).setAlwaysShow(true);
      // Held weakly so the pending callback does not keep a finished activity alive; if the
      // activity is gone, the resolution is skipped.
      final WeakReference<Activity> activityRef = new WeakReference<>(activity);
      com.google.android.gms.location.LocationServices.SettingsApi.checkLocationSettings(apiClient, builder.build()).setResultCallback(
          new ResultCallback<com.google.android.gms.location.LocationSettingsResult>() {
            @Override
            public void onResult(@NonNull com.google.android.gms.location.LocationSettingsResult result) {

              Status status = result.getStatus();
              switch (status.getStatusCode()) {

                // Only RESOLUTION_REQUIRED leads to UI; success and any other status just
                // disconnect. A failure to start the resolution is ignored, leaving the activity
                // on its current screen.
                case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:

                  try {

                    Activity activity = activityRef.get();

                    if (activity != null) {

                      status.startResolutionForResult(activity, 64);
                    }
                  }
                  catch (IntentSender.SendIntentException e) {

                    // do nothing
                  }

                  break;
              }

              apiClient.disconnect();
            }
          }
      );
    }
  }

  /**
   * Live checks against the given context; nothing is cached, so each call reflects the current
   * settings.
   */
  public static class LocationStatus {

    private Context context;

    public LocationStatus(Context context) {

      this.context = context;
    }

    public boolean hasPermission() {

      return (ContextCompat.checkSelfPermission(context,
          Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    @SuppressWarnings("ResourceType")
    public boolean isProviderEnabled() {

      boolean enabled = false;
      // True if either the GPS or the network provider is on. Any exception while querying,
      // including a missing location service, leaves the result false.
      LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
      boolean gps = false;
      boolean network = false;

      try {

        gps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        network = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        enabled = (gps || network);
      }
      catch (Exception e) {

        // do nothing
      }

      return enabled;
    }
  }
}
