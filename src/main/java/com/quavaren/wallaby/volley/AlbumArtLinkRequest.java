package com.quavaren.wallaby.volley;

import android.net.Uri;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.quavaren.media.Song;

/**
 * Looks up the album art of a song by artist and title. The answer is the image URL as plain text,
 * empty when there is none.
 */
public class AlbumArtLinkRequest extends StringRequest {

    /**
     * The lookup URL with %1$s for the artist and %2$s for the title; a setting of the app, given
     * by {@link com.quavaren.wallaby.SongManager}, which every user of this request gets first.
     */
    private static String _urlFormat;

    private final Song _song;

    public AlbumArtLinkRequest(Song song, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.GET, String.format(_urlFormat, Uri.encode(song.getArtistName()), Uri.encode(song.getTitle())), listener, errorListener);
        _song = song;
    }

    public static void setUrlFormat(String urlFormat) {
        _urlFormat = urlFormat;
    }

    public Song getSong() {
        return _song;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        Response<String> parsed = super.parseNetworkResponse(response);
        return Response.success(parsed.result.trim(), parsed.cacheEntry);
    }
}
