/*
 * Sends app events to up to three analytics backends: Localytics, a Google Analytics tracker and
 * Firebase Analytics. The AppConfig decides which backends are on. Setting it builds the Google
 * Analytics tracker. initialize, usually reached through onResume, sets up Firebase and Localytics
 * and opens a Localytics session on every call. onStop closes that session. logEvent passes each
 * event to every backend that is on, and each backend turns the event type and its positional
 * string params into its own event name and attributes, read from string resources. Callers must
 * pass as many params as the type reads: index 0, plus index 1 for panel and stream events.
 */
package com.quavaren.wallaby.util;

import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.quavaren.wallaby.EventTrackerInterface;
import com.quavaren.wallaby.R;
import com.quavaren.wallaby.api.ApiType;
import com.quavaren.wallaby.api.GoogleAnalytics;
import com.quavaren.wallaby.api.Localytics;
import com.quavaren.wallaby.data.AppConfig;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsUtil {
    /**
     * The service or activity this instance was built with. It is used to read resources and to
     * get the SDK instances.
     */
    private final Context _context;
    /**
     * Null when built from a Service. Push registration, push-intent handling and in-app message
     * display all run only when this is non-null.
     */
    private final FragmentActivity _activity;
    /**
     * Stays null until an AppConfig with a Google Analytics entry is set. logEvent skips Google
     * Analytics while it is null.
     */
    private Tracker _googleAnalytics;
    /**
     * Created lazily by initialize, and only when the settings_firebase_analytics boolean resource
     * is true. While it is null, Firebase logging is skipped.
     */
    private FirebaseAnalytics _firebaseAnalytics;
    /**
     * True once Localytics is in use, either fully configured or push-only. It gates session
     * open/close, upload and push handling, but not event tagging on its own.
     */
    private boolean _localytics = false;
    /**
     * True only after full Localytics setup from an AppConfig. It stops the setup from running
     * twice and is required for event tagging, so a push-only setup opens sessions but tags no
     * events.
     */
    private boolean _logToLocalytics = false;
    /**
     * Set when the settings_google_project_number string resource exists. Once true it is never
     * reset.
     */
    private boolean _hasLocalyticsPush = false;
    /**
     * The most recent config, possibly null. initialize reads its Localytics entry.
     */
    private AppConfig _appConfig;

    /**
     * A service has no activity and no AppConfig, so it never gets a Google Analytics tracker. In
     * initialize it can reach push-only Localytics at most, and the activity-bound steps are
     * skipped.
     */
    public AnalyticsUtil(Service service) {
        this._activity = null;
        this._context = service;
    }

    /**
     * Applies the config straight away, so the Google Analytics tracker exists before the first
     * logEvent when the config has a Google Analytics entry.
     */
    public AnalyticsUtil(FragmentActivity activity, AppConfig appConfig) {
        this._activity = activity;
        this._context = activity;

        setAppConfig(appConfig);
    }

    /**
     * Delegates with a null config. Google Analytics stays off until setAppConfig is called with a
     * real config.
     */
    public AnalyticsUtil(FragmentActivity activity) {
        this(activity, null);
    }

    /**
     * Stores the config and, if it has a Google Analytics entry, builds a new tracker from that
     * entry's id. A null config, or one without that entry, leaves any earlier tracker in place
     * rather than clearing it.
     */
    public void setAppConfig(AppConfig appConfig) {
        this._appConfig = appConfig;

        if (appConfig != null) {
            // The config's Google Analytics entry is cast to the app's own GoogleAnalytics type.
            // The tracker is then built from the library class of the same name, written out in
            // full below.
            GoogleAnalytics googleAnalytics = (GoogleAnalytics) appConfig.getApiOfType(ApiType.GOOGLE_ANALYTICS);
            if (googleAnalytics != null) {
                // getInstance and newTracker run again on each call that carries a Google
                // Analytics entry, so a later config replaces the tracker.
                this._googleAnalytics = com.google.android.gms.analytics.GoogleAnalytics.getInstance(_context).newTracker(googleAnalytics.getId());
            }
        }
    }

    /**
     * Safe to call repeatedly. Firebase is created once, and full Localytics setup runs once.
     * Session opening, in-app display, push-intent handling and upload run on every call while
     * Localytics is in use. inappMessagesEnabled only controls whether the activity is handed to
     * Localytics for in-app messages.
     */
    public void initialize(SharedPreferences sharedPreferences, boolean inappMessagesEnabled) {
        // The null check keeps the Firebase instance from being fetched again on later calls.
        if (_firebaseAnalytics == null && _context.getResources().getBoolean(R.bool.settings_firebase_analytics)) {
            _firebaseAnalytics = FirebaseAnalytics.getInstance(_context);
        }

        // getIdentifier returns 0 when no resource has that name in this package, so any positive
        // id means the project-number string is defined and push is available.
        if (_context.getResources().getIdentifier("settings_google_project_number", "string", _context.getPackageName()) > 0) {
            _hasLocalyticsPush = true;
        }

        // Localytics setup runs once per instance: after _logToLocalytics becomes true, later calls
        // (for example from every onResume) skip integrate and setOptions and go straight to
        // opening a session. Push-only Localytics needs no AppConfig, and a config that comes
        // later can still set up the full one.
        if (!_logToLocalytics) {
            // With no config yet, this stays null, and only the push-only branch below can turn
            // Localytics on.
            Localytics localytics = _appConfig != null ? (Localytics) _appConfig.getApiOfType(ApiType.LOCALYTICS) : null;
            if (localytics != null) {
                this._localytics = true;

                // Integration uses the application context rather than the activity or service
                // itself.
                com.localytics.android.Localytics.integrate(_context.getApplicationContext());

                Map<String, Object> options = new HashMap<>(1);
                // The session timeout comes from the config's Localytics entry. It is the only
                // option set.
                options.put("session_timeout", localytics.getTimeout());

                com.localytics.android.Localytics.setOptions(options);

                _logToLocalytics = true;
            } else if (_hasLocalyticsPush) {
                this._localytics = true;
            }
        }

        // Everything from here on runs on every call while Localytics is in use, so each onResume
        // opens a session. onStop is the matching close.
        if (_localytics) {
            if (_hasLocalyticsPush && _activity != null) {
                com.localytics.android.Localytics.registerPush();
                // Notifications are disabled when the stored push preference is off. This re-reads
                // the preference on each call, so a changed setting takes effect on the next
                // resume.
                com.localytics.android.Localytics.setNotificationsDisabled(!Localytics.isLocalyticsPushEnabled(sharedPreferences));
            }

            com.localytics.android.Localytics.openSession();

            if (inappMessagesEnabled && _activity != null) {
                // Needs both the flag and an activity. onResume always passes true, and onStop
                // undoes this through clearInAppMessageDisplayActivity.
                com.localytics.android.Localytics.setInAppMessageDisplayActivity(_activity);
            }

            if (_hasLocalyticsPush && _activity != null) {
                // Hands the activity's launch intent to Localytics so it can record an opened push
                // notification and check for test mode. A service instance never reaches this
                // because _activity is null.
                com.localytics.android.Localytics.handlePushNotificationOpened(_activity.getIntent());
                com.localytics.android.Localytics.handleTestMode(_activity.getIntent());
            }

            // Asks Localytics to send the data it has queued, including the session it just
            // opened.
            com.localytics.android.Localytics.upload();
        }
    }

    /**
     * Resume path. It always lets in-app messages use the activity. Repeated resumes rely on
     * initialize skipping setup that has already run.
     */
    public void onResume(SharedPreferences sharedPreferences) {
        initialize(sharedPreferences, true);
    }

    /**
     * Counterpart to initialize. It does nothing until Localytics has been turned on, and it skips
     * the in-app steps for a service instance.
     */
    public void onStop() {
        if (_localytics) {
            if (_activity != null) {
                com.localytics.android.Localytics.dismissCurrentInAppMessage();
                // Removes the display activity set in initialize. Any message still showing is
                // dismissed first.
                com.localytics.android.Localytics.clearInAppMessageDisplayActivity();
            }

            // Closes the session opened by the last initialize, then uploads so the closed session
            // is sent.
            com.localytics.android.Localytics.closeSession();
            com.localytics.android.Localytics.upload();
        }
    }

    /**
     * True once any non-null config has been set, through either the constructor or setAppConfig.
     */
    public boolean isAppConfigSet() {
        return _appConfig != null;
    }

    /**
     * Reports whether the push resource was found. It stays false until initialize has run at
     * least once.
     */
    public boolean hasLocalyticsPush() {
        return _hasLocalyticsPush;
    }

    /**
     * All three must hold. Before initialize turns Localytics on this is false, whatever the
     * stored preference says.
     */
    public boolean isLocalyticsPushEnabled(SharedPreferences sharedPreferences) {
        return _hasLocalyticsPush && _localytics && Localytics.isLocalyticsPushEnabled(sharedPreferences);
    }

    /**
     * Sends the event to each backend that is on, independently and in a fixed order: Localytics,
     * then Google Analytics, then Firebase. Each backend indexes params directly, so too few
     * params throw ArrayIndexOutOfBoundsException, raised by the first backend that reads the
     * missing index.
     */
    public void logEvent(EventTrackerInterface.EventType type, String... params) {
        // Both flags are needed. A push-only Localytics setup therefore records sessions but no
        // events.
        if (_logToLocalytics && _localytics) {
            logToLocalytics(type, params);
        }
        if (_googleAnalytics != null) {
            logToGoogleAnalytics(type, params);
        }
        if (_firebaseAnalytics != null) {
            logToFirebaseAnalytics(type, params);
        }
    }

    /**
     * Maps each event type to a Localytics tag. Click events put params[0] into the event name
     * itself. Alarm, download and stream events use a fixed name with params as attributes. The
     * remaining types take no params. A type with no case here tags nothing.
     */
    private void logToLocalytics(EventTrackerInterface.EventType type, String... params) {
        switch (type) {
            case AD_CLICK:
                // The name is the resource prefix followed directly by params[0]. For example, a
                // params[0] of "Share" tags the ad-click prefix followed by "Share".
                com.localytics.android.Localytics.tagEvent(_context.getString(R.string.localytics_ad_click_event) + params[0]);
                break;
            case ALARM_SET:
                Map<String, String> alarmAttributes = new HashMap<>(1);
                // The alarm's time of day goes in as an attribute, so every alarm shares a single
                // event name.
                alarmAttributes.put(_context.getString(R.string.localytics_alarm_set_attribute_time_of_day), params[0]);
                com.localytics.android.Localytics.tagEvent(_context.getString(R.string.localytics_alarm_set_event), alarmAttributes);
                break;
            case BUTTON_CLICK:
                com.localytics.android.Localytics.tagEvent(_context.getString(R.string.localytics_button_click_event) + params[0]);
                break;
            case DOWNLOAD_CLICK:
                Map<String, String> downloadAttributes = new HashMap<>(1);
                downloadAttributes.put(_context.getString(R.string.localytics_download_click_attribute_number_of_downloads), params[0]);
                com.localytics.android.Localytics.tagEvent(_context.getString(R.string.localytics_download_click_event), downloadAttributes);
                break;
            case MENU_CLICK:
                com.localytics.android.Localytics.tagEvent(_context.getString(R.string.localytics_menu_click_event) + params[0]);
                break;
            case PANEL_CLICK:
                Map<String, String> panelAttributes = new HashMap<>(1);
                // params[1] is the panel index and becomes an attribute, while params[0] becomes
                // part of the event name.
                panelAttributes.put(_context.getString(R.string.localytics_panel_click_attribute_index), params[1]);
                com.localytics.android.Localytics.tagEvent(_context.getString(R.string.localytics_panel_click_event) + params[0], panelAttributes);
                break;
            case IMAGE_CLICK:
                com.localytics.android.Localytics.tagEvent(_context.getString(R.string.localytics_image_click_event) + params[0]);
                break;
            case STREAM_RESTART:
                Map<String, String> streamRestartAttributes = new HashMap<>(2);
                // The three stream events share the same two attribute keys, params[0] for the
                // stream name and params[1] for the connection, and differ only in event name.
                streamRestartAttributes.put(_context.getString(R.string.localytics_stream_attribute_name), params[0]);
                streamRestartAttributes.put(_context.getString(R.string.localytics_stream_attribute_connection), params[1]);
                com.localytics.android.Localytics.tagEvent(_context.getString(R.string.localytics_stream_restart_event), streamRestartAttributes);
                break;
            case STREAM_START:
                Map<String, String> streamStartAttributes = new HashMap<>(2);
                streamStartAttributes.put(_context.getString(R.string.localytics_stream_attribute_name), params[0]);
                streamStartAttributes.put(_context.getString(R.string.localytics_stream_attribute_connection), params[1]);
                com.localytics.android.Localytics.tagEvent(_context.getString(R.string.localytics_stream_start_event), streamStartAttributes);
                break;
            case STREAM_STOP:
                Map<String, String> streamStopAttributes = new HashMap<>(2);
                streamStopAttributes.put(_context.getString(R.string.localytics_stream_attribute_name), params[0]);
                streamStopAttributes.put(_context.getString(R.string.localytics_stream_attribute_connection), params[1]);
                com.localytics.android.Localytics.tagEvent(_context.getString(R.string.localytics_stream_stop_event), streamStopAttributes);
                break;
            case REGISTRATION_LOG_IN_EMAIL:
                com.localytics.android.Localytics.tagEvent(_context.getString(R.string.localytics_registration_log_in_email));
                break;
            case REGISTRATION_LOG_IN_FACEBOOK:
                com.localytics.android.Localytics.tagEvent(_context.getString(R.string.localytics_registration_log_in_facebook));
                break;
            case REGISTRATION_LOG_IN_TWITTER:
                com.localytics.android.Localytics.tagEvent(_context.getString(R.string.localytics_registration_log_in_twitter));
                break;
            case REGISTRATION_LOG_IN_GOOGLE:
                com.localytics.android.Localytics.tagEvent(_context.getString(R.string.localytics_registration_log_in_google));
                break;
            case REGISTRATION_REMIND:
                com.localytics.android.Localytics.tagEvent(_context.getString(R.string.localytics_registration_remind));
                break;
            case REGISTRATION_SKIP:
                com.localytics.android.Localytics.tagEvent(_context.getString(R.string.localytics_registration_skip));
                break;
            case PLAYER_INFO_BUTTON:
                com.localytics.android.Localytics.tagEvent(_context.getString(R.string.localytics_player_tune_genie));
                break;
            case ANDROID_AUTO_PLAY_STREAM:
                com.localytics.android.Localytics.tagEvent(_context.getString(R.string.localytics_android_auto_play_stream));
                break;
            case ANDROID_AUTO_PLAY_AUDIO:
                com.localytics.android.Localytics.tagEvent(_context.getString(R.string.localytics_android_auto_play_audio));
                break;
            case ANDROID_AUTO_CONNECTED:
                com.localytics.android.Localytics.tagEvent(_context.getString(R.string.localytics_android_auto_connected));
                break;
            case ANDROID_AUTO_DISCONNECTED:
                com.localytics.android.Localytics.tagEvent(_context.getString(R.string.localytics_android_auto_disconnected));
                break;
            case ANDROID_AUTO_CREATED:
                com.localytics.android.Localytics.tagEvent(_context.getString(R.string.localytics_android_auto_started));
                break;
            case ANDROID_AUTO_DESTROYED:
                com.localytics.android.Localytics.tagEvent(_context.getString(R.string.localytics_android_auto_stopped));
                break;
        }
    }

    /**
     * Fills one event hit with a category, an action and, for some types, a label, then sends it.
     * Click types use params[0] as the action. Other types take the action from a resource and put
     * any params into the label.
     */
    private void logToGoogleAnalytics(EventTrackerInterface.EventType type, String... params) {
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();

        switch (type) {
            case AD_CLICK:
                builder.setCategory(_context.getString(R.string.ga_category_ad));
                builder.setAction(params[0]);
                break;
            case ALARM_SET:
                builder.setCategory(_context.getString(R.string.ga_category_other));
                builder.setAction(_context.getString(R.string.ga_action_set_alarm));
                // The label is the resource prefix followed by params[0]. The category is the
                // shared "other" category, which download events use as well.
                builder.setLabel(_context.getString(R.string.ga_label_alarm_time_of_day) + params[0]);
                break;
            case BUTTON_CLICK:
                builder.setCategory(_context.getString(R.string.ga_category_button));
                builder.setAction(params[0]);
                break;
            case DOWNLOAD_CLICK:
                builder.setCategory(_context.getString(R.string.ga_category_other));
                builder.setAction(_context.getString(R.string.ga_action_download_content));
                builder.setLabel(_context.getString(R.string.ga_label_download_number_of_downloads) + params[0]);
                break;
            case MENU_CLICK:
                builder.setCategory(_context.getString(R.string.ga_category_menu));
                builder.setAction(params[0]);
                break;
            case PANEL_CLICK:
                builder.setCategory(_context.getString(R.string.ga_category_panel));
                builder.setAction(params[0]);
                // For panels, params[0] is the action and params[1] goes into the label after the
                // index prefix.
                builder.setLabel(_context.getString(R.string.ga_label_panel_index) + params[1]);
                break;
            case IMAGE_CLICK:
                builder.setCategory(_context.getString(R.string.ga_category_image));
                builder.setAction(params[0]);
                break;
            case STREAM_RESTART:
                builder.setCategory(_context.getString(R.string.ga_category_stream));
                builder.setAction(_context.getString(R.string.ga_action_stream_restart));
                // Builds one label from both params. For example, with params "Jazz" and "wifi" it
                // is the name prefix + "Jazz" + ", " + the connection prefix + "wifi". The start
                // and stop cases build the same label.
                builder.setLabel(_context.getString(R.string.ga_label_stream_name) + params[0] + ", " + _context.getString(R.string.ga_label_stream_connection) + params[1]);
                break;
            case STREAM_START:
                builder.setCategory(_context.getString(R.string.ga_category_stream));
                builder.setAction(_context.getString(R.string.ga_action_stream_play));
                builder.setLabel(_context.getString(R.string.ga_label_stream_name) + params[0] + ", " + _context.getString(R.string.ga_label_stream_connection) + params[1]);
                break;
            case STREAM_STOP:
                builder.setCategory(_context.getString(R.string.ga_category_stream));
                builder.setAction(_context.getString(R.string.ga_action_stream_stop));
                builder.setLabel(_context.getString(R.string.ga_label_stream_name) + params[0] + ", " + _context.getString(R.string.ga_label_stream_connection) + params[1]);
                break;
            case REGISTRATION_LOG_IN_EMAIL:
                builder.setCategory(_context.getString(R.string.ga_category_registration));
                builder.setAction(_context.getString(R.string.ga_action_registration_log_in_email));
                break;
            case REGISTRATION_LOG_IN_FACEBOOK:
                builder.setCategory(_context.getString(R.string.ga_category_registration));
                builder.setAction(_context.getString(R.string.ga_action_registration_log_in_facebook));
                break;
            case REGISTRATION_LOG_IN_TWITTER:
                builder.setCategory(_context.getString(R.string.ga_category_registration));
                builder.setAction(_context.getString(R.string.ga_action_registration_log_in_twitter));
                break;
            case REGISTRATION_LOG_IN_GOOGLE:
                builder.setCategory(_context.getString(R.string.ga_category_registration));
                builder.setAction(_context.getString(R.string.ga_action_registration_log_in_google));
                break;
            case REGISTRATION_REMIND:
                builder.setCategory(_context.getString(R.string.ga_category_registration));
                builder.setAction(_context.getString(R.string.ga_action_registration_remind));
                break;
            case REGISTRATION_SKIP:
                builder.setCategory(_context.getString(R.string.ga_category_registration));
                builder.setAction(_context.getString(R.string.ga_action_registration_skip));
                break;
            case PLAYER_INFO_BUTTON:
                builder.setCategory(_context.getString(R.string.ga_category_player));
                builder.setAction(_context.getString(R.string.ga_action_player_tune_genie));
                break;
            case ANDROID_AUTO_PLAY_STREAM:
                builder.setCategory(_context.getString(R.string.ga_category_android_auto));
                builder.setAction(_context.getString(R.string.ga_action_android_auto_play_stream));
                break;
            case ANDROID_AUTO_PLAY_AUDIO:
                builder.setCategory(_context.getString(R.string.ga_category_android_auto));
                builder.setAction(_context.getString(R.string.ga_action_android_auto_play_audio));
                break;
            case ANDROID_AUTO_CONNECTED:
                builder.setCategory(_context.getString(R.string.ga_category_android_auto));
                builder.setAction(_context.getString(R.string.ga_action_android_auto_connected));
                break;
            case ANDROID_AUTO_DISCONNECTED:
                builder.setCategory(_context.getString(R.string.ga_category_android_auto));
                builder.setAction(_context.getString(R.string.ga_action_android_auto_disconnected));
                break;
            case ANDROID_AUTO_CREATED:
                builder.setCategory(_context.getString(R.string.ga_category_android_auto));
                builder.setAction(_context.getString(R.string.ga_action_android_auto_started));
                break;
            case ANDROID_AUTO_DESTROYED:
                builder.setCategory(_context.getString(R.string.ga_category_android_auto));
                builder.setAction(_context.getString(R.string.ga_action_android_auto_stopped));
                break;
        }

        // The send comes after the switch, so it runs for any type, including a type with no case
        // above.
        _googleAnalytics.send(builder.build());
    }

    /**
     * Maps each event type to a Firebase event. Click types build the name from a prefix plus
     * params[0]. Alarm, download, panel and stream events attach params as Bundle attributes. The
     * other types log a fixed name with a null Bundle.
     */
    private void logToFirebaseAnalytics(EventTrackerInterface.EventType type, String... params) {
        // Sized 2 because a single event here puts at most two attributes in it. Cases that pass
        // null ignore it.
        Bundle attributes = new Bundle(2);

        switch (type) {
            case AD_CLICK:
                // Firebase event names allow only letters, digits and underscores, so spaces in
                // params[0] become underscores. For example, "Top Stories" gives the prefix
                // followed by "Top_Stories". String.valueOf turns a null param into the text
                // "null" instead of throwing.
                _firebaseAnalytics.logEvent(_context.getString(R.string.firebase_ad_click_event) + String.valueOf(params[0]).replace(' ', '_'), null);
                break;
            case ALARM_SET:
                // Attribute values are passed as given, with no space replacement, since only
                // event names carry that restriction.
                attributes.putString(_context.getString(R.string.firebase_alarm_set_attribute_time_of_day), params[0]);
                _firebaseAnalytics.logEvent(_context.getString(R.string.firebase_alarm_set_event), attributes);
                break;
            case BUTTON_CLICK:
                _firebaseAnalytics.logEvent(_context.getString(R.string.firebase_button_click_event) + String.valueOf(params[0]).replace(' ', '_'), null);
                break;
            case DOWNLOAD_CLICK:
                attributes.putString(_context.getString(R.string.firebase_download_click_attribute_number_of_downloads), params[0]);
                _firebaseAnalytics.logEvent(_context.getString(R.string.firebase_download_click_event), attributes);
                break;
            case MENU_CLICK:
                _firebaseAnalytics.logEvent(_context.getString(R.string.firebase_menu_click_event) + String.valueOf(params[0]).replace(' ', '_'), null);
                break;
            case PANEL_CLICK:
                attributes.putString(_context.getString(R.string.firebase_panel_click_attribute_index), params[1]);
                // params[1] becomes the index attribute, and params[0], with its spaces replaced,
                // is appended to the event name.
                _firebaseAnalytics.logEvent(_context.getString(R.string.firebase_panel_click_event) + String.valueOf(params[0]).replace(' ', '_'), attributes);
                break;
            case IMAGE_CLICK:
                _firebaseAnalytics.logEvent(_context.getString(R.string.firebase_image_click_event) + String.valueOf(params[0]).replace(' ', '_'), null);
                break;
            case STREAM_RESTART:
                // As in the other backends, the three stream events use the same two attribute
                // keys and differ only in event name.
                attributes.putString(_context.getString(R.string.firebase_stream_attribute_name), params[0]);
                attributes.putString(_context.getString(R.string.firebase_stream_attribute_connection), params[1]);
                _firebaseAnalytics.logEvent(_context.getString(R.string.firebase_stream_restart_event), attributes);
                break;
            case STREAM_START:
                attributes.putString(_context.getString(R.string.firebase_stream_attribute_name), params[0]);
                attributes.putString(_context.getString(R.string.firebase_stream_attribute_connection), params[1]);
                _firebaseAnalytics.logEvent(_context.getString(R.string.firebase_stream_start_event), attributes);
                break;
            case STREAM_STOP:
                attributes.putString(_context.getString(R.string.firebase_stream_attribute_name), params[0]);
                attributes.putString(_context.getString(R.string.firebase_stream_attribute_connection), params[1]);
                _firebaseAnalytics.logEvent(_context.getString(R.string.firebase_stream_stop_event), attributes);
                break;
            case REGISTRATION_LOG_IN_EMAIL:
                _firebaseAnalytics.logEvent(_context.getString(R.string.firebase_registration_log_in_email), null);
                break;
            case REGISTRATION_LOG_IN_FACEBOOK:
                _firebaseAnalytics.logEvent(_context.getString(R.string.firebase_registration_log_in_facebook), null);
                break;
            case REGISTRATION_LOG_IN_TWITTER:
                _firebaseAnalytics.logEvent(_context.getString(R.string.firebase_registration_log_in_twitter), null);
                break;
            case REGISTRATION_LOG_IN_GOOGLE:
                _firebaseAnalytics.logEvent(_context.getString(R.string.firebase_registration_log_in_google), null);
                break;
            case REGISTRATION_REMIND:
                _firebaseAnalytics.logEvent(_context.getString(R.string.firebase_registration_remind), null);
                break;
            case REGISTRATION_SKIP:
                _firebaseAnalytics.logEvent(_context.getString(R.string.firebase_registration_skip), null);
                break;
            case PLAYER_INFO_BUTTON:
                _firebaseAnalytics.logEvent(_context.getString(R.string.firebase_player_tune_genie), null);
                break;
            case ANDROID_AUTO_PLAY_STREAM:
                _firebaseAnalytics.logEvent(_context.getString(R.string.firebase_android_auto_play_stream), null);
                break;
            case ANDROID_AUTO_PLAY_AUDIO:
                _firebaseAnalytics.logEvent(_context.getString(R.string.firebase_android_auto_play_audio), null);
                break;
            case ANDROID_AUTO_CONNECTED:
                _firebaseAnalytics.logEvent(_context.getString(R.string.firebase_android_auto_connected), null);
                break;
            case ANDROID_AUTO_DISCONNECTED:
                _firebaseAnalytics.logEvent(_context.getString(R.string.firebase_android_auto_disconnected), null);
                break;
            case ANDROID_AUTO_CREATED:
                _firebaseAnalytics.logEvent(_context.getString(R.string.firebase_android_auto_started), null);
                break;
            case ANDROID_AUTO_DESTROYED:
                _firebaseAnalytics.logEvent(_context.getString(R.string.firebase_android_auto_stopped), null);
                break;
        }
    }
}
