/*
 * Reads SoundCloud tracks from the API's JSON and fetches lists of them with Volley.
 * SoundCloudTrackListRequest GETs a track list, optionally capped by a limit parameter, turns each
 * array element into a SoundCloudTrack and hands the list to its listener. Each track keeps the
 * API values, shares its title and permalink through Shareable, and builds a playable stream link
 * only when given the client id.
 */
package com.quavaren.wallaby.data;

import android.net.Uri;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * One track of a SoundCloud track list, as the API gives it.
 */
public class SoundCloudTrack implements Shareable {

    private final String _id;
    private final String _title;
    private final long _duration;
    private final int _playbackCount;
    private final int _favoriteCount;
    private final Date _date;
    private final String _permalinkUrl;
    private final String _streamUrl;

    /**
     * @param json a track: id, title, duration (ms), playback_count, favoritings_count,
     *             created_at ("yyyy/MM/dd HH:mm:ss Z"), permalink_url and stream_url
     */
    public SoundCloudTrack(JSONObject json) throws JSONException, ParseException {
        // Required keys use get calls, which throw when the key is missing; the two counts use
        // optInt and default to 0.
        _id = json.getString("id");
        _title = json.getString("title");
        _duration = json.getLong("duration");
        _playbackCount = json.optInt("playback_count");
        _favoriteCount = json.optInt("favoritings_count");
        // A new formatter is made for each track, with Locale.US so parsing does not depend on the
        // device language. Z reads an offset such as +0000, and text that does not match the
        // pattern throws ParseException.
        _date = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z", Locale.US).parse(json.getString("created_at"));
        _permalinkUrl = json.getString("permalink_url");
        _streamUrl = json.getString("stream_url");
    }

    public String getId() {
        return _id;
    }

    public String getTitle() {
        return _title;
    }

    /**
     * In milliseconds.
     */
    public long getDuration() {
        return _duration;
    }

    public int getPlaybackCount() {
        return _playbackCount;
    }

    public int getFavoriteCount() {
        return _favoriteCount;
    }

    public Date getDate() {
        return _date;
    }

    public String getPermalinkUrl() {
        return _permalinkUrl;
    }

    /**
     * The stream link with the client id the API asks for.
     */
    public String getStreamUrl(String clientId) {
        // appendQueryParameter keeps any query the stream link already has. With client id abc, a
        // link ending /stream becomes /stream?client_id=abc, and /stream?x=1 becomes
        // /stream?x=1&client_id=abc.
        return Uri.parse(_streamUrl).buildUpon().appendQueryParameter("client_id", clientId).build().toString();
    }

    @Override
    public String getFullMessage() {
        return _title;
    }

    @Override
    public String getLink() {
        return _permalinkUrl;
    }

    @Override
    public String getSubject() {
        return _title;
    }

    /**
     * GETs a JSON array of tracks; a limit above 0 is passed on as the "limit" parameter.
     */
    public static class SoundCloudTrackListRequest extends Request<List<SoundCloudTrack>> {

        private final Response.Listener<List<SoundCloudTrack>> _listener;

        public SoundCloudTrackListRequest(String url, int limit, Response.Listener<List<SoundCloudTrack>> listener, Response.ErrorListener errorListener) {
            // The limit is added inside the super call because the URL is fixed there. A limit of
            // 20 adds limit=20, while 0 or below sends the URL unchanged.
            super(Method.GET, limit > 0 ? Uri.parse(url).buildUpon().appendQueryParameter("limit", String.valueOf(limit)).build().toString() : url, errorListener);
            _listener = listener;
        }

        @Override
        protected Response<List<SoundCloudTrack>> parseNetworkResponse(NetworkResponse response) {
            try {
                JSONArray array = new JSONArray(new String(response.data, StandardCharsets.UTF_8));
                List<SoundCloudTrack> tracks = new ArrayList<>(array.length());
                for (int i = 0; i < array.length(); i++) {
                    // One malformed track fails the whole list with a ParseError rather than being
                    // skipped.
                    tracks.add(new SoundCloudTrack(array.getJSONObject(i)));
                }
                // Unlike the token request, the list keeps the response's cache headers, so Volley
                // may cache it.
                return Response.success(tracks, HttpHeaderParser.parseCacheHeaders(response));
            } catch (JSONException | ParseException e) {
                return Response.error(new ParseError(e));
            }
        }

        @Override
        protected void deliverResponse(List<SoundCloudTrack> response) {
            _listener.onResponse(response);
        }
    }
}
