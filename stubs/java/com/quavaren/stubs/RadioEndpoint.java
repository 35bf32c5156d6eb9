// Stand-in for the radio station's servers (a Shoutcast/Icecast stream, its playlists and HLS, the
// Triton station mounts) and the album art lookup, part of StubServer: the audio is made here
// (silent MP3 frames), the song titles and art links come from the data dir's "radio" folder.
package com.quavaren.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Endpoints (a station {name} is live when radio/{name}.txt, its track list, exists):
 * <ul>
 * <li>{@value #PATH}{name}.mp3: the station as an audio/mpeg stream of about {@value #SECONDS} s,
 * sent at its bit rate ({@value #BYTES_PER_SECOND} bytes a second). With the request header
 * "Icy-MetaData: 1" it sends icy-metaint and a metadata block after every {@value #META_INT} bytes:
 * StreamTitle='{line}' for the next line of the track list every {@value #BLOCKS_PER_TRACK} blocks
 * (from the first block on), empty blocks between.</li>
 * <li>{name}.pls, {name}.m3u: playlists whose entry is {name}.mp3.</li>
 * <li>{name}.m3u8: an HLS playlist of {@value #HLS_SEGMENTS} MP3 segments of 10 s, {name}/{n}.mp3.</li>
 * <li>{file}.json: that file of the radio folder (the ad feed an ad title links to).</li>
 * <li>404 for anything else, such as a station that is not live.</li>
 * </ul>
 * {@value #TRITON_PATH}{mount}: the Triton station {mount}, the same stream as {mount}.mp3; the
 * Triton stand-in makes its "ad:{link}" titles ad cues.<br>
 * {@value #ALBUM_ART_PATH}?artist=..&amp;title=..: the image URL radio/albumart.tsv gives the song
 * (artist, title, URL on each line, tab-separated), as plain text; empty when it has none.
 */
class RadioEndpoint {

    static final String PATH = "/radio/";
    static final String TRITON_PATH = "/triton/";
    static final String ALBUM_ART_PATH = "/albumart";

    static final int SECONDS = 30;
    static final int META_INT = 4000;
    static final int BLOCKS_PER_TRACK = 2;
    static final int HLS_SEGMENTS = 3;

    /** MPEG-1 layer III, 32 kbit/s, 44.1 kHz, mono: 104 bytes of 26 ms, all zero after the header. */
    private static final byte[] SILENT_FRAME = new byte[104];
    private static final int BYTES_PER_SECOND = 4000;

    private static final Pattern SEGMENT = Pattern.compile("([\\w-]+)/(\\d+)\\.mp3");

    static {
        SILENT_FRAME[0] = (byte) 0xFF;
        SILENT_FRAME[1] = (byte) 0xFB;
        SILENT_FRAME[2] = (byte) 0x10;
        SILENT_FRAME[3] = (byte) 0xC0;
    }

    private final File _radioDir;

    RadioEndpoint(File dataDir) {
        _radioDir = new File(dataDir, "radio");
    }

    void radio(HttpExchange exchange, String rest) throws IOException {
        int dot = rest.lastIndexOf('.');
        String name = dot > 0 ? rest.substring(0, dot) : rest;
        String extension = dot > 0 ? rest.substring(dot) : "";
        Matcher segment = SEGMENT.matcher(rest);
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + PATH;
        if (extension.equals(".json") && isDataFile(rest)) {
            StubServer.send(exchange, 200, "application/json", Files.readAllBytes(new File(_radioDir, rest).toPath()));
        } else if (segment.matches() && isDataFile(segment.group(1) + ".txt") && Integer.parseInt(segment.group(2)) < HLS_SEGMENTS) {
            StubServer.send(exchange, 200, "audio/mpeg", audio(10));
        } else if (!isDataFile(name + ".txt")) {
            exchange.sendResponseHeaders(404, -1);
        } else if (extension.equals(".mp3")) {
            stream(exchange, name);
        } else if (extension.equals(".pls")) {
            StubServer.send(exchange, 200, "audio/x-scpls", ("[playlist]\nNumberOfEntries=1\nFile1=" + base + name + ".mp3\nTitle1=" + name
                    + "\nLength1=-1\nVersion=2\n").getBytes(StandardCharsets.UTF_8));
        } else if (extension.equals(".m3u")) {
            StubServer.send(exchange, 200, "audio/x-mpegurl", ("#EXTM3U\n#EXTINF:-1," + name + "\n" + base + name + ".mp3\n").getBytes(StandardCharsets.UTF_8));
        } else if (extension.equals(".m3u8")) {
            StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:0\n");
            for (int i = 0; i < HLS_SEGMENTS; i++) {
                playlist.append("#EXTINF:10.0,\n").append(name).append('/').append(i).append(".mp3\n");
            }
            StubServer.send(exchange, 200, "application/vnd.apple.mpegurl", playlist.append("#EXT-X-ENDLIST\n").toString().getBytes(StandardCharsets.UTF_8));
        } else {
            exchange.sendResponseHeaders(404, -1);
        }
    }

    void triton(HttpExchange exchange, String rest) throws IOException {
        if (rest.contains("/") || !isDataFile(rest + ".txt")) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            stream(exchange, rest);
        }
    }

    void albumArt(HttpExchange exchange, String rest) throws IOException {
        String artist = "";
        String title = "";
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery != null ? rawQuery.split("&") : new String[0]) {
            String[] nameValue = pair.split("=", 2);
            String value = nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "";
            if (nameValue[0].equals("artist")) {
                artist = value;
            } else if (nameValue[0].equals("title")) {
                title = value;
            }
        }
        String link = "";
        for (String line : Files.readAllLines(new File(_radioDir, "albumart.tsv").toPath(), StandardCharsets.UTF_8)) {
            String[] fields = line.split("\t");
            if (fields.length == 3 && fields[0].equalsIgnoreCase(artist) && fields[1].equalsIgnoreCase(title)) {
                link = fields[2];
            }
        }
        StubServer.send(exchange, 200, "text/plain; charset=utf-8", link.getBytes(StandardCharsets.UTF_8));
    }

    private boolean isDataFile(String name) {
        return !name.contains("/") && !name.startsWith(".") && new File(_radioDir, name).isFile();
    }

    /**
     * Sends a second of audio at a time (with its metadata block). Ends early, without an error,
     * when the player goes away.
     */
    private void stream(HttpExchange exchange, String name) throws IOException {
        List<String> tracks = Files.readAllLines(new File(_radioDir, name + ".txt").toPath(), StandardCharsets.UTF_8);
        tracks.removeIf(String::isEmpty);
        boolean icy = "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-name", name);
        if (icy) {
            exchange.getResponseHeaders().set("icy-metaint", String.valueOf(META_INT));
        }
        byte[] audio = audio(SECONDS);
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int block = 0; block * META_INT < audio.length; block++) {
                out.write(audio, block * META_INT, Math.min(META_INT, audio.length - block * META_INT));
                if (icy && (block + 1) * META_INT <= audio.length) {
                    out.write(block % BLOCKS_PER_TRACK == 0 ? metadata(tracks.get(block / BLOCKS_PER_TRACK % tracks.size())) : new byte[1]);
                }
                out.flush();
                Thread.sleep(1000L * META_INT / BYTES_PER_SECOND);
            }
        } catch (IOException | InterruptedException gone) {
            // the player closed the connection, or the server stopped
        }
    }

    private static byte[] audio(int seconds) {
        ByteArrayOutputStream audio = new ByteArrayOutputStream();
        for (int i = 0; i < seconds * BYTES_PER_SECOND / SILENT_FRAME.length; i++) {
            audio.write(SILENT_FRAME, 0, SILENT_FRAME.length);
        }
        return audio.toByteArray();
    }

    /**
     * A length byte (in 16-byte units), then the text padded with zeros.
     */
    private static byte[] metadata(String title) {
        byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
        int units = (text.length + 15) / 16;
        byte[] block = new byte[1 + units * 16];
        block[0] = (byte) units;
        System.arraycopy(text, 0, block, 1, text.length);
        return block;
    }
}
