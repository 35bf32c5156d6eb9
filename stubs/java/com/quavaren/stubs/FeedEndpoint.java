// Stand-in for the feed servers the sample config names (RSS and podcast feeds with their audio
// files and images, XML panels, locations, a schedule, sports scores, video lists), part of
// StubServer: answers from the data files in the data dir's "feeds" folder.
package com.quavaren.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * Endpoints below {@value #PATH}: {path}, the file of that path in the feeds folder (query
 * parameters, such as a location feed's position, are ignored), typed by its extension; 404 when
 * there is none.
 */
class FeedEndpoint {

    static final String PATH = "/feeds/";

    private final File _feedsDir;

    FeedEndpoint(File dataDir) {
        _feedsDir = new File(dataDir, "feeds");
    }

    void handle(HttpExchange exchange, String rest) throws IOException {
        File file = new File(_feedsDir, rest);
        if (rest.isEmpty() || rest.contains("..") || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", contentType(rest));
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".xml")) {
            return "application/xml; charset=utf-8";
        } else if (name.endsWith(".json")) {
            return "application/json; charset=utf-8";
        } else if (name.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (name.endsWith(".png")) {
            return "image/png";
        }
        return "text/html; charset=utf-8";
    }
}
