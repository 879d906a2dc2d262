// Stand-in for a new Piper in setup mode (a device, not rebuilt): the HTTPS API of its access
// point, which the setup wizard (DeviceApi) talks to until the Piper has joined the home network.
package com.evvovio.piper.host.device;

import com.evvovio.piper.host.cloud.PiperCloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One Piper out of the box (the "setup" entry of stubs/device/seed.json), on 127.0.0.1 with the
 * certificate stubs/device/setup.p12. start() gives its address for AppSessionManager.SETUP_URL_KEY.
 * /hello names it by the big_board the cloud's seed gives its serial. After POST /wifi/settings each
 * GET /wifi/client reports the next step of joining: with a network it sees and its password,
 * "Connecting to WiFi..." (then state "associated"), "Registering to cloud...", "Sending
 * heartbeat..." (the Piper then takes the place of the newest Piper in setup of the account whose
 * setup looked up its serial, finishes its setup there, and starts as a Piper of PiperDevices), then
 * complete with its device_id_hash; otherwise complete with a last_error and never "associated".
 * After POST /firmware/update each GET /firmware/update reports the next step of the update.
 */
public final class SetupPiper implements HttpHandler {
    private static final String CONNECTING = "Connecting to WiFi...";
    private static SetupPiper instance;

    private final HttpsServer server;
    private JSONObject seed;
    private final List<JSONObject> joining = new ArrayList<>();
    private final List<JSONObject> updating = new ArrayList<>();
    private JSONObject network;
    private boolean slave;

    /** Switches the Piper in setup mode on, once; returns its address, "https://127.0.0.1:PORT". */
    public static synchronized String start() {
        if (instance == null) {
            try {
                instance = new SetupPiper();
            } catch (Exception e) {
                throw new IllegalStateException("cannot start the Piper in setup mode", e);
            }
        }
        return "https://127.0.0.1:" + instance.server.getAddress().getPort();
    }

    /** Out of the box again: no network, no update under way. */
    static synchronized void reset() {
        if (instance != null) {
            synchronized (instance) {
                instance.clear();
            }
        }
    }

