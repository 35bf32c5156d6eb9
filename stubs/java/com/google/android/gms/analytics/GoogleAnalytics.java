// Stand-in for Google Analytics v4 (play-services-analytics): the only served build (8.4.0) does
// not run beside the play-services-basement the app needs. Only the calls the app makes; nothing
// is sent anywhere: each tracker keeps the hits it was given, unless the app opted out.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleAnalytics {

    private static GoogleAnalytics _instance;

    private final List<Tracker> _trackers = new ArrayList<>();
    private volatile boolean _appOptOut;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (_instance == null) {
            _instance = new GoogleAnalytics();
        }
        return _instance;
    }

    public synchronized Tracker newTracker(String trackingId) {
        Tracker tracker = new Tracker(this, trackingId);
        _trackers.add(tracker);
        return tracker;
    }

    public void setAppOptOut(boolean optOut) {
        _appOptOut = optOut;
    }

    public boolean getAppOptOut() {
        return _appOptOut;
    }

    /** The trackers made so far, oldest first. */
    public synchronized List<Tracker> getTrackers() {
        return Collections.unmodifiableList(new ArrayList<>(_trackers));
    }
}
