// Stand-in for the Jacapush push server, part of StubServer: checks the Basic auth of each API
// call, keeps the registered devices, their subscriptions and the message events in memory for a
// run to read, and lists the topics of the data dir's "push" folder.
package com.quavaren.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Endpoints below {@value #PATH} (the app's settings_jacapush_base_url), JSON keys as the app's
 * com.quavaren.push.model classes name them:
 * <ul>
 * <li>POST api/v1/devices {packageName, versionName, token, deviceId, deviceType}: registers the
 * device with its token.</li>
 * <li>GET api/v1/apps/{package}/topics?deviceId=..: {topics: [{topicId, name, subscribed}]}, the
 * topics of topicsFile with the device's subscriptions.</li>
 * <li>POST api/v1/subscriptions {deviceId, subscriptions: [{topicId, subscribed}]}.</li>
 * <li>POST api/v1/events {messageId, deviceId, type}: type "received" or "clicked".</li>
 * <li>media/{name}: that file of the push folder (a message's image), without auth.</li>
 * </ul>
 * The posts answer {success, message}, success false for a device that has not registered. API
 * calls without the Basic auth of a known client (package name : client key) get 401; an unknown
 * path or another package's topics 404.
 */
public class PushEndpoint {

    static final String PATH = "/jacapush/";

    /** Known clients: package name and client key (the app's settings_jacapush_client). */
    private static final Map<String, String> CLIENTS = Collections.singletonMap("com.quavaren.wallaby", "wallaby-push-client-key");

    private static volatile PushEndpoint __current;

    /** Data file (in the push folder) of the topic list. */
    public volatile String topicsFile = "topics.json";

    private final File _pushDir;
    private final Map<String, String> _tokens = new ConcurrentHashMap<>();
    private final Map<String, Set<Integer>> _subscriptions = new ConcurrentHashMap<>();
    private final List<String> _events = new CopyOnWriteArrayList<>();

    PushEndpoint(File dataDir) {
        _pushDir = new File(dataDir, "push");
        __current = this;
    }

    /** The endpoint of the server started last. */
    public static PushEndpoint current() {
        return __current;
    }

    /** The registered devices: device id to token. */
    public Map<String, String> tokens() {
        return _tokens;
    }

    /** The ids of the topics the device is subscribed to. */
    public Set<Integer> subscriptions(String deviceId) {
        return _subscriptions.getOrDefault(deviceId, Collections.emptySet());
    }

    /** The events in the order they came, as type and message id, e.g. "received 7". */
    public List<String> events() {
        return _events;
    }

    void handle(HttpExchange exchange, String rest) throws IOException {
        if (rest.startsWith("media/")) {
            File file = new File(_pushDir, rest.substring(6));
            if (file.isFile() && !rest.substring(6).contains("/")) {
                StubServer.send(exchange, 200, "image/png", Files.readAllBytes(file.toPath()));
            } else {
                StubServer.send(exchange, 404, null, new byte[0]);
            }
            return;
        }
        String packageName = authorizedPackage(exchange);
        boolean post = exchange.getRequestMethod().equals("POST");
        if (packageName == null) {
            StubServer.send(exchange, 401, null, new byte[0]);
        } else if (!post && rest.equals("api/v1/apps/" + packageName + "/topics")) {
            String query = exchange.getRequestURI().getQuery();
            Set<Integer> subscribed = subscriptions(query != null && query.startsWith("deviceId=") ? query.substring(9) : "");
            JsonObject topicList = JsonParser.parseString(Files.readString(new File(_pushDir, topicsFile).toPath())).getAsJsonObject();
            for (JsonElement topic : topicList.getAsJsonArray("topics")) {
                topic.getAsJsonObject().addProperty("subscribed", subscribed.contains(topic.getAsJsonObject().get("topicId").getAsInt()));
            }
            StubServer.send(exchange, 200, "application/json; charset=utf-8", topicList.toString().getBytes(StandardCharsets.UTF_8));
        } else if (post && rest.equals("api/v1/devices")) {
            JsonObject registration = body(exchange);
            _tokens.put(registration.get("deviceId").getAsString(), registration.get("token").getAsString());
            answer(exchange, true, "registered");
        } else if (post && (rest.equals("api/v1/subscriptions") || rest.equals("api/v1/events"))) {
            JsonObject body = body(exchange);
            String deviceId = body.get("deviceId").getAsString();
            if (!_tokens.containsKey(deviceId)) {
                answer(exchange, false, "unknown device");
            } else if (rest.equals("api/v1/events")) {
                _events.add(body.get("type").getAsString() + " " + body.get("messageId").getAsInt());
                answer(exchange, true, "event logged");
            } else {
                Set<Integer> subscribed = _subscriptions.computeIfAbsent(deviceId, id -> ConcurrentHashMap.newKeySet());
                for (JsonElement element : body.getAsJsonArray("subscriptions")) {
                    JsonObject subscription = element.getAsJsonObject();
                    if (subscription.get("subscribed").getAsBoolean()) {
                        subscribed.add(subscription.get("topicId").getAsInt());
                    } else {
                        subscribed.remove(subscription.get("topicId").getAsInt());
                    }
                }
                answer(exchange, true, "subscriptions updated");
            }
        } else {
            StubServer.send(exchange, 404, null, new byte[0]);
        }
    }

    /** The package name of a known client's Basic auth, else null. */
    private static String authorizedPackage(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String[] credentials = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        return credentials.length == 2 && credentials[1].equals(CLIENTS.get(credentials[0])) ? credentials[0] : null;
    }

    private static JsonObject body(HttpExchange exchange) throws IOException {
        return JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static void answer(HttpExchange exchange, boolean success, String message) throws IOException {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", success);
        answer.addProperty("message", message);
        StubServer.send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }
}
