// Stand-in for PubNub's network (pubsub.pubnub.com and the pubsub-N.pubnub.com origins its client
// picks): an HTTPS server that takes the PubNub client's publishes, answers its subscribe long-polls
// with what was published on their channels since their timetoken, and takes its leaves.
package com.evvovio.piper.host.pubnub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Started once per JVM by {@link #start()}, like the cloud stand-in (a server that another class
 * loader started is stopped and replaced); its certificate, for pubnub.com and *.pubnub.com, comes
 * from stubs/pubnub/pubnub.p12 and is trusted through stubs/cloud/trust.p12.
 * The client moves to a new origin with a random number (pubsub-N.pubnub.com) after each unsubscribe
 * or failed subscribe, names no hosts file can list, so the host's ProxySelector leads every
 * *.pubnub.com https request to a CONNECT port here that tunnels it to the HTTPS server; other names
 * keep the route they had.
 * Channels are kept by subscribe key and name: the messages published on each (the last BACKLOG of
 * them, each with its timetoken) and the uuids of the clients subscribed to it (until they leave).
 */
public final class PubNubServer {
    private static final File DIR = new File("stubs/pubnub");
    /** The running server, kept where every Robolectric sandbox of this JVM finds it. */
    private static final String SERVER_PROPERTY = "piper.pubnub.server";
    /** The ProxySelector the JVM had before the first start. */
    private static final String ROUTES_PROPERTY = "piper.pubnub.routes";
    /** A subscribe that finds no message waits this long for one, as PubNub's does. */
    private static final long LONG_POLL_MS = 280_000;
    private static final int BACKLOG = 100;

    private static HttpsServer server;
    private static ServerSocket tunnels;
    private static Closeable running;
    private static boolean stopped;
    private static final Map<String, Channel> CHANNELS = new HashMap<>();
    private static long lastTimetoken;

    private static final class Channel {
        final List<Message> messages = new ArrayList<>();
        final Set<String> subscribers = new LinkedHashSet<>();
    }

    private static final class Message {
        final long timetoken;
        final String channel;
        final String publisher;
        final Object payload;

        Message(long timetoken, String channel, String publisher, Object payload) {
            this.timetoken = timetoken;
            this.channel = channel;
            this.publisher = publisher;
            this.payload = payload;
        }
    }

    private PubNubServer() {
    }

