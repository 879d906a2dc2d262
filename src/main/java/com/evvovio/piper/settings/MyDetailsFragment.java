/*
 * Shows the user's account details as preferences, sends edits to the cloud and keeps the name
 * from being cleared. Phone number, name, email and language are bound to one
 * CloudPreferenceBinder whose request provider asks the session for an account request, with this
 * fragment as callbacks. Either reply invalidates the cached user so it is reloaded. A
 * shared-preference listener, registered only between onResume and onPause, reverts an empty name
 * and shows a dialog that reopens the name editor. The window is marked secure, and the
 * delete-account entry is removed or made to show an information dialog, depending on a build
 * flag.
 */
package com.evvovio.piper.settings;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.WindowManager;

import com.evvovio.piper.R;
import com.evvovio.piper.api.ApiResponse;
import com.evvovio.piper.api.CloudApiRequest;
import com.evvovio.piper.api.JSONRequest;
import com.evvovio.piper.api.RequestProvider;

/**
 * Manages user profile details.
 *
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MyDetailsFragment extends PiperPreferenceFragment
	implements SharedPreferences.OnSharedPreferenceChangeListener, CloudApiRequest.Callbacks {

	private SharedPreferences prefs;
	private CloudPreferenceBinder accountRequestHandler;

    /**
     * Name editor, and the last non-empty name seen, used to revert an emptied name.
     */
    EditTextPreference nameField;
    String currentName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		enableSecureWindow();

		getActivity().setTitle(R.string.settings_my_details_title);
		addPreferencesFromResource(R.xml.pref_my_details);

        this.nameField = (EditTextPreference) findPreferenceByKey(R.string.pref_key_full_name);
        this.currentName = nameField.getText();


		RequestProvider provider = new RequestProvider() {
			@Override
			public JSONRequest createRequest() {
				// Yields null when there is no session manager, for example once the fragment is
				// detached.
				return (getAppSessionManager() != null) ? getAppSessionManager().getApiRequests().accountRequest(MyDetailsFragment.this) :  null;
			}
		};
		this.accountRequestHandler = new CloudPreferenceBinder(provider);

		// If the build doesn't support account deletion, don't show the preference, otherwise override
		// the click handler.
		Preference delete = findPreferenceByKey(R.string.account_delete_account_title);
		if (!getResources().getBoolean(R.bool.capability_delete_account)) {
			getPreferenceScreen().removePreference(delete);
		} else {
			delete.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// The dialog only informs; the OK button has no listener and just dismisses
					// it.
					new AlertDialog.Builder(getActivity())
							.setTitle(R.string.account_delete_account_title)
							.setMessage(R.string.account_delete_account_message)
							.setCancelable(true)
							.setPositiveButton(R.string.app_ok_action, null)
							.show();
					return true;
				}
			});
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		this.prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		this.prefs.registerOnSharedPreferenceChangeListener(this);

        // Phone, name and language are each bound twice, once with a field name and once without.
        this.bindPreference(this.accountRequestHandler, R.string.pref_key_phone_number, "phone_number");
        this.bindPreference(this.accountRequestHandler, R.string.pref_key_phone_number);
        this.bindPreference(this.accountRequestHandler, R.string.pref_key_full_name, "name");
        this.bindPreference(this.accountRequestHandler, R.string.pref_key_full_name);
        this.bindPreference(this.accountRequestHandler, R.string.pref_key_email);
        this.bindPreference(this.accountRequestHandler, R.string.pref_key_user_language);
        this.bindPreference(this.accountRequestHandler, R.string.pref_key_user_language, "language");
	}


	@Override
	public void onPause() {
		super.onPause();
		// Clearing prefs means the listener stays off until the next onResume registers it again.
		this.prefs.unregisterOnSharedPreferenceChangeListener(this);
		this.prefs = null;
	}

	@Override
	public void onSuccess(ApiResponse response) {
        // Success and failure both invalidate the cached user, so the profile is reloaded from the
        // server either way.
        refreshAccount();
	}

	@Override
	public void onError(Exception exception) {
        refreshAccount();
	}

    private void refreshAccount() {
        // Invalidate the cached user so it is reloaded.
        if (getAppSessionManager() != null) {
            getAppSessionManager().invalidateUser();
        }
    }


	private void enableSecureWindow() {
		// Prevent screenshots of this screen.
		getActivity().getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_SECURE,
				WindowManager.LayoutParams.FLAG_SECURE);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // The name shouldn't be empty.
        if (key.equals(getString(R.string.pref_key_full_name))) {
            String newName = sharedPreferences.getString(key, "");
            if (newName.isEmpty()) {
                // Revert to previous value.
                nameField.setText(this.currentName);
                nameField.setSummary(this.currentName);
                showMessageDialog(R.string.account_name_too_short_title, R.string.account_please_enter_a_name_message);
            } else {
                this.currentName = newName;
            }
        }

	}

    private void showMessageDialog(int title, int message) {
        new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(R.string.app_ok_action, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Open the name (at this order position) so the user can correct it
                        int orderPos = nameField.getOrder();
                        // Passes the name preference's order as the list position, which relies on
                        // that order matching its place on the screen.
                        getPreferenceScreen().onItemClick(null, null, orderPos, 0L);
                    }
                })
                .show();
    }

}
