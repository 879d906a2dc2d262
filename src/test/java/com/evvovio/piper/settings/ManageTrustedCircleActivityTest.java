/*
 * Tests the trusted-circle screen, whose contacts are kept in the cloud account. It covers adding,
 * editing and deleting through ContactDetailActivity, picking a person from the phone's address
 * book, and the four-contact limit. openCircle opens the page and waits for the seeded contacts to
 * be listed. contact() looks a contact up by name in the account. PhoneContacts is registered
 * under the contacts authority, so the pick flow reads a single person from it.
 */
package com.evvovio.piper.settings;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.TextView;

import com.evvovio.piper.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class ManageTrustedCircleActivityTest extends SettingsTestCase {

    @Test
    public void contactsAreAddedEditedAndDeletedInTheCloud() {
        ManageTrustedCircleActivity circle = openCircle();

        clickText(R.string.ev_add_contact_action);
        ContactDetailActivity detail = waitFor(ContactDetailActivity.class);
        type(detail, R.id.name, "Robin Helper");
        type(detail, R.id.email, "robin@example.org");
        type(detail, R.id.phone_number, "(415) 555-0142");
        save(detail);
        waitUntil("the new contact in the cloud", () -> contact("Robin Helper") != null);
        // A number typed in local US format is stored in E.164 form: a leading +1 and digits only.
        assertEquals("+14155550142", contact("Robin Helper").optString("phone_number"));
        // The test first waits five seconds for the new row. If it is still missing, a
        // pull-to-refresh reloads the list.
        if (!phone.waitUntil(() -> phone.find("Robin Helper") != null, 5000)) {
            // The list's own refresh as it came back can cross the add and answer without the new
            // contact: the user pulls the list down.
            pullDown(circle.findViewById(R.id.swipe_container));
        }
        waitUntil("the new contact listed", () -> phone.find("Robin Helper") != null);

        phone.tap("Sam Neighbor");
        detail = waitFor(ContactDetailActivity.class);
        type(detail, R.id.name, "Sam Nextdoor");
        save(detail);
        waitUntil("the renamed contact in the cloud", () -> contact("Sam Nextdoor") != null);
        // Only the name was changed, so the email saved earlier is kept.
        assertEquals("sam@example.org", contact("Sam Nextdoor").optString("email"));

        // phone.tap is retried until the list is back and the row can be tapped.
        waitUntil("the list", () -> phone.tap("Alex Demo"));
        waitFor(ContactDetailActivity.class);
        clickText(R.string.contact_delete_action);
        clickText(R.string.app_ok_action);
        waitUntil("the contact gone from the cloud", () -> contact("Alex Demo") == null);
        // Three contacts after the add, less the deleted one, leaves two.
        assertEquals(2, account().optJSONArray("contacts").length());
    }

    @Test
    public void aContactIsAddedFromThePhonesContacts() {
        // Registering the provider under ContactsContract.AUTHORITY sends the app's contact
        // queries to PhoneContacts.
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        ManageTrustedCircleActivity circle = openCircle();

        // Refused, the app points to its page of the phone's settings.
        clickText(R.string.ev_add_from_contacts_action);
        // No permission dialog appears here, so the screen's result callback is called directly
        // with request code 100.
        circle.onRequestPermissionsResult(100, new String[] {Manifest.permission.READ_CONTACTS},
                new int[] {PackageManager.PERMISSION_DENIED});
        clickText(R.string.app_settings_label);
        // The settings action leads outside the app, to this app's details page in system
        // settings.
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, lastOutsideIntent().getAction());

        // Allowed, the phone's contacts open and the user picks one.
        clickText(R.string.ev_add_from_contacts_action);
        // The permission is granted on the shadow application before the result arrives, so any
        // later permission check by the screen agrees with the GRANTED answer.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        circle.onRequestPermissionsResult(100, new String[] {Manifest.permission.READ_CONTACTS},
                new int[] {PackageManager.PERMISSION_GRANTED});
        phone.idle(100);
        // The pick request is the latest intent that left the app.
        Intent pick = lastOutsideIntent();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The picker's result is fed back as a contact URI whose last segment is the id 7, the one
        // row PhoneContacts serves.
        shadowOf(circle).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));

        ContactDetailActivity detail = waitFor(ContactDetailActivity.class);
        // The form opens already filled from the address book.
        assertEquals("Jo Friend", ((TextView) detail.findViewById(R.id.name)).getText().toString());
        save(detail);
        waitUntil("the contact in the cloud", () -> contact("Jo Friend") != null);
        assertEquals("jo@example.org", contact("Jo Friend").optString("email"));
        // Both the email and the number came through the provider, and the number is stored in
        // E.164 form.
        assertEquals("+14155550155", contact("Jo Friend").optString("phone_number"));
    }

    @Test
    public void theCircleHoldsAtMostFourContacts() {
        // Two more contacts, ids 303 and 304, bring the account's two seeded contacts up to four,
        // the limit.
        changeAccount(DEMO_EMAIL, account -> {
            JSONArray contacts = account.getJSONArray("contacts");
            for (int i = 3; i <= 4; i++) {
                contacts.put(new JSONObject().put("contact_id", 300 + i).put("contact_id_hash", "c30" + i + "aaaa")
                        .put("name", "Helper " + i).put("email", "helper" + i + "@example.org"));
            }
        });
        ManageTrustedCircleActivity circle = openCircle();

        waitUntil("four contacts", () -> phone.find("Helper 4") != null);
        // With the circle full, both ways of adding are disabled.
        assertFalse(circle.findViewById(R.id.add_button).isEnabled());
        assertFalse(circle.findViewById(R.id.add_from_contacts_button).isEnabled());
    }

    private ManageTrustedCircleActivity openCircle() {
        ManageTrustedCircleActivity circle = (ManageTrustedCircleActivity) openPage(R.string.ev_settings_trusted_circle_title);
        waitUntil("the contacts", () -> phone.find("Sam Neighbor") != null);
        return circle;
    }

    /**
     * Intents sent outside the app are recorded in order, so the latest is the last element. This
     * fails if none has been sent.
     */
    private Intent lastOutsideIntent() {
        return phone.getOutsideIntents().get(phone.getOutsideIntents().size() - 1);
    }

    private static void type(Activity activity, int field, String text) {
        ((TextView) activity.findViewById(field)).setText(text);
    }

    /**
     * Save is a menu item, so it is clicked through the activity's shadow. The idle lets the save
     * start.
     */
    private void save(Activity detail) {
        shadowOf(detail).clickMenuItem(R.id.menu_save);
        phone.idle(100);
    }

    /**
     * Returns the first contact whose name matches exactly, or null if none does. The account is
     * read afresh on every call, so this suits polling.
     */
    private static JSONObject contact(String name) {
        JSONArray contacts = account().optJSONArray("contacts");
        for (int i = 0; i < contacts.length(); i++) {
            if (name.equals(contacts.optJSONObject(i).optString("name"))) {
                return contacts.optJSONObject(i);
            }
        }
        return null;
    }

    /** The phone's address book, holding one person (id 7). */
    public static class PhoneContacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The cursor's columns follow the caller's projection. One row is always returned,
            // whatever the selection or arguments.
            MatrixCursor cursor = new MatrixCursor(projection);
            // A number and an address are both held in "data1", told apart by the URI.
            String data = uri.getPath().contains("phones") ? "(415) 555-0155" : "jo@example.org";
            // _ID gets 7 and the display name gets the person's name. Every other column gets
            // data: the number for a phones URI, the email otherwise.
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                if (ContactsContract.Contacts._ID.equals(projection[i])) {
                    row[i] = "7";
                } else if (ContactsContract.Contacts.DISPLAY_NAME.equals(projection[i])) {
                    row[i] = "Jo Friend";
                } else {
                    row[i] = data;
                }
            }
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Only queries are served. The type and write methods return null or zero and change
            // nothing.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
