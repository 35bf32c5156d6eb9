// Stand-in for the Twitter, SoundCloud, weather and Facebook Graph APIs the app talks to, part of
// StubServer: answers from the data files in the data dir's "social" folder.
package com.quavaren.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Endpoints:
 * <ul>
 * <li>{@value #TWITTER_PATH}oauth2/token: the app-only token (POST, Basic auth with the consumer
 * key and secret of twitter.json, grant_type=client_credentials), 403 otherwise;
 * 1.1/statuses/user_timeline.json?screen_name=..&amp;count=.. and 1.1/search/tweets.json?q=..&amp;count=..:
 * the tweets of twitter.json by that account, or with that #hashtag (else containing q), for the
 * bearer token only (401 otherwise); img/*: avatar.png.</li>
 * <li>{@value #SOUNDCLOUD_PATH}playlists/{permalink}/tracks?client_id=..&amp;limit=..: the tracks
 * of soundcloud.json, 401 for an unknown client id, 404 for an unknown playlist;
 * tracks/{id}/stream: track.wav.</li>
 * <li>{@value #WEATHER_PATH}data/2.5/weather?lat=..&amp;lon=..&amp;appid=..: the current weather of
 * the place of weather.json nearest to the point, 401 for another appid; img/w/{icon}.png: that
 * icon file, 404 when there is none.</li>
 * <li>{@value #FACEBOOK_PATH}{version}/{page}/posts?limit=..: the posts of facebook.json in a
 * "data" array, a Graph error with 404 for an unknown page.</li>
 * </ul>
 */
class SocialEndpoints {

    static final String TWITTER_PATH = "/twitter/";
    static final String SOUNDCLOUD_PATH = "/soundcloud/";
    static final String WEATHER_PATH = "/weather/";
    static final String FACEBOOK_PATH = "/facebook/";

    private static final String BEARER_TOKEN = "wallaby-stand-in-bearer-token";

    private final File _dir;

    SocialEndpoints(File dataDir) {
        _dir = new File(dataDir, "social");
    }

