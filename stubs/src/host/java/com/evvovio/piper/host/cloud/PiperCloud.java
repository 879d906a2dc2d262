// Stand-in for the Piper cloud: a small HTTPS server on 127.0.0.1:443 that answers the app's cloud
// requests (CloudApiService, ApiClient, ApiRequestFactory) from the state it holds in memory.
package com.evvovio.piper.host.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Started once per JVM by {@link #start()} (tests call {@link #reset()} before each test); its data
 * comes from stubs/cloud/seed.json and its certificate from stubs/cloud/cloud.p12, both relative to
 * the working directory. Answers are {"data": ...} as ApiResponse reads them, except the /v3 token
 * and bundle endpoints, which ApiClient reads bare; refusals are {"message": ...} with 401 for unknown
 * users or wrong credentials and 419 for a token that is forged or expired.
 */
public final class PiperCloud {
    private static final File DIR = new File("stubs/cloud");
    /** The running server, kept where every Robolectric sandbox of this JVM finds it. */
    private static final String SERVER_PROPERTY = "piper.cloud.server";
    private static final long ACCESS_LIFETIME = 3600;
    private static final long REFRESH_LIFETIME = 30L * 24 * 3600;

    private static HttpsServer server;
    private static CloudState state;
    private static long tokenId;
    private static long expiredTokenIds;

    private PiperCloud() {
    }

    /**
     * Starts the server unless this class already runs it. A server that another class loader (another
     * Robolectric sandbox) started is stopped and replaced, so the state tests see is the one it serves.
     */
    public static synchronized void start() {
        if (server != null && System.getProperties().get(SERVER_PROPERTY) == server) {
            return;
        }
        Object other = System.getProperties().get(SERVER_PROPERTY);
        if (other instanceof HttpServer) {
            ((HttpServer) other).stop(0);
        }
        try {
            if (state == null) {
                state = CloudState.load(new File(DIR, "seed.json"));
            }
            char[] password = "piper-cloud".toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(new File(DIR, "cloud.p12"))) {
                keys.load(in, password);
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keyManagers.getKeyManagers(), null, null);

            server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            server.createContext("/", PiperCloud::handle);
            server.setExecutor(Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "piper-cloud");
                thread.setDaemon(true);
                return thread;
            }));
            // Started from a daemon thread, so its dispatcher thread is one too and does not keep the JVM alive.
            Thread starter = new Thread(server::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            System.getProperties().put(SERVER_PROPERTY, server);
        } catch (Exception e) {
            server = null;
            throw new IllegalStateException("the Piper cloud stand-in could not start", e);
        }
    }

    /** Starts the server if needed and puts the seed back. */
    public static synchronized void reset() {
        start();
        try {
            state = CloudState.load(new File(DIR, "seed.json"));
        } catch (Exception e) {
            throw new IllegalStateException("could not read the Piper cloud seed", e);
        }
    }

    /** A copy of the account with this e-mail, shaped as in the seed, or null. */
    public static synchronized JSONObject account(String email) {
        start();
        try {
            JSONObject account = state.findAccount("email", email.toLowerCase(Locale.US));
            return account == null ? null : CloudState.copy(account);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Changes the account with this e-mail in place; later requests read the change. A new api_token
     * revokes the account's tokens too (401).
     */
    public static synchronized void editAccount(String email, Consumer<JSONObject> change) {
        start();
        JSONObject account = state.findAccount("email", email.toLowerCase(Locale.US));
        if (account == null) {
            throw new IllegalArgumentException("no account " + email);
        }
        change.accept(account);
    }

    /** The e-mail of the account whose setup last looked up this serial, or null. */
    public static synchronized String serialLookedUpBy(String serial) {
        start();
        return state.serialLookups.get(serial);
    }

    /** The device times (seconds) at which this Piper's recordings start: its events whose clip the cloud serves. */
    public static synchronized List<Long> recordings(String deviceHash) {
        start();
        return state.recordings(deviceHash);
    }

    /** The highest EULA version the app has reported as accepted (GET /eula?version=N). */
    public static synchronized int acceptedEulaVersion() {
        start();
        return state.acceptedEulaVersion;
    }

    /** Publishes a new EULA; an app that accepted an older version is shown this one. */
    public static synchronized void setEula(int version, String htmlText) {
        start();
        try {
            state.root.put("eula", new JSONObject().put("version", version).put("html_text", htmlText));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Every access token issued so far now counts as expired (419); refresh tokens still work. */
    public static synchronized void expireAccessTokens() {
        start();
        expiredTokenIds = tokenId;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        try {
            JSONObject request = body(exchange);
            Object answer;
            synchronized (PiperCloud.class) {
                answer = route(exchange, request);
            }
            if (answer instanceof File) {
                type = ((File) answer).getName().endsWith(".png") ? "image/png" : "video/mp4";
                body = Files.readAllBytes(((File) answer).toPath());
            } else {
                body = answer.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (CloudState.Failure failure) {
            status = failure.status;
            body = message(failure.getMessage());
        } catch (Exception e) {
            status = 500;
            body = message(String.valueOf(e));
        }
        if (status == 401) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"piper\"");
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        // No keep-alive: each request of the app builds its own OkHttpClient, whose pool would hold
        // the socket for 5 minutes, past its test; such sockets took the ports Butler picks at random.
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Object route(HttpExchange exchange, JSONObject body) throws Exception {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String host = exchange.getRequestHeaders().getFirst("Host");
        String baseUrl = "https://" + (host == null ? "api.homecam.example" : host);
        String[] arg;

        // Open to everyone, or with their own credentials
        if (match(method, path, "GET /login") != null) {
            String[] credentials = basic(exchange);
            JSONObject account = state.login(credentials[0], credentials[1]);
            // A message the account holds for the app to show at sign-in, with its link.
            return data(state.profile(account).putOpt("dialog_message", account.opt("dialog_message"))
                    .putOpt("dialog_url", account.opt("dialog_url")));
        }
        if (match(method, path, "POST /users") != null) {
            return data(state.profile(state.createAccount(body)));
        }
        if (match(method, path, "GET /eula") != null) {
            return data(state.eula(number(query.getOrDefault("version", "0"))));
        }
        if (match(method, path, "GET /app_info") != null) {
            return data(state.root.getJSONObject("app_info"));
        }
        if ((arg = match(method, path, "GET /media/*")) != null) {
            File file = new File(DIR, "media/" + arg[0]);
            if (arg[0].startsWith(".") || !file.isFile()) {
                throw new CloudState.Failure(404, "no such file");
            }
            return file;
        }
        if (match(method, path, "GET /v3/auth/token") != null) {
            JSONObject account;
            if ("refresh".equals(exchange.getRequestHeaders().getFirst("X-Piper-Authentication-Type"))) {
                account = tokenAccount(exchange, "refresh");
            } else {
                String[] credentials = basic(exchange);
                account = state.byApiCredentials(credentials[0], credentials[1]);
            }
            return new JSONObject().put("token", Jwt.issue(account, "access", ++tokenId, ACCESS_LIFETIME))
                    .put("refresh", Jwt.issue(account, "refresh", ++tokenId, REFRESH_LIFETIME));
        }
        if ((arg = match(method, path, "GET /v3/bundles/*")) != null) {
            return state.features(tokenAccount(exchange, "access"), arg[0]);
        }

        // The signed-in user's
        JSONObject account = authenticate(exchange);
        if (match(method, path, "GET /session") != null || match(method, path, "GET /users") != null) {
            return data(state.profile(account));
        }
        if (match(method, path, "PUT /users/password") != null) {
            return data(state.setPassword(account, body));
        }
        if (match(method, path, "PUT /account") != null) {
            return data(state.updateAccount(account, body));
        }
        if (match(method, path, "PUT /options") != null) {
            return data(state.updateOptions(account, body));
        }
        if (match(method, path, "GET /handshake") != null) {
            return data(state.handshake(account));
        }
        if (match(method, path, "GET /devices") != null) {
            return data(state.family(account));
        }
        if (match(method, path, "POST /devices") != null || match(method, path, "PUT /devices") != null) {
            return data(state.saveDevice(account, body));
        }
        if ((arg = match(method, path, "DELETE /devices/*")) != null) {
            return data(state.deleteDevice(account, arg[0]));
        }
        if (match(method, path, "GET /pubnub") != null) {
            return data(account.getJSONObject("pubnub"));
        }
        if (match(method, path, "GET /zones") != null) {
            return data(account.getJSONArray("zones"));
        }
        if (match(method, path, "GET /stills") != null) {
            return data(state.stills(account, baseUrl));
        }
        if (match(method, path, "GET /weather") != null) {
            return data(state.weather(account));
        }
        if (match(method, path, "GET /shadow_status") != null) {
            return data(state.shadowStatus(account));
        }
        if ((arg = match(method, path, "GET /serial_numbers/*")) != null) {
            return data(state.serialNumber(account, arg[0]));
        }
        if (match(method, path, "GET /contacts") != null) {
            return data(account.getJSONArray("contacts"));
        }
        if (match(method, path, "POST /contacts") != null) {
            return data(state.addContact(account, body));
        }
        if ((arg = match(method, path, "PUT /contacts/*")) != null) {
            return data(state.updateContact(account, arg[0], body));
        }
        if ((arg = match(method, path, "DELETE /contacts/*")) != null) {
            return data(state.deleteContact(account, arg[0]));
        }
        if (match(method, path, "GET /events2/stats/mode/*") != null) {
            return data(state.stats(account));
        }
        if ((arg = match(method, path, "GET /events2/all/limit/*")) != null) {
            return data(state.events(account, false, number(arg[0])));
        }
        if ((arg = match(method, path, "GET /events2/recordings/limit/*")) != null) {
            return data(state.events(account, true, number(arg[0])));
        }
        if (match(method, path, "POST /events2/read") != null) {
            return data(state.markEvents(account, body, "read"));
        }
        if (match(method, path, "POST /events2/deleted") != null) {
            return data(state.markEvents(account, body, "deleted"));
        }
        if ((arg = match(method, path, "GET /stream_redirect/*")) != null) {
            return data(state.streamRedirect(account, arg[0], baseUrl));
        }
        throw new CloudState.Failure(404, "no such path: " + method + " " + path);
    }

    /**
     * The account a request is made for, as CloudApiRequest sends it: a Bearer token this cloud
     * issued, Basic apiId:apiToken (its retry after a 401), or the USER_API_ID and USER_API_TOKEN
     * headers.
     */
    private static JSONObject authenticate(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && authorization.startsWith("Bearer")) {
            return tokenAccount(exchange, "access");
        }
        if (authorization != null && authorization.startsWith("Basic ")) {
            String[] credentials = basic(exchange);
            return state.byApiCredentials(credentials[0], credentials[1]);
        }
        return state.byApiCredentials(exchange.getRequestHeaders().getFirst("USER_API_ID"),
                exchange.getRequestHeaders().getFirst("USER_API_TOKEN"));
    }

    /**
     * The account of the request's Bearer token of this type: 419 when the token is not valid, 401
     * when its account is gone or has other API credentials now.
     */
    private static JSONObject tokenAccount(HttpExchange exchange, String type) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        JSONObject payload = authorization == null || !authorization.startsWith("Bearer ") ? null
                : Jwt.verify(authorization.substring("Bearer ".length()), type);
        if (payload == null || (type.equals("access") && payload.optLong("jti") <= expiredTokenIds)) {
            throw new CloudState.Failure(419, "invalid or expired token");
        }
        JSONObject account = state.byUuid(payload.optJSONObject("account").optString("uuid"));
        if (!Jwt.credentialsKey(account).equals(payload.optString("key"))) {
            throw new CloudState.Failure(401, "the account's credentials have changed");
        }
        return account;
    }

    private static String[] basic(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Basic ")) {
            throw new CloudState.Failure(401, "credentials are required");
        }
        String decoded = new String(Base64.getDecoder().decode(authorization.substring("Basic ".length())), StandardCharsets.UTF_8);
        int colon = decoded.indexOf(':');
        return colon < 0 ? new String[] {decoded, ""} : new String[] {decoded.substring(0, colon), decoded.substring(colon + 1)};
    }

    /**
     * The parts of the path that stand at the pattern's "*", or null when method and path do not
     * match the pattern ("GET /devices/*").
     */
    private static String[] match(String method, String path, String pattern) {
        String[] wanted = pattern.split(" ", 2);
        String[] expected = wanted[1].split("/");
        String[] actual = path.split("/");
        if (!wanted[0].equals(method) || expected.length != actual.length) {
            return null;
        }
        String[] args = new String[actual.length];
        int count = 0;
        for (int i = 0; i < actual.length; i++) {
            if (expected[i].equals("*")) {
                args[count++] = actual[i];
            } else if (!expected[i].equals(actual[i])) {
                return null;
            }
        }
        String[] result = new String[count];
        System.arraycopy(args, 0, result, 0, count);
        return result;
    }

    private static JSONObject data(Object payload) throws Exception {
        return new JSONObject().put("data", payload);
    }

    private static byte[] message(String message) {
        try {
            return new JSONObject().put("message", message).toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            return new byte[0];
        }
    }

    private static int number(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            throw new CloudState.Failure(400, "not a number: " + text);
        }
    }

    private static Map<String, String> query(String rawQuery) throws Exception {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        }
        return query;
    }

    private static JSONObject body(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        String text = bytes.toString("UTF-8").trim();
        try {
            return text.isEmpty() ? new JSONObject() : new JSONObject(text);
        } catch (Exception e) {
            throw new CloudState.Failure(400, "the body is not a JSON object");
        }
    }
}
