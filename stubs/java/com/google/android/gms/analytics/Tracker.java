// Stand-in for Google Analytics v4 (see GoogleAnalytics): a tracker keeps the hits sent to it
// while the app has not opted out.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Tracker {

    private final GoogleAnalytics _analytics;
    private final String _trackingId;
    private final List<Map<String, String>> _hits = new ArrayList<>();

    Tracker(GoogleAnalytics analytics, String trackingId) {
        _analytics = analytics;
        _trackingId = trackingId;
    }

    public void send(Map<String, String> hit) {
        if (!_analytics.getAppOptOut()) {
            synchronized (_hits) {
                _hits.add(hit);
            }
        }
    }

    public String getTrackingId() {
        return _trackingId;
    }

    /** The hits sent so far, oldest first. */
    public List<Map<String, String>> getSentHits() {
        synchronized (_hits) {
            return Collections.unmodifiableList(new ArrayList<>(_hits));
        }
    }
}
