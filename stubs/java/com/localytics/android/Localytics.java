// Stand-in for the Localytics SDK, which no registry serves: only the static calls the app makes.
// Nothing is sent anywhere; what the app hands over (options, session state, tagged events) is
// kept in memory for the running process, and can be read back with the getters at the end.
package com.localytics.android;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Localytics {

    /** One tagged event with its attributes (empty when none were given). */
    public static final class Event {
        public final String name;
        public final Map<String, String> attributes;

        Event(String name, Map<String, String> attributes) {
            this.name = name;
            this.attributes = attributes;
        }
    }

    private static final Map<String, Object> _options = new HashMap<>();
    private static final List<Event> _events = new ArrayList<>();
    private static boolean _integrated;
    private static boolean _pushRegistered;
    private static boolean _notificationsDisabled;
    private static boolean _sessionOpen;

    private Localytics() {
    }

    public static synchronized void integrate(Context context) {
        _integrated = true;
    }

    public static synchronized void setOptions(Map<String, Object> options) {
        _options.putAll(options);
    }

    public static synchronized void registerPush() {
        _pushRegistered = true;
    }

    public static synchronized void setNotificationsDisabled(boolean disabled) {
        _notificationsDisabled = disabled;
    }

    public static synchronized void openSession() {
        _sessionOpen = true;
    }

    public static synchronized void closeSession() {
        _sessionOpen = false;
    }

    /** Nothing to upload to: events stay in memory. */
    public static void upload() {
    }

    /** There are never in-app messages, so no activity is needed to show them. */
    public static void setInAppMessageDisplayActivity(FragmentActivity activity) {
    }

    /** There are never in-app messages to dismiss. */
    public static void dismissCurrentInAppMessage() {
    }

    public static void clearInAppMessageDisplayActivity() {
    }

    /** No Localytics pushes are ever delivered, so no intent carries one. */
    public static void handlePushNotificationOpened(Intent intent) {
    }

    /** Test mode has nothing to show. */
    public static void handleTestMode(Intent intent) {
    }

    public static void tagEvent(String name) {
        tagEvent(name, Collections.<String, String>emptyMap());
    }

    public static synchronized void tagEvent(String name, Map<String, String> attributes) {
        _events.add(new Event(name, new HashMap<>(attributes)));
    }

    public static synchronized boolean isIntegrated() {
        return _integrated;
    }

    public static synchronized Map<String, Object> getOptions() {
        return new HashMap<>(_options);
    }

    public static synchronized boolean isPushRegistered() {
        return _pushRegistered;
    }

    public static synchronized boolean isNotificationsDisabled() {
        return _notificationsDisabled;
    }

    public static synchronized boolean isSessionOpen() {
        return _sessionOpen;
    }

    public static synchronized List<Event> getTaggedEvents() {
        return new ArrayList<>(_events);
    }
}
