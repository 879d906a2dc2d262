/*
 * Shared base for concrete setup steps. It launches ActionRequiredActivity when isSatisfied is
 * false, finishes that activity with RESULT_OK on the first resume where the condition holds, and
 * finishes with RESULT_CANCELED when the user confirms cancelling. Subclasses supply the id,
 * layout and condition, and add behaviour through getExtraResumeActions and getDialogResultHook.
 * The final methods make sure the base decision is always taken before the hook runs. The nested
 * actions are building blocks for those hooks.
 */
package com.elnotra.piper.setup;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.evvovio.piper.R;
import com.evvovio.piper.ui.fragments.MessageDialogFragment;

public abstract class BaseSetupStrategy implements SetupStrategy {

  @Override
  public boolean startIfRequired(@NonNull Activity activity, int requestCode) {

    boolean requiredAction = !isSatisfied();

    if (requiredAction) {


      Intent intent = ActionRequiredActivity.createIntent(activity, getStrategyId());
      activity.startActivityForResult(intent, requestCode);
    }

    return requiredAction;
  }

  /**
   * Must match the id that ActionRequiredActivity.createStrategy maps back to this class, or the
   * launched activity builds a different strategy.
   */
  public abstract int getStrategyId();

  @Override
  @Nullable
  public final SetupAction[] getResumeActions() {

    SetupAction[] actions = null;

    if (isSatisfied()) {

      actions = new SetupAction[]{new FinishOkAction()};
    }
    else {

      actions = getExtraResumeActions();
    }

    return actions;
  }

  @Nullable
  protected SetupAction[] getExtraResumeActions() {

    SetupAction[] actions = null;

    return actions;
  }

  @Override
  @Nullable
  public final SetupAction[] getDialogResultActions(int titleResId, int resultCode) {

    SetupAction[] actions = null;

    if ((titleResId == R.string.setup_confirm_cancel_setup_message)
        && (resultCode == DialogInterface.BUTTON_POSITIVE)) {

      actions = new SetupAction[]{new CancelResultAction()};
    }
    else {

      actions = getDialogResultHook(titleResId, resultCode);
    }

    return actions;
  }

  @Nullable
  protected SetupAction[] getDialogResultHook(int titleResId, int resultCode) {

    return null;
  }

  /**
   * By default, permission results trigger nothing.
   */
  @Nullable
  @Override
  public SetupAction[] getPermissionActions(int requestCode,
                                            @NonNull String[] permissions,
                                            @NonNull int[] grantResults) {

    return null;
  }

  @Nullable
  @Override
  public SetupAction[] getActivityResultActions(int requestCode,
                                                int resultCode,
                                                @Nullable Intent data) {

    return null;
  }

  /**
   * Reports success to the caller of startIfRequired.
   */
  public static class FinishOkAction implements SetupAction {



    @Override
    public void execute(Activity activity) {

      activity.setResult(Activity.RESULT_OK);
      activity.finish();
    }
  }

  public static class CancelResultAction implements SetupAction {



    @Override
    public void execute(Activity activity) {

      activity.setResult(Activity.RESULT_CANCELED);
      activity.finish();
    }
  }

  /**
   * Non-cancelable yes/no dialog whose title id is the one getDialogResultActions checks for.
   */
  static class CancelSetupDialog implements ActionRequiredActivity.DialogSpec {

    @Override
    public MessageDialogFragment createDialog() {

      MessageDialogFragment dialog = MessageDialogFragment.newInstanceWithIds(
          R.string.setup_confirm_cancel_setup_message, 0,
          R.string.setup_confirm_cancel_setup_message,
          R.string.app_yes_action, R.string.app_no_action);
      dialog.setCancelable(false);
      return dialog;
    }

    @Override
    public String getTag() {

      return "setup_confirm_cancel_setup";
    }
  }

  static class ConfirmCancelAction extends ActionRequiredActivity.ShowDialogAction implements
      SetupAction {

    public ConfirmCancelAction() {

      super(new CancelSetupDialog());
    }
  }

  /**
   * Opens a system settings screen for this app. The intent carries the action, an optional
   * category and a package URI, for example ACTION_APPLICATION_DETAILS_SETTINGS with data
   * "package:" followed by the activity's package name.
   */
  public static class OpenSettingsAction implements SetupAction {

    public String action;
    public String category;

    public OpenSettingsAction(String action) {

      this.action = action;
    }

    /**
     * Returns this so the call can be chained after the constructor.
     */
    public OpenSettingsAction setCategory(String category) {

      this.category = category;
      return this;
    }

    @Override
    public void execute(Activity activity) {

      Intent intent = new Intent(action);

      if (category != null) {

        intent.addCategory(category);
      }

      String pkg = "package:" + activity.getPackageName();
      intent.setData(Uri.parse(pkg));
      activity.startActivity(intent);
    }
  }
}
