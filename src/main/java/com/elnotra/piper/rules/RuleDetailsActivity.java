/*
 * Hosts a RuleEditFragment for the rule id in the intent and saves its edited rule when the user
 * leaves through the close menu item or back. Saving goes straight to sendRuleUpdate, or first
 * through a registered plugin requester whose onResult either sends the update or discards the
 * edits. While a device update is pending, pendingRequest is non-null, the progress overlay shows,
 * the menu is disabled and finish() is held back. An OK answer posts finishAction, which clears
 * the request and closes. A failure shows a dialog that either retries the same request or
 * discards the edits and closes.
 */
package com.elnotra.piper.rules;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.evvovio.piper.AppSessionManager;
import com.evvovio.piper.R;
import com.evvovio.piper.api.DeviceApiRequest;
import com.evvovio.piper.api.DeviceResponse;
import com.evvovio.piper.data.ModesDataSet;
import com.evvovio.piper.model.Rule;
import com.evvovio.piper.ui.fragments.MessageDialogFragment;
import com.elnotra.piper.base.ThemedActivity;
import com.elnotra.piper.plugin.Requester;
import com.elnotra.piper.plugin.base.PluginRegistry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RuleDetailsActivity extends ThemedActivity
        implements DeviceApiRequest.Callbacks, MessageDialogFragment.MessageDialogFragmentClickListener,
        Requester.ResultCallback {
    private static final Logger LOG = LoggerFactory.getLogger(RuleDetailsActivity.class);

    private ModesDataSet rulesDataManager;
    private View progressContainer;
    /**
     * Non-null only while a rule update is in flight; it gates the menu, option handling and
     * finish(). setPendingRequest also updates the progress overlay and menu to match it.
     */
    private DeviceApiRequest pendingRequest;
    /**
     * Created with the activity on the main thread, so anything posted to it runs on the UI thread
     * whatever thread the request answers on.
     */
    private Handler handler = new Handler();
    /**
     * Set just before a request starts, then posted at most once on an OK answer and cleared. A
     * failed answer leaves it set, so an OK answer to a retry still finishes.
     */
    private Runnable pendingSaveAction;
    /**
     * Clears pendingRequest before finishing because finish() does nothing while a request is
     * pending.
     */
    private Runnable finishAction = new Runnable() {
        @Override
        public void run() {
            setPendingRequest(null);
            finish();
        }
    };
    /**
     * Null when no requester is registered for the save key.
     */
    private Requester savePlugin;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Locks portrait only below API 26; from API 26 on, the orientation is left as configured.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) { setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); }

        setupLayout();
        setupPlugins();

        rulesDataManager = (ModesDataSet) getDataSetAt(AppSessionManager.RULES_INDEX);
        // Falls back to 0 when the intent carries no id.
        int ruleId = getIntent().getIntExtra(RuleEditFragment.RULE_ID, 0);

        // Only on first creation. After recreation the fragment manager restores the existing
        // fragment, and adding it again would stack a second one in the container.
        if (savedInstanceState == null) {
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(R.id.container, RuleEditFragment.newInstance(ruleId));
            transaction.commit();
        }

        Rule rule = rulesDataManager.findRule(ruleId);

        // If no rule matches, the title is left unchanged here, and the fragment itself closes the
        // activity.
        if (rule != null) {
            RuleDisplayHelper describer = new RuleDisplayHelper(this);
            setTitle(describer.getDescription(rule));
        }
    }

    private void setupLayout() {
        setContentView(R.layout.activity_fragment_container_with_progress);

        progressContainer = findViewById(R.id.progress_container);
    }

    private void setupPlugins() {
        // When no requester is registered under this key, saving falls straight through to the
        // device update.
        savePlugin = PluginRegistry.getInstance().findRequester("RuleDetailsActivity.ShouldSaveRule");
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.rule_details, menu);
        // All items are enabled or disabled together. setPendingRequest calls
        // invalidateOptionsMenu, so this runs again whenever the pending state changes.
        boolean enabled = pendingRequest == null;
        for (int i = 0, size = menu.size(); i < size; ++i) {
            menu.getItem(i).setEnabled(enabled);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While an update is pending the close item is not acted on, so a second save can't start
        // from the menu.
        if (pendingRequest != null) {
            return super.onOptionsItemSelected(item);
        }
        boolean success;
        switch (item.getItemId()) {
            case R.id.menu_close:
                saveRule();
                success = true;
                break;
            default:
                success = super.onOptionsItemSelected(item);
        }
        return success;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (pendingRequest != null) {
            pendingRequest.cancel();
            setPendingRequest(null);
        }
    }

    private Rule getCurrentRule() {
        Rule rule = null;
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        // The fragment is found by its container id. The result is null if the fragment is missing
        // or failed to load its rule.
        RuleEditFragment ruleFragment = (RuleEditFragment) supportFragmentManager.findFragmentById(R.id.container);
        if (ruleFragment != null) {
            rule = ruleFragment.getRule();
        }
        return rule;
    }

    /**
     * Shared by the close item and back. With a requester, the decision comes back later through
     * onResult; this activity is passed as both the context and the callback.
     */
    private void saveRule() {
        if (savePlugin == null) {
            sendRuleUpdate();
        } else {
            savePlugin.execute(this, this, getCurrentRule());
        }
    }

    @Override
    public void onSuccess(DeviceResponse response) {
        // UI work is posted to the handler because this may run off the UI thread.
        if (response.isOk()) {
            // Posting finishAction also clears pendingRequest, which lets finish() close the
            // activity.
            if (pendingSaveAction != null) {
                handler.post(pendingSaveAction);
                pendingSaveAction = null;
            }
        } else {
            // On a non-OK answer pendingRequest stays set, so the overlay remains and the dialog's
            // retry button can run the same request again.
            LOG.error("Error response for save rule request: {}", response.getResultMessage());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showSaveErrorDialog();
                }
            });
        }
    }

    @Override
    public void onError(Exception e) {
        // Exceptions are handled the same way as a non-OK answer.
        LOG.error("Exception sending save rule request: {}", e.getMessage());
        handler.post(new Runnable() {
            @Override
            public void run() {
                showSaveErrorDialog();
            }
        });
    }

    @Override
    public void onResult(boolean success) {
        // The requester's verdict: true sends the update as if no requester existed, false closes
        // without sending anything.
        if (success) {
            sendRuleUpdate();
        } else {
            discardChanges();
        }
    }

    @Override
    public void onBackPressed() {
        // Intercept back button and treat at same as Close menu option.
        saveRule();
    }

    @Override
    public void finish() {
        // Every close path goes through here. Callers that must close during a request,
        // finishAction and discardChanges, clear pendingRequest first.
        if (pendingRequest == null) {
            super.finish();
        }
    }


    public void sendRuleUpdate() {
        // A second save while one is in flight is ignored.
        if (pendingRequest == null) {

            Rule currentRule = getCurrentRule();

            // Set before the request starts: its answer may arrive on another thread at once.
            pendingSaveAction = finishAction;
            DeviceApiRequest request = rulesDataManager.updateRule(currentRule, this);

            if (currentRule != null) {
                // Recording the request shows the overlay and disables the menu. With a non-null
                // request, the finish() call that follows returns without closing, and
                // finishAction closes the activity later on an OK answer.
                setPendingRequest(request);
                finish();
            } else {
                // With no fragment or no rule to save, the error dialog is shown instead.
                showSaveErrorDialog();
            }
        }
    }

    /**
     * Keeps the progress overlay and the menu's enabled state in step with the pending request.
     */
    private void setPendingRequest(DeviceApiRequest pendingRequest) {
        this.pendingRequest = pendingRequest;
        boolean visible = pendingRequest != null;
        progressContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        invalidateOptionsMenu();
    }

    private void showSaveErrorDialog() {
        FragmentManager manager = getSupportFragmentManager();

        // At most one save-error dialog exists at a time, found by its tag. The dialog is also
        // skipped when the activity isn't resumed.
        if (manager.findFragmentByTag(MessageDialogFragment.CLASS_NAME) == null) {
            if (resumed) {
                // Dialog id 0 is not one of the two ids that onButtonClicked ignores, so this
                // dialog's buttons reach the retry or discard branch.
                DialogFragment fragment = MessageDialogFragment.newInstanceWithIds(0,
                        R.string.rules_save_error_title, R.string.rules_save_error_message,
                        R.string.app_try_again_action, R.string.app_close_action);
                fragment.show(getSupportFragmentManager(), MessageDialogFragment.CLASS_NAME);
            }
        }
    }

    @Override
    public void onButtonClicked(int dialogId, int button) {
        // Dialogs raised by RuleEditFragment use their title string id as the dialog id. They are
        // only notices and need no action here.
        if (dialogId == R.string.rules_siren_muted_title || dialogId == R.string.rules_no_contacts_title) {
            // Nothing to do
        } else {
            switch (button) {
                case DialogInterface.BUTTON_POSITIVE:
                    // Try again: this runs the pending request again rather than cancelling it.
                    cancelPendingRequest();
                    break;
                // Button 0 is handled like the negative close button.
                case 0: // fall through
                case DialogInterface.BUTTON_NEGATIVE:
                    discardChanges();
                    break;
            }
        }
    }

    /**
     * Clears pendingRequest directly so finish() is not held back; the edited copy in the fragment
     * is never sent.
     */
    private void discardChanges() {
        pendingRequest = null;
        finish();
    }

    private void cancelPendingRequest() {
        if (pendingRequest != null) {
            // Reuses the same request object and reattaches this activity as its callbacks, so the
            // answer flows through onSuccess or onError again. With no pending request, nothing
            // happens.
            pendingRequest.resetAborted();
            pendingRequest.setCallbacks(this).execute();
        }
    }
}
