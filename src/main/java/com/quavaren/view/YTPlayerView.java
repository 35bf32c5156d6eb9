/*
 * Wraps a WebView running the IFrame player page. loadPlayer reads the raw page, puts a JSON
 * object with the video key and playerVars in place of its {{PLAYER_PARAMS}} placeholder, makes
 * the view visible and loads the page. Commands are JavaScript sent through evaluateJavascript to
 * the page's global player object, and the queries turn the returned strings into milliseconds.
 * The page reports events through the Bridge registered as ytBridge, which maps codes to the enums
 * and passes each event on to the listener. The listener is also told when a touch is released.
 */
package com.quavaren.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.quavaren.wallaby.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

import okio.BufferedSource;
import okio.Okio;

/**
 * A YouTube player: a WebView holding the YouTube IFrame player page (res/raw/yt_player.html),
 * driven through JavaScript. The page's events reach the listener on the main thread. Times are
 * in milliseconds. The view stays hidden until a video is loaded, so an idle player never covers
 * the views beneath it.
 */
public class YTPlayerView extends WebView {

    /**
     * Tag for the log entry written when the player page cannot be built.
     */
    private static final String TAG = YTPlayerView.class.getSimpleName();

    public interface YTPlayerViewListener {
        void onReady(@NonNull YTPlayerView youTubePlayer);

        void onStateChanged(@NonNull YTPlayerView youTubePlayer, @NonNull PlayerState state);

        void onQualityChanged(@NonNull YTPlayerView youTubePlayer, @NonNull PlaybackQuality quality);

        void onError(@NonNull YTPlayerView youTubePlayer, @NonNull PlayerError error);

        void onTouch(@NonNull YTPlayerView youTubePlayer);
    }

    public interface IntegerCallback {
        void onInteger(@NonNull Integer value);
    }

    public interface IntArrayCallback {
        /**
         * [0] = duration, [1] = position; null when the player cannot tell.
         */
        void onIntArray(@Nullable Integer[] durationAndPosition);
    }

    /**
     * The IFrame player's states; UNKNOWN until the player reports one.
     */
    public enum PlayerState {
        UNKNOWN, UNSTARTED, ENDED, PLAYING, PAUSED, BUFFERING, CUED;

        /**
         * Any code not listed here, such as 4, gives UNKNOWN.
         */
        static PlayerState fromCode(int code) {
            switch (code) {
                case -1: return UNSTARTED;
                case 0: return ENDED;
                case 1: return PLAYING;
                case 2: return PAUSED;
                case 3: return BUFFERING;
                case 5: return CUED;
                default: return UNKNOWN;
            }
        }
    }

    public enum PlaybackQuality {
        SMALL, MEDIUM, LARGE, HD720, HD1080, HIGHRES, DEFAULT, UNKNOWN;

        /**
         * Upper-cases with a fixed locale before valueOf, so "hd720" gives HD720. A name with no
         * matching constant, or a null name, throws a RuntimeException that is caught and gives
         * UNKNOWN.
         */
        static PlaybackQuality fromName(String quality) {
            try {
                return valueOf(quality.toUpperCase(Locale.US));
            } catch (RuntimeException e) {
                return UNKNOWN;
            }
        }
    }

    public enum PlayerError {
        INVALID_PARAM, HTML5_ERROR, VIDEO_NOT_FOUND, NOT_EMBEDDABLE, UNKNOWN;

        /**
         * 101 and 150 both give NOT_EMBEDDABLE; any other code not listed gives UNKNOWN.
         */
        static PlayerError fromCode(int code) {
            switch (code) {
                case 2: return INVALID_PARAM;
                case 5: return HTML5_ERROR;
                case 100: return VIDEO_NOT_FOUND;
                case 101:
                case 150: return NOT_EMBEDDABLE;
                default: return UNKNOWN;
            }
        }
    }

    /**
     * While this is null, events are dropped. Every Bridge runnable and onTouchEvent read it at
     * the moment they run.
     */
    private YTPlayerViewListener _listener;

