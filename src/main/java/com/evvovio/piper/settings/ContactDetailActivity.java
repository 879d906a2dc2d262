package com.evvovio.piper.settings;

import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;

import com.evvovio.piper.R;
import com.evvovio.piper.ui.PiperBaseActivity;

/**
 * Activity to view contact detail.
 */
public class ContactDetailActivity extends PiperBaseActivity
        implements ContactDetailFragment.ContactDetailFragmentListener {

    /**
     * Unused within this class; fragments are looked up by ContactDetailFragment.FRAGMENT_TAG
     * instead.
     */
    public static final String fragmentTag = ContactDetailActivity.class.getCanonicalName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before any content is set, so the contact details never appear in screenshots or
        // the recents preview.
        preventScreenCapture();
        getDeviceState();

        setContentView(R.layout.activity_single_fragment_container);
        enableHomeUp();

        // On recreation the fragment manager restores the existing fragment, so adding again would
        // stack a duplicate.
        if (savedInstanceState == null) {
            // A missing extra gives contact id 0, the same value callers pass when opening from a
            // picked contact or when adding a new one.
            int contactId = getIntent().getIntExtra("CONTACT_ID", 0);
            Uri contactUri = getIntent().getData();
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, ContactDetailFragment.newInstance(contactId, contactUri),
                            ContactDetailFragment.FRAGMENT_TAG)
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            // Routed through onBackPressed so the Up button gets the same unsaved-changes handling
            // as the Back key.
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
     * Handle back requests intelligently, letting fragment decide whether to ask for confirm on
     * discard or not.
     */
    @Override
    public void onBackPressed() {
        ContactDetailFragment fragment = (ContactDetailFragment)
                getSupportFragmentManager().findFragmentByTag(ContactDetailFragment.FRAGMENT_TAG);
        // With unsaved edits, the fragment handles the request and the activity stays open. Only
        // without edits, or without the fragment, does normal back navigation run.
        if (fragment != null && fragment.hasChanges()) {
            fragment.discardChanges();
        }
        else {
            super.onBackPressed();
        }
    }

    /**
     * Finish activity and return to calling activity.
     */
    @Override
    public void onContactDetailDone() {
        // The contact was saved or deleted, so this screen is done.
        finish();
    }

    /**
     * Finish activity and return to calling activity.
     */
    @Override
    public void onContactDetailCancel() {
        finish();
    }

}
