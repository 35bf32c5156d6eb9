// Stand-in for the media hosts the sample config's record features and video feed link to (example
// clip, photo and video), part of StubServer: answers from the data files in the data dir's
// "media" folder.
package com.quavaren.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * Endpoints below {@value #PATH}: {name}, the media file of that name, typed by its extension;
 * 404 when there is none.
 */
class MediaEndpoint {

    static final String PATH = "/media/";

    private final File _mediaDir;

    MediaEndpoint(File dataDir) {
        _mediaDir = new File(dataDir, "media");
    }

    void handle(HttpExchange exchange, String rest) throws IOException {
        File file = new File(_mediaDir, rest);
        if (rest.isEmpty() || rest.contains("/") || !file.isFile()) {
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
        if (name.endsWith(".m4a")) {
            return "audio/mp4";
        } else if (name.endsWith(".mp4")) {
            return "video/mp4";
        }
        return "image/jpeg";
    }
}