    void twitter(HttpExchange exchange, String rest) throws IOException {
        JsonObject data = json("twitter.json");
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        if (rest.equals("oauth2/token")) {
            String credentials = data.get("consumer_key").getAsString() + ":" + data.get("consumer_secret").getAsString();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (exchange.getRequestMethod().equals("POST") && body.contains("grant_type=client_credentials")
                    && authorization.equals("Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)))) {
                // The token here is one fixed string for every client, and any grant that passes
                // the check gets it.
                sendJson(exchange, 200, "{\"token_type\":\"bearer\",\"access_token\":\"" + BEARER_TOKEN + "\"}");
            } else {
                sendJson(exchange, 403, "{\"errors\":[{\"code\":99,\"message\":\"Unable to verify your credentials\"}]}");
            }
        } else if (rest.startsWith("img/")) {
            // Any path below img/ gives the same avatar.png here, whatever image the tweet names.
            StubServer.send(exchange, 200, "image/png", Files.readAllBytes(new File(_dir, "avatar.png").toPath()));
        } else if (!authorization.equals("Bearer " + BEARER_TOKEN)) {
            sendJson(exchange, 401, "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
        } else if (rest.equals("1.1/statuses/user_timeline.json") || rest.equals("1.1/search/tweets.json")) {
            boolean isSearch = rest.startsWith("1.1/search");
            String wanted = String.valueOf(query.get(isSearch ? "q" : "screen_name")).toLowerCase(Locale.US);
            int count = query.containsKey("count") ? Integer.parseInt(query.get("count")) : 20;
            JsonArray tweets = new JsonArray();
            for (JsonElement element : data.getAsJsonArray("tweets")) {
                JsonObject tweet = element.getAsJsonObject();
                if (tweets.size() < count && (isSearch ? matches(tweet, wanted) : tweet.getAsJsonObject("user").get("screen_name").getAsString().equalsIgnoreCase(wanted))) {
                    tweets.add(tweet);
                }
            }
            if (isSearch) {
                JsonObject result = new JsonObject();
                result.add("statuses", tweets);
                JsonObject metadata = new JsonObject();
                // These search_metadata values are fixed here: completed_in, max_id and since_id
                // never change, and refresh_url is empty. Twitter fills them in from the actual
                // search.
                metadata.addProperty("completed_in", 0.01);
                metadata.addProperty("count", count);
                metadata.addProperty("max_id", 0);
                metadata.addProperty("since_id", 0);
                metadata.addProperty("query", query.get("q"));
                metadata.addProperty("refresh_url", "");
                result.add("search_metadata", metadata);
                sendJson(exchange, 200, result.toString());
            } else {
                sendJson(exchange, 200, tweets.toString());
            }
        } else {
            StubServer.send(exchange, 404, null, new byte[0]);
        }
    }

    /**
     * "#tag" matches the tweets with that hashtag, other words the tweets whose text has them.
     */
    private static boolean matches(JsonObject tweet, String wanted) {
        if (wanted.startsWith("#")) {
            for (JsonElement hashtag : tweet.getAsJsonObject("entities").getAsJsonArray("hashtags")) {
                if (("#" + hashtag.getAsJsonObject().get("text").getAsString()).equalsIgnoreCase(wanted)) {
                    return true;
                }
            }
            return false;
        }
        return tweet.get("full_text").getAsString().toLowerCase(Locale.US).contains(wanted);
    }

    void soundCloud(HttpExchange exchange, String rest) throws IOException {
        JsonObject data = json("soundcloud.json");
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        if (rest.matches("tracks/\\d+/stream")) {
            // The stream here needs no client_id and ignores the track id, so every track plays
            // the same track.wav.
            StubServer.send(exchange, 200, "audio/wav", Files.readAllBytes(new File(_dir, "track.wav").toPath()));
        } else if (!data.get("client_id").getAsString().equals(query.get("client_id"))) {
            sendJson(exchange, 401, "{\"errors\":[{\"error_message\":\"401 - Unauthorized\"}]}");
        } else if (rest.startsWith("playlists/") && rest.endsWith("/tracks")
                && data.getAsJsonObject("playlists").has(rest.substring(10, rest.length() - 7))) {
            JsonArray tracks = data.getAsJsonObject("playlists").getAsJsonArray(rest.substring(10, rest.length() - 7));
            int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : tracks.size();
            JsonArray answer = new JsonArray();
            for (int i = 0; i < tracks.size() && i < limit; i++) {
                answer.add(tracks.get(i));
            }
            sendJson(exchange, 200, answer.toString());
        } else {
            sendJson(exchange, 404, "{\"errors\":[{\"error_message\":\"404 - Not Found\"}]}");
        }
    }

    void weather(HttpExchange exchange, String rest) throws IOException {
        JsonObject data = json("weather.json");
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        if (rest.startsWith("img/w/")) {
            File icon = new File(_dir, rest.substring(6));
            if (rest.substring(6).matches("\\w+\\.png") && icon.isFile()) {
                StubServer.send(exchange, 200, "image/png", Files.readAllBytes(icon.toPath()));
            } else {
                StubServer.send(exchange, 404, null, new byte[0]);
            }
        } else if (!rest.equals("data/2.5/weather")) {
            StubServer.send(exchange, 404, null, new byte[0]);
        } else if (!data.get("appid").getAsString().equals(query.get("appid"))) {
            sendJson(exchange, 401, "{\"cod\":401,\"message\":\"Invalid API key.\"}");
        } else {
            double lat = Double.parseDouble(query.get("lat"));
            double lon = Double.parseDouble(query.get("lon"));
            JsonObject nearest = null;
            double nearestDistance = Double.MAX_VALUE;
            for (JsonElement element : data.getAsJsonArray("places")) {
                JsonObject coord = element.getAsJsonObject().getAsJsonObject("coord");
                // No weather is worked out for the point. The answer is the stored place with the
                // smallest squared difference in degrees. For example, lat 1, lon 1 picks a place
                // at (0, 0) over one at (3, 0).
                double distance = Math.pow(coord.get("lat").getAsDouble() - lat, 2) + Math.pow(coord.get("lon").getAsDouble() - lon, 2);
                if (distance < nearestDistance) {
                    nearest = element.getAsJsonObject();
                    nearestDistance = distance;
                }
            }
            sendJson(exchange, 200, nearest.toString());
        }
    }

    void facebook(HttpExchange exchange, String rest) throws IOException {
        JsonObject pages = json("facebook.json").getAsJsonObject("pages");
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String[] parts = rest.split("/");
        // The Graph version segment, parts[0], is ignored here, no access token is checked, and
        // the answer has no paging object.
        if (parts.length == 3 && parts[2].equals("posts") && pages.has(parts[1])) {
            JsonArray posts = pages.getAsJsonArray(parts[1]);
            int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : 25;
            JsonArray data = new JsonArray();
            for (int i = 0; i < posts.size() && i < limit; i++) {
                data.add(posts.get(i));
            }
            JsonObject answer = new JsonObject();
            answer.add("data", data);
            sendJson(exchange, 200, answer.toString());
        } else {
            sendJson(exchange, 404, "{\"error\":{\"message\":\"Unsupported get request.\",\"type\":\"GraphMethodException\",\"code\":100}}");
        }
    }

    private JsonObject json(String name) throws IOException {
        return JsonParser.parseString(Files.readString(new File(_dir, name).toPath())).getAsJsonObject();
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static void sendJson(HttpExchange exchange, int status, String json) throws IOException {
        StubServer.send(exchange, status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }
}
