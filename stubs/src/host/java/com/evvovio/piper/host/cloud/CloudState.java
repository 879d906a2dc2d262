// Stand-in for the Piper cloud: the accounts, devices, contacts and events it holds in memory
// (loaded from stubs/cloud/seed.json), and what each request reads or changes there.
package com.evvovio.piper.host.cloud;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The whole state is one JSON tree shaped like the seed. Each account holds its profile fields, its
 * password, uuid, features, pubnub keys, zones, devices, contacts and events; each device holds the
 * fields the app reads (Device2) beside its heartbeat, night_vision, weather and still.
 */
final class CloudState {
    /** A refused request: its HTTP status and message. */
    static final class Failure extends RuntimeException {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static final String[] PROFILE_FIELDS = {"user_id", "user_id_hash", "email", "phone_number", "name",
            "api_id", "api_token", "language", "extra_zwave_functionality"};
    private static final String[] ACCOUNT_FIELDS = {"name", "email", "phone_number", "language"};
    /** The device fields the app may change (Device2.toJson). */
    private static final String[] DEVICE_FIELDS = {"name", "lat", "long", "temperature_unit", "lost_contact_notify",
            "weather_alert_notify"};
    /** What the cloud keeps beside a device's own fields. */
    private static final List<String> DEVICE_EXTRAS = Arrays.asList("heartbeat", "night_vision", "weather", "still");
    private static final String[] CONTACT_FIELDS = {"name", "email", "phone_number", "send_email", "send_sms", "send_call"};

    final JSONObject root;
    int acceptedEulaVersion;
    /** Each serial looked up, and the e-mail of the account that last looked it up. */
    final Map<String, String> serialLookups = new HashMap<>();
    private long nextId = 10000;
    private final Random random = new Random();

    private CloudState(JSONObject root) {
        this.root = root;
    }

    static CloudState load(File seed) throws Exception {
        return new CloudState(new JSONObject(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8)));
    }

    // Accounts

    JSONObject findAccount(String key, String value) {
        return value == null ? null : find(root.optJSONArray("accounts"), key, value);
    }

    JSONObject login(String email, String password) {
        JSONObject account = email == null ? null : findAccount("email", email.toLowerCase(Locale.US));
        if (account == null || !account.optString("password").equals(password)) {
            throw new Failure(401, "wrong e-mail or password");
        }
        return account;
    }

    JSONObject byApiCredentials(String apiId, String apiToken) {
        JSONObject account = findAccount("api_id", apiId);
        if (account == null || !account.optString("api_token").equals(apiToken)) {
            throw new Failure(401, "unknown API credentials");
        }
        return account;
    }

    JSONObject byUuid(String uuid) {
        JSONObject account = findAccount("uuid", uuid);
        if (account == null) {
            throw new Failure(401, "unknown account");
        }
        return account;
    }

    JSONObject createAccount(JSONObject body) throws JSONException {
        String name = body.optString("name").trim();
        String email = body.optString("email").trim().toLowerCase(Locale.US);
        String password = body.optString("password");
        if (name.isEmpty() || email.isEmpty() || password.isEmpty()) {
            throw new Failure(400, "name, email and password are required");
        }
        if (findAccount("email", email) != null) {
            throw new Failure(409, "an account with this e-mail already exists");
        }
        String userId = newId();
        String channel = "zone-" + userId + "-" + newHash();
        JSONObject zone = new JSONObject().put("zone_id", newId()).put("zone_id_hash", "z" + newHash()).put("name", "Home")
                .put("host_key", "").put("host_key_type", "device").put("channel", channel)
                .put("validated", 1).put("disabled", 0).put("created", now()).put("modified", now());
        JSONObject account = copy(root.getJSONObject("account_defaults"))
                .put("user_id", userId).put("user_id_hash", "u" + newHash()).put("uuid", UUID.randomUUID().toString())
                .put("email", email).put("password", password).put("name", name)
                .put("api_id", "api" + userId).put("api_token", "tok" + newHash() + newHash())
                .put("pubnub", new JSONObject().put("publish_key", "pub-c-" + userId).put("subscribe_key", "sub-c-" + userId))
                .put("zones", new JSONArray().put(zone))
                .put("devices", new JSONArray()).put("contacts", new JSONArray()).put("events", new JSONArray());
        root.getJSONArray("accounts").put(account);
        return account;
    }

    JSONObject profile(JSONObject account) throws JSONException {
        return new JSONObject(account, PROFILE_FIELDS).put("stack_info", root.getJSONObject("stack_info"));
    }

