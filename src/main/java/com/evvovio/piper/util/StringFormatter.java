package com.evvovio.piper.util;

/**
 * Simple interface for string formatting for localizable apps. This should match
 * standard formatting offered in strings.xml and used in Resources.getString.
 */
public interface StringFormatter {

    /* Provides printf-style string formatting. */
    String format(int resId, Object... formatArgs);
}
