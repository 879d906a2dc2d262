/*
 * Runs synchronously on the caller's thread: it reads the network country once and makes at most
 * one preference write.
 */
package com.evvovio.piper.api;

import android.content.Context;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.evvovio.piper.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Saves the country of the mobile network the phone is on (pref_key_country_iso), which phone
 * number entry prefers over the SIM's and the locale's country. Without a mobile network the
 * saved value is left as it is.
 */
public class GetCountryIsoService {
    private static final Logger logger = LoggerFactory.getLogger(GetCountryIsoService.class);

    public static void start(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // getSystemService may return null, for example on a device without telephony, and the
        // country is then treated as unknown.
        String countryIso = telephonyManager == null ? null : telephonyManager.getNetworkCountryIso();
        logger.debug("network country: {}", countryIso);
        // Null and empty both skip the write.
        if (countryIso != null && countryIso.length() > 0) {
            // apply updates memory at once and writes to disk in the background.
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString(context.getString(R.string.pref_key_country_iso), countryIso)
                    .apply();
        }
    }
}
