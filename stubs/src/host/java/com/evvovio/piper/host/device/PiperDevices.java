// Stand-in for the Pipers of the seed (devices, not rebuilt): the registry the relay stand-in finds
// them in, and the entry points tests and the launcher use.
package com.evvovio.piper.host.device;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Pipers of stubs/cloud/seed.json (its accounts' devices) by device_id_hash, each with its
 * state from stubs/device/seed.json, started once per JVM (per Robolectric sandbox, where the
 * PubNub hub they join lives): start() brings them up, reset() puts every one back to its seed,
 * get(hash) finds one. Files are read from the project's folder, the working folder under Maven.
 */
public final class PiperDevices {
    private static final Map<String, PiperDevice> DEVICES = new LinkedHashMap<>();
    private static final List<String> SEEDED = new ArrayList<>();
    private static JSONObject seed;
    private static JSONObject cloud;
    private static byte[] thumbnail;

    private PiperDevices() {
    }

    /** Starts a stand-in for every Piper of the cloud's seed, once; later calls do nothing. */
    public static synchronized void start() {
        if (seed != null) {
            return;
        }
        try {
            seed = new JSONObject(new String(read("stubs/device/seed.json"), StandardCharsets.UTF_8));
            cloud = new JSONObject(new String(read("stubs/cloud/seed.json"), StandardCharsets.UTF_8));
            JSONArray accounts = cloud.getJSONArray("accounts");
            thumbnail = read("stubs/device/thumbnail.png");
            for (int i = 0; i < accounts.length(); i++) {
                JSONArray pipers = accounts.getJSONObject(i).optJSONArray("devices");
                for (int j = 0; pipers != null && j < pipers.length(); j++) {
                    JSONObject cloud = pipers.getJSONObject(j);
                    add(cloud.getString("device_id_hash"), cloud, accounts.getJSONObject(i));
                    SEEDED.add(cloud.getString("device_id_hash"));
                }
            }
        } catch (IOException | JSONException e) {
            seed = null;
            throw new IllegalStateException("cannot start the device stand-ins", e);
        }
    }

    /**
     * Starts a Piper from the cloud's record of it (channel, heartbeat's relay server, serial,
     * firmware) and its account (PubNub keys), with the device seed's state for its hash.
     */
    static synchronized PiperDevice add(String hash, JSONObject cloud, JSONObject account) throws IOException, JSONException {
        JSONObject state = PiperDevice.copy(seed.getJSONObject("piper"));
        JSONObject own = seed.getJSONObject("devices").optJSONObject(hash);
        PiperDevice.merge(state, own != null ? own : new JSONObject());
        state.put("device_id_hash", hash).put("channel", cloud.getString("channel"))
                .put("relay_server", cloud.getJSONObject("heartbeat").getString("port_api_relay_server"))
                .put("serial_number", cloud.optString("serial"))
                .put("software_version", cloud.optString("firmware_version"));
        PiperDevice device = new PiperDevice(state, account.getJSONObject("pubnub"));
        DEVICES.put(hash, device);
        return device;
    }

    /**
     * Every Piper of the seed back to its seed state, on the relay, with its tunnels closed; a
     * Piper set up since is gone and the Piper in setup mode is new again.
     */
    public static void reset() {
        synchronized (PiperDevices.class) {
            start();
            for (String hash : new ArrayList<>(DEVICES.keySet())) {
                if (SEEDED.contains(hash)) {
                    DEVICES.get(hash).reset();
                } else {
                    DEVICES.remove(hash).stop();
                }
            }
        }
        SetupPiper.reset();
    }

    /** The Piper with this device_id_hash, or null when there is none. */
    public static synchronized PiperDevice get(String deviceIdHash) {
        start();
        return DEVICES.get(deviceIdHash);
    }

    public static synchronized List<PiperDevice> all() {
        start();
        return new ArrayList<>(DEVICES.values());
    }

    /** A file of the project, by its path in the project. */
    public static byte[] read(String path) throws IOException {
        return Files.readAllBytes(Paths.get(path));
    }

    static byte[] thumbnail() {
        return thumbnail;
    }

    /** An entry of stubs/device/seed.json. */
    static synchronized JSONObject seed(String name) throws JSONException {
        start();
        return PiperDevice.copy(seed.getJSONObject(name));
    }

    /** The cloud's seed, stubs/cloud/seed.json. */
    static synchronized JSONObject cloud() {
        start();
        return PiperDevice.copy(cloud);
    }
}
