/*
 * Extends the RSS feed feature for video: it shows content in a VideoRssFeedFragment and chooses
 * how to fetch the feed from a file type that is read lazily from the "video_options" settings
 * object. For the YOUTUBE_JSON type it builds a YouTubeJsonRequest and wraps the caller's listener
 * so the parsed list is cached under this feed's id before it is passed on. Every other type uses
 * the parent's request. Static helpers read and write the auto-play flag in shared preferences.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.google.gson.JsonObject;
import com.quavaren.volley.QuavaRenRetryPolicy;
import com.quavaren.wallaby.VideoRssFeedFragment;
import com.quavaren.wallaby.YouTubeJsonRequest;
import com.quavaren.wallaby.data.FeedItem;

import java.util.List;

@SuppressLint("ParcelCreator")
public class VideoRssFeed extends RssFeed {

    public enum FileType {
        NORMAL, YOUTUBE, YOUTUBE_JSON
    }

    /**
     * Cached result of getFileType. It is null until the first call, and after that the settings
     * are not read again.
     */
    protected FileType _fileType;

    public VideoRssFeed(int id, String name, DisplayType displayType, String description, List<String> childIds, String image, int parentId, DetailDisplayType detailDisplayType, int sortOrder, JsonObject settings) {
        super(id, name, displayType, description, childIds, image, parentId, detailDisplayType, sortOrder, settings);
    }

    @Override
    protected Fragment createContentFragment(boolean isPagerMode) {
        return VideoRssFeedFragment.newInstance(this, isPagerMode);
    }

    @Override
    public Request<?> getFeedRequest(int count,
                                     Response.Listener<List<FeedItem>> listener,
                                     Response.ErrorListener errorListener) {
        // NORMAL and YOUTUBE both take the parent's request path; only YOUTUBE_JSON is fetched
        // here.
        if (getFileType() == FileType.YOUTUBE_JSON) {
            // The listener is wrapped so the result is cached before the caller receives it.
            Request<List<FeedItem>> request = new YouTubeJsonRequest(_feed, count, new ListenerWrapper(listener), errorListener);
            request.setRetryPolicy(new QuavaRenRetryPolicy());
            return request;
        } else {
            return super.getFeedRequest(count, listener, errorListener);
        }
    }

    public FileType getFileType() {
        if (_fileType == null) {
            JsonObject videoOptions = getSettingObject("video_options");
            if (videoOptions != null) {
                // file_type 1 maps to YOUTUBE and 2 to YOUTUBE_JSON; any other value maps to
                // NORMAL. For example, 2 yields YOUTUBE_JSON and 7 yields NORMAL.
                switch (Feature.getSettingInt("file_type", videoOptions)) {
                    case 1:
                        _fileType = FileType.YOUTUBE;
                        break;
                    case 2:
                        _fileType = FileType.YOUTUBE_JSON;
                        break;
                    default:
                        _fileType = FileType.NORMAL;
                        break;
                }
            } else {
                // A feed with no video_options object at all is treated as NORMAL.
                _fileType = FileType.NORMAL;
            }
        }
        return _fileType;
    }

    private class ListenerWrapper implements Response.Listener<List<FeedItem>> {

        private final Response.Listener<List<FeedItem>> _listener;

        public ListenerWrapper(Response.Listener<List<FeedItem>> listener) {
            _listener = listener;
        }

        @Override
        public void onResponse(List<FeedItem> response) {
            // The cache is written before the wrapped listener runs, so a listener that reads the
            // cache for this id already sees this response.
            RssFeed.putCachedList(VideoRssFeed.this._id, response);
            _listener.onResponse(response);
        }
    }

    public static boolean isVideoAutoPlayEnabled(SharedPreferences preferences) {
        // Returns false when the key has never been written.
        return preferences.getBoolean("com.quavaren.wallaby.VideoActivity.AUTO_PLAY", false);
    }

    public static void setVideoAutoPlayEnabled(SharedPreferences preferences, boolean isEnabled) {
        // apply() commits to disk in the background, but the new value is readable from these
        // preferences straight away.
        preferences.edit().putBoolean("com.quavaren.wallaby.VideoActivity.AUTO_PLAY", isEnabled).apply();
    }
}
