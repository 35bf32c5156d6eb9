/*
 * Holds the analytics tracker id read from the API settings and keeps the user's analytics opt-out
 * in shared preferences.
 */
package com.quavaren.wallaby.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonObject;

/**
 * Google Analytics Api.
 */
@SuppressWarnings("unused")
public class GoogleAnalytics extends Api {

    public static boolean isGoogleAnalyticsEnabled(SharedPreferences preferences) {
        // Stored as an opt-out flag, so a missing key means enabled.
        return !preferences.getBoolean("com.quavaren.wallaby.GOOGLE_ANALYTICS_OPT_OUT", false);
    }

    public static void setGoogleAnalyticsEnabled(Context appContext, SharedPreferences preferences, boolean enabled) {
        // Saves the preference asynchronously with apply and passes the same choice to the
        // analytics library at once.
        preferences.edit().putBoolean("com.quavaren.wallaby.GOOGLE_ANALYTICS_OPT_OUT", !enabled).apply();
        com.google.android.gms.analytics.GoogleAnalytics.getInstance(appContext).setAppOptOut(!enabled);
    }

    private final String _id;
	
	public GoogleAnalytics(JsonObject json) {
		super(ApiType.GOOGLE_ANALYTICS, json);

        _id = getSettingString("id");
		getSettingsBoolean("exceptions", false);
	}
	
	public String getId() {
		return _id;
	}
}
