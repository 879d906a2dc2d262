/*
 * Contract between ActionRequiredActivity and a setup step. Each event the activity receives is
 * handed to the strategy, which returns SetupActions to execute, or null for none. isSatisfied is
 * the condition the step exists to reach.
 */
package com.elnotra.piper.setup;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

public interface SetupStrategy {

  int getLayoutId();

  boolean isSatisfied();

  @Nullable
  SetupStrategy.SetupAction[] getDialogResultActions(int titleResId, int button);

  @Nullable
  SetupStrategy.SetupAction[] getResumeActions();

  @Nullable
  SetupAction[] getPermissionActions(int requestCode,
                                     @NonNull String[] permissions,
                                     @NonNull int[] grantResults);

  @Nullable
  SetupAction[] getClickActions(View v);

  @Nullable
  SetupAction[] getActivityResultActions(int requestCode, int resultCode, @Nullable Intent data);

  boolean startIfRequired(@NonNull Activity activity, int requestCode);

  /**
   * One deferred step, run against the hosting activity.
   */
  interface SetupAction {

    void execute(Activity activity);
  }
}
