/*
 * Reads the default locale on every call and compares its layout direction with right to left, so
 * a locale change shows at once.
 */
package com.elnotra.piper.util;

import android.support.v4.text.TextUtilsCompat;
import android.support.v4.view.ViewCompat;

import java.util.Locale;

/**
 * Tells whether the user's language is written right to left.
 */
public class RtlUtil {
    public static boolean isRtl() {
        return TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == ViewCompat.LAYOUT_DIRECTION_RTL;
    }
}
