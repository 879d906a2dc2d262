/*
 * Describes one Wi-Fi network read from a JSON object and written back as JSON together with its
 * credentials. readJson takes name, address, signal quality, password, encryption type and hidden
 * flag; toJson backslash-escapes shell characters in the name and password while the network is
 * enabled. The encryption type is held as an enum whose name is what goes in and out of JSON, with
 * unrecognised names treated as no encryption.
 */
package com.evvovio.piper.model;

import com.evvovio.piper.PiperConstants;

import java.io.Serializable;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class WifiNetwork implements JsonModel, Serializable {
    public static String KEY_ESSID = "essid";
    public static String KEY_ADDRESS = "address";
    public static String KEY_SIGNAL = "signal";
    public static String KEY_QUALITY = "quality";
    public static String KEY_ENCRYPTION = "encryption";
    public static String KEY_ENCRYPTION_TYPE = "encryption_type";
    public static String KEY_PASS = "pass";
    public static String KEY_HIDDEN_ESSID = "hidden_essid";
    /**
     * Escaped in this order; the backslash must come first so the backslashes added for the other
     * characters are not escaped again.
     */
    private static String[] shellSpecialChars = {
            "\\",
            "`",
            "\"",
            "$",
    };
    private String essid;
    /**
     * readJson also sets it to "" rather than null when "pass" is absent, since optString returns
     * an empty string.
     */
    private String password = ""; // current password
    private String address;
    private boolean enabled = true;
    public boolean connected = false; // whether we are currently connected
    /**
     * -1 stays when no signal object is read, and is also the fallback when the signal object has
     * no "quality".
     */
    private int quality = -1;
    private PiperConstants.EncryptionType encryptionType = PiperConstants.EncryptionType.NONE;
    private boolean hidden = false;

    @Override
    public void readJson(JSONObject root) {
        setEssid(root.optString(KEY_ESSID));
        setAddress(root.optString(KEY_ADDRESS));
        JSONObject signalObject = root.optJSONObject(KEY_SIGNAL);
        // Without a "signal" object the previous quality is kept.
        if(signalObject != null) {
            setQuality(signalObject.optInt(KEY_QUALITY, -1));
        }
        setPassword(root.optString(KEY_PASS));
        setEncryptionTypeName(root.optString(KEY_ENCRYPTION_TYPE));
        setHidden(root.optBoolean(KEY_HIDDEN_ESSID));
    }

    public JSONObject toJson() throws JSONException {
        JSONObject root = new JSONObject();
        // Escaping applies only while enabled; a disabled network's essid and password are sent
        // unchanged.
        String essid = isEnabled() ? escapeShell(this.essid) : this.essid;
        root.put(KEY_ESSID, essid);
        root.put(KEY_ADDRESS, getAddress());
        // Derived from the encryption type: true unless it is NONE.
        root.put(KEY_ENCRYPTION, hasEncryption());
        root.put(KEY_ENCRYPTION_TYPE, getEncryptionTypeName());
        String password = isEnabled() ? escapeShell(this.password) : this.password;
        root.put(KEY_PASS, password);
        root.put(KEY_HIDDEN_ESSID, isHidden());
        return root;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    private String escapeShell(String param) {
        String escaped = param;
        if (escaped != null) {
            for (String special : WifiNetwork.shellSpecialChars) {
                // Example: a$b becomes a\$b and a\b becomes a\\b; a null input is returned as
                // null.
                escaped = escaped.replace(special, "\\" + special);
            }
        }
        return escaped;
    }

    public String getEssid() {

        return essid;
    }

    public void setEssid(String essid) {
        this.essid = essid;
    }

    public String getEncryptionTypeName() {
        return encryptionType.name();
    }

    public void setEncryptionTypeName(String encryptionTypeName) {
        if(encryptionTypeName != null) {
            // Upper-cased with Locale.US so matching ignores case and the device locale, e.g.
            // "wep" matches WEP; null or an unknown name resets to NONE.
            String en = encryptionTypeName.toUpperCase(Locale.US);
            try {
                encryptionType = PiperConstants.EncryptionType.valueOf(en);
            }
            catch(IllegalArgumentException e) {
                encryptionType = PiperConstants.EncryptionType.NONE;
            }
        }
        else {
            encryptionType = PiperConstants.EncryptionType.NONE;
        }
    }

    public void setEncryptionType(PiperConstants.EncryptionType encryptionType) {
        this.encryptionType = encryptionType;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }


    public String getAddress() {
        return address;
    }

    public int getQuality() {
        return quality;
    }

    public boolean hasEncryption() {
        return this.encryptionType != PiperConstants.EncryptionType.NONE;
    }

    public boolean isWeakOrOpen() {
        // Only NONE and WEP count; any other encryption type returns false.
        return this.encryptionType == PiperConstants.EncryptionType.NONE
                || this.encryptionType == PiperConstants.EncryptionType.WEP;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

}
