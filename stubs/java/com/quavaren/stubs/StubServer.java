// Stand-in for the outside servers the app talks to, on localhost only. Each endpoint answers from
// data files in the data dir: stubs/data below the working directory, or the system property
// stubs.dir. The app's wallaby_server string points at http://localhost:8089.
package com.quavaren.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Endpoints (context path: what it answers):
 * <ul>
 * <li>{@value #CONFIG_PATH}{package}/config: the app config of a known package (configFile),
 * for requests signed as com.quavaren.volley.AuthRequest signs them; 401 when the key is unknown
 * or the signature wrong, 404 for an unknown package.</li>
 * </ul>
 * A test can make any context path answer a fixed status with {@link #setStatus}, and switch the
 * config with {@link #configFile}. Stopping the server makes requests fail to connect.
 */
public class StubServer {

    public static final String CONFIG_PATH = "/api/v2/apps/";
    public static final String APP_PACKAGE = "com.quavaren.wallaby";

    /** Known API keys and their secrets: the app's wallaby_key / wallaby_secret. */
    private static final Map<String, String> SECRETS = Collections.singletonMap("wallaby-demo-key", "wallaby-demo-secret");

    /** Data file (in the data dir) served as the config of APP_PACKAGE. */
    public volatile String configFile = "appconfig.json";

    private final File _dataDir = new File(System.getProperty("stubs.dir", "stubs/data"));
    private final Map<String, Integer> _statuses = new ConcurrentHashMap<>();
    private final HttpServer _server;

    /** Handles the part of the request path after its context path. */
    private interface Endpoint {
        void handle(HttpExchange exchange, String rest) throws IOException;
    }

    private StubServer(int port) throws IOException {
        _server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // A thread for each exchange: a stream takes its time while other requests are answered.
        _server.setExecutor(Executors.newCachedThreadPool());
        route(CONFIG_PATH, this::appConfig);
        route(AdEndpoint.PATH, new AdEndpoint(_dataDir)::handle);
        route("/feeds/", new FileEndpoint(new File(_dataDir, "feeds"))::handle);
        route("/media/", new FileEndpoint(new File(_dataDir, "media"))::handle);
        route(LoyaltyEndpoint.PATH, new LoyaltyEndpoint(_dataDir)::handle);
        route(PushEndpoint.PATH, new PushEndpoint(_dataDir)::handle);
        route(SocialEndpoints.TWITTER_PATH, new SocialEndpoints(_dataDir)::twitter);
        route(SocialEndpoints.SOUNDCLOUD_PATH, new SocialEndpoints(_dataDir)::soundCloud);
        route(SocialEndpoints.WEATHER_PATH, new SocialEndpoints(_dataDir)::weather);
        route(SocialEndpoints.FACEBOOK_PATH, new SocialEndpoints(_dataDir)::facebook);
        route(RadioEndpoint.PATH, new RadioEndpoint(_dataDir)::radio);
        route(RadioEndpoint.TRITON_PATH, new RadioEndpoint(_dataDir)::triton);
        route(RadioEndpoint.ALBUM_ART_PATH, new RadioEndpoint(_dataDir)::albumArt);
        route(PrerollEndpoint.PATH, new PrerollEndpoint(_dataDir)::handle);
    }

    public static StubServer start(int port) throws IOException {
        StubServer stubServer = new StubServer(port);
        stubServer._server.start();
        return stubServer;
    }

    public void stop() {
        _server.stop(0);
    }

    /**
     * Makes every request below the context path answer this status with an empty body; 0 goes
     * back to normal answers.
     */
    public void setStatus(String contextPath, int status) {
        if (status == 0) {
            _statuses.remove(contextPath);
        } else {
            _statuses.put(contextPath, status);
        }
    }

    private void route(String contextPath, Endpoint endpoint) {
        _server.createContext(contextPath, exchange -> {
            try {
                Integer status = _statuses.get(contextPath);
                if (status != null) {
                    send(exchange, status, null, new byte[0]);
                } else {
                    endpoint.handle(exchange, exchange.getRequestURI().getPath().substring(contextPath.length()));
                }
            } finally {
                exchange.close();
            }
        });
    }

    private void appConfig(HttpExchange exchange, String rest) throws IOException {
        if (!isSigned(exchange)) {
            send(exchange, 401, null, new byte[0]);
        } else if (!rest.equals(APP_PACKAGE + "/config")) {
            send(exchange, 404, null, new byte[0]);
        } else {
            exchange.getResponseHeaders().set("Cache-Control", "public, max-age=3600");
            send(exchange, 200, "application/json; charset=utf-8", Files.readAllBytes(new File(_dataDir, configFile).toPath()));
        }
    }

    /**
     * Checks X-Wallaby-Signature: hex HMAC-SHA256, with the secret of X-Wallaby-Key, of key +
     * X-Wallaby-Installation + the request URL (rebuilt from the Host header and the raw URI).
     */
    private static boolean isSigned(HttpExchange exchange) {
        String key = exchange.getRequestHeaders().getFirst("X-Wallaby-Key");
        String installation = exchange.getRequestHeaders().getFirst("X-Wallaby-Installation");
        String signature = exchange.getRequestHeaders().getFirst("X-Wallaby-Signature");
        String secret = key == null ? null : SECRETS.get(key);
        if (secret == null || installation == null || signature == null) {
            return false;
        }
        String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().toString();
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal((key + installation + url).getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString().equals(signature);
        } catch (Exception e) {
            return false;
        }
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Starts the server on port 8089, or args[0], and keeps running until killed. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        start(port);
        System.out.println("StubServer on http://localhost:" + port);
    }
}