    JSONObject updateAccount(JSONObject account, JSONObject body) throws JSONException {
        copyFields(body, account, ACCOUNT_FIELDS);
        account.put("email", account.optString("email").toLowerCase(Locale.US));
        return profile(account);
    }

    JSONObject setPassword(JSONObject account, JSONObject body) throws JSONException {
        if (body.optString("password").isEmpty()) {
            throw new Failure(400, "password is required");
        }
        account.put("password", body.optString("password"));
        return profile(account);
    }

    JSONObject features(JSONObject account, String uuid) throws JSONException {
        if (!account.optString("uuid").equals(uuid)) {
            throw new Failure(403, "not this account's bundles");
        }
        return new JSONObject().put("features", account.optJSONObject("features"));
    }

    // Devices

    /** The handshake: the default device with its heartbeat, the app config, and every device's status. */
    JSONObject handshake(JSONObject account) throws JSONException {
        JSONObject main = defaultDevice(account);
        JSONObject handshake = main == null ? new JSONObject() : status(main);
        JSONArray family = new JSONArray();
        JSONArray devices = account.getJSONArray("devices");
        for (int i = 0; i < devices.length(); i++) {
            family.put(status(devices.getJSONObject(i)));
        }
        return handshake.put("app_config", root.getJSONObject("app_config")).put("family", family);
    }

    JSONObject family(JSONObject account) throws JSONException {
        JSONArray family = new JSONArray();
        JSONArray devices = account.getJSONArray("devices");
        for (int i = 0; i < devices.length(); i++) {
            family.put(deviceFields(devices.getJSONObject(i)));
        }
        return new JSONObject().put("family", family);
    }

    /**
     * Saves the posted fields on the device the body names; a body naming no known device goes to
     * the Piper being set up (setup_in_progress), or registers a new one in setup.
     */
    JSONObject saveDevice(JSONObject account, JSONObject body) throws JSONException {
        JSONArray devices = account.getJSONArray("devices");
        String hash = body.isNull("device_id_hash") ? "" : body.optString("device_id_hash");
        JSONObject device = hash.isEmpty() ? null : find(devices, "device_id_hash", hash);
        for (int i = devices.length() - 1; device == null && i >= 0; i--) {
            if (flag(devices.getJSONObject(i), "setup_in_progress")) {
                device = devices.getJSONObject(i);
            }
        }
        if (device == null) {
            JSONArray zones = account.getJSONArray("zones");
            device = new JSONObject().put("device_id", newId()).put("device_id_hash", "d" + newHash())
                    .put("name", "Piper").put("type", "piper").put("default", devices.length() == 0 ? 1 : 0)
                    .put("validated", 0).put("disabled", 0).put("setup_in_progress", 1).put("setup_failed", 0)
                    .put("created", now()).putOpt("channel", zones.length() > 0 ? zones.getJSONObject(0).optString("channel") : null);
            devices.put(device);
        }
        if (!hash.isEmpty()) {
            device.put("device_id_hash", hash);
        }
        copyFields(body, device, DEVICE_FIELDS);
        device.put("modified", now());
        return family(account);
    }

    JSONObject deleteDevice(JSONObject account, String hash) throws JSONException {
        JSONArray devices = account.getJSONArray("devices");
        JSONObject device = device(account, hash);
        devices.remove(indexOf(devices, device));
        if (flag(device, "default") && devices.length() > 0) {
            devices.getJSONObject(0).put("default", 1);
        }
        return family(account);
    }

    /** The Piper options the app keeps in the cloud, on the named or else the default device. */
    JSONObject updateOptions(JSONObject account, JSONObject body) throws JSONException {
        JSONObject device = body.has("device_id_hash") ? device(account, body.optString("device_id_hash")) : defaultDevice(account);
        if (device == null) {
            throw new Failure(404, "no Piper");
        }
        copyFields(body, device, DEVICE_FIELDS);
        device.put("modified", now());
        return deviceFields(device);
    }

    JSONArray stills(JSONObject account, String baseUrl) throws JSONException {
        JSONArray stills = new JSONArray();
        JSONArray devices = account.getJSONArray("devices");
        for (int i = 0; i < devices.length(); i++) {
            JSONObject device = devices.getJSONObject(i);
            JSONObject still = device.optJSONObject("still");
            if (still != null) {
                stills.put(new JSONObject(device, new String[] {"device_id", "device_id_hash", "name"})
                        .put("device_type", device.optString("type"))
                        .put("url", baseUrl + "/media/" + still.optString("file")).put("mtime", still.optInt("mtime")));
            }
        }
        return stills;
    }

