/*
 * Changes the signed-in user's password. It first checks the form locally, then runs three cloud
 * requests in order: a login with the current password, a password update, and a login with the
 * new password. The first two responses are posted to the handler, so their view work and the next
 * request run on the main thread. pendingRequest holds the running request, so onPause can cancel
 * it and drop queued runnables. A strength meter follows each edit of the new password, and its
 * current message doubles as the error text for weak passwords. Success saves the updated profile
 * and closes the activity.
 */
package com.evvovio.piper.settings;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.evvovio.piper.R;
import com.evvovio.piper.api.ApiResponse;
import com.evvovio.piper.api.CloudApiRequest;
import com.evvovio.piper.api.CloudApiService;
import com.evvovio.piper.model.UserProfile;
import com.evvovio.piper.ui.PiperBaseActivity;
import com.evvovio.piper.ui.fragments.MessageDialogFragment;
import com.elnotra.piper.common.ui.PasswordStrengthLayout;
import com.elnotra.piper.util.PasswordStrengthChecker;

public class ChangePasswordActivity extends PiperBaseActivity implements TextWatcher, MessageDialogFragment.MessageDialogFragmentClickListener {

    // ------- [ FIELDS ] --------------------------------------------------------------------

    private final Handler handler = new Handler();
    private CloudApiService cloudApi;
    /**
     * The request currently running in the chain; onPause cancels it.
     */
    private CloudApiRequest pendingRequest;

    private EditText currentPasswordField;
    private EditText newPasswordField;
    private EditText confirmPasswordField;
    private PasswordStrengthLayout strengthLayout;
    private TextView statusMessage;

    private View mainForm;
    private View statusContainer;

    /**
     * Captured at submit time, and the callbacks use newPassword rather than the field, so edits
     * made during the requests do not change what is sent.
     */
    private String newPassword;
    private String confirmPassword;
    private String currentPassword;

