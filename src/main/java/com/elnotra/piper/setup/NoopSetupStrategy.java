/*
 * Fallback strategy for unknown ids and pre-M devices. It reports itself satisfied, never launches
 * the activity, and returns null for every action query, so ActionRequiredActivity runs no actions
 * for any callback.
 */
package com.elnotra.piper.setup;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

class NoopSetupStrategy implements SetupStrategy {

  @Override
  public boolean startIfRequired(@NonNull Activity activity, int requestCode) {

    return false;
  }

  @Override
  public boolean isSatisfied() {

    return true;
  }

  @Override
  @Nullable
  public SetupAction[] getDialogResultActions(int titleResId, int button) {

    return null;
  }

  @Override
  @Nullable
  public SetupAction[] getResumeActions() {

    return null;
  }

  @Override
  @Nullable
  public SetupAction[] getPermissionActions(int requestCode,
                                            @NonNull String[] permissions,
                                            @NonNull int[] grantResults) {

    return null;
  }

  @Override
  @Nullable
  public SetupAction[] getActivityResultActions(int requestCode,
                                                int resultCode,
                                                @Nullable Intent data) {

    return null;
  }

  @Override
  @Nullable
  public SetupAction[] getClickActions(View v) {

    return null;
  }

  @Override
  public int getLayoutId() {

    return 0;
  }
}
