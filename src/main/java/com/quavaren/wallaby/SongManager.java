/*
 * Keeps one process-wide list of played items (songs and ads) from all streams, newest first and
 * capped at 100, plus a set of favourite keys. The constructor restores songs from a JSON string
 * in private preferences and favourites from a string set. add prepends an item, trims the oldest
 * beyond the cap, saves the songs and broadcasts a change for the item's stream. Only songs are
 * written back, so ads vanish with the process. Favourites are keyed by artist and title only, so
 * one favourite covers every stream and every play of that song.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quavaren.media.PlaylistItem;
import com.quavaren.media.Song;
import com.quavaren.wallaby.volley.AlbumArtLinkRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The play history of all streams, newest first, and the favourite songs. The playback service
 * adds songs and ads; the player and the recently-played screens read it. Songs and favourites are
 * kept in preferences, ads only while the process lives.
 */
public class SongManager {

    /**
     * Cap on the history length; add removes the entry pushed to index 100, the oldest.
     */
    private static final int MAX_ITEMS = 100;

    private static SongManager _instance;

    private final Context _context;
    private final SharedPreferences _preferences;
    private final List<PlaylistItem> _items = new ArrayList<>();
    private final Set<String> _favorites;

    /**
     * Synchronized so concurrent first calls build only one instance; keeping the application
     * context means the singleton holds no activity.
     */
    public static synchronized SongManager getInstance(Context context) {
        if (_instance == null) {
            _instance = new SongManager(context.getApplicationContext());
        }
        return _instance;
    }

    private SongManager(Context context) {
        _context = context;
        _preferences = context.getSharedPreferences("com.quavaren.wallaby.SongManager", Context.MODE_PRIVATE);
        // Copied because the set returned by getStringSet must not be modified; saveFavorites
        // writes a fresh copy back for the same reason.
        _favorites = new HashSet<>(_preferences.getStringSet("favorites", Collections.emptySet()));
        // Gives AlbumArtLinkRequest its URL format from resources once, when the singleton is
        // built.
        AlbumArtLinkRequest.setUrlFormat(context.getString(R.string.album_art_link_url_format));
        try {
            JSONArray songs = new JSONArray(_preferences.getString("songs", "[]"));
            for (int i = 0; i < songs.length(); i++) {
                JSONObject json = songs.getJSONObject(i);
                // Missing keys fall back to empty strings, 0 or null, so a partly written entry
                // still loads; the stored order is already newest first, so appending keeps it.
                _items.add(new Song(json.optString("artist"), json.optString("title"), json.optString("album", null),
                        new Date(json.optLong("playedAt")), json.optString("image", null), json.optInt("streamId"),
                        json.optString("streamName"), json.optString("info", null)));
            }
        } catch (JSONException e) {
            // A malformed stored list drops every loaded song rather than keeping a partial
            // history.
            _items.clear();
        }
    }

    /**
     * Adds the item as the newest and tells the listeners of its stream
     * ("com.quavaren.media.ACTION_PLAYLIST_CHANGED", data "quavaren-playlist:&lt;streamId&gt;"). A song
     * equal to the stream's last song is not added again.
     */
    public void add(PlaylistItem item) {
        if (item instanceof Song) {
            // Scans newest first and stops at the first song of the same stream, skipping ads, so
            // only that stream's latest song is compared: adding A, B, A keeps all three, while A,
            // A keeps one.
            for (PlaylistItem other : _items) {
                if (other instanceof Song && other.getStreamId() == item.getStreamId()) {
                    if (other.equals(item)) {
                        return;
                    }
                    break;
                }
            }
        }
        // The newest item goes to index 0; once the list reaches 101 items, removing index
        // MAX_ITEMS drops the oldest.
        _items.add(0, item);
        if (_items.size() > MAX_ITEMS) {
            _items.remove(MAX_ITEMS);
        }
        // Ads live only in memory, so adding one skips the save.
        if (item instanceof Song) {
            saveSongs();
        }
        LocalBroadcastManager.getInstance(_context).sendBroadcast(new Intent("com.quavaren.media.ACTION_PLAYLIST_CHANGED",
                Uri.parse("quavaren-playlist:" + item.getStreamId())));
    }

    /**
     * The items of one stream, newest first; stream 0 gets those of all streams.
     */
    public List<PlaylistItem> getPlaylistItems(int streamId) {
        // Returns a new list, so callers can hold it while add keeps changing the history.
        List<PlaylistItem> items = new ArrayList<>();
        for (PlaylistItem item : _items) {
            if (streamId == 0 || item.getStreamId() == streamId) {
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Drops an ad that had nothing to show from the stream's history.
     */
    public void removeEmptyAd(int streamId, PlaylistItem ad) {
        // Stream 0 matches any ad; remove uses equals and drops only the first equal item.
        if (streamId == 0 || ad.getStreamId() == streamId) {
            _items.remove(ad);
        }
    }

    public boolean isFavorite(Song song) {
        return _favorites.contains(favoriteKey(song));
    }

    public void addFavorite(Song song) {
        if (_favorites.add(favoriteKey(song))) {
            saveFavorites();
        }
    }

    public void removeFavorite(Song song) {
        if (_favorites.remove(favoriteKey(song))) {
            saveFavorites();
        }
    }

    /**
     * Ignores stream and play time, so favouriting a song marks every play of it.
     */
    private static String favoriteKey(Song song) {
        return song.getArtistName() + "\n" + song.getTitle();
    }

    private void saveFavorites() {
        // Stores a copy rather than the live set, then broadcasts the change.
        _preferences.edit().putStringSet("favorites", new HashSet<>(_favorites)).apply();
        LocalBroadcastManager.getInstance(_context).sendBroadcast(new Intent("com.quavaren.wallaby.ACTION_SONG_FAVORITES_CHANGED"));
    }

    private void saveSongs() {
        // Rebuilds the whole song list on each save, in history order, leaving out ads.
        JSONArray songs = new JSONArray();
        try {
            for (PlaylistItem item : _items) {
                if (item instanceof Song) {
                    Song song = (Song) item;
                    songs.put(new JSONObject()
                            .put("artist", song.getArtistName())
                            .put("title", song.getTitle())
                            .put("album", song.getAlbum())
                            .put("playedAt", song.getPlayedAt().getTime())
                            .put("image", song.getImageLink())
                            .put("info", song.getInfoLink())
                            .put("streamId", song.getStreamId())
                            .put("streamName", song.getStreamName()));
                }
            }
        } catch (JSONException e) {
            // On a JSON error nothing is written, so the previously saved list stays in place.
            return;
        }
        // apply writes asynchronously, so add does not wait on disk.
        _preferences.edit().putString("songs", songs.toString()).apply();
    }
}
