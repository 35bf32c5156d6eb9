// Stand-in for the ad servers of the streams' prerolls (a VAST feed, its audio and its impression
// link), part of StubServer: answers from the data files in the data dir's "preroll" folder.
package com.quavaren.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * Endpoints below {@value #PATH}:
 * <ul>
 * <li>impression: the impression confirmation, 200 with no body.</li>
 * <li>{name}: that file of the preroll folder (vast.xml, the VAST feed of an audio ad with an
 * image companion; ad.mp3, its audio), 404 when there is none.</li>
 * </ul>
 */
class PrerollEndpoint {

    static final String PATH = "/preroll/";

    private final File _prerollDir;

    PrerollEndpoint(File dataDir) {
        _prerollDir = new File(dataDir, "preroll");
    }

    void handle(HttpExchange exchange, String rest) throws IOException {
        if (rest.equals("impression")) {
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        File file = new File(_prerollDir, rest);
        if (rest.isEmpty() || rest.contains("/") || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", rest.endsWith(".mp3") ? "audio/mpeg" : "application/xml");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
