/*
 * Groups app-wide choice sets: Wi-Fi encryption types, appliance types and operating modes, plus
 * the list of environment names.
 */
package com.evvovio.piper;

public class PiperConstants
{
    public enum EncryptionType
    {
        NONE, WPA, WEP
    }

    public enum ApplianceType
    {
        unselected, heater, airconditioner
    }

    public enum Modes
    {
        off, stay, away, vacation, notify
    }

    // Environment names
    public final static String[] environmentNames = new String[] {
        "dev", "test", ""
    };

}