    @SuppressLint("SetJavaScriptEnabled")
    public YTPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The player page and every command below run as JavaScript.
        getSettings().setJavaScriptEnabled(true);
        setBackgroundColor(Color.BLACK);
        // Exposes Bridge to the page as the global ytBridge. The page calls its four methods by
        // these names.
        addJavascriptInterface(new Bridge(), "ytBridge");
    }

    public void setListener(YTPlayerViewListener listener) {
        _listener = listener;
    }

    public void loadVideoWithId(String videoId, Map<String, String> playerVars) {
        // The key, "videoId" here and "videoUrl" for URLs, becomes the property name in the JSON
        // passed to the page.
        loadPlayer("videoId", videoId, playerVars);
    }

    /**
     * The URL is one the IFrame API cues by URL, as a YouTube feed gives it
     * (https://www.youtube.com/v/ID?version=3).
     */
    public void loadVideoWithUrl(String url, Map<String, String> playerVars) {
        loadPlayer("videoUrl", url, playerVars);
    }

    public void playVideo() {
        evaluateJavascript("player.playVideo();", null);
    }

    public void pauseVideo() {
        evaluateJavascript("player.pauseVideo();", null);
    }

    public void stopVideo() {
        evaluateJavascript("player.stopVideo();", null);
    }

    public void seekTo(int position, boolean allowSeekAhead) {
        // The player takes seconds, so milliseconds are divided as a float: 90500 becomes 90.5.
        evaluateJavascript("player.seekTo(" + position / 1000f + ", " + allowSeekAhead + ");", null);
    }

    public void getDuration(IntegerCallback callback) {
        // toMillis turns a result such as "212.4" into 212400, and a result it cannot parse into
        // 0.
        evaluateJavascript("player.getDuration();", value -> callback.onInteger(toMillis(value)));
    }

    public void getCurrentPosition(IntegerCallback callback) {
        evaluateJavascript("player.getCurrentTime();", value -> callback.onInteger(toMillis(value)));
    }

    public void getDurationAndPosition(IntArrayCallback callback) {
        // Gets both values in one round trip. The result string is a JSON array such as
        // "[212.4,15.2]", which gives {212400, 15200}.
        evaluateJavascript("[player.getDuration(), player.getCurrentTime()];", value -> {
            try {
                JSONArray times = new JSONArray(value);
                callback.onIntArray(new Integer[]{toMillis(times.getString(0)), toMillis(times.getString(1))});
            } catch (JSONException | NullPointerException e) {
                callback.onIntArray(null);
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the end of a gesture counts, so one tap gives one onTouch. The event still reaches
        // the WebView through super.
        if (event.getActionMasked() == MotionEvent.ACTION_UP && _listener != null) {
            _listener.onTouch(this);
        }
        return super.onTouchEvent(event);
    }

    private void loadPlayer(String videoKey, String video, Map<String, String> playerVars) {
        String html;
        // try-with-resources closes the raw-resource stream whether building succeeds or fails.
        try (BufferedSource page = Okio.buffer(Okio.source(getResources().openRawResource(R.raw.yt_player)))) {
            JSONObject params = new JSONObject()
                    .put(videoKey, video)
                    .put("playerVars", new JSONObject(playerVars));
            // JSONObject escapes the values, for example
            // {"videoId":"abc","playerVars":{"controls":"0"}}. Every playerVars value goes in as a
            // string.
            html = page.readUtf8().replace("{{PLAYER_PARAMS}}", params.toString());
        } catch (IOException | JSONException e) {
            // On failure the visibility and the current page are left as they were.
            Log.e(TAG, "cannot build the player page", e);
            return;
        }
        setVisibility(View.VISIBLE);
        loadDataWithBaseURL("https://www.youtube.com", html, "text/html", "utf-8", null);
    }

    /**
     * The player's seconds (a JavaScript number, or "null" before the player exists) in ms.
     */
    private static int toMillis(String seconds) {
        try {
            // Seconds are rounded to whole milliseconds, so "3.2" gives 3200.
            return Math.round(Float.parseFloat(seconds) * 1000);
        } catch (NumberFormatException | NullPointerException e) {
            // parseFloat throws on "null", so a player that is not ready reads as 0.
            return 0;
        }
    }

    /**
     * Called by the page's player events on a WebView thread; hands them to the listener on the
     * main thread.
     */
    private class Bridge {

        @JavascriptInterface
        public void onReady() {
            // The listener is read inside the posted runnable, so whichever listener is set when
            // the runnable runs is the one told.
            post(() -> {
                if (_listener != null) _listener.onReady(YTPlayerView.this);
            });
        }

        @JavascriptInterface
        public void onStateChange(int state) {
            post(() -> {
                // Converts the code once on the main thread; 1 gives PLAYING.
                if (_listener != null) _listener.onStateChanged(YTPlayerView.this, PlayerState.fromCode(state));
            });
        }

        @JavascriptInterface
        public void onPlaybackQualityChange(String quality) {
            post(() -> {
                if (_listener != null) _listener.onQualityChanged(YTPlayerView.this, PlaybackQuality.fromName(quality));
            });
        }

        @JavascriptInterface
        public void onError(int error) {
            post(() -> {
                // Maps the page's error code, for example 150 gives NOT_EMBEDDABLE.
                if (_listener != null) _listener.onError(YTPlayerView.this, PlayerError.fromCode(error));
            });
        }
    }
}
