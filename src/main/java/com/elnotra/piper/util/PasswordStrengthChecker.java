/*
 * One pass classifies each character and returns INVALID at the first whitespace or control
 * character; only then is the length checked and the kinds counted.
 */
package com.elnotra.piper.util;

import com.elnotra.piper.common.ui.PasswordStrengthLayout.Strength;

/**
 * Rates a password for the strength meter: at least 8 characters, no spaces or control
 * characters, and the more kinds of characters (lower case, upper case, digits, symbols) the
 * stronger. Two kinds are fair, three or more good.
 */
public class PasswordStrengthChecker {

    private static final int MIN_LENGTH = 8;

    public static boolean isAcceptablePassword(CharSequence password) {
        return evaluateStrength(password).isPassing();
    }

    public static Strength evaluateStrength(CharSequence password) {
        if (password == null || password.length() == 0) {
            return Strength.DEFAULT;
        }

        boolean lower = false;
        boolean upper = false;
        boolean digit = false;
        boolean symbol = false;
        for (int i = 0; i < password.length(); i++) {
            char c = password.charAt(i);
            // Checked before the length, so "a b" is INVALID rather than TOO_SHORT.
            if (Character.isWhitespace(c) || Character.isISOControl(c)) {
                return Strength.INVALID;
            } else if (Character.isLowerCase(c)) {
                lower = true;
            } else if (Character.isUpperCase(c)) {
                upper = true;
            } else if (Character.isDigit(c)) {
                digit = true;
            } else {
                // Anything that is neither lower case, upper case nor a digit counts as a symbol,
                // including letters that have no case.
                symbol = true;
            }
        }

        if (password.length() < MIN_LENGTH) {
            return Strength.TOO_SHORT;
        }

        // Example: "abcDEF12" has three kinds and is GOOD; "abcdefgh" has one and is WEAK.
        int kinds = (lower ? 1 : 0) + (upper ? 1 : 0) + (digit ? 1 : 0) + (symbol ? 1 : 0);
        if (kinds >= 3) {
            return Strength.GOOD;
        }
        return kinds == 2 ? Strength.FAIR : Strength.WEAK;
    }
}
