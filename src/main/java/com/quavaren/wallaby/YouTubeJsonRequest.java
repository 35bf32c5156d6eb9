package com.quavaren.wallaby;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.quavaren.wallaby.data.FeedItem;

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
 * Loads a video list in the JSON form of the video site's data API: an "items" array whose
 * entries have an "id" (the video id, or an object with a "videoId") and a "snippet" with
 * "title", "description", "channelTitle", "publishedAt" (ISO 8601) and "thumbnails" ("high",
 * else "default", with a "url"). Each becomes a FeedItem whose media link is the video id.
 */
public class YouTubeJsonRequest extends Request<List<FeedItem>> {

    private final int _count;
    private final Response.Listener<List<FeedItem>> _listener;

    /**
     * @param count the most items to deliver, 0 for all
     */
    public YouTubeJsonRequest(String feedUrl, int count, Response.Listener<List<FeedItem>> listener, Response.ErrorListener errorListener) {
        super(Method.GET, feedUrl, errorListener);
        _count = count;
        _listener = listener;
    }

    @Override
    protected Response<List<FeedItem>> parseNetworkResponse(NetworkResponse response) {
        try {
            JSONArray entries = new JSONObject(new String(response.data, StandardCharsets.UTF_8)).getJSONArray("items");
            int size = _count > 0 ? Math.min(_count, entries.length()) : entries.length();
            List<FeedItem> items = new ArrayList<>(size);
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX", Locale.US);
            for (int i = 0; i < size; i++) {
                JSONObject entry = entries.getJSONObject(i);
                JSONObject snippet = entry.getJSONObject("snippet");
                JSONObject id = entry.optJSONObject("id");
                JSONObject thumbnails = snippet.optJSONObject("thumbnails");
                JSONObject thumbnail = thumbnails == null ? null : thumbnails.has("high") ? thumbnails.getJSONObject("high") : thumbnails.optJSONObject("default");
                Date date = null;
                if (snippet.has("publishedAt")) {
                    date = dateFormat.parse(snippet.getString("publishedAt"));
                }
                items.add(new FeedItem(snippet.optString("title"), snippet.optString("description"), snippet.optString("channelTitle"),
                        null, id != null ? id.getString("videoId") : entry.getString("id"),
                        thumbnail != null ? thumbnail.getString("url") : null, null, date));
            }
            return Response.success(items, HttpHeaderParser.parseCacheHeaders(response));
        } catch (JSONException | ParseException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(List<FeedItem> response) {
        _listener.onResponse(response);
    }
}