    JSONObject weather(JSONObject account) {
        JSONObject device = defaultDevice(account);
        JSONObject weather = device == null ? null : device.optJSONObject("weather");
        if (weather == null) {
            throw new Failure(404, "no weather for this account");
        }
        return weather;
    }

    /** Each device's night vision setting, as NightVisionManager reads it. */
    JSONObject shadowStatus(JSONObject account) throws JSONException {
        JSONArray shadows = new JSONArray();
        JSONArray devices = account.getJSONArray("devices");
        for (int i = 0; i < devices.length(); i++) {
            JSONObject device = devices.getJSONObject(i);
            if (device.has("night_vision")) {
                shadows.put(new JSONObject().put("uuid", device.optString("device_id_hash")).put("night_vision", device.optInt("night_vision")));
            }
        }
        return new JSONObject().put("devices", shadows);
    }

    /** Looks up a Piper's serial for the account setting it up, which the Piper registers with. */
    JSONObject serialNumber(JSONObject account, String serial) throws JSONException {
        JSONObject entry = root.getJSONObject("serial_numbers").optJSONObject(serial);
        if (entry == null) {
            throw new Failure(404, "unknown serial number");
        }
        serialLookups.put(serial, account.getString("email"));
        return copy(entry).put("serial", serial);
    }

    // Trusted circle

    JSONObject addContact(JSONObject account, JSONObject body) throws JSONException {
        JSONObject contact = new JSONObject().put("contact_id", Integer.parseInt(newId())).put("contact_id_hash", "c" + newHash());
        copyFields(body, contact, CONTACT_FIELDS);
        account.getJSONArray("contacts").put(contact);
        return contact;
    }

    JSONArray updateContact(JSONObject account, String hash, JSONObject body) throws JSONException {
        copyFields(body, contact(account, hash), CONTACT_FIELDS);
        return account.getJSONArray("contacts");
    }

    JSONArray deleteContact(JSONObject account, String hash) {
        JSONArray contacts = account.optJSONArray("contacts");
        contacts.remove(indexOf(contacts, contact(account, hash)));
        return contacts;
    }

    // Events

    /** The newest events first, deleted ones left out; recordings are events with a clip, kept or uploading. */
    JSONArray events(JSONObject account, boolean recordings, int limit) {
        JSONArray events = new JSONArray();
        for (JSONObject event : visibleEvents(account)) {
            if (events.length() < limit && (!recordings || isRecording(event))) {
                events.put(event);
            }
        }
        return events;
    }

    JSONObject stats(JSONObject account) throws JSONException {
        List<JSONObject> events = visibleEvents(account);
        int recordings = 0;
        int unread = 0;
        int pending = 0;
        for (JSONObject event : events) {
            recordings += isRecording(event) ? 1 : 0;
            unread += flag(event, "read") ? 0 : 1;
            pending += flag(event, "media_upload_pending") ? 1 : 0;
        }
        JSONObject stats = new JSONObject().put("total", events.size()).put("total_recordings", recordings)
                .put("unread", unread).put("media_pending", pending);
        if (!events.isEmpty()) {
            stats.put("latest_event_id", events.get(0).optInt("event_id")).put("event", events.get(0));
        }
        return stats;
    }

    /** Sets the flag ("read" or "deleted") of the listed events to the body's value. */
    JSONObject markEvents(JSONObject account, JSONObject body, String flag) throws JSONException {
        JSONArray ids = body.optJSONArray("event_ids");
        if (ids == null) {
            throw new Failure(400, "event_ids is required");
        }
        for (int i = 0; i < ids.length(); i++) {
            JSONObject event = find(account.getJSONArray("events"), "event_id", ids.optString(i));
            if (event != null) {
                event.put(flag, body.optInt("value", 1));
            }
        }
        return stats(account);
    }

    /** Where the recorded clip of a media item is served. */
    JSONObject streamRedirect(JSONObject account, String mediaIdHash, String baseUrl) throws JSONException {
        for (JSONObject event : visibleEvents(account)) {
            JSONObject media = event.optJSONObject("media");
            if (hasRecording(event) && media.optString("media_id_hash").equals(mediaIdHash)) {
                JSONObject device = find(account.getJSONArray("devices"), "device_id_hash", event.optString("device_id_hash"));
                return new JSONObject().put("url", baseUrl + "/media/" + media.optString("filename"))
                        .put("device_id", media.optInt("device_id")).put("device_id_hash", event.optString("device_id_hash"))
                        .putOpt("lens_type", device == null ? null : device.opt("lens_type"));
            }
        }
        throw new Failure(404, "no such recording");
    }

