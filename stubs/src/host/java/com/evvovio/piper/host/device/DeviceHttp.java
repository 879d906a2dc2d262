// Stand-in for a Piper camera's local HTTP API (a device, not rebuilt), which the app reaches
// through the relay tunnel's control port.
package com.evvovio.piper.host.device;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The device's HTTP server on 127.0.0.1: every path DeviceRequestFactory and the thumbnail loader
 * send, answered from the PiperDevice's state in the {"data": ...} envelope, beside the
 * serial_number, software_version and api_version the app saves from each answer. A Z-Wave add,
 * remove, replace or learn answers when it ends; one that ends without a node answers a node with
 * zwavenodeid 0 (a learn: 504).
 */
class DeviceHttp implements HttpHandler {
    private static final Logger LOG = LoggerFactory.getLogger(DeviceHttp.class);

    /** The paths, for telling a wrong method (405) from an unknown path (404). */
    private static final List<String> ROUTES = Arrays.asList("/status", "/settings", "/settings/exposure",
            "/settings/night_vision", "/rules", "/mode", "/nodes", "/nodes/update", "/nodes/add/start",
            "/nodes/remove/start", "/nodes/replace/start/{id}", "/nodes/add/cancel", "/nodes/remove/cancel",
            "/nodes/replace/cancel", "/nodes/set/{on}/{id}", "/nodes/set/{id}", "/nodes/remove/force/{id}",
            "/nodes/get/{id}", "/wifi/credentials", "/zwave/learn/start", "/zwave/reset", "/zwave/relearn/start",
            "/zwave/relearn/status");

    private final PiperDevice device;
    private final HttpServer server;

    DeviceHttp(PiperDevice device) throws IOException {
        this.device = device;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this);
        server.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "piper-api-" + DeviceHttp.this.device.getHash());
                thread.setDaemon(true);
                return thread;
            }
        }));
        // The server's dispatcher thread takes its daemon flag from the thread that starts it.
        PiperDevice.daemon("piper-api-start", new Runnable() {
            @Override
            public void run() {
                server.start();
            }
        });
    }

    int getPort() {
        return server.getAddress().getPort();
    }

    void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        try {
            if ("/video/thumbnail".equals(path)) {
                send(exchange, 200, "image/png", PiperDevices.thumbnail());
                return;
            }
            JSONObject body = readBody(exchange);
            JSONObject payload = body.optJSONObject("data") != null ? body.getJSONObject("data") : body;
            answer(exchange, method, path, payload, exchange.getRequestURI().getQuery());
        } catch (JSONException | NumberFormatException e) {
            reply(exchange, 400, e.getMessage(), null);
        } catch (IllegalStateException e) {
            reply(exchange, 409, e.getMessage(), null);
        } catch (InterruptedException e) {
            reply(exchange, 503, "interrupted", null);
        }
    }

    /**
     * Routes by method and path; a path's number (a node id) reads as {id}, a switch state as
     * {on}. A known path asked with another method answers 405.
     */
    private void answer(HttpExchange exchange, String method, String path, JSONObject body, String query)
            throws IOException, JSONException, InterruptedException {
        String route = path.replaceFirst("^/nodes/set/(ON|OFF)/", "/nodes/set/{on}/").replaceFirst("/\\d+$", "/{id}");
        int id = route.endsWith("/{id}") ? Integer.parseInt(path.substring(path.lastIndexOf('/') + 1)) : 0;
        List<String> flags = Arrays.asList(String.valueOf(query).split("&"));
        Object data;
        switch (method + " " + route) {
            case "GET /status":
                data = device.status(flags.contains("rules=true"), flags.contains("nodes=true"), flags.contains("settings=true"));
                break;
            case "GET /settings":
                data = device.section("settings");
                break;
            case "PUT /settings":
                data = device.changeSettings(body);
                break;
            case "PUT /settings/exposure":
                data = new JSONObject().put("exposure", body.getInt("exposure"));
                device.changeSettings((JSONObject) data);
                break;
            case "PUT /settings/night_vision":
                data = device.setNightVision(body.getInt("night_vision"));
                break;
            case "GET /rules":
                data = device.list("rules");
                break;
            case "PUT /rules":
                data = device.updateRule(body);
                break;
            case "POST /mode":
                int mode = body.getInt("mode");
                if (mode < 0 || mode > 4) {
                    throw new NumberFormatException("no mode " + mode);
                }
                data = device.setMode(mode);
                break;
            case "GET /nodes":
                data = device.list("nodes");
                break;
            case "POST /nodes/update":
                data = device.updateNode(body);
                break;
            case "GET /nodes/add/start":
                data = zeroIfNone(device.await("add", 0, device.limit("inclusion_ms")));
                break;
            case "GET /nodes/remove/start":
                data = zeroIfNone(device.await("remove", 0, device.limit("inclusion_ms")));
                break;
            case "GET /nodes/replace/start/{id}":
                data = device.getNode(id) == null ? null : zeroIfNone(device.await("replace", id, device.limit("inclusion_ms")));
                break;
            case "GET /nodes/add/cancel":
            case "GET /nodes/remove/cancel":
            case "GET /nodes/replace/cancel":
                device.cancel(route.split("/")[2]);
                data = new JSONObject();
                break;
            case "GET /nodes/set/{on}/{id}":
                data = device.setNode(id, path.contains("/ON/") ? 255 : 0);
                break;
            case "POST /nodes/set/{id}":
                data = device.setNode(id, Integer.parseInt(body.getString("value")));
                break;
            case "GET /nodes/remove/force/{id}":
                data = device.removeNode(id);
                break;
            case "GET /nodes/get/{id}":
                data = device.getNode(id);
                break;
            case "GET /wifi/credentials":
                data = device.section("wifi_credentials");
                break;
            case "POST /zwave/learn/start":
                data = device.await("learn", 0, device.limit("learn_ms"));
                if (data == null) {
                    reply(exchange, 504, "learn mode timed out", null);
                    return;
                }
                break;
            case "POST /zwave/reset":
                device.resetZwave();
                data = new JSONObject();
                break;
            case "POST /zwave/relearn/start":
                data = device.relearn(true);
                break;
            case "GET /zwave/relearn/status":
                data = device.relearn(false);
                break;
            default:
                boolean known = ROUTES.contains(route);
                reply(exchange, known ? 405 : 404, known ? method + " not allowed" : "no such path", null);
                return;
        }
        reply(exchange, data == null ? 404 : 200, data == null ? "not found" : "ok", data);
    }

    private static JSONObject zeroIfNone(JSONObject node) throws JSONException {
        return node != null ? node : new JSONObject().put("zwavenodeid", 0);
    }

    private void reply(HttpExchange exchange, int code, String message, Object data) throws IOException {
        try {
            JSONObject body = device.info().put("message", message);
            if (data != null) {
                body.put("data", data);
            }
            LOG.debug("{} {} -> {}", exchange.getRequestMethod(), exchange.getRequestURI(), code);
            send(exchange, code, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Connection", "close"); // no keep-alive, as PiperCloud
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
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
