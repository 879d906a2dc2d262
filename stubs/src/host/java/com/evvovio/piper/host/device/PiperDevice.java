// Stand-in for a Piper camera (a device, not rebuilt): its local API's state and Z-Wave network,
// its media ports and its PubNub messages, held in memory.
package com.evvovio.piper.host.device;

import com.c.a.f;
import com.c.a.o;
import com.c.a.t;
import com.c.a.u;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One Piper. Its state is the JSON of its seed entry (details, settings, rules, nodes, ...); the
 * local API (DeviceHttp) and the PubNub commands change it, tests read and change it here. The AV
 * port answers the relay's video streams: a PLAY of its stream path (STREAM_PATH, as the app's
 * live URL names it) with "RTSP/1.0 200 OK", any other with "RTSP/1.0 404 Not Found". The audio
 * port counts the two-way audio bytes.
 * Z-Wave add, remove, replace and learn wait until a node joins or leaves (addNode, removeNode,
 * learn), a cancel, or their time limit.
 */
public class PiperDevice {
    private static final Logger LOG = LoggerFactory.getLogger(PiperDevice.class);
    /** The path of the live stream on the AV port. */
    private static final String STREAM_PATH = "/stream/";

    private final String hash;
    private final JSONObject seed;
    private JSONObject state;
    private boolean onRelay = true;
    private long relearnUntil;

    private String pending;      // the Z-Wave operation waiting: add, remove, replace or learn
    private int replaceId;
    private JSONObject outcome;  // what ended it: the node, or null for a time-out or cancel
    private boolean ended;

    private final DeviceHttp http;
    private final ServerSocket avSocket;
    private final ServerSocket audioSocket;
    private final AtomicLong audioBytes = new AtomicLong();
    private final List<Closeable> tunnels = new ArrayList<>();
    private final o pubnub;

    PiperDevice(JSONObject seed, JSONObject pubnubKeys) throws IOException, JSONException {
        this.seed = seed;
        this.hash = seed.getString("device_id_hash");
        this.state = copy(seed);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = new DeviceHttp(this);
        avSocket = new ServerSocket(0, 50, loopback);
        audioSocket = new ServerSocket(0, 50, loopback);
        accept(avSocket, false);
        accept(audioSocket, true);
        pubnub = new o(pubnubKeys.getString("publish_key"), pubnubKeys.getString("subscribe_key"), true);
        try {
            pubnub.a(seed.getString("channel"), new f() {
                @Override
                public void d(String channel, Object message) {
                    if (message instanceof JSONObject) {
                        onMessage((JSONObject) message);
                    }
                }
            });
        } catch (u e) {
            throw new IOException(e);
        }
    }

    public String getHash() {
        return hash;
    }

    /** The local port of the device's HTTP API; the relay's control port leads here. */
    public int getApiPort() {
        return http.getPort();
    }

    public int getAvPort() {
        return avSocket.getLocalPort();
    }

    public int getAudioPort() {
        return audioSocket.getLocalPort();
    }

    /** Bytes received on the two-way audio port since the last reset. */
    public long getAudioBytes() {
        return audioBytes.get();
    }

    /** A copy of the whole state: "details", "settings", "rules", "nodes", "wifi_credentials", ... */
    public synchronized JSONObject read() {
        return copy(state);
    }

