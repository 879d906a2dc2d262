/*
 * Hosts the Trusted Circle screen, where a nested fragment shows the contact list with two add
 * buttons and this activity carries out what they start. The manual add button opens the contact
 * detail activity with id 0 and no URI. The add-from-contacts button checks READ_CONTACTS on
 * Android M and later, requesting it when missing. Once the permission is granted, or below M, the
 * system contact picker starts, and the contact it returns opens in the contact detail activity. A
 * denied request shows a dialog whose positive button opens this app's page in system settings.
 */
package com.evvovio.piper.settings;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.evvovio.piper.AppSessionManager;
import com.evvovio.piper.R;
import com.evvovio.piper.data.TrustedCircleManager;
import com.evvovio.piper.settings.fragments.TrustedCircleListFragment;
import com.evvovio.piper.ui.PiperBaseActivity;
import com.evvovio.piper.ui.fragments.AlarmAwareFragment;
import com.evvovio.piper.ui.fragments.MessageDialogFragment;

/**
 * Activity to view and edit a list of Trusted Circle contacts.
 */
public class ManageTrustedCircleActivity extends PiperBaseActivity
        implements MessageDialogFragment.MessageDialogFragmentClickListener {

    private Uri pendingContactUri = null;
    private TrustedCircleManager trustedCircleStore;

    /**
     * Returns the data set fetched in onCreate, so it is null before then.
     */
    public TrustedCircleManager getTrustedCircleStore() {
        return trustedCircleStore;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preventScreenCapture();
        getDeviceState();

        trustedCircleStore =
                (TrustedCircleManager) getDataSetAt(AppSessionManager.TRUSTED_CIRCLE_INDEX);

        setContentView(R.layout.activity_manage_trusted_circle);
        enableHomeUp();

        // Only on first creation; after recreation the fragment manager restores the fragment.
        if (savedInstanceState == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction()
                    .add(R.id.container, new TrustedCircleFragment(), TrustedCircleFragment.FRAGMENT_TAG)
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                // close if we're at top, else back up a level
                onBackPressed();
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Opens the contact detail screen for the given contact id and contact uri.
     *
     * @param contactId The id of the selected contact.
     */
    public void openContactDetail(int contactId, Uri contactUri) {
        // ContactDetailActivity reads CONTACT_ID back with a default of 0 and takes the URI from
        // the intent's data. Callers here pass 0 with a null URI for a new contact, or 0 with a
        // picked contact's URI.
        Intent intent = new Intent(ManageTrustedCircleActivity.this, ContactDetailActivity.class);
        intent.putExtra("CONTACT_ID", contactId);
        intent.setData(contactUri);
        startActivity(intent);
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        if (pendingContactUri != null) {
            openContactDetail(0, pendingContactUri);
            pendingContactUri = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 is the picker started by pickContact. A cancelled pick or missing data
        // opens nothing.
        if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            openContactDetail(0, data.getData());
        }
    }

    /**
     * Opens the system contact picker to choose an existing contact to add.
     */
    public void pickContact() {
            // ACTION_PICK on the contacts URI returns the chosen contact's URI as the result
            // intent's data.
            Intent getContactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            startActivityForResult(getContactIntent, 1);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            // The nested fragment's private code is readable here because the fragment is a member
            // class of this activity. The permission request was made through the activity, so the
            // result arrives here.
            case TrustedCircleFragment.REQUEST_CODE_PERMISSION_PICK_CONTACT:
                // An empty grantResults means the request was interrupted, which is handled like a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickContact();
                } else {
                    // Permission was denied or request was cancelled
                    if (isActivityResumed()) {
                        // The dialog's positive button is the settings label and its negative is
                        // no; onButtonClicked acts only on the positive one.
                        MessageDialogFragment.newInstanceWithIds(R.string.app_contacts_access_denied_title,
                                R.string.app_contacts_access_denied_title,
                                R.string.app_contacts_access_denied_message,
                                R.string.app_settings_label,
                                R.string.app_no_action)
                                .show(getSupportFragmentManager(), getString(R.string.app_contacts_access_denied_title));
                    }
                }

                break;
        }
    }

    @Override
    public void onButtonClicked (int titleId, int resultCode){
        // Only the access-denied dialog is handled. Its positive button opens this app's details
        // page in system settings, where the permission can be granted by hand.
        if (titleId == R.string.app_contacts_access_denied_title) {
            if (resultCode == DialogInterface.BUTTON_POSITIVE) {
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // The package: scheme with this package name selects this app's page.
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            }
        }
    }

    /**
     * Fragment to display and optionally maintain Trusted Circle contacts.
     */
    public static class TrustedCircleFragment extends AlarmAwareFragment implements View.OnClickListener {

        public static final String FRAGMENT_TAG = TrustedCircleFragment.class.getCanonicalName();

        /**
         * Kept apart from the picker's request code 1, since the two results arrive through
         * different callbacks.
         */
        private static final int REQUEST_CODE_PERMISSION_PICK_CONTACT = 100;

        private View addButton;
        private View addFromContactsButton;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View view = inflater.inflate(R.layout.fragment_trusted_circle_master, container, false);

            addButton = view.findViewById(R.id.add_button);
            addFromContactsButton = view.findViewById(R.id.add_from_contacts_button);

            addButton.setOnClickListener(this);
            addFromContactsButton.setOnClickListener(this);

            // The list child fragment is added only on first creation, and the add buttons start
            // disabled then.
            if (savedInstanceState == null) {
                getChildFragmentManager().beginTransaction()
                        .add(R.id.list_container, new TrustedCircleListFragment())
                        .commit();
                setAddEnabled(false);
            }

            return view;
        }

        @Override
        public void onResume() {
            super.onResume();
        }

        /**
         * Enables or disables the add contact buttons.
         *
         * @param enable True to enable, False to disable.
         */
        public void setAddEnabled(boolean enable) {
            // Both add buttons are always enabled or disabled together.
            addButton.setEnabled(enable);
            addFromContactsButton.setEnabled(enable);
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            super.onCreateOptionsMenu(menu, inflater);
        }

        @Override
        public void onClick(View view) {
            if (view == addButton) {
                // A new contact is opened with id 0 and no URI.
                openContactDetailFor(0, null);
            } else if (view == addFromContactsButton) {
                // Below Android M, permissions are granted at install, so the picker starts
                // directly.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    ((ManageTrustedCircleActivity) getActivity()).pickContact();
                } else {
                    if (ContextCompat.checkSelfPermission(getActivity(),
                            Manifest.permission.READ_CONTACTS)
                            != PackageManager.PERMISSION_GRANTED) {
                        // Permission is not granted
                        ActivityCompat.requestPermissions(getActivity(),
                                new String[]{Manifest.permission.READ_CONTACTS},
                                REQUEST_CODE_PERMISSION_PICK_CONTACT);
                    } else {
                        // Permission has already been granted
                        ((ManageTrustedCircleActivity) getActivity()).pickContact();
                    }
                }
            }
        }

        private void openContactDetailFor(int contactId, Uri contactUri) {
            // Navigate to contact detail
            ((ManageTrustedCircleActivity) getActivity()).openContactDetail(contactId, contactUri);
        }
    }
}