    private CloudApiRequest.Callbacks verifyCallbacks = new CloudApiRequest.Callbacks() {
        @Override
        public void onSuccess(final ApiResponse response) {

            pendingRequest = null;

            // Handled through the handler so that view changes and the next request start on the
            // main thread, and so onPause can drop the work if it is still queued.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // A non-OK answer to the check login is reported as a wrong current password
                    // on that field, and the form is shown again.
                    if (response.isOk()) {
                        pendingRequest = cloudApi.updateUserPassword(newPassword, changeCallbacks);
                        pendingRequest.execute();
                    } else {
                        showProgress(false);
                        currentPasswordField.setError(getString(R.string.account_current_password_mismatch_message));
                    }
                }
            });
        }

        @Override
        public void onError(Exception ex) {
            pendingRequest = null;

            handler.post(new Runnable() {
                @Override
                public void run() {
                        showProgress(false);
                        showConnectionError();
                }
            });
        }
    };

    private CloudApiRequest.Callbacks changeCallbacks = new CloudApiRequest.Callbacks() {

        @Override
        public void onSuccess(final ApiResponse response) {

            pendingRequest = null;

            handler.post(new Runnable() {
                @Override
                public void run() {

                    if (response.isOk()) {

                        // The response fills the locally stored profile. The stored credentials
                        // are then cleared before the login with the new password, and the profile
                        // is saved only after that login succeeds.
                        final UserProfile userProfile = getPiperController().loadUser();
                        response.handleObject(userProfile);

                        getPiperController().getCredentialStore().clear();

                        pendingRequest = cloudApi.login(userProfile.getEmail(), newPassword, new CloudApiRequest.Callbacks() {
                            @Override
                            public void onSuccess(ApiResponse response) {

                                pendingRequest = null;
                                getPiperController().saveUser(userProfile);
                                finish();
                            }

                            @Override
                            public void onError(Exception ex) {
                                showProgress(false);
                                showServerError();
                            }
                        });

                        pendingRequest.execute();

                    } else {
                        showProgress(false);
                        showServerError();
                    }
                }
            });
        }

        @Override
        public void onError(Exception ex) {

            pendingRequest = null;

            handler.post(new Runnable() {
                @Override
                public void run() {
                    showProgress(false);
                    showConnectionError();
                }
            });
        }
    };

    // ------- [ OVERRIDES ] -----------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getDeviceState();

        setContentView(R.layout.activity_password_change);

        cloudApi = getPiperController().getApiRequests();

        strengthLayout = (PasswordStrengthLayout) findViewById(R.id.password_strength);

        currentPasswordField = (EditText) findViewById(R.id.password);

        newPasswordField = (EditText) findViewById(R.id.new_password);
        newPasswordField.addTextChangedListener(this);
        newPasswordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // Runs on focus loss only. The error is cleared, then set again with the meter's
                // current message if the text fails the strength check.
                if (!hasFocus) {
                    newPasswordField.setError(null);

                    if (!PasswordStrengthChecker.isAcceptablePassword(newPasswordField.getText().toString())) {
                        newPasswordField.setError(strengthLayout.getState().getMessage());
                    }
                }

            }
        });

        // Runs after the watcher is attached, so the strength meter is evaluated once for empty
        // text before any typing.
        newPasswordField.setText("");

        confirmPasswordField = (EditText) findViewById(R.id.new_password_confirm);

        confirmPasswordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Checks the confirm field on every keystroke, not only on focus loss.
                validateConfirmPassword();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        confirmPasswordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                boolean handled = false;

                // The Enter key (IME_NULL), the Done action and the custom submit action all
                // submit the form. Other actions are left to the system.
                switch (actionId) {

                    case R.id.submit:
                    case EditorInfo.IME_NULL:
                    case EditorInfo.IME_ACTION_DONE: {

                        attemptPasswordChange();
                        handled = true;
                        break;
                    }

                    default:
                        break;
                }


                return handled;
            }
        });

        confirmPasswordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {

                    confirmPasswordField.setError(null);

                    boolean acceptable = PasswordStrengthChecker.isAcceptablePassword(newPasswordField.getText().toString());

                    // A mismatch takes precedence over weakness, so only one error shows on the
                    // confirm field.
                    if (!newPasswordField.getText().toString().equals(confirmPasswordField.getText().toString())) {
                        confirmPasswordField.setError(getString(R.string.account_passwords_dont_match_message));

                    } else if (!acceptable) {
                        confirmPasswordField.setError(strengthLayout.getState().getMessage());
                    }
                }
            }
        });

        mainForm = findViewById(R.id.main_form);
        statusContainer = findViewById(R.id.status_container);
        statusMessage = (TextView) findViewById(R.id.status_message);
        
        View button = findViewById(R.id.submit_button);
        
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptPasswordChange();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cancelling the running request and removing queued runnables keeps responses from
        // updating a paused screen; the user has to submit again.
        if (pendingRequest != null) {
            pendingRequest.cancel();
            pendingRequest = null;
        }

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Validates all fields and, if they pass, starts the request chain.
     */
    public void attemptPasswordChange() {

        boolean cancel = false;
        View focusView = null;

        currentPasswordField.setError(null);
        newPasswordField.setError(null);
        confirmPasswordField.setError(null);

        currentPassword = currentPasswordField.getText().toString();
        newPassword = newPasswordField.getText().toString();
        confirmPassword = confirmPasswordField.getText().toString();

        boolean acceptablePassword = PasswordStrengthChecker.isAcceptablePassword(newPassword);

        // Checks run from the bottom field up, and each failure overwrites focusView, so focus
        // lands on the topmost bad field. Example: an empty current password plus a mismatched
        // confirm ends with focus on the current password field.
        if (!newPassword.equals(confirmPassword)) {
            confirmPasswordField.setError(getString(R.string.account_passwords_dont_match_message));
            focusView = confirmPasswordField;
            cancel = true;
        } else if (!acceptablePassword) {
            confirmPasswordField.setError(strengthLayout.getState().getMessage());
            cancel = true;
        }

        if (!acceptablePassword) {
            newPasswordField.setError(strengthLayout.getState().getMessage());
            focusView = newPasswordField;
            cancel = true;
        }

        if (TextUtils.isEmpty(currentPassword)) {
            currentPasswordField.setError(getString(R.string.app_x_is_required_message, getString(R.string.account_current_password_prompt)));
            focusView = currentPasswordField;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else {

            statusMessage.setText(R.string.app_saving_);
            showProgress(true);

            // The current password is checked by logging in with the stored user's email and the
            // typed password; verifyCallbacks handles the answer.
            String email = getPiperController().loadUser().getEmail();
            pendingRequest = cloudApi.login(email, currentPassword, verifyCallbacks);

            // no unauthorized handling for the current password check
            pendingRequest.setUnauthorizedListener(null);
            pendingRequest.execute();
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {

        // On HONEYCOMB_MR2 and later the two views cross-fade. Both are made visible first so the
        // fade can be seen, and the end listeners apply the final visibility.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            statusContainer.setVisibility(View.VISIBLE);
            statusContainer.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationEnd(Animator animation) {
                    statusContainer.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });

            mainForm.setVisibility(View.VISIBLE);
            mainForm.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {

                    mainForm.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show and hide the relevant UI components.
            statusContainer.setVisibility(show ? View.VISIBLE : View.GONE);
            mainForm.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    private void showConnectionError() {
        // resumed comes from the base class. While the activity is not resumed, the dialog is
        // skipped and only the restored form remains.
        if (resumed) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.app_an_error_occurred_title)
                    .setMessage(R.string.app_problem_contacting_pipers_servers_messasge)
                    .setCancelable(true)
                    .show()
                    .setCanceledOnTouchOutside(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {

            case android.R.id.home:
                this.onBackPressed();
                handled = true;

                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    private void showServerError() {
        if (resumed) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.app_an_error_occurred_title)
                    .setMessage(R.string.app_server_error_other_message)
                    .setCancelable(true)
                    .show()
                    .setCanceledOnTouchOutside(true);
        }
    }

    // ------- [ Piper Overrides ] -----------------------------------------------------------------

    @Override
    public void onButtonClicked(int buttonId, int requestCode) {
        // Noop
    }

    // ------- [ TextWatcher Overrides ] -----------------------------------------------------------------

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Attached to the new password field only. Each edit re-evaluates strength, and the stored
        // state supplies the error messages used by the other checks.
        strengthLayout.setState(PasswordStrengthChecker.evaluateStrength(s));
        strengthLayout.updateState();
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    public void validateConfirmPassword() {

        // An empty confirm field is left alone. This method only sets errors; clearing happens on
        // focus loss or on submit.
        if (confirmPasswordField.getText().length() != 0) {
            if (!confirmPasswordField.getText().toString().equals(newPasswordField.getText().toString())) {
                confirmPasswordField.setError(getString(R.string.account_passwords_dont_match_message));
            } else if (!PasswordStrengthChecker.isAcceptablePassword(newPasswordField.getText())) {
                confirmPasswordField.setError(strengthLayout.getState().getMessage());
            }
        }
    }

}
