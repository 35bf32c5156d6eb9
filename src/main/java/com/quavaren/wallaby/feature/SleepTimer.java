package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.R;
import com.quavaren.wallaby.SleepTimerDialogFragment;
import com.quavaren.wallaby.SleepTimerReceiver;

import java.util.List;

/**
 * The sleep timer: selecting it offers the timer's durations. The timer itself lives in the
 * "settings" preferences: the chosen option (a position in R.array.feature_sleep_timer_options,
 * 0 for off) and the time it ends; SleepTimerReceiver counts down and stops playback.
 */
@SuppressLint("ParcelCreator")
public class SleepTimer extends Feature {

	private static final String PREF_SETTING = "com.quavaren.wallaby.SLEEP_TIMER_SETTING";
	private static final String PREF_END = "com.quavaren.wallaby.SLEEP_TIMER_END";

	public SleepTimer(int id, String name, DisplayType displayType, String description, List<String> childIds, String image, int parentId, DetailDisplayType detailDisplayType, int sortOrder, JsonObject settings) {
		super(id, name, FeatureType.SLEEP_TIMER, displayType, description, childIds, image, parentId, detailDisplayType, sortOrder, settings);
	}

	@Override
	public void onSelected(Context context, FeatureSupportInterface fsi) {
		fsi.showFeatureDialogFragment(this, new SleepTimerDialogFragment());
	}

	/**
	 * The chosen option, 0 when the timer is off.
	 */
	public static int getSetting(SharedPreferences prefs) {
		return prefs.getInt(PREF_SETTING, 0);
	}

	/**
	 * Starts the timer for the option's minutes (R.array.feature_sleep_timer_minutes), or stops it
	 * with 0, and tells SleepTimerReceiver, which schedules or cancels the countdown.
	 */
	public static void setSleepTimer(Context context, SharedPreferences prefs, int setting) {
		long end = System.currentTimeMillis() + context.getResources().getIntArray(R.array.feature_sleep_timer_minutes)[setting] * 60000L;
		prefs.edit().putInt(PREF_SETTING, setting).putLong(PREF_END, end).apply();
		if (setting != 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			SleepTimerReceiver.createNotificationChannel(context);
		}
		context.sendBroadcast(new Intent(context, SleepTimerReceiver.class));
	}

	/**
	 * Whole seconds left, 0 when the timer is off or has ended.
	 */
	public static int getSecondsRemaining(Context context, SharedPreferences prefs) {
		return getSetting(prefs) == 0 ? 0 : (int) Math.max(0, getTimeRemaining(prefs) / 1000);
	}

	/**
	 * Milliseconds to the end; negative once it has passed.
	 */
	public static long getTimeRemaining(SharedPreferences prefs) {
		return prefs.getLong(PREF_END, 0) - System.currentTimeMillis();
	}
}