    /** Merges the given members into the state (objects member by member, anything else replaced). */
    public synchronized void change(JSONObject values) {
        try {
            merge(state, values);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * A Z-Wave node joins: it ends a waiting add (or replace, taking the replaced node's place), or,
     * with none waiting, joins at once. A missing zwavenodeid or id is assigned. Returns the node.
     */
    public synchronized JSONObject addNode(JSONObject node) {
        try {
            JSONObject added = copy(node);
            JSONObject old = "replace".equals(pending) ? findNode(replaceId) : null;
            if (old != null) {
                added.put("zwavenodeid", replaceId).put("id", old.optString("id")).put("name", old.opt("name"));
                nodes().put(indexOf(old), added);
            } else {
                if (added.optInt("zwavenodeid") == 0 || findNode(added.optInt("zwavenodeid")) != null) {
                    added.put("zwavenodeid", freeNodeId());
                }
                if (added.optString("id").isEmpty()) {
                    added.put("id", String.valueOf(freeSensorId()));
                }
                nodes().put(added);
            }
            end("add".equals(pending) || "replace".equals(pending), added);
            return copy(added);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** A Z-Wave node leaves: it ends a waiting remove. Returns the node, or null if unknown. */
    public synchronized JSONObject removeNode(int zwaveNodeId) {
        try {
            JSONObject node = findNode(zwaveNodeId);
            if (node != null) {
                nodes().remove(indexOf(node));
                end("remove".equals(pending), node);
            }
            return node == null ? null : copy(node);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Another controller takes the Piper into its network: ends a waiting learn. */
    public synchronized boolean learn() {
        boolean waiting = "learn".equals(pending);
        end(waiting, new JSONObject());
        return waiting;
    }

    /** The Z-Wave operation waiting for a node or a controller (add, remove, replace, learn), or null. */
    public synchronized String waiting() {
        return pending;
    }

    /** A node's value changes at the node (a sensor trips, a switch is flipped): node_update. */
    public synchronized void setNodeValue(int zwaveNodeId, int value) {
        try {
            JSONObject node = findNode(zwaveNodeId);
            if (node != null) {
                node.put("value", value);
                publishNode(node);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized boolean isOnRelay() {
        return onRelay;
    }

    /** The Piper loses its relay connection: its tunnels close and the relay no longer finds it. */
    public void leaveRelay() {
        synchronized (this) {
            onRelay = false;
        }
        closeTunnels();
    }

    /** The Piper is back on the relay and says so with relay_ready. */
    public synchronized void joinRelay() {
        onRelay = true;
        try {
            JSONObject data = new JSONObject().put("relay_server", state.optString("relay_server"));
            publish(new JSONObject().put("command", "relay_ready").put("uuid", hash).put("data", data));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The relay registers an open tunnel to this Piper; it is closed when the Piper leaves. */
    public synchronized void attach(Closeable tunnel) {
        tunnels.add(tunnel);
    }

    public synchronized void detach(Closeable tunnel) {
        tunnels.remove(tunnel);
    }

    /** Back to the seed: state, relay, Z-Wave operation, audio count; open tunnels are closed. */
    void reset() {
        closeTunnels();
        synchronized (this) {
            state = copy(seed);
            onRelay = true;
            relearnUntil = 0;
            end(pending != null, null);
            audioBytes.set(0);
        }
    }

    /** Switched off: its tunnels, ports and PubNub client close. */
    void stop() {
        closeTunnels();
        http.stop();
        pubnub.f();
        try {
            avSocket.close();
            audioSocket.close();
        } catch (IOException e) {
            LOG.warn("closing the media ports of {}: {}", hash, e.getMessage());
        }
    }

    private void closeTunnels() {
        List<Closeable> open;
        synchronized (this) {
            open = new ArrayList<>(tunnels);
            tunnels.clear();
        }
        for (Closeable tunnel : open) {
            try {
                tunnel.close();
            } catch (IOException e) {
                LOG.warn("closing tunnel to {}: {}", hash, e.getMessage());
            }
        }
    }

    // ---- the local API (called by DeviceHttp) ----

    synchronized JSONObject status(boolean rules, boolean nodes, boolean settings) throws JSONException {
        JSONObject data = new JSONObject().put("details", copy(state.getJSONObject("details")));
        if (rules) {
            data.put("rules", copy(state.getJSONArray("rules")));
        }
        if (nodes) {
            data.put("nodes", copy(nodes()));
        }
        if (settings) {
            data.put("settings", copy(state.getJSONObject("settings")));
        }
        return data;
    }

    /** The members every answer carries beside its data, as the app saves them. */
    synchronized JSONObject info() throws JSONException {
        JSONObject info = new JSONObject();
        for (String key : new String[] {"serial_number", "software_version", "api_version"}) {
            info.put(key, state.optString(key));
        }
        return info;
    }

    synchronized JSONObject section(String name) throws JSONException {
        return copy(state.getJSONObject(name));
    }

    synchronized JSONArray list(String name) throws JSONException {
        return copy(state.getJSONArray(name));
    }

    synchronized JSONObject changeSettings(JSONObject values) throws JSONException {
        merge(state.getJSONObject("settings"), values);
        return section("settings");
    }

    synchronized JSONObject setNightVision(int value) throws JSONException {
        state.getJSONObject("settings").put("night_vision", value);
        publish(new JSONObject().put("command", "night_vision_update").put("uuid", hash).put("night_vision", value));
        return new JSONObject().put("night_vision", value);
    }

    /** Merges a rule, as Rule.toJson writes it, into the stored rule with its id; null if none. */
    synchronized JSONObject updateRule(JSONObject rule) throws JSONException {
        JSONObject stored = findById(state.getJSONArray("rules"), rule.optString("id"));
        if (stored == null) {
            return null;
        }
        JSONArray actions = stored.getJSONArray("actions");
        JSONArray sent = rule.optJSONArray("actions");
        for (int i = 0; sent != null && i < sent.length(); i++) {
            JSONObject action = sent.getJSONObject(i);
            JSONObject old = findById(actions, action.optString("id"));
            if (old == null) {
                actions.put(copy(action));
            } else {
                merge(old, action);
            }
        }
        if (rule.has("notificationoptions")) {
            stored.put("notificationoptions", copy(rule.getJSONObject("notificationoptions")));
        }
        if (rule.has("sensors")) {
            stored.put("sensors", copy(rule.getJSONArray("sensors")));
        }
        return copy(stored);
    }

    /**
     * Changes to a mode (an ordinal). Arming a mode with no active rule is refused with
     * mode_change_result -1; turning off, or setting the armed mode again (re-arm), also ends an
     * alarm, the siren and a panic.
     */
    synchronized JSONObject setMode(int mode) throws JSONException {
        JSONObject details = state.getJSONObject("details");
        if (mode != 0 && !hasActiveRule(mode)) {
            details.put("mode_change_result", -1);
        } else {
            if (mode == 0 || mode == details.optInt("mode")) {
                setAlarm(false);
            }
            details.put("mode", mode).put("mode_change_result", 0);
        }
        return status(false, false, false);
    }

    synchronized JSONObject updateNode(JSONObject update) throws JSONException {
        JSONObject node = findById(nodes(), update.optString("id"));
        if (node != null) {
            merge(node, update);
        }
        return node == null ? null : copy(node);
    }

    /** Sets a node's value as a Z-Wave set or basic set does; node_update follows. */
    synchronized JSONObject setNode(int zwaveNodeId, int value) throws JSONException {
        JSONObject node = findNode(zwaveNodeId);
        if (node != null) {
            // A level node (type 15) runs 0..99; "on" (255) is its full level.
            node.put("value", node.optInt("type") == 15 ? Math.max(0, Math.min(value, 99)) : value);
            publishNode(node);
        }
        return node == null ? null : copy(node);
    }

    synchronized JSONObject getNode(int zwaveNodeId) throws JSONException {
        JSONObject node = findNode(zwaveNodeId);
        return node == null ? null : copy(node);
    }

    /**
     * Waits for the Z-Wave operation to end. Returns the node it ended with (an empty object for a
     * learn), or null after a cancel or the time limit; throws IllegalStateException while another
     * operation waits.
     */
    synchronized JSONObject await(String operation, int nodeId, long limitMs) throws InterruptedException {
        if (pending != null) {
            throw new IllegalStateException(pending + " in progress");
        }
        pending = operation;
        replaceId = nodeId;
        ended = false;
        outcome = null;
        long deadline = System.currentTimeMillis() + limitMs;
        long left;
        while (!ended && (left = deadline - System.currentTimeMillis()) > 0) {
            wait(left);
        }
        if (!ended) {
            pending = null;
        }
        return outcome;
    }

    /** Cancels the waiting operation if it is the given one. */
    synchronized void cancel(String operation) {
        end(operation.equals(pending), null);
    }

    synchronized void resetZwave() throws JSONException {
        end(pending != null, null);
        state.put("nodes", new JSONArray());
    }

    synchronized JSONObject relearn(boolean start) throws JSONException {
        if (start) {
            relearnUntil = System.currentTimeMillis() + state.optLong("relearn_ms");
        }
        return new JSONObject().put("status", System.currentTimeMillis() < relearnUntil ? "waiting" : "idle");
    }

    synchronized long limit(String key) {
        return state.optLong(key);
    }

    private void end(boolean waiting, JSONObject node) {
        if (waiting) {
            outcome = node == null ? null : copy(node);
            ended = true;
            pending = null;
            notifyAll();
        }
    }

    // ---- PubNub ----

    /** Acts on the app's panic and Z-Wave commands; its own and other messages pass by. */
    private synchronized void onMessage(JSONObject message) {
        String command = message.optString("command");
        JSONObject data = message.optJSONObject("data");
        try {
            if ("panic_on".equals(command) || "panic_off".equals(command)) {
                setAlarm("panic_on".equals(command));
            } else if (command.startsWith("zwave_set") && data != null && isTarget(message.optString("target"))) {
                JSONObject node = findById(nodes(), data.optString("sensor_id"));
                if (node == null) {
                    LOG.warn("{}: {} for unknown sensor {}", hash, command, data.opt("sensor_id"));
                } else if (setFromMessage(command, data, node)) {
                    publishNode(node);
                }
            }
        } catch (JSONException | NumberFormatException e) {
            LOG.error("{}: cannot act on {}: {}", hash, message, e.getMessage());
        }
    }

    private boolean setFromMessage(String command, JSONObject data, JSONObject node) throws JSONException {
        JSONObject properties = node.optJSONObject("properties");
        if (properties == null) {
            node.put("properties", properties = new JSONObject());
        }
        if ("zwave_set".equals(command)) {
            node.put("value", Integer.parseInt(data.getString("value")));
        } else if ("zwave_set_point".equals(command)) {
            JSONObject points = properties.optJSONObject("extra_points");
            JSONObject point = points == null ? null : points.optJSONObject(data.optString("point_id"));
            if (point == null) {
                LOG.warn("{}: no point {} on sensor {}", hash, data.opt("point_id"), data.opt("sensor_id"));
                return false;
            }
            point.put("point_value", Double.parseDouble(data.getString("value")));
        } else if ("zwave_set_config".equals(command)) {
            JSONObject configurations = properties.optJSONObject("configurations");
            if (configurations == null) {
                properties.put("configurations", configurations = new JSONObject());
            }
            configurations.put("ir_code", new JSONObject().put("parameter", data.optInt("parameter"))
                    .put("value", data.optInt("value")).put("size", data.optInt("size")));
        } else {
            return false;
        }
        return true;
    }

    private boolean isTarget(String target) {
        return hash.equals(target) || state.optString("channel").equals(target);
    }

    private void setAlarm(boolean on) throws JSONException {
        int flag = on ? 1 : 0;
        state.getJSONObject("details").put("panic_active", flag).put("is_alarmed_state", flag).put("is_siren_active", flag);
    }

    private void publishNode(JSONObject node) throws JSONException {
        publish(new JSONObject().put("command", "node_update").put("uuid", hash).put("data", copy(node)));
    }

    private void publish(JSONObject message) {
        pubnub.a(state.optString("channel"), message, new f() {
            @Override
            public void a(String channel, t error) {
                LOG.error("{}: publish on {} failed: {}", hash, channel, error);
            }
        });
    }

    // ---- media ports ----

    private void accept(final ServerSocket server, final boolean audio) {
        daemon("piper-media-" + hash, new Runnable() {
            @Override
            public void run() {
                while (!server.isClosed()) {
                    try {
                        final Socket socket = server.accept();
                        daemon("piper-media-" + hash, new Runnable() {
                            @Override
                            public void run() {
                                if (audio) {
                                    drain(socket);
                                } else {
                                    play(socket);
                                }
                            }
                        });
                    } catch (IOException e) {
                        LOG.debug("{}: media port: {}", hash, e.getMessage());
                    }
                }
            }
        });
    }

    /** Reads until the peer closes, counting the bytes. */
    private void drain(Socket socket) {
        byte[] buffer = new byte[4096];
        try (Socket s = socket; InputStream in = s.getInputStream()) {
            int read;
            while ((read = in.read(buffer)) != -1) {
                audioBytes.addAndGet(read);
            }
        } catch (IOException e) {
            LOG.debug("{}: media connection: {}", hash, e.getMessage());
        }
    }

    /** Answers the stream's PLAY request by its path, then reads until the peer closes. */
    private void play(Socket socket) {
        try (Socket s = socket; BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII))) {
            String path = null;
            // Only the first request is read, up to its blank line, and it gets the only answer on
            // the connection; a request without a PLAY line, such as OPTIONS, DESCRIBE or SETUP,
            // leaves path null and gets 404. An RTSP server, unlike this stub, answers every
            // request on a connection, each in turn.
            for (String line; (line = in.readLine()) != null && !line.isEmpty(); ) {
                if (line.startsWith("PLAY ")) {
                    path = URI.create(line.split(" ")[1]).getPath();
                }
            }
            String status = STREAM_PATH.equals(path) ? "200 OK" : "404 Not Found";
            // The answer always carries CSeq 1, whatever CSeq the request sent, unlike an RTSP
            // server, which echoes the request's CSeq in its response.
            s.getOutputStream().write(("RTSP/1.0 " + status + "\r\nCSeq: 1\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            // After the 200 no media is ever sent; the loop only reads and drops whatever the peer
            // sends until it closes. An RTSP server, unlike this stub, delivers the stream's media
            // after answering PLAY.
            while (in.read() != -1) {
                // the stream runs until the player leaves
            }
        } catch (IOException | RuntimeException e) {
            LOG.debug("{}: video stream: {}", hash, e.getMessage());
        }
    }

    static void daemon(String name, Runnable runnable) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        thread.start();
    }

    // ---- JSON ----

    private JSONArray nodes() throws JSONException {
        return state.getJSONArray("nodes");
    }

    private JSONObject findNode(int zwaveNodeId) throws JSONException {
        JSONArray nodes = nodes();
        for (int i = 0; i < nodes.length(); i++) {
            if (nodes.getJSONObject(i).optInt("zwavenodeid") == zwaveNodeId) {
                return nodes.getJSONObject(i);
            }
        }
        return null;
    }

    private int indexOf(JSONObject node) throws JSONException {
        JSONArray nodes = nodes();
        for (int i = 0; i < nodes.length(); i++) {
            if (nodes.get(i) == node) {
                return i;
            }
        }
        return -1;
    }

    /** Node ids start at 2: the Piper itself is node 1 of its network. */
    private int freeNodeId() throws JSONException {
        int id = 2;
        while (findNode(id) != null) {
            id++;
        }
        return id;
    }

    private int freeSensorId() throws JSONException {
        int max = 0;
        JSONArray nodes = nodes();
        for (int i = 0; i < nodes.length(); i++) {
            max = Math.max(max, nodes.getJSONObject(i).optInt("id"));
        }
        return max + 1;
    }

    /** Finds an entry by "id", compared as text: the app sends ids as numbers or strings. */
    private static JSONObject findById(JSONArray array, String id) {
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.optJSONObject(i);
            if (entry != null && entry.optString("id").equals(id)) {
                return entry;
            }
        }
        return null;
    }

    /** A rule of the mode is active when any of its notifications or actions is on. */
    private boolean hasActiveRule(int mode) throws JSONException {
        JSONArray rules = state.getJSONArray("rules");
        for (int i = 0; i < rules.length(); i++) {
            JSONObject rule = rules.getJSONObject(i);
            if (rule.optInt("mode") == mode && anyOn(rule.optJSONObject("notificationoptions"), rule.optJSONArray("actions"))) {
                return true;
            }
        }
        return false;
    }

    private static boolean anyOn(JSONObject flags, JSONArray actions) throws JSONException {
        for (Iterator<String> keys = flags == null ? null : flags.keys(); keys != null && keys.hasNext(); ) {
            if (flags.optInt(keys.next()) == 1) {
                return true;
            }
        }
        for (int i = 0; actions != null && i < actions.length(); i++) {
            if (actions.getJSONObject(i).optInt("enabled") == 1) {
                return true;
            }
        }
        return false;
    }

    static void merge(JSONObject target, JSONObject values) throws JSONException {
        for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = values.opt(key);
            if (value instanceof JSONObject && target.optJSONObject(key) != null) {
                merge(target.getJSONObject(key), (JSONObject) value);
            } else if (value instanceof JSONObject) {
                target.put(key, copy((JSONObject) value));
            } else {
                target.put(key, value instanceof JSONArray ? copy((JSONArray) value) : value);
            }
        }
    }

    static JSONObject copy(JSONObject json) {
        try {
            return new JSONObject(json.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static JSONArray copy(JSONArray json) {
        try {
            return new JSONArray(json.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