    private SetupPiper() throws Exception {
        clear();
        char[] password = "piper-setup".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new ByteArrayInputStream(PiperDevices.read("stubs/device/setup.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this);
        server.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "piper-setup");
                thread.setDaemon(true);
                return thread;
            }
        }));
        // The server's dispatcher thread takes its daemon flag from the thread that starts it.
        PiperDevice.daemon("piper-setup-start", new Runnable() {
            @Override
            public void run() {
                server.start();
            }
        });
    }

    private void clear() {
        try {
            seed = PiperDevices.seed("setup");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        joining.clear();
        updating.clear();
        network = null;
        slave = false;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        int code = 200;
        Object data;
        try {
            synchronized (this) {
                JSONObject body = readBody(exchange);
                switch (route) {
                    case "GET /hello":
                        data = new JSONObject().put("serial_number", bigBoard());
                        break;
                    case "POST /clock":
                        data = new JSONObject().put("time", body.getLong("time"));
                        break;
                    case "GET /wifi/networks":
                        data = networks();
                        break;
                    case "POST /wifi/settings":
                        join(unescape(body.optString("essid")), unescape(body.optString("pass")));
                        data = new JSONObject();
                        break;
                    case "GET /wifi/client":
                        data = next(joining);
                        break;
                    case "POST /firmware/update":
                        update();
                        data = new JSONObject();
                        break;
                    case "GET /firmware/update":
                        data = next(updating);
                        break;
                    case "POST /access_point/stop":
                        data = new JSONObject();
                        break;
                    default:
                        code = 404;
                        data = null;
                }
            }
        } catch (JSONException e) {
            code = 400;
            data = null;
        }
        try {
            JSONObject answer = new JSONObject().put("message", code == 200 ? "ok" : "refused");
            byte[] bytes = (data == null ? answer : answer.put("data", data)).toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.getResponseHeaders().set("Connection", "close"); // no keep-alive, as PiperCloud
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** The big_board the cloud's seed gives the Piper's serial, else the serial itself. */
    private String bigBoard() throws JSONException {
        JSONObject serials = PiperDevices.cloud().optJSONObject("serial_numbers");
        JSONObject serial = serials == null ? null : serials.optJSONObject(seed.getString("serial"));
        return serial == null ? seed.getString("serial") : serial.getString("big_board");
    }

    /** The networks the Piper sees, without their passwords. */
    private JSONArray networks() throws JSONException {
        JSONArray seen = PiperDevice.copy(seed.getJSONArray("networks"));
        for (int i = 0; i < seen.length(); i++) {
            seen.getJSONObject(i).remove("pass");
        }
        return seen;
    }

    /** Plans the steps of joining the network; an open network takes any password. */
    private void join(String essid, String pass) throws JSONException {
        joining.clear();
        network = null;
        JSONArray networks = seed.getJSONArray("networks");
        for (int i = 0; i < networks.length(); i++) {
            JSONObject candidate = networks.getJSONObject(i);
            if (candidate.getString("essid").equals(essid)) {
                network = candidate;
            }
        }
        joining.add(status(CONNECTING, "connecting"));
        if (network == null || (network.optBoolean("encryption") && !network.getString("pass").equals(pass))) {
            joining.add(status(CONNECTING, "disconnected").put("complete", true)
                    .put("last_error", network == null ? "network not found" : "wrong password"));
            network = null;
            return;
        }
        joining.add(status(CONNECTING, "associated"));
        joining.add(status("Registering to cloud...", "associated"));
        joining.add(status("Sending heartbeat...", "associated").put("register", true));
    }

    private void update() throws JSONException {
        updating.clear();
        updating.add(status("Checking for updates...", null));
        if (seed.isNull("update_to")) {
            updating.add(status("No updates found.", null).put("complete", true));
        } else {
            updating.add(status("Installing updates...", null));
            updating.add(status("Cleaning up...", null));
            seed.put("software_version", seed.getString("update_to"));
            updating.add(status("Cleaning up...", null).put("complete", true)
                    .put("software_version", seed.getString("update_to")));
        }
    }

    /** The next step's status; the last one stays. Before anything started, an idle status. */
    private JSONObject next(List<JSONObject> steps) throws JSONException {
        if (steps.isEmpty()) {
            return status(null, "idle");
        }
        JSONObject step = steps.size() > 1 ? steps.remove(0) : steps.get(0);
        if (step.has("register")) {
            step.remove("register");
            steps.remove(step);
            steps.add(register());
        }
        return step;
    }

    /**
     * The Piper finishes the setup of the newest Piper in setup of the account whose setup looked up
     * its serial, as itself: its hash, serial, firmware and a heartbeat; then it runs as one of
     * PiperDevices.
     */
    private JSONObject register() throws JSONException {
        final String email = PiperCloud.serialLookedUpBy(seed.getString("serial"));
        JSONObject account = email == null ? null : PiperCloud.account(email);
        JSONArray devices = account == null ? new JSONArray() : account.getJSONArray("devices");
        for (int j = devices.length() - 1; j >= 0; j--) {
            if (devices.getJSONObject(j).optInt("setup_in_progress") == 1) {
                slave = devices.length() > 1;
                final int index = j;
                final JSONObject heartbeat = new JSONObject().put("timestamp", System.currentTimeMillis() / 1000)
                        .put("wifi_essid", network.getString("essid")).put("wifi_bssid", network.getString("address"))
                        .put("port_api_public", 0).put("port_api_local", 80).put("port_api_port_forward_method", "relay")
                        .put("port_api_relay_server", relayServer()).put("port_api_message", "ok");
                PiperCloud.editAccount(email, cloudAccount -> {
                    try {
                        cloudAccount.getJSONArray("devices").getJSONObject(index)
                                .put("device_id_hash", seed.getString("device_id_hash")).put("serial", seed.getString("serial"))
                                .put("firmware_version", seed.getString("software_version"))
                                .put("setup_in_progress", 0).put("validated", 1).put("heartbeat", heartbeat);
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                });
                try {
                    PiperDevices.add(seed.getString("device_id_hash"),
                            PiperCloud.account(email).getJSONArray("devices").getJSONObject(index), account);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                return status("Sending heartbeat...", "associated").put("complete", true)
                        .put("device_id_hash", seed.getString("device_id_hash")).put("slave_steps", slave);
            }
        }
        return status("Registering to cloud...", "associated").put("complete", true).put("last_error", "not registered");
    }

    /** The relay server the seed's Pipers use. */
    private static String relayServer() throws JSONException {
        JSONArray accounts = PiperDevices.cloud().getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONArray devices = accounts.getJSONObject(i).optJSONArray("devices");
            if (devices != null && devices.length() > 0) {
                return devices.getJSONObject(0).getJSONObject("heartbeat").getString("port_api_relay_server");
            }
        }
        throw new JSONException("no relay server in the cloud's seed");
    }

    private JSONObject status(String message, String state) throws JSONException {
        return new JSONObject().putOpt("message", message).putOpt("state", state).put("complete", false)
                .put("software_version", seed.getString("software_version"))
                .put("hardware_version", seed.getString("hardware_version"));
    }

    /** WifiNetwork.toJson puts a backslash before \ ` " and $; the Piper's shell takes it off. */
    private static String unescape(String text) {
        return text.replaceAll("\\\\([\\\\`\"$])", "$1");
    }

    private static JSONObject readBody(HttpExchange exchange) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try (InputStream in = exchange.getRequestBody()) {
            int read;
            while ((read = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
        }
        String text = new String(bytes.toByteArray(), StandardCharsets.UTF_8).trim();
        return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    }
}
