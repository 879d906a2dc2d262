package com.evvovio.piper.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class VersionChecker {

    private int[] versionParts;

    public VersionChecker(Context context, int prefKeyResId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing preference reads as "0", which parses to {0}.
        String versionString = prefs.getString(context.getString(prefKeyResId), "0");

        versionParts = parseVersion(versionString);
    }

    public boolean isAtLeast(String version) {
        int[] reference = parseVersion(version);
        // Only positions present in both versions are compared, so "1.2" and "1.2.5" count as
        // equal. A null argument makes parseVersion return null, and the comparison then throws.
        return compareVersions(this.versionParts, reference) >= 0;
    }

    private int compareVersions(int[] a, int[] b) {
        int rv = 0;
        for (int i = 0; i < a.length && i < b.length; i++) {
            // A less than B if any of its ints are less
            if (a[i] < b[i]) {
                rv = -1;
                break;
            }
            // A greater than B if any of its ints are greater
            if (a[i] > b[i]) {
                rv = 1;
                break;
            }
        }
        return rv;
    }

    /**
     * Parse a dotted version string into an array of ints.
     */
    private int[] parseVersion(String version) {
        if (version == null) return null;
        String[] versionWords;
        // Everything from the first "-" on is dropped, for example "2.3.1-beta" parses as {2, 3,
        // 1}.
        if (version.matches(".*-.*$")) {
            // omit anything after "-xyz"; that text is unimportant for this sort of comparison.
            String versionCore = version.replaceFirst("-.*$","");
            versionWords = versionCore.split("\\.");
        } else {
            versionWords = version.split("\\.");
        }

        int[] rv = new int[versionWords.length];
        for (int i = 0; i < versionWords.length; i++) {
            try {
                // Non-numeric parts become 0, for example "1.x.3" parses as {1, 0, 3}.
                rv[i] = Integer.parseInt(versionWords[i]);
            } catch (NumberFormatException nfe) {
                // anything that's not an integer, we'll call zero
                rv[i] = 0;
            }
        }
        return rv;
    }
}
