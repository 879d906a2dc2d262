/*
 * Edits the name and phone number on My Details through their dialogs, then polls the cloud
 * account for the saved values. The second test checks two cases. An empty name is refused and
 * never sent. A number that looks invalid is saved exactly as typed once the user says yes.
 */
package com.evvovio.piper.settings;

import com.evvovio.piper.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class MyDetailsFragmentTest extends SettingsTestCase {

    @Test
    public void nameAndPhoneNumberAreSavedToTheAccount() {
        openPage(R.string.settings_my_details_title);

        clickText(R.string.setup_name_prompt);
        enterInDialog(android.R.id.edit, "Dana Q. Demo");
        waitUntil("the new name in the cloud", () -> "Dana Q. Demo".equals(account().optString("name")));

        clickText(R.string.ev_pref_phone_number_title);
        enterInDialog(R.id.phone_number, "(415) 555-0199");
        // A US number typed with parentheses is stored in E.164 form. The row then shows it
        // formatted back with the country code and dashes.
        waitUntil("the number in the cloud, as E.164", () -> "+14155550199".equals(account().optString("phone_number")));
        assertNotNull(phone.find("+1 415-555-0199"));
    }

    @Test
    public void anEmptyNameIsRefusedAndAnInvalidNumberIsKeptOnlyWhenConfirmed() {
        openPage(R.string.settings_my_details_title);

        clickText(R.string.setup_name_prompt);
        enterInDialog(android.R.id.edit, "");
        assertNotNull(findText(R.string.account_please_enter_a_name_message));
        // OK dismisses the error and Cancel closes the name dialog, so the old name is still
        // shown.
        phone.tap(app().getString(R.string.app_ok_action));
        phone.tap("Cancel");
        assertNotNull(phone.find("Dana Demo"));

        clickText(R.string.ev_pref_phone_number_title);
        // A two-digit number brings up the appears-invalid question. Yes keeps it unformatted.
        enterInDialog(R.id.phone_number, "12");
        assertNotNull(findText(R.string.account_phone_number_appears_invalid_message));
        clickText(R.string.app_yes_action);
        waitUntil("the number as typed in the cloud", () -> "12".equals(account().optString("phone_number")));
        // The account still holds the original name, which shows the refused empty name never
        // reached the cloud.
        assertEquals("the refused name is not sent", "Dana Demo", account().optString("name"));
    }
}
