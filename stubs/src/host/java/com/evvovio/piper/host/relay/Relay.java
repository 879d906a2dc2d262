// Stand-in for the Piper relay server (a server that links phones to cameras, not rebuilt): it
// admits a butler's connection for a user and a Piper as the native library reports it.
package com.evvovio.piper.host.relay;

import com.evvovio.piper.host.cloud.PiperCloud;
import com.evvovio.piper.host.device.PiperDevice;
import com.evvovio.piper.host.device.PiperDevices;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The relay knows the users as the cloud stand-in holds them now (the accounts of
 * stubs/cloud/seed.json: api_id, api_token, the device_id_hash of each Piper they own) and finds
 * Pipers in PiperDevices. A connection is admitted (0) when the relay host leads here, the
 * credentials are right (else 401) and the user's Piper is on the relay (else 404, "Piper not
 * found"); then its tunnel's ports are opened.
 */
final class Relay {
    /** The connect result for a relay server that cannot be reached or a port that cannot be had. */
    static final int FAILED = -1;

    private static final Map<Long, Tunnel> TUNNELS = new HashMap<>();
    private static List<String> emails;
    private static long lastHandle;

    private Relay() {
    }

    /** A new tunnel and its handle, for the butler on this thread. */
    static synchronized Tunnel open() {
        Tunnel tunnel = new Tunnel(++lastHandle);
        TUNNELS.put(tunnel.handle, tunnel);
        return tunnel;
    }

    /** Closes the tunnel with this handle; false if it is not open. */
    static boolean close(long handle) {
        Tunnel tunnel;
        synchronized (Relay.class) {
            tunnel = TUNNELS.remove(handle);
        }
        if (tunnel != null) {
            tunnel.close();
        }
        return tunnel != null;
    }

    /** Admits the connection and opens the tunnel's ports; returns 0 or the error the relay gives. */
    static int connect(Tunnel tunnel, String relayHost, String apiId, String apiToken, String deviceIdHash,
            int controlPort, int avPort, int twoWayPort) {
        try {
            if (!InetAddress.getByName(relayHost).isLoopbackAddress()) {
                return FAILED;
            }
        } catch (IOException e) {
            return FAILED;
        }
        JSONObject user = user(apiId);
        if (user == null || !user.optString("api_token").equals(apiToken)) {
            return 401;
        }
        PiperDevice piper = PiperDevices.get(deviceIdHash);
        if (!owns(user, deviceIdHash) || piper == null || !piper.isOnRelay()) {
            return 404;
        }
        return tunnel.open(piper, controlPort, avPort, twoWayPort) ? 0 : FAILED;
    }

    private static boolean owns(JSONObject user, String deviceIdHash) {
        JSONArray devices = user.optJSONArray("devices");
        for (int i = 0; devices != null && i < devices.length(); i++) {
            JSONObject device = devices.optJSONObject(i);
            if (device != null && deviceIdHash.equals(device.optString("device_id_hash"))) {
                return true;
            }
        }
        return false;
    }

    /** The cloud's account with this api_id, as it is now; null if none. */
    private static JSONObject user(String apiId) {
        for (String email : emails()) {
            JSONObject account = PiperCloud.account(email);
            if (account != null && account.optString("api_id").equals(apiId)) {
                return account;
            }
        }
        return null;
    }

    private static synchronized List<String> emails() {
        if (emails == null) {
            try {
                JSONArray accounts = new JSONObject(new String(PiperDevices.read("stubs/cloud/seed.json"),
                        StandardCharsets.UTF_8)).getJSONArray("accounts");
                emails = new ArrayList<>();
                for (int i = 0; i < accounts.length(); i++) {
                    emails.add(accounts.getJSONObject(i).getString("email"));
                }
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("cannot read the cloud's accounts", e);
            }
        }
        return emails;
    }
}
