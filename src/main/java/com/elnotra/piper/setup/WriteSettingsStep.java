/*
 * A setup step that is satisfied once the app may modify system settings, as reported by
 * Settings.System.canWrite. Its only click action, on the view with id button1, opens the platform
 * screen that grants this permission. It is marked for API 23 because both the check and the
 * settings action exist from that level.
 */
package com.elnotra.piper.setup;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.view.View;

import com.evvovio.piper.R;

@TargetApi(Build.VERSION_CODES.M)
public class WriteSettingsStep extends BaseSetupStrategy implements SetupStrategy {

    private SettingsWriteChecker checker;

    public WriteSettingsStep(SettingsWriteChecker checker) {
        this.checker = checker;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_action_required_write_settings;
    }

    @Override
    public boolean isSatisfied() {
        return checker.canWrite();
    }


    @Override
    @Nullable
    public SetupAction[] getClickActions(View view) {
        // Any view other than button1 yields null, meaning the click triggers no setup action.
        return view.getId() == R.id.button1 ? new SetupAction[] {
                new OpenSettingsAction(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS)
        } : null;
    }

    @Override
    public int getStrategyId() {
        return 1;
    }

    /**
     * Wraps the static platform permission check behind an instance method that holds the Context
     * it needs.
     */
    public static class SettingsWriteChecker {

        private Context context;

        public SettingsWriteChecker(Context context) {
            this.context = context;
        }

        public boolean canWrite() {
            return Settings.System.canWrite(context);
        }

    }

}