    /**
     * Starts the server and its CONNECT port unless this class already runs them, and routes
     * *.pubnub.com there.
     */
    public static synchronized void start() {
        if (running != null && System.getProperties().get(SERVER_PROPERTY) == running) {
            return;
        }
        Object other = System.getProperties().get(SERVER_PROPERTY);
        if (other instanceof Closeable) {
            try {
                ((Closeable) other).close();
            } catch (IOException e) {
                throw new IllegalStateException("the PubNub stand-in of another sandbox did not stop", e);
            }
        }
        try {
            char[] password = "piper-pubnub".toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(new File(DIR, "pubnub.p12"))) {
                keys.load(in, password);
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keyManagers.getKeyManagers(), null, null);

            InetAddress loopback = InetAddress.getByName("127.0.0.1");
            server = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            server.createContext("/", PubNubServer::handle);
            server.setExecutor(Executors.newCachedThreadPool(runnable -> daemon("pubnub", runnable, false)));
            // Started from a daemon thread, so its dispatcher thread is one too and does not keep the JVM alive.
            Thread starter = daemon("pubnub", server::start, false);
            starter.start();
            starter.join();
            tunnels = new ServerSocket(0, 50, loopback);
            daemon("pubnub-connect", () -> acceptTunnels(tunnels, server.getAddress()), true);
            route(new InetSocketAddress(loopback, tunnels.getLocalPort()));
            stopped = false;
            final HttpServer stopServer = server;
            final ServerSocket stopTunnels = tunnels;
            running = () -> {
                stopServer.stop(0);
                stopTunnels.close();
                synchronized (PubNubServer.class) {
                    stopped = true;
                    PubNubServer.class.notifyAll();
                }
            };
            System.getProperties().put(SERVER_PROPERTY, running);
        } catch (Exception e) {
            server = null;
            running = null;
            throw new IllegalStateException("the PubNub stand-in could not start", e);
        }
    }

    /** The uuids of the clients subscribed to this channel (under any subscribe key). */
    public static synchronized Set<String> subscribers(String channel) {
        start();
        Set<String> uuids = new LinkedHashSet<>();
        for (Map.Entry<String, Channel> entry : CHANNELS.entrySet()) {
            if (entry.getKey().endsWith("/" + channel)) {
                uuids.addAll(entry.getValue().subscribers);
            }
        }
        return uuids;
    }

    // ---- the route: *.pubnub.com through the CONNECT port ----

    private static void route(final SocketAddress connectPort) {
        ProxySelector before = (ProxySelector) System.getProperties().get(ROUTES_PROPERTY);
        if (before == null) {
            before = ProxySelector.getDefault();
            System.getProperties().put(ROUTES_PROPERTY, before);
        }
        final ProxySelector others = before;
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                if (isPubNub(uri.getHost())) {
                    return Collections.singletonList(new Proxy(Proxy.Type.HTTP, connectPort));
                }
                return others != null ? others.select(uri) : Collections.singletonList(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
                if (others != null && !isPubNub(uri.getHost())) {
                    others.connectFailed(uri, address, e);
                }
            }
        });
    }

    private static boolean isPubNub(String host) {
        return host != null && (host.equals("pubnub.com") || host.endsWith(".pubnub.com"));
    }

    /** Each CONNECT to a pubnub.com name on 443 is answered 200 and joined to the HTTPS server. */
    private static void acceptTunnels(ServerSocket tunnels, InetSocketAddress https) {
        while (!tunnels.isClosed()) {
            final Socket client;
            try {
                client = tunnels.accept();
            } catch (IOException e) {
                return;
            }
            daemon("pubnub-connect", () -> {
                try {
                    String[] request = readHead(client.getInputStream()).split(" ");
                    OutputStream out = client.getOutputStream();
                    int colon = request.length < 2 ? -1 : request[1].lastIndexOf(':');
                    if (!"CONNECT".equals(request[0]) || colon < 0 || !isPubNub(request[1].substring(0, colon))
                            || !"443".equals(request[1].substring(colon + 1))) {
                        out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                        client.close();
                        return;
                    }
                    Socket backend = new Socket(https.getAddress(), https.getPort());
                    out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                    daemon("pubnub-connect", () -> pump(backend, client), true);
                    pump(client, backend);
                } catch (IOException e) {
                    close(client);
                }
            }, true);
        }
    }

    /** The request line of a head that ends with an empty line; the rest of the head is read and dropped. */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        String first = null;
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                String text = new String(line.toByteArray(), StandardCharsets.US_ASCII).trim();
                if (text.isEmpty()) {
                    return first == null ? "" : first;
                }
                if (first == null) {
                    first = text;
                }
                line.reset();
            } else {
                line.write(c);
            }
        }
        throw new IOException("the tunnel's request ended early");
    }

    private static void pump(Socket from, Socket to) {
        byte[] buffer = new byte[8192];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                out.flush();
            }
        } catch (IOException e) {
            // one side closed
        } finally {
            close(from);
            close(to);
        }
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    // ---- the PubNub REST API as the client calls it ----

    private static void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getRawPath().split("/");
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        try {
            if (path.length == 6 && "v2".equals(path[1]) && "subscribe".equals(path[2])) {
                // /v2/subscribe/{sub_key}/{channels}/0
                subscribe(exchange, decode(path[3]), decode(path[4]).split(","), query);
            } else if (path.length == 8 && "publish".equals(path[1])) {
                // /publish/{pub_key}/{sub_key}/{signature}/{channel}/{callback}/{message}
                publish(exchange, decode(path[2]), decode(path[3]), decode(path[5]), decode(path[7]), query.get("uuid"));
            } else if (path.length == 8 && "v2".equals(path[1]) && "presence".equals(path[2])
                    && "sub_key".equals(path[3]) && "channel".equals(path[5]) && "leave".equals(path[7])) {
                // /v2/presence/sub_key/{sub_key}/channel/{channels}/leave
                leave(decode(path[4]), decode(path[6]).split(","), query.get("uuid"));
                send(exchange, 200, new JSONObject().put("status", 200).put("message", "OK")
                        .put("action", "leave").put("service", "Presence").toString());
            } else {
                send(exchange, 404, new JSONObject().put("status", 404).put("error", true)
                        .put("message", "Not Found").toString());
            }
        } catch (JSONException e) {
            send(exchange, 500, e.toString());
        } catch (IOException e) {
            // the client went away (a subscribe it gave up)
        } finally {
            exchange.close();
        }
    }

    /**
     * With timetoken 0 the client joins its channels and gets the present timetoken; with a later one
     * it gets every message published on its channels since then, or waits until one is published.
     */
    private static void subscribe(HttpExchange exchange, String subscribeKey, String[] names, Map<String, String> query)
            throws IOException, JSONException {
        long since;
        try {
            since = Long.parseLong(query.get("tt"));
        } catch (NumberFormatException e) {
            send(exchange, 400, new JSONObject().put("status", 400).put("error", true)
                    .put("message", "Invalid Timetoken").toString());
            return;
        }
        JSONObject answer = new JSONObject();
        JSONArray delivered = new JSONArray();
        synchronized (PubNubServer.class) {
            for (String name : names) {
                channel(subscribeKey, name).subscribers.add(query.get("uuid"));
            }
            long until = System.currentTimeMillis() + LONG_POLL_MS;
            List<Message> found = new ArrayList<>();
            while (since != 0 && !stopped) {
                for (String name : names) {
                    for (Message message : channel(subscribeKey, name).messages) {
                        if (message.timetoken > since) {
                            found.add(message);
                        }
                    }
                }
                long left = until - System.currentTimeMillis();
                if (!found.isEmpty() || left <= 0) {
                    break;
                }
                try {
                    PubNubServer.class.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            Collections.sort(found, (a, b) -> Long.compare(a.timetoken, b.timetoken));
            long timetoken = found.isEmpty() ? timetoken() : found.get(found.size() - 1).timetoken;
            for (Message message : found) {
                delivered.put(new JSONObject().put("a", "1").put("f", 0).put("i", message.publisher)
                        .put("p", new JSONObject().put("t", String.valueOf(message.timetoken)).put("r", 1))
                        .put("k", subscribeKey).put("c", message.channel).put("d", message.payload));
            }
            answer.put("t", new JSONObject().put("t", String.valueOf(timetoken)).put("r", 1)).put("m", delivered);
        }
        send(exchange, 200, answer.toString());
    }

    /** The message (JSON) goes to the channel with a new timetoken, which the answer gives. */
    private static void publish(HttpExchange exchange, String publishKey, String subscribeKey, String name, String text,
                                String uuid) throws IOException, JSONException {
        if (publishKey.isEmpty() || subscribeKey.isEmpty()) {
            send(exchange, 400, new JSONArray().put(0).put("Invalid Key").put(String.valueOf(timetoken())).toString());
            return;
        }
        Object payload;
        try {
            payload = new JSONTokener(text).nextValue();
        } catch (JSONException e) {
            send(exchange, 400, new JSONArray().put(0).put("Invalid JSON").put(String.valueOf(timetoken())).toString());
            return;
        }
        long timetoken;
        synchronized (PubNubServer.class) {
            timetoken = timetoken();
            List<Message> messages = channel(subscribeKey, name).messages;
            messages.add(new Message(timetoken, name, uuid, payload));
            if (messages.size() > BACKLOG) {
                messages.remove(0);
            }
            PubNubServer.class.notifyAll();
        }
        send(exchange, 200, new JSONArray().put(1).put("Sent").put(String.valueOf(timetoken)).toString());
    }

    private static synchronized void leave(String subscribeKey, String[] names, String uuid) {
        for (String name : names) {
            Channel channel = CHANNELS.get(subscribeKey + "/" + name);
            if (channel != null) {
                channel.subscribers.remove(uuid);
            }
        }
    }

    private static Channel channel(String subscribeKey, String name) {
        Channel channel = CHANNELS.get(subscribeKey + "/" + name);
        if (channel == null) {
            channel = new Channel();
            CHANNELS.put(subscribeKey + "/" + name, channel);
        }
        return channel;
    }

    /** PubNub's timetoken, 100 ns since 1970, one larger than the last at least. */
    private static long timetoken() {
        lastTimetoken = Math.max(System.currentTimeMillis() * 10000L, lastTimetoken + 1);
        return lastTimetoken;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/javascript; charset=\"UTF-8\"");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    values.put(decode(pair.substring(0, equals)), decode(pair.substring(equals + 1)));
                }
            }
        }
        return values;
    }

    private static String decode(String raw) {
        try {
            return URLDecoder.decode(raw, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Thread daemon(String name, Runnable body, boolean start) {
        Thread thread = new Thread(body, name);
        thread.setDaemon(true);
        if (start) {
            thread.start();
        }
        return thread;
    }
}
