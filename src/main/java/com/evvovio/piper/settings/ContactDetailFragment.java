/*
 * Reads the contact id and optional picked-contact URI from the arguments, fills the form from the
 * Trusted Circle registry or from the phone's contacts provider, and then watches every field. The
 * changed flag records unsaved edits. Saving, deleting or declining to save clears it before the
 * hosting activity is told through the listener interface, so hasChanges reads false once the host
 * is notified.
 */
package com.evvovio.piper.settings;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.evvovio.piper.AppSessionManager;
import com.evvovio.piper.R;
import com.evvovio.piper.data.TrustedCircleManager;
import com.evvovio.piper.model.Contact;
import com.evvovio.piper.ui.fragments.AlarmAwareFragment;
import com.evvovio.piper.util.PhoneNumberHelper;

/**
 * Shows and edits one Trusted Circle contact: an existing one (by id), a new empty one (id 0), or
 * a new one filled in from a picked phone contact. Saving adds or updates the contact in the
 * cloud; an existing contact can be deleted.
 */
public class ContactDetailFragment extends AlarmAwareFragment implements View.OnClickListener {

    public static final String FRAGMENT_TAG = ContactDetailFragment.class.getCanonicalName();

    /**
     * Zero, or a missing argument, means there is no Trusted Circle contact to edit.
     */
    private static final String ARG_CONTACT_ID = "CONTACT_ID";
    private static final String ARG_CONTACT_URI = "CONTACT_URI";

    public interface ContactDetailFragmentListener {
        /** The contact was saved or deleted. */
        void onContactDetailDone();
        void onContactDetailCancel();
    }

    /**
     * Set from the hosting activity on attach and cleared on detach; every callback checks it for
     * null because dialogs can outlive the attachment.
     */
    private ContactDetailFragmentListener listener;
    private TrustedCircleManager repository;
    /**
     * The registry's contact being edited, or null when adding a new one.
     */
    private Contact contact;

    private EditText nameEdit;
    private EditText emailEdit;
    private EditText phoneEdit;
    private CheckBox sendEmailCheck;
    private CheckBox sendSmsCheck;
    private CheckBox sendCallCheck;

    /**
     * True once the user edits any field, or from the start for a picked phone contact.
     */
    private boolean changed;

    /**
     * Passing 0 with a null URI opens an empty form for a new contact.
     */
    public static ContactDetailFragment newInstance(int contactId, Uri contactUri) {
        ContactDetailFragment f = new ContactDetailFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_CONTACT_ID, contactId);
        args.putParcelable(ARG_CONTACT_URI, contactUri);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast requires the activity to implement the listener interface; any other host fails
        // here with a ClassCastException.
        listener = (ContactDetailFragmentListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The save action comes from the options menu built in onCreateOptionsMenu.
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_contact_detail, container, false);

        nameEdit = (EditText) view.findViewById(R.id.name);
        emailEdit = (EditText) view.findViewById(R.id.email);
        phoneEdit = (EditText) view.findViewById(R.id.phone_number);
        sendEmailCheck = (CheckBox) view.findViewById(R.id.send_email);
        sendSmsCheck = (CheckBox) view.findViewById(R.id.send_sms);
        sendCallCheck = (CheckBox) view.findViewById(R.id.send_call);

        repository = (TrustedCircleManager) getServices().getDataSet(AppSessionManager.TRUSTED_CIRCLE_INDEX);
        int contactId = getArguments().getInt(ARG_CONTACT_ID, 0);
        // A zero id skips the registry lookup entirely, putting the form in add mode.
        contact = contactId != 0 ? repository.getContactRegistry().getById(contactId) : null;

        if (contact != null) {
            getActivity().setTitle(contact.getName());
            nameEdit.setText(contact.getName());
            emailEdit.setText(contact.getEmail());
            phoneEdit.setText(contact.getPhoneNumber());
            sendEmailCheck.setChecked(contact.isSendEmail());
            sendSmsCheck.setChecked(contact.isSendSms());
            sendCallCheck.setChecked(contact.isSendCall());

            View deleteButton = view.findViewById(R.id.delete_button);
            // Deleting is offered only for an existing contact, which is why onClick can use
            // contact without a null check.
            deleteButton.setVisibility(View.VISIBLE);
            deleteButton.setOnClickListener(this);
        } else {
            getActivity().setTitle(R.string.contact_add_title);
            Uri contactUri = getArguments().getParcelable(ARG_CONTACT_URI);
            // Read only on first creation, so that re-creating the view does not replace restored
            // user edits with the phone contact's data again.
            if (contactUri != null && savedInstanceState == null) {
                readPhoneContact(contactUri);
            }
        }

