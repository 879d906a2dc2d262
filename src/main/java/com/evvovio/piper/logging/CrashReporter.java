/*
 * Forwards log lines and exceptions to Crashlytics. isEnabled returns true, so every call is
 * forwarded.
 */
package com.evvovio.piper.logging;

import com.crashlytics.android.Crashlytics;

public class CrashReporter 
{
    public static void log(int logLevel, String tag, String msg)
    {
        if (isEnabled())
        {
            Crashlytics.log(logLevel, tag, msg);
        }
    }

    public static void logException(Throwable exception)
    {
        if (isEnabled())
        {
            Crashlytics.logException(exception);
        }
    }

    private static boolean isEnabled()
    {
        return true;
    }
}
