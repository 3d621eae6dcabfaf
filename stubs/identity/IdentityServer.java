/*
 * Stand-in for the identity server the app reaches as https://transfer.example:8443 (the real one cannot be had).
 * A small HTTPS server on the loopback port 8443 (JDK com.sun.net.httpserver) with a certificate for
 * transfer.example, made by scripts/make-identity-cert.sh. It keeps the identities in memory while it runs and
 * answers only the requests the app and the engine stand-in make:
 *   GET  /identity/{code}  -> 200 {"code","endpointId","name","ticket","online"} | 404 {"error":"not_found"}
 *   POST /identity         -> 201 {"code","token"} | 409 {"error":"conflict"} (wanted code held by another machine)
 *   PUT  /identity/{code}  -> 200 {"ok":true} | 403 {"error":"invalid_token"} | 403 {"error":"machine_mismatch"} | 404
 * Runs reach it by mapping transfer.example to 127.0.0.1 and trusting target/identity/truststore.p12.
 * Tests and the start call start(port)/stop().
 */
package identity;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public final class IdentityServer {
    private static final String ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    /** One registered device. */
    static final class Identity {
        String code;
        String token;
        String endpointId = "";
        String name = "";
        String ticket = "";
        String machineIdHash = "";
        boolean online;
    }

    private final Map<String, Identity> identities = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private HttpsServer server;
    private ExecutorService executor;

    /** Starts a server on 127.0.0.1:port with the key store that scripts/make-identity-cert.sh made. */
    public static IdentityServer start(int port) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/identity/server.p12")) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        // "TLS" without a pinned provider, and an engine made at once: a SunJSSE server must be set up before
        // Robolectric puts Conscrypt first in the same JVM (see README).
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        ssl.createSSLEngine();
        IdentityServer result = new IdentityServer();
        result.server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        result.server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        result.server.createContext("/identity", result::handle);
        result.executor = Executors.newCachedThreadPool();
        result.server.setExecutor(result.executor);
        result.server.start();
        return result;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String code = path.startsWith("/identity/") ? path.substring("/identity/".length()).trim() : "";
        try {
            switch (exchange.getRequestMethod()) {
                case "GET":
                    get(exchange, code);
                    break;
                case "POST":
                    post(exchange, body(exchange));
                    break;
                default:
                    put(exchange, code, exchange.getRequestHeaders().getFirst("X-Edit-Token"), body(exchange));
            }
        } catch (JSONException error) {
            throw new IOException(error);
        }
    }

    private static JSONObject body(HttpExchange exchange) throws IOException, JSONException {
        return new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    private void get(HttpExchange exchange, String code) throws IOException, JSONException {
        Identity identity = identities.get(code);
        if (identity == null) {
            reply(exchange, 404, new JSONObject().put("error", "not_found"));
            return;
        }
        synchronized (identity) {
            reply(exchange, 200, new JSONObject().put("code", identity.code).put("endpointId", identity.endpointId)
                    .put("name", identity.name).put("ticket", identity.ticket).put("online", identity.online));
        }
    }

    private void post(HttpExchange exchange, JSONObject body) throws IOException, JSONException {
        String wanted = body.optString("code");
        String machine = body.optString("machineIdHash");
        Identity identity;
        synchronized (identities) {
            if (!wanted.isEmpty()) {
                identity = identities.get(wanted);
                // A code is handed out again only to the machine that holds it.
                if (identity != null && (machine.isEmpty() || !machine.equals(identity.machineIdHash))) {
                    reply(exchange, 409, new JSONObject().put("error", "conflict"));
                    return;
                }
            } else {
                identity = null;
                do {
                    StringBuilder next = new StringBuilder();
                    for (int i = 0; i < 10; i++) {
                        next.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
                    }
                    wanted = next.toString();
                } while (identities.containsKey(wanted));
            }
            if (identity == null) {
                identity = new Identity();
                identity.code = wanted;
                identities.put(wanted, identity);
            }
        }
        synchronized (identity) {
            byte[] token = new byte[24];
            random.nextBytes(token);
            identity.token = java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(token);
            identity.machineIdHash = machine;
            update(identity, body);
            identity.online = true;
            reply(exchange, 201, new JSONObject().put("code", identity.code).put("token", identity.token));
        }
    }

    private void put(HttpExchange exchange, String code, String token, JSONObject body) throws IOException,
            JSONException {
        Identity identity = identities.get(code);
        if (identity == null) {
            reply(exchange, 404, new JSONObject().put("error", "not_found"));
            return;
        }
        synchronized (identity) {
            if (token == null || !token.equals(identity.token)) {
                reply(exchange, 403, new JSONObject().put("error", "invalid_token"));
                return;
            }
            if (body.has("machineIdHash") && !body.optString("machineIdHash").equals(identity.machineIdHash)) {
                reply(exchange, 403, new JSONObject().put("error", "machine_mismatch"));
                return;
            }
            update(identity, body);
            identity.online = "online".equals(body.optString("status"));
            reply(exchange, 200, new JSONObject().put("ok", true));
        }
    }

    private static void update(Identity identity, JSONObject body) {
        identity.name = body.optString("name", identity.name);
        identity.endpointId = body.optString("endpointId", identity.endpointId);
        identity.ticket = body.optString("ticket", identity.ticket);
    }

    private static void reply(HttpExchange exchange, int status, JSONObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
