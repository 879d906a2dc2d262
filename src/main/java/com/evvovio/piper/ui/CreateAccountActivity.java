/*
 * Validates a sign-up form, creates the account through the cloud API and, once that succeeds,
 * signs in with the same e-mail and password. Both requests report through callbacks that post
 * their handling to the main thread via handler. A successful sign-in notifies the session
 * observer, sets RESULT_OK and finishes. A failure in either step hides the progress view,
 * re-enables the button and shows a toast.
 */
package com.evvovio.piper.ui;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.evvovio.piper.R;
import com.evvovio.piper.api.ApiResponse;
import com.evvovio.piper.api.CloudApiRequest;
import com.evvovio.piper.util.Toaster;

import java.util.Locale;

/**
 * Creates a cloud account from a name, an e-mail and a password, then signs in with them. Started
 * by MainActivity for a result; RESULT_OK means the user is signed in.
 */
public class CreateAccountActivity extends BaseActivity {

    /**
     * Created with the activity on the main thread, so it posts to that thread's looper; the API
     * callbacks use it before touching views.
     */
    private final Handler handler = new Handler();
    private EditText nameField;
    private EditText emailField;
    private EditText passwordField;
    private View createButton;
    private View progress;

    /**
     * Saved by createAccount and read again by the login step after creation succeeds, so the
     * sign-in uses exactly the values submitted.
     */
    private String email;
    private String password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_account);
        setTitle(R.string.create_account_title);

        nameField = (EditText) findViewById(R.id.name);
        emailField = (EditText) findViewById(R.id.email);
        passwordField = (EditText) findViewById(R.id.password);
        progress = findViewById(R.id.progress);
        createButton = findViewById(R.id.create_account_button);
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createAccount();
            }
        });
    }

    /**
     * The same checks as sign-in: a well-formed e-mail and a password of at least 4 characters,
     * plus a name.
     */
    private void createAccount() {
        String name = nameField.getText().toString().trim();
        // The e-mail is trimmed and lower-cased; the password is taken as typed, spaces included.
        email = emailField.getText().toString().trim().toLowerCase(Locale.US);
        password = passwordField.getText().toString();

        // Checks stop at the first failure, and only that field gets an error message and the
        // focus.
        if (TextUtils.isEmpty(name)) {
            nameField.setError(getString(R.string.account_please_enter_a_name_message));
            nameField.requestFocus();
        } else if (!email.matches("^[a-zA-Z0-9_\\.\\+\\'\\-]+@[a-zA-Z0-9\\.\\-]+\\.[a-zA-Z]+$")) {
            emailField.setError(getString(R.string.account_invalid_email_message));
            emailField.requestFocus();
        } else if (password.length() < 4) {
            passwordField.setError(getString(R.string.account_password_strength_too_short_error));
            passwordField.requestFocus();
        } else {
            // The button stays disabled while the requests run, so the form cannot be sent twice.
            showProgress(true);
            getPiperController().getApiRequests().createAccount(name, email, password, createCallbacks).execute();
        }
    }

    private final CloudApiRequest.Callbacks createCallbacks = new CloudApiRequest.Callbacks() {
        @Override
        public void onSuccess(final ApiResponse response) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (response.isOk()) {
                        // Only a confirmed creation leads on to sign-in; the progress view stays
                        // shown across both requests.
                        getPiperController().getApiRequests().login(email, password, loginCallbacks).execute();
                    } else {
                        showError(response.getResultMessage());
                    }
                }
            });
        }

        @Override
        public void onError(Exception exception) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showError(null);
                }
            });
        }
    };

    private final CloudApiRequest.Callbacks loginCallbacks = new CloudApiRequest.Callbacks() {
        @Override
        public void onSuccess(final ApiResponse response) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (response.isOk()) {
                        // The session is told of the sign-in before the result is set and the
                        // screen finishes.
                        getPiperController().getSessionObserver().onLoggedIn();
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        showError(response.getResultMessage());
                    }
                }
            });
        }

        @Override
        public void onError(Exception exception) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showError(null);
                }
            });
        }
    };

    private void showError(String message) {
        showProgress(false);
        // Without a server message, as after a network exception, a generic
        // problem-contacting-servers toast is shown; otherwise the message is inserted into the
        // failure text.
        if (TextUtils.isEmpty(message)) {
            new Toaster(this).showToast(R.string.app_problem_contacting_pipers_servers_messasge);
        } else {
            new Toaster(this).showFormattedToast(R.string.create_account_failed_x_message, message);
        }
    }

    private void showProgress(boolean show) {
        progress.setVisibility(show ? View.VISIBLE : View.GONE);
        createButton.setEnabled(!show);
    }
}
