// Stand-in for the ad servers the app talks to, part of StubServer: answers from the data files in
// the data dir's "ads" folder.
package com.quavaren.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Endpoints below {@value #PATH}:
 * <ul>
 * <li>live247?rnd=..&amp;ip=..&amp;platform=..: the Live247 banner, an HTML fragment (live247.html),
 * for a link template whose placeholders [randomNo], [ipaddress] and [simpleplatform] were all
 * filled; 400 when one is missing or still a placeholder.</li>
 * <li>any other name: that file of the ads folder (the splash image, the ad's landing page), 404
 * when there is none.</li>
 * </ul>
 */
class AdEndpoint {

    static final String PATH = "/ads/";

    private final File _adsDir;

    AdEndpoint(File dataDir) {
        _adsDir = new File(dataDir, "ads");
    }

    void handle(HttpExchange exchange, String rest) throws IOException {
        if (rest.equals("live247")) {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            for (String name : new String[]{"rnd", "ip", "platform"}) {
                String value = query.get(name);
                if (value == null || value.isEmpty() || value.contains("[")) {
                    StubServer.send(exchange, 400, null, new byte[0]);
                    return;
                }
            }
            StubServer.send(exchange, 200, "text/html; charset=utf-8", Files.readAllBytes(new File(_adsDir, "live247.html").toPath()));
        } else {
            File file = new File(_adsDir, rest);
            if (rest.isEmpty() || rest.contains("/") || !file.isFile()) {
                StubServer.send(exchange, 404, null, new byte[0]);
            } else {
                StubServer.send(exchange, 200, rest.endsWith(".png") ? "image/png" : "text/html; charset=utf-8", Files.readAllBytes(file.toPath()));
            }
        }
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
}
