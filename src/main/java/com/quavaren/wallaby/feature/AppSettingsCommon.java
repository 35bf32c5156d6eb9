package com.quavaren.wallaby.feature;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.StringRes;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quavaren.wallaby.R;

/**
 * The setting types of the settings screen, and the local broadcasts that tell every screen
 * showing a setting that it changed. Each type has its own action, so a receiver gets only the
 * types it registered for; the intent carries the type and its value.
 */
public class AppSettingsCommon {

	public enum SettingType {
		AUTOPLAY_AUDIO(R.string.feature_app_settings_autoplay_audio, R.string.feature_app_settings_autoplay_audio_description, true),
		AUTOPLAY_VIDEO(R.string.feature_app_settings_autoplay_video, R.string.feature_app_settings_autoplay_video_description, true),
		AUTOSTART(R.string.feature_app_settings_autostart, R.string.feature_app_settings_autostart_description, true),
		GOOGLE_PRIVACY(R.string.feature_app_settings_google_privacy, R.string.feature_app_settings_google_privacy_description, true),
		REMEMBER_LAST_STREAM(R.string.feature_app_settings_remember_last_stream, R.string.feature_app_settings_remember_last_stream_description, true),
		WEATHER(R.string.feature_app_settings_weather, R.string.feature_app_settings_weather_description, true),
		PUSH_NOTIFICATIONS(R.string.feature_app_settings_push_notifications, R.string.feature_app_settings_push_notifications_description, true),
		PLAYBACK_QUALITY(R.string.feature_app_settings_playback_quality, R.string.feature_app_settings_playback_quality_description, false),
		PUSH_SUBSCRIPTIONS(R.string.feature_app_settings_push_subscriptions, R.string.feature_app_settings_push_subscriptions_description, false),
		WEATHER_UNIT(R.string.feature_app_settings_weather_unit, R.string.feature_app_settings_weather_unit_description, false);

		private final int _nameId;
		private final int _descriptionId;
		private final boolean _onOff;

		SettingType(@StringRes int nameId, @StringRes int descriptionId, boolean onOff) {
			_nameId = nameId;
			_descriptionId = descriptionId;
			_onOff = onOff;
		}

		@StringRes
		public int getNameId() {
			return _nameId;
		}

		@StringRes
		public int getDescriptionId() {
			return _descriptionId;
		}

		/**
		 * True for the types shown as a switch.
		 */
		public boolean isOnOff() {
			return _onOff;
		}
	}

	private static final String ACTION_PREFIX = "com.quavaren.wallaby.SETTING_CHANGED.";
	private static final String EXTRA_TYPE = "com.quavaren.wallaby.SETTING_TYPE";
	private static final String EXTRA_VALUE = "com.quavaren.wallaby.SETTING_VALUE";

	public static void broadcastSettingChange(Context context, SettingType type, boolean value) {
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_PREFIX + type.name()).putExtra(EXTRA_TYPE, type).putExtra(EXTRA_VALUE, value));
	}

	public static void broadcastSettingChange(Context context, SettingType type, String value) {
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_PREFIX + type.name()).putExtra(EXTRA_TYPE, type).putExtra(EXTRA_VALUE, value));
	}

	/**
	 * A null type registers the receiver for every type.
	 */
	public static void registerSettingChangeReceiverForSetting(Context context, SettingType type, BroadcastReceiver receiver) {
		registerSettingChangeReceiverForSettings(context, receiver, type != null ? new SettingType[] { type } : SettingType.values());
	}

	public static void registerSettingChangeReceiverForSettings(Context context, BroadcastReceiver receiver, SettingType... types) {
		IntentFilter filter = new IntentFilter();
		for (SettingType type : types) {
			filter.addAction(ACTION_PREFIX + type.name());
		}
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
	}

	public static SettingType getSettingTypeFromBroadcast(Intent intent) {
		return (SettingType) intent.getSerializableExtra(EXTRA_TYPE);
	}

	/**
	 * Null when the intent carries no on/off value.
	 */
	public static Boolean getBooleanValueFromBroadcast(Intent intent) {
		Object value = intent.getExtras().get(EXTRA_VALUE);
		return value instanceof Boolean ? (Boolean) value : null;
	}

	public static String getStringValueFromBroadcast(Intent intent) {
		return intent.getStringExtra(EXTRA_VALUE);
	}

	/**
	 * The on/off value of the intent when it is about the given type, else null.
	 */
	public static Boolean getBooleanBroadcastValueForSetting(SettingType type, Intent intent) {
		return getSettingTypeFromBroadcast(intent) == type ? getBooleanValueFromBroadcast(intent) : null;
	}
}
