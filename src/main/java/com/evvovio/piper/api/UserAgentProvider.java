/*
 * Builds a User-Agent string from the package name, the app version, the device manufacturer and
 * model, "Android" and the OS release. Slashes inside each field become '-', so the only slashes
 * are separators: the format has five fields, but the device name adds one, giving six parts.
 * Non-ASCII characters are then removed from the whole string.
 */
package com.evvovio.piper.api;

import android.os.Build;

public class UserAgentProvider {

    public String getUserAgent() {
        String applicationName = "com.evvovio.piper";
        String applicationVersion = "2.8.3";
        String deviceName = getDeviceName();
        String osName = "Android";
        String osVersion = getOsVersion();

        return stripNonAscii(String.format("%s/%s/%s/%s/%s",
                applicationName, applicationVersion, deviceName, osName, osVersion));
    }

    private String getOsVersion(){
        String version = Build.VERSION.RELEASE;

        // A missing release is reported as "?".
        if(version == null){
            version = "?";
        }

        version = version.replace('/', '-');

        return version;
    }

    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model == null) {
            model = "Model Unknown";
        }
        if (manufacturer == null) {
            manufacturer = "Manufacturer Unknown";
        }
        manufacturer = manufacturer.replace('/', '-');
        model = model.replace('/', '-');

        // Drops a repeated manufacturer prefix, and the match is case-sensitive: "Acme" with "Acme
        // X1" gives "Acme/ X1", keeping the leading space.
        if(model.startsWith(manufacturer)){
            model = model.substring(manufacturer.length());
        }

        return manufacturer + "/" + model;
    }

    private static String stripNonAscii(String input){
        // Characters outside 0–127, such as accented letters, are deleted, not replaced.
        return input.replaceAll("[^\\x00-\\x7F]", "");
    }
}
