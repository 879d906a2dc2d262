/*
 * Formats and validates phone numbers with libphonenumber against one region code chosen at
 * construction. setRegionCode accepts a code only if the library supports it, and every parse,
 * format and watcher uses whichever region it last accepted. createWatcher attaches an as-you-type
 * formatter to an editable field. The watcher records the digits before each edit and skips edits
 * that change no digits. Otherwise it refeeds the whole text through the formatter and moves the
 * cursor to match.
 */
package com.evvovio.piper.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;

import com.evvovio.piper.R;
import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PhoneNumberHelper {

    private static final Logger log = LoggerFactory.getLogger(PhoneNumberHelper.class);

    private final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
    private String regionCode;

    /**
     * The phone number "comes" from the passed region's code. In priority order,
     * these are:
     *      (1) from saved preferences
     *      (2) from info received from the system on this host's sim card
     *      (3) from info in the default locale (User's setting)
     *      (4) set to "US"
     */
    public PhoneNumberHelper(Context context) {

        // May be null when nothing is saved; setRegionCode then returns false and the SIM is tried
        // next.
        String countryCode = getSavedRegionCode(context);
        if (!setRegionCode(countryCode)) {
            log.info("couldn't set region code from prefs. cc={}", countryCode);
            final TelephonyManager telephonyManager =
                    (TelephonyManager) context.getSystemService(
                            Context.TELEPHONY_SERVICE);
            // The SIM code usually comes in lower case, such as "us"; setRegionCode upper-cases it
            // before checking.
            countryCode = telephonyManager.getSimCountryIso();
            if (!setRegionCode(countryCode)) {
                log.info("sim country code {} not supported", countryCode);
                countryCode = Locale.getDefault().getCountry();
                if (!setRegionCode(countryCode)) {
                    log.warn("locale country code {} not supported; defaulting to US.", countryCode);
                    setRegionCode("US");
                }
            }
        }
    }

    private String getSavedRegionCode(Context ac) {
        final String COUNTRY_ISO_KEY = ac.getResources().getString(R.string.pref_key_country_iso);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ac);
        return prefs.getString(COUNTRY_ISO_KEY, null);
    }

    /**
     * On failure the previous regionCode is kept, so a rejected code never clears a region already
     * set.
     */
    public boolean setRegionCode(String code) {
        if (code != null) {
            code = code.toUpperCase(Locale.US);
            if (code != null && phoneUtil.getSupportedRegions().contains(code)) {
                log.debug("setting region code={}", code);
                regionCode = code;
                return true;
            }
        }
        return false;
    }

    private class PhoneNumberFormattingWatcher implements TextWatcher {

        /**
         * Digits of the field just before the current edit, used to tell a digit change from a
         * separator-only change.
         */
        private String previousDigits;
        /**
         * Set when the coming afterTextChanged must leave the text alone, either because no digits
         * changed or because the watcher's own replace is underway.
         */
        private boolean ignoreChange = false;
        private int selectionPosition;
        private AsYouTypeFormatter formatter;

        public PhoneNumberFormattingWatcher(AsYouTypeFormatter formatter) {
            this.formatter = formatter;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String digits = stripSeparators(s.toString());
            if (digits.equals(previousDigits)) {
                ignoreChange = true;
            } else {
                // Cursor index just after the inserted text; for one character typed at index 3,
                // this is 4.
                selectionPosition = start + count;
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            previousDigits = stripSeparators(s.toString());
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (ignoreChange) {
                // reset for next time
                ignoreChange = false;
            } else {
                // Stays -1 until the first non-separator character at or after the cursor is fed,
                // which is the one whose output position the formatter remembers.
                int selectionPos = -1;
                String formatted = "";
                int len = s.length();
                for (int i = 0; i < len; i++) {
                    char nextChar = s.charAt(i);
                    if ("(),- ".indexOf(nextChar) < 0) {
                        if (selectionPos == -1 && i >= selectionPosition) {
                            formatted = this.formatter.inputDigitAndRememberPosition(nextChar);
                            selectionPos = formatter.getRememberedPosition() - 1;
                        } else {
                            formatted = this.formatter.inputDigit(nextChar);
                        }
                    }
                }
                // If no character followed the cursor, the edit was at the end and the cursor goes
                // to the end of the formatted text. Otherwise the remembered position is read
                // again after all input, since later digits can reshape the formatting.
                if (selectionPos == -1) {
                    selectionPos = formatted.length();
                } else {
                    selectionPos = formatter.getRememberedPosition() - 1;
                }

                // Must be set before replace, because replace fires this watcher again; that
                // nested pass sees the flag, resets it and returns without formatting.
                ignoreChange = true;

                // reset the formatter so the next edit is formatted from scratch
                this.formatter.clear();
                s.replace(0, len, formatted);
                Selection.setSelection(s, selectionPos);
            }
        }
    }

    /**
     * Each watcher gets its own formatter for the current region, so a later setRegionCode does
     * not affect watchers already created.
     */
    public TextWatcher createWatcher() {
        return new PhoneNumberFormattingWatcher(phoneUtil.getAsYouTypeFormatter(regionCode));
    }

    public String getCountryCallingPrefix() {
        log.debug("getPrefix: +{}", phoneUtil.getCountryCodeForRegion(regionCode));
        // For region "US" this returns "+1".
        return "+" + phoneUtil.getCountryCodeForRegion(regionCode);
    }

    public static String stripSeparators(String phoneNumber) {
        return PhoneNumberUtils.stripSeparators(phoneNumber);
    }

    /**
     * Returns the input unchanged when it cannot be parsed or is not a valid number.
     */
    public String formatInternational(String telephone) {
        try {
            Phonenumber.PhoneNumber phone = phoneUtil.parse(telephone, regionCode);
            if (phoneUtil.isValidNumber(phone)) {
                telephone = phoneUtil.format(phone, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
            }
        } catch (NumberParseException ex) {
            log.debug("couldn't parse '{}'", telephone);
        }

        return telephone;
    }

    public ParseResult parseNumber(String telephone) {
        ParseResult pr = new ParseResult(telephone);

        try {
            // If parsing succeeds, e164Number is filled even for an invalid number; if parsing
            // fails, e164Number stays null.
            Phonenumber.PhoneNumber phone = phoneUtil.parse(telephone, regionCode);
            pr.e164Number = phoneUtil.format(phone, PhoneNumberUtil.PhoneNumberFormat.E164);
            pr.isValid = phoneUtil.isValidNumber(phone);
        } catch (NumberParseException ex) {
            pr.isValid = false;
            log.debug("{} caused a NumberParseException. Failed validation.", telephone);
        }

        return pr;
    }

    public static class ParseResult {
        public String originalNumber;
        public String e164Number;
        public boolean isValid;

        public ParseResult(String number) {
            this.originalNumber = number;
        }
    }

}
