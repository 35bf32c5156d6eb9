/*
 * Reads the timeout setting for this analytics API and keeps the user's push opt-out in shared
 * preferences.
 */
package com.quavaren.wallaby.api;

import android.content.SharedPreferences;

import com.google.gson.JsonObject;

/**
 * Localytics Api.
 */
@SuppressWarnings("unused")
public class Localytics extends Api {

    public static boolean isLocalyticsPushEnabled(SharedPreferences preferences) {
        // Stored negated, so a missing key counts as push enabled.
        return !preferences.getBoolean("com.quavaren.wallaby.LOCALYTICS_PUSH_DISABLED", false);
    }

    public static void setLocalyticsPushEnabled(SharedPreferences preferences, boolean enabled) {
        preferences.edit().putBoolean("com.quavaren.wallaby.LOCALYTICS_PUSH_DISABLED", !enabled).apply();
        // Applies the choice to the library immediately as well as saving it.
        com.localytics.android.Localytics.setNotificationsDisabled(!enabled);
    }

    private final int _timeout;

	public Localytics(JsonObject json) {
		super(ApiType.LOCALYTICS, json);

		getSettingString("key");

		_timeout = getSettingsInt("timeout");
	}
	
	public int getTimeout() {
		return _timeout;
	}
}