    /** The device times at which the Piper's recordings start: its events with a clip, as streamRedirect serves them. */
    List<Long> recordings(String deviceHash) {
        List<Long> starts = new ArrayList<>();
        JSONArray accounts = root.optJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            for (JSONObject event : visibleEvents(accounts.optJSONObject(i))) {
                if (event.optString("device_id_hash").equals(deviceHash) && hasRecording(event)) {
                    starts.add(event.optLong("device_timestamp_bigint"));
                }
            }
        }
        return starts;
    }

    /** Whether the event has a clip whose recording is kept. */
    private static boolean hasRecording(JSONObject event) {
        return event.optJSONObject("media") != null && !flag(event, "recording_deleted");
    }

    // EULA

    /** The app sends the version it accepted last; the text comes only when a newer one is due. */
    JSONObject eula(int acceptedVersion) throws JSONException {
        acceptedEulaVersion = Math.max(acceptedEulaVersion, acceptedVersion);
        JSONObject eula = root.getJSONObject("eula");
        JSONObject answer = new JSONObject().put("version", eula.optInt("version"));
        return eula.optInt("version") > acceptedVersion ? answer.put("html_text", eula.optString("html_text")) : answer;
    }

    // Helpers

    private JSONObject status(JSONObject device) throws JSONException {
        return new JSONObject().put("device", deviceFields(device)).putOpt("heartbeat", device.opt("heartbeat"));
    }

    private static JSONObject defaultDevice(JSONObject account) {
        JSONArray devices = account.optJSONArray("devices");
        for (int i = 0; i < devices.length(); i++) {
            if (flag(devices.optJSONObject(i), "default")) {
                return devices.optJSONObject(i);
            }
        }
        return devices.length() > 0 ? devices.optJSONObject(0) : null;
    }

    private static JSONObject device(JSONObject account, String hash) {
        JSONObject device = find(account.optJSONArray("devices"), "device_id_hash", hash);
        if (device == null) {
            throw new Failure(404, "no such Piper");
        }
        return device;
    }

    private static JSONObject contact(JSONObject account, String hash) {
        JSONObject contact = find(account.optJSONArray("contacts"), "contact_id_hash", hash);
        if (contact == null) {
            throw new Failure(404, "no such contact");
        }
        return contact;
    }

    private static JSONObject deviceFields(JSONObject device) throws JSONException {
        JSONObject fields = new JSONObject();
        for (Iterator<String> keys = device.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!DEVICE_EXTRAS.contains(key)) {
                fields.put(key, device.get(key));
            }
        }
        return fields;
    }

    private static List<JSONObject> visibleEvents(JSONObject account) {
        JSONArray all = account.optJSONArray("events");
        List<JSONObject> events = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            if (!flag(all.optJSONObject(i), "deleted")) {
                events.add(all.optJSONObject(i));
            }
        }
        Collections.sort(events, (a, b) -> a.optLong("stamp_bigint") != b.optLong("stamp_bigint")
                ? Long.compare(b.optLong("stamp_bigint"), a.optLong("stamp_bigint"))
                : Integer.compare(b.optInt("event_id"), a.optInt("event_id")));
        return events;
    }

    private static boolean isRecording(JSONObject event) {
        return (flag(event, "media_is_video") || flag(event, "media_upload_pending")) && !flag(event, "recording_deleted");
    }

    static boolean flag(JSONObject json, String key) {
        return json.optInt(key, 0) == 1 || json.optBoolean(key);
    }

    static JSONObject find(JSONArray array, String key, String value) {
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null && value.equals(item.optString(key))) {
                return item;
            }
        }
        return null;
    }

    private static int indexOf(JSONArray array, JSONObject item) {
        for (int i = 0; i < array.length(); i++) {
            if (array.opt(i) == item) {
                return i;
            }
        }
        return -1;
    }

    private static void copyFields(JSONObject from, JSONObject to, String[] keys) throws JSONException {
        for (String key : keys) {
            if (from.has(key)) {
                to.put(key, from.get(key));
            }
        }
    }

    static JSONObject copy(JSONObject json) throws JSONException {
        return new JSONObject(json.toString());
    }

    private String newId() {
        return String.valueOf(nextId++);
    }

    private String newHash() {
        return String.format(Locale.US, "%08x", random.nextInt());
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
}
