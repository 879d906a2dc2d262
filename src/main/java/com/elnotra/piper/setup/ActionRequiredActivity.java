/*
 * Hosts one setup step. The strategy id in the launching intent picks a SetupStrategy. That
 * strategy supplies the layout and turns each event (resume, button click, dialog answer,
 * permission result, activity result) into an array of SetupActions, which runActions executes
 * against this activity. The strategy is built once in onCreate and kept for the activity's life,
 * so every later callback asks that same instance. Back and the up arrow never finish directly;
 * they open a confirm-cancel dialog whose answer comes back through onButtonClicked.
 */
package com.elnotra.piper.setup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;

import com.evvovio.piper.R;
import com.evvovio.piper.ui.PiperBaseActivity;
import com.evvovio.piper.ui.fragments.MessageDialogFragment;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActionRequiredActivity extends PiperBaseActivity implements View.OnClickListener,
    MessageDialogFragment.MessageDialogFragmentClickListener {

  /**
   * Key built from the canonical class name so it is unlikely to clash with other extras in the
   * intent.
   */
  public static final String EXTRA_STRATEGY_ID = ActionRequiredActivity.class.getCanonicalName()
                                                 + ".EXTRA_STRATEGY_ID";
  private static final Logger log = LoggerFactory.getLogger(ActionRequiredActivity.class);
  private SetupStrategy strategy;

  @NonNull
  public static Intent createIntent(Context context, int strategyId) {

    Intent intent = new Intent(context, ActionRequiredActivity.class);
    intent.putExtra(EXTRA_STRATEGY_ID, strategyId);

    return intent;
  }

  /**
   * Maps an id to a strategy: 1 builds WriteSettingsStep and 2 builds LocationPermissionStrategy,
   * but only on API 23 (M) and later. Any other id, or any id on older releases, falls back to
   * NoopSetupStrategy, so the result is never null.
   */
  @NonNull
  public static SetupStrategy createStrategy(@NonNull Context context, int strategyId) {

    SetupStrategy strategy = null;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

      switch (strategyId) {

        case 1:

          strategy = new WriteSettingsStep(
              new WriteSettingsStep.SettingsWriteChecker(context));
          break;

        case 2:

          strategy = new LocationPermissionStrategy(
              new LocationPermissionStrategy.LocationStatus(context));

          break;
      }
    }

    if (strategy == null) {

      strategy = new NoopSetupStrategy();
    }

    return strategy;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    // Must run before setContentView, because the strategy chooses the layout; that layout is
    // expected to contain button1, which the next lines look up.
    strategy = getStrategy(getIntent());

    setContentView(strategy.getLayoutId());
    findViewById(R.id.button1).setOnClickListener(this);
    ActionBar actionBar = getSupportActionBar();

    if (actionBar != null) {

      actionBar.setDisplayHomeAsUpEnabled(true);
    }
  }

  private SetupStrategy getStrategy(Intent intent) {

    // A missing extra reads as 0, which createStrategy turns into the no-op strategy.
    int strategyId = intent.getIntExtra(EXTRA_STRATEGY_ID, 0);

    return createStrategy(this, strategyId);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;

    if (item.getItemId() == android.R.id.home) {

      onBackPressed();
      handled = true;
    }
    else {

      handled = super.onOptionsItemSelected(item);
    }

    return handled;
  }


  @Override
  public void onBackPressed() {

    // Shows the confirm-cancel dialog instead of finishing. Only a positive answer to it finishes
    // the activity, with RESULT_CANCELED, through BaseSetupStrategy.getDialogResultActions.
    new BaseSetupStrategy.ConfirmCancelAction().execute(this);
  }

  /**
   * Receives answers from MessageDialogFragment dialogs; the dialog's title resource id tells the
   * strategy which prompt was answered.
   */
  @Override
  public void onButtonClicked(int titleResId, int buttonClicked) {

    runActions(strategy.getDialogResultActions(titleResId, buttonClicked));
  }

  /**
   * A null array and null entries are both skipped, so strategies can return null for nothing to
   * do or leave unused slots empty; actions run in array order.
   */
  private void runActions(@Nullable SetupStrategy.SetupAction[] actions) {

    if (actions != null) {

      for (SetupStrategy.SetupAction action : actions) {

        if (action != null) {

          log.debug("Executing {}", action.getClass().getName());
          action.execute(this);
        }
      }
    }
  }

  @Override
  protected void onResume() {

    super.onResume();

    // Runs on every resume, including the return from a settings screen or permission dialog, so
    // the strategy can re-check its condition. BaseSetupStrategy finishes with RESULT_OK here once
    // the condition is satisfied.
    runActions(strategy.getResumeActions());
  }

  @Override
  public void onClick(View v) {

    runActions(strategy.getClickActions(v));
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         @NonNull String[] permissions,
                                         @NonNull int[] grantResults) {

    log.debug("RC={}, PERM={}, GRANT={}",
        requestCode, Arrays.asList(permissions), Arrays.asList(grantResults));

    runActions(strategy.getPermissionActions(requestCode, permissions, grantResults));
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    super.onActivityResult(requestCode, resultCode, data);
    log.debug("onActivityResult: requestCode={}, resultCode={}", requestCode, resultCode);
    runActions(strategy.getActivityResultActions(requestCode, resultCode, data));
  }

  /**
   * Replaces whatever message dialog is showing with the one built by its DialogSpec; the activity
   * passed in must be a FragmentActivity.
   */
  static class ShowDialogAction implements SetupStrategy.SetupAction {

    DialogSpec dialogSpec;

    public ShowDialogAction(DialogSpec dialogSpec) {

      this.dialogSpec = dialogSpec;
    }

    @Override
    public void execute(Activity activity) {

      FragmentActivity fragmentActivity = (FragmentActivity) activity;
      FragmentManager manager = fragmentActivity.getSupportFragmentManager();

      // Dismissing earlier dialogs keeps a single prompt on screen, and dismissAllowingStateLoss
      // lets this run even after the activity state has been saved.
      if (manager.getFragments() != null) {

        for (Fragment fragment : manager.getFragments()) {

          if (fragment instanceof MessageDialogFragment) {

            ((MessageDialogFragment) fragment).dismissAllowingStateLoss();
          }
        }
      }

      MessageDialogFragment fragment = dialogSpec.createDialog();
      fragment.show(manager, dialogSpec.getTag());
    }
  }

  /**
   * Supplies the dialog to show and the fragment tag it is shown under.
   */
  public interface DialogSpec {

    String getTag();

    MessageDialogFragment createDialog();
  }
}
