/*
 * Collects an email and password, validates them locally, and sends a login request through the
 * controller's API requests. Responses arrive on CloudApiRequest callbacks that post back through
 * the activity's Handler. handleResponse either shows a server-supplied dialog first or goes
 * straight to handleLoginResult. Success notifies the session observer and finishes with
 * RESULT_OK, while failures restore the form via showProgress(false) and show a toast or a
 * connection dialog. showProgress swaps the form for the status view, so any new path that ends a
 * request must call it with false or finish the activity.
 */
package com.evvovio.piper.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.evvovio.piper.R;
import com.evvovio.piper.api.ApiResponse;
import com.evvovio.piper.api.CloudApiRequest;
import com.evvovio.piper.util.Toaster;

import java.util.Locale;

public class LoginActivity extends BaseActivity {

    /**
     * Created with the activity and used to run API callback results through its looper, so view
     * updates happen on the thread that built the activity.
     */
    private final Handler handler = new Handler();
    private View loginStatus;
    private View loginForm;

    private TextView loginStatusMessage;
    private EditText emailField;
    private EditText passwordField;

    /**
     * Holds the value captured at the last attemptLogin, stored lowercased.
     */
    private String email;
    private String password;

    private String emailPattern;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        emailPattern = "^[a-zA-Z0-9_\\.\\+\\'\\-]+@[a-zA-Z0-9\\.\\-]+\\.[a-zA-Z]+$";

        // Pre-fills the field from the caller's EXTRA_EMAIL; a missing extra gives null, which
        // setText shows as an empty field.
        email = getIntent().getStringExtra("EXTRA_EMAIL");
        emailField = (EditText) findViewById(R.id.email);
        emailField.setText(email);
        emailField.requestFocus();

        passwordField = (EditText) findViewById(R.id.password);
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Submits on the layout's custom login action id, on IME_NULL (Enter on a hardware
                // keyboard) or on Done; returning true consumes the event.
                if (id == R.id.login || id == EditorInfo.IME_NULL || id == EditorInfo.IME_ACTION_DONE) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        loginForm = findViewById(R.id.login_form);
        loginStatus = findViewById(R.id.login_status);
        loginStatusMessage = (TextView) findViewById(R.id.login_status_message);

        findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        findViewById(R.id.forgot_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri.Builder builder = new Uri.Builder()
                        .scheme("https").authority(getPiperController().getForgotPasswordUrl()).path("/forgot_ms");
                Intent intent = new Intent(Intent.ACTION_VIEW, builder.build());
                startActivity(intent);
            }
        });
    }

    /**
     * Checks both fields and either marks a failing field or starts the login request; nothing is
     * sent if any check fails.
     */
    public void attemptLogin() {
        // Reset errors.
        emailField.setError(null);
        passwordField.setError(null);

        // Store values at the time of the login attempt.
        email = emailField.getText().toString().toLowerCase(Locale.US);
        password = passwordField.getText().toString();

        View focusView = null;
        boolean cancel = false;

        // Check for a valid password.
        if (TextUtils.isEmpty(password)) {
            passwordField.setError(getString(R.string.app_x_is_required_message,
                    getString(R.string.account_password_prompt)));
            focusView = passwordField;
            cancel = true;
        } else if (password.length() < 4) {
            new Toaster(LoginActivity.this).setGravity(Gravity.CENTER).showToast(R.string.account_bad_credentials_message);
            focusView = passwordField;
            cancel = true;
        }

        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            emailField.setError(getString(R.string.app_x_is_required_message,
                    getString(R.string.account_email_prompt)));
            focusView = emailField;
            cancel = true;
        } else if (!email.matches(emailPattern)) {
            emailField.setError(getString(R.string.account_invalid_email_message));
            focusView = emailField;
            cancel = true;
        }

        // Every branch that sets cancel also sets focusView, so it is not null here.
        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.
            loginStatusMessage.setText(R.string.account_signing_in_message);
            // The progress view replaces the form before the request starts; the callbacks below
            // reverse this on failure.
            showProgress(true);

            getPiperController().getApiRequests().login(email, password, callbacks).execute();
        }
    }

    /**
     * Callbacks for the user login request.
     */
    private CloudApiRequest.Callbacks callbacks = new CloudApiRequest.Callbacks() {
        @Override
        public void onSuccess(final ApiResponse response) {
            // Both callbacks post their work to handler rather than touching views directly, so
            // the response is handled on the handler's thread whatever thread the request calls
            // back on.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    handleResponse(response);
                }
            });
        }
        @Override
        public void onError(Exception exception) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Transport errors restore the form and show a generic dialog; rejected
                    // credentials instead arrive through onSuccess as a non-ok response.
                    showProgress(false);
                    showConnectionError();
                }
            });
        }
    };

    /**
     * RESULT_OK makes MainActivity open the console for its request code 1; loginStatus is used
     * only for its window token when hiding the keyboard.
     */
    private void finishWithResult() {
        setResult(RESULT_OK);
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(loginStatus.getWindowToken(), 0);
        finish();
    }

    private void handleResponse(ApiResponse resp) {
        String dialogMsg = resp.getString("dialog_message");
        // A present dialog_message defers the login outcome until the user presses a dialog
        // button; without one the result is applied at once.
        if (dialogMsg != null) {
            showResponseDialog(resp);
        } else {
            handleLoginResult(resp);
        }
    }

    private void showResponseDialog(final ApiResponse apiResponse) {

        InputMethodManager imm = (InputMethodManager) LoginActivity.this.getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(loginStatus.getWindowToken(), 0);

        final String message = apiResponse.getString("dialog_message");
        final String url = apiResponse.getString("dialog_url");

        AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
        builder.setMessage(message).setCancelable(false);

        // With dialog_url both buttons continue the login and Yes also opens the URL first;
        // without it there is a single OK button. setCancelable(false) means back cannot dismiss
        // the dialog, so handleLoginResult is reached only through a button.
        if (url != null) {
            builder.setNegativeButton(R.string.app_no_action, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    handleLoginResult(apiResponse);
                }
            });
            builder.setPositiveButton(R.string.app_yes_action, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    LoginActivity.this.startActivity(intent);
                    handleLoginResult(apiResponse);
                }
            });
        } else {
            builder.setPositiveButton(R.string.app_ok_action, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    handleLoginResult(apiResponse);
                }
            });
        }

        // resumed comes from BaseActivity; the dialog is shown only while it is set.
        if (resumed) {
            builder.show();
        }
    }

    private void handleLoginResult(ApiResponse resp) {
        // onLoggedIn runs before finishWithResult, so it happens ahead of the caller receiving
        // RESULT_OK.
        if (resp.isOk()) {
            getPiperController().getSessionObserver().onLoggedIn();
            finishWithResult();
        } else {
            showLoginError();
        }
    }

    /**
     * Restores the form, shows the bad-credentials toast and puts focus and the keyboard on the
     * password field, leaving the typed email in place.
     */
    private void showLoginError() {
        showProgress(false);
        new Toaster(LoginActivity.this).setGravity(Gravity.CENTER).showToast(R.string.account_bad_credentials_message);
        passwordField.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(passwordField, 0);
    }

    /**
     * Shows the progress UI and hides the login form.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Both views are made visible before fading so the outgoing one stays on screen until
            // its alpha reaches 0; each end listener then applies the final visibility.
            loginStatus.setVisibility(View.VISIBLE);
            loginStatus.animate()
                    .setDuration(shortAnimTime)
                    .alpha(
                            show ? 1 : 0)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            loginStatus.setVisibility(show ? View.VISIBLE
                                    : View.GONE);
                        }
                    });

            loginForm.setVisibility(View.VISIBLE);
            loginForm.animate()
                    .setDuration(shortAnimTime)
                    .alpha(
                            show ? 0 : 1)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            loginForm.setVisibility(show ? View.GONE
                                    : View.VISIBLE);
                        }
                    });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            loginStatus.setVisibility(show ? View.VISIBLE : View.GONE);
            // Without animation the swap is immediate, with the same final visibilities as the
            // animated branch.
            loginForm.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home button is consumed even when canGoBack returns false, in which case
                // nothing happens.
                if (canGoBack()) {
                    onBackPressed();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void showConnectionError() {
        // Shown only while resumed; back or a tap outside dismisses it and leaves the restored
        // form in place.
        if (resumed) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.app_an_error_occurred_title)
                    .setMessage(R.string.app_problem_contacting_pipers_servers_messasge)
                    .setCancelable(true)
                    .show()
                    .setCanceledOnTouchOutside(true);
        }
    }
}