        // Attached after the fields are filled in, so only the user's edits count as changes.
        TextWatcher changeWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                changed = true;
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        nameEdit.addTextChangedListener(changeWatcher);
        emailEdit.addTextChangedListener(changeWatcher);
        phoneEdit.addTextChangedListener(changeWatcher);
        CompoundButton.OnCheckedChangeListener checkWatcher = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                changed = true;
            }
        };
        sendEmailCheck.setOnCheckedChangeListener(checkWatcher);
        sendSmsCheck.setOnCheckedChangeListener(checkWatcher);
        sendCallCheck.setOnCheckedChangeListener(checkWatcher);

        // A picked phone contact is new to the Trusted Circle, so it is unsaved from the start.
        changed = contact == null && getArguments().getParcelable(ARG_CONTACT_URI) != null;
        // Overriding the watchers' result here means the setText calls above never count as
        // changes.
        return view;
    }

    /**
     * Fills the form with the name, first phone number and first email of a picked phone contact.
     */
    private void readPhoneContact(Uri contactUri) {
        ContentResolver resolver = getActivity().getContentResolver();
        String contactId = null;
        // The first query only resolves the picked URI to the contact's row id and display name.
        Cursor cursor = resolver.query(contactUri,
                new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                contactId = cursor.getString(0);
                nameEdit.setText(cursor.getString(1));
            }
            cursor.close();
        }
        // With no matching row the form stays empty except for what the cursor set, and the phone
        // and email lookups are skipped.
        if (contactId == null) {
            return;
        }

        // The id is passed as a bound argument to the "?" placeholder, not pasted into the
        // selection; when several numbers exist, the first row the provider returns is used.
        cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contactId}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                phoneEdit.setText(cursor.getString(0));
            }
            cursor.close();
        }

        cursor = resolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Email.ADDRESS},
                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{contactId}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                emailEdit.setText(cursor.getString(0));
            }
            cursor.close();
        }
    }

    /**
     * True after any user edit until a save, delete or "no" in discardChanges clears it.
     */
    public boolean hasChanges() {
        return changed;
    }

    /**
     * Asks whether to save the changes; "no" drops them and leaves.
     */
    public void discardChanges() {
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.app_changes_made_confirm_save_message)
                .setNegativeButton(R.string.app_no_action, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cleared before the cancel callback, so a host that checks hasChanges
                        // lets the fragment go.
                        changed = false;
                        if (listener != null) {
                            listener.onContactDetailCancel();
                        }
                    }
                })
                .setPositiveButton(R.string.app_yes_action, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // "Yes" goes through the same validation as the menu, so an empty name
                        // leaves the fragment open with its error shown.
                        saveContact();
                    }
                }).show();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.save_only, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_save) {
            saveContact();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void saveContact() {
        String name = nameEdit.getText().toString().trim();
        // An empty or blank name stops the save before any change is stored, and changed stays
        // true.
        if (name.length() == 0) {
            nameEdit.setError(getString(R.string.app_x_is_required_message, getString(R.string.setup_name_prompt)));
            nameEdit.requestFocus();
            return;
        }

        // A valid number is kept in E.164 form, anything else as typed.
        String phone = phoneEdit.getText().toString().trim();
        // An empty phone field skips parsing and is stored as an empty string.
        if (phone.length() > 0) {
            PhoneNumberHelper.ParseResult parsed = new PhoneNumberHelper(getActivity()).parseNumber(phone);
            if (parsed.isValid) {
                phone = parsed.e164Number;
            }
        }

        // An existing contact is the registry's own object and is changed in place before
        // updateContact is called.
        Contact target = contact != null ? contact : new Contact();
        target.setName(name);
        target.setEmail(emailEdit.getText().toString().trim());
        target.setPhoneNumber(phone);
        target.setSendEmail(sendEmailCheck.isChecked());
        target.setSendSms(sendSmsCheck.isChecked());
        target.setSendCall(sendCallCheck.isChecked());

        // The branch follows whether the contact existed when the view was created, not the form
        // contents.
        if (contact != null) {
            repository.updateContact(target);
        } else {
            repository.addContact(target);
        }
        // Cleared before onContactDetailDone so the host sees no pending changes.
        changed = false;
        if (listener != null) {
            listener.onContactDetailDone();
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.delete_button) {
            new AlertDialog.Builder(getActivity())
                    .setMessage(getString(R.string.contact_confirm_delete_x_message, contact.getName()))
                    .setNegativeButton(R.string.app_cancel_action, null)
                    .setPositiveButton(R.string.app_ok_action, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only reached for an existing contact, because the delete button is
                            // shown only when contact is non-null.
                            repository.removeContact(contact);
                            changed = false;
                            if (listener != null) {
                                listener.onContactDetailDone();
                            }
                        }
                    }).show();
        }
    }
}
