/*
 * Stand-in for the identity server the app reaches as https://transfer.example:8443 (the real one cannot be had).
 * A small HTTPS server on the loopback port 8443 (JDK com.sun.net.httpserver) with a certificate for
 * transfer.example, made by scripts/make-identity-cert.sh. It keeps the identities in memory while it runs and
 * answers only the requests the app and the engine stand-in make:
 *   GET  /identity/{code}  -> 200 {"code","endpointId","name","ticket","online"} | 404 {"error":"not_found"}
 *   POST /identity         -> 201 {"code","token"} | 409 {"error":"conflict"} (wanted code held by another machine)
 *   PUT  /identity/{code}  -> 200 {"ok":true} | 403 {"error":"invalid_token"} | 403 {"error":"machine_mismatch"} | 404
 * Runs reach it by mapping transfer.example to 127.0.0.1 and trusting target/identity/truststore.p12.
 * Start: java -cp target/classes identity.IdentityServer [port] [keystore] [password]; tests call start(port)/stop().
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
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class IdentityServer {
    private static final String ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final Pattern CODE = Pattern.compile("[" + ALPHABET + "]{10}");
    private static final Pattern FIELD = Pattern.compile(
            "\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|true|false|null|-?[0-9.eE+-]+)");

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

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        if (args.length > 1) {
            System.setProperty("identity.keystore", args[1]);
        }
        if (args.length > 2) {
            System.setProperty("identity.storepass", args[2]);
        }
        start(port);
        System.out.println("identity server listening on " + port);
    }

    /** Starts a server on 127.0.0.1:port with the key store named by identity.keystore / identity.storepass. */
    public static IdentityServer start(int port) throws Exception {
        String keystore = System.getProperty("identity.keystore", "target/identity/server.p12");
        char[] password = System.getProperty("identity.storepass", "changeit").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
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
        try {
            String path = exchange.getRequestURI().getPath();
            String code = path.startsWith("/identity/") ? path.substring("/identity/".length()).trim() : "";
            String method = exchange.getRequestMethod();
            Map<String, Object> body = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (method.equals("GET") && !code.isEmpty()) {
                get(exchange, code);
            } else if (method.equals("POST") && code.isEmpty()) {
                post(exchange, body);
            } else if (method.equals("PUT") && !code.isEmpty()) {
                put(exchange, code, exchange.getRequestHeaders().getFirst("X-Edit-Token"), body);
            } else {
                reply(exchange, 405, "{\"error\":\"method_not_allowed\"}");
            }
        } catch (RuntimeException error) {
            reply(exchange, 400, "{\"error\":\"bad_request\"}");
        }
    }

    private void get(HttpExchange exchange, String code) throws IOException {
        Identity identity = identities.get(code);
        if (identity == null) {
            reply(exchange, 404, "{\"error\":\"not_found\"}");
            return;
        }
        synchronized (identity) {
            reply(exchange, 200, "{\"code\":" + quote(identity.code) + ",\"endpointId\":" + quote(identity.endpointId)
                    + ",\"name\":" + quote(identity.name) + ",\"ticket\":" + quote(identity.ticket)
                    + ",\"online\":" + identity.online + "}");
        }
    }

    private void post(HttpExchange exchange, Map<String, Object> body) throws IOException {
        String wanted = text(body, "code");
        String machine = text(body, "machineIdHash");
        Identity identity;
        synchronized (identities) {
            if (!wanted.isEmpty()) {
                if (!CODE.matcher(wanted).matches()) {
                    reply(exchange, 400, "{\"error\":\"invalid_code\"}");
                    return;
                }
                identity = identities.get(wanted);
                // A code is handed out again only to the machine that holds it.
                if (identity != null && (machine.isEmpty() || !machine.equals(identity.machineIdHash))) {
                    reply(exchange, 409, "{\"error\":\"conflict\"}");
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
            reply(exchange, 201, "{\"code\":" + quote(identity.code) + ",\"token\":" + quote(identity.token) + "}");
        }
    }

    private void put(HttpExchange exchange, String code, String token, Map<String, Object> body) throws IOException {
        Identity identity = identities.get(code);
        if (identity == null) {
            reply(exchange, 404, "{\"error\":\"not_found\"}");
            return;
        }
        synchronized (identity) {
            if (token == null || !token.equals(identity.token)) {
                reply(exchange, 403, "{\"error\":\"invalid_token\"}");
                return;
            }
            if (body.containsKey("machineIdHash") && !text(body, "machineIdHash").equals(identity.machineIdHash)) {
                reply(exchange, 403, "{\"error\":\"machine_mismatch\"}");
                return;
            }
            update(identity, body);
            identity.online = "online".equals(text(body, "status"));
            reply(exchange, 200, "{\"ok\":true}");
        }
    }

    private static void update(Identity identity, Map<String, Object> body) {
        if (body.containsKey("name")) identity.name = text(body, "name");
        if (body.containsKey("endpointId")) identity.endpointId = text(body, "endpointId");
        if (body.containsKey("ticket")) identity.ticket = text(body, "ticket");
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String text(Map<String, Object> body, String key) {
        Object value = body.get(key);
        return value instanceof String ? (String) value : "";
    }

    /** Reads the flat JSON objects the callers send: string, boolean, number and null members. */
    static Map<String, Object> parse(String json) {
        Map<String, Object> result = new LinkedHashMap<>();
        Matcher matcher = FIELD.matcher(json);
        while (matcher.find()) {
            String raw = matcher.group(2);
            Object value = matcher.group(3) != null ? unescape(matcher.group(3))
                    : raw.equals("true") ? Boolean.TRUE : raw.equals("false") ? Boolean.FALSE
                    : raw.equals("null") ? null : raw;
            result.put(unescape(matcher.group(1)), value);
        }
        return result;
    }

    private static String unescape(String s) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\' || i + 1 >= s.length()) {
                out.append(c);
                continue;
            }
            char e = s.charAt(++i);
            switch (e) {
                case 'n': out.append('\n'); break;
                case 't': out.append('\t'); break;
                case 'r': out.append('\r'); break;
                case 'b': out.append('\b'); break;
                case 'f': out.append('\f'); break;
                case 'u': out.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; break;
                default: out.append(e);
            }
        }
        return out.toString();
    }

    private static String quote(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : (s == null ? "" : s).toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.append('"').toString();
    }
}
