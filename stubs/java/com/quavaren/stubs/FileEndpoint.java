// Stand-in for the hosts of the files the sample config links to, part of StubServer: the feed
// servers (RSS and podcast feeds with their audio files and images, XML panels, locations, a
// schedule, sports scores, video lists), the media hosts of the record features and video feed
// (example clip, photo and video) and the preroll ad server's files; each answers from one folder
// of the data dir.
package com.quavaren.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Endpoints below its context path: {path}, the file of that path in the folder (query
 * parameters, such as a location feed's position, are ignored), typed by its extension; 404 when
 * there is none.
 */
class FileEndpoint {

    private final File _dir;

    FileEndpoint(File dir) {
        _dir = dir;
    }

    void handle(HttpExchange exchange, String rest) throws IOException {
        File file = new File(_dir, rest);
        if (rest.isEmpty() || rest.contains("..") || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        StubServer.send(exchange, 200, contentType(rest), Files.readAllBytes(file.toPath()));
    }

    private static String contentType(String name) {
        if (name.endsWith(".xml")) {
            return "application/xml; charset=utf-8";
        } else if (name.endsWith(".json")) {
            return "application/json; charset=utf-8";
        } else if (name.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (name.endsWith(".m4a")) {
            return "audio/mp4";
        } else if (name.endsWith(".mp4")) {
            return "video/mp4";
        } else if (name.endsWith(".png")) {
            return "image/png";
        } else if (name.endsWith(".jpg")) {
            return "image/jpeg";
        }
        return "text/html; charset=utf-8";
    }
}
