/*
 * Keeps one in-memory list per feature, filled from the stored JSON array when the instance is
 * first made, and writes that list back after each change that really adds or removes an item.
 * Instances live in a static map keyed by feature id, so every screen asking for the same feature
 * shares one list and one preferences key. Which list a feature uses is fixed by the isTimeFeed
 * flag of its first getInstance call. Each successful write is followed by the change broadcast.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.data.TimeItem;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The favourite items of one feature, kept in the preferences file "favorites" (a JSON array per
 * feature) so they last across restarts. Every change is announced by a local broadcast with the
 * action getIntentActionForId(featureId).
 */
public class FavoriteManager {

    private static final String TAG = FavoriteManager.class.getSimpleName();

    /**
     * Feature id to its single instance; read and filled only inside the synchronized getInstance,
     * so two threads cannot create two instances for one id.
     */
    private static final Map<Integer, FavoriteManager> __instances = new HashMap<>();

    /**
     * Always the application context (see getInstance), so a cached instance holds no activity.
     */
    private final Context _context;
    private final int _featureId;
    private final SharedPreferences _preferences;
    /**
     * In the order of addFavorite calls, without duplicates as judged by the items' equals; only
     * one of this list and _timeFavorites is loaded from storage.
     */
    private final List<FeedItem> _favorites = new ArrayList<>();
    private final List<TimeItem> _timeFavorites = new ArrayList<>();

    /**
     * One instance per feature, shared by all its screens.
     */
    public static synchronized FavoriteManager getInstance(Context context, int featureId) {
        return getInstance(context, featureId, false);
    }

    /**
     * As above; for a time feed (isTimeFeed) the favourites are TimeItems.
     */
    public static synchronized FavoriteManager getInstance(Context context, int featureId, boolean isTimeFeed) {
        // The first call for a feature decides isTimeFeed; later calls get the existing instance
        // whatever flag they pass.
        FavoriteManager instance = __instances.get(featureId);
        if (instance == null) {
            instance = new FavoriteManager(context.getApplicationContext(), featureId, isTimeFeed);
            __instances.put(featureId, instance);
        }
        return instance;
    }

    public static String getIntentActionForId(int featureId) {
        // For feature 7 the action is the prefix followed by "7", so receivers registered for one
        // feature do not hear changes to another.
        return "com.quavaren.wallaby.FAVORITES_CHANGED." + featureId;
    }

    private FavoriteManager(Context context, int featureId, boolean isTimeFeed) {
        _context = context;
        _featureId = featureId;
        _preferences = context.getSharedPreferences("favorites", Context.MODE_PRIVATE);

        // A missing key (nothing saved yet) leaves both lists empty.
        String stored = _preferences.getString(getKey(), null);
        if (stored != null) {
            try {
                JSONArray array = new JSONArray(stored);
                for (int i = 0; i < array.length(); i++) {
                    if (isTimeFeed) {
                        _timeFavorites.add(new TimeItem(array.getJSONObject(i)));
                    } else {
                        _favorites.add(new FeedItem(array.getJSONObject(i)));
                    }
                }
            } catch (JSONException e) {
                // Items parsed before the bad entry are dropped too, so a damaged array loads as
                // an empty list rather than a partial one; the stored string stays until the next
                // save overwrites it.
                Log.e(TAG, "Dropping unreadable favorites of feature " + featureId, e);
                _favorites.clear();
                _timeFavorites.clear();
            }
        }
    }

    public boolean isFavorite(FeedItem item) {
        return _favorites.contains(item);
    }

    public void addFavorite(FeedItem item) {
        // Adding an item already present changes nothing and neither writes nor broadcasts.
        if (!_favorites.contains(item)) {
            _favorites.add(item);
            save();
        }
    }

    public void removeFavorite(FeedItem item) {
        // Only a removal that found the item is saved and announced.
        if (_favorites.remove(item)) {
            save();
        }
    }

    /**
     * A new list, in the order the items were added.
     */
    public List<FeedItem> getFavorites() {
        // A copy, so callers may keep or change it without touching the stored list.
        return new ArrayList<>(_favorites);
    }

    public boolean isFavorite(TimeItem item) {
        return _timeFavorites.contains(item);
    }

    public void addFavorite(TimeItem item) {
        if (!_timeFavorites.contains(item)) {
            _timeFavorites.add(item);
            save();
        }
    }

    public void removeFavorite(TimeItem item) {
        if (_timeFavorites.remove(item)) {
            save();
        }
    }

    /**
     * A new list of a time feed's favourites, in the order they were added.
     */
    public List<TimeItem> getTimeFavorites() {
        return new ArrayList<>(_timeFavorites);
    }

    private void save() {
        // Both lists go into one array, FeedItems first; since an instance loads only one kind,
        // the other list is normally empty.
        JSONArray array = new JSONArray();
        try {
            for (FeedItem item : _favorites) {
                array.put(item.toJson());
            }
            for (TimeItem item : _timeFavorites) {
                array.put(item.toJson());
            }
        } catch (JSONException e) {
            Log.e(TAG, "Could not store favorites of feature " + _featureId, e);
            return;
        }
        // apply() updates the preferences in memory at once and writes the file in the background.
        _preferences.edit().putString(getKey(), array.toString()).apply();
        LocalBroadcastManager.getInstance(_context).sendBroadcast(new Intent(getIntentActionForId(_featureId)));
    }

    private String getKey() {
        // The feature id in decimal, e.g. 42 gives the key "42".
        return String.valueOf(_featureId);
    }
}
