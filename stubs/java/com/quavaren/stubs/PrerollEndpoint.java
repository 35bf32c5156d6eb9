// Stand-in for the ad servers of the streams' prerolls (a VAST feed, its audio and its impression
// link), part of StubServer: answers from the data files in the data dir's "preroll" folder.
package com.quavaren.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;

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

    private final FileEndpoint _files;

    PrerollEndpoint(File dataDir) {
        _files = new FileEndpoint(new File(dataDir, "preroll"));
    }

    void handle(HttpExchange exchange, String rest) throws IOException {
        if (rest.equals("impression")) {
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        _files.handle(exchange, rest);
    }
}
