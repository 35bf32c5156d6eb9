package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.Log;

import androidx.annotation.ColorInt;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quavaren.wallaby.AudioPlayerFragment;
import com.quavaren.wallaby.data.Stream;
import com.talvetix.util.EnumConverter;
import com.talvetix.util.ReverseEnumMap;

import java.util.ArrayList;
import java.util.List;

/**
 * The live radio player. Settings: "streams" (array of stream objects, see Stream), "autoplay",
 * "player_size" (see PlayerSize), "buttons" (array of {"type", "icon"}, see AudioPlayerButton),
 * "allow_favorite", "allow_share", "play_button_centered", "embed_ads", the colours
 * "section_padding_color", "play_background_color" and "album_art_background_color", and the
 * play button tint "button_color_" + normal / pressed / selected / disabled. A RecentlyPlayed
 * feature whose parent is the player opens from the full-screen player.
 */
@SuppressLint("ParcelCreator")
public class AudioPlayer extends Feature {

	private static final String PREF_ALLOW_AUTOSTART = "com.quavaren.wallaby.ALLOW_AUTOSTART";
	private static final String PREF_SAVE_LAST_STREAM = "com.quavaren.wallaby.SAVE_LAST_STREAM";
	private static final String PREF_STREAM_QUALITY = "com.quavaren.wallaby.STREAM_QUALITY";

	/**
	 * The player's layout; the number is the config's "player_size". DEFAULT (also for a missing
	 * or unknown value) is the plain player with a stream selector.
	 */
	public enum PlayerSize implements EnumConverter<PlayerSize, Integer> {
		DEFAULT(0),
		SMALL_WITH_BUTTONS(1),
		SMALL_WITH_ALBUM_ART(2),
		MEDIUM_WITH_ALBUM_ART(3),
		LARGE_WITH_ALBUM_ART(4),
		MEDIUM_WITH_ALBUM_ART_ON_TOP(5),
		LARGE_WITH_ALBUM_ART_ON_TOP(6),
		MEDIUM_NO_ALBUM_ART(7),
		LARGE_NO_ALBUM_ART(8),
		SMALL_V5(9),
		MEDIUM_V5(10),
		LARGE_V5(11),
		FULL_SCREEN(100);

		private static final ReverseEnumMap<PlayerSize, Integer> REVERSEMAP = new ReverseEnumMap<>(PlayerSize.class);

		public static PlayerSize getForValue(int value) {
			return REVERSEMAP.get(value);
		}

		private final int _value;

		PlayerSize(int value) {
			_value = value;
		}

		@Override
		public Integer convert() {
			return _value;
		}
	}

	/**
	 * Which stream URL plays: DEFAULT picks high quality on a fast unmetered network only.
	 */
	public enum StreamQuality {
		DEFAULT, HIGH, LOW
	}

	/**
	 * An extra player button. type: 1 select stream, 2 buy song, 3 mute, 4 song info, 5 voice
	 * commands; icon: 2 to 5 pick another stream selector icon.
	 */
	public static class AudioPlayerButton {
		public final int type;
		public final int icon;

		AudioPlayerButton(JsonObject json) {
			type = getSettingInt("type", json);
			icon = getSettingInt("icon", json);
		}
	}

	private final List<Stream> _streams = new ArrayList<>();
	private final List<AudioPlayerButton> _buttons = new ArrayList<>();
	private final PlayerSize _playerSize;

	public AudioPlayer(int id, String name, DisplayType displayType, String description, List<String> childIds, String image, int parentId, DetailDisplayType detailDisplayType, int sortOrder, JsonObject settings) {
		super(id, name, FeatureType.AUDIO_PLAYER, displayType, description, childIds, image, parentId, detailDisplayType, sortOrder, settings);
		JsonElement streams = settings != null ? settings.get("streams") : null;
		if (streams != null && streams.isJsonArray()) {
			for (JsonElement stream : streams.getAsJsonArray()) {
				_streams.add(new Stream(stream.getAsJsonObject()));
			}
		}
		JsonElement buttons = settings != null ? settings.get("buttons") : null;
		if (buttons != null && buttons.isJsonArray()) {
			for (JsonElement button : buttons.getAsJsonArray()) {
				_buttons.add(new AudioPlayerButton(button.getAsJsonObject()));
			}
		}
		PlayerSize playerSize = PlayerSize.getForValue(getSettingInt("player_size"));
		_playerSize = playerSize != null ? playerSize : PlayerSize.DEFAULT;
	}

	@Override
	public void onSelected(Context context, FeatureSupportInterface fsi) {
		if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
			fsi.showFeatureFragment(this, AudioPlayerFragment.newInstance(this));
		} else {
			Log.e(AudioPlayer.class.getSimpleName(), "Audio Player Feature cannot be used with external detail display type.");
		}
	}

	@Override
	public Fragment fragmentForContainer(Context context, FeatureSupportInterface fsi, boolean inResponsiveParent) {
		return AudioPlayerFragment.newInstance(this);
	}

	public List<Stream> getStreams() {
		return _streams;
	}

	public boolean isAutoplay() {
		return getSettingBoolean("autoplay");
	}

	public PlayerSize getPlayerSize() {
		return _playerSize;
	}

	public List<AudioPlayerButton> getButtons() {
		return _buttons;
	}

	public boolean hasFavorite() {
		return getSettingBoolean("allow_favorite");
	}

	public boolean hasShare() {
		return getSettingBoolean("allow_share");
	}

	public boolean isPlayButtonCentered() {
		return getSettingBoolean("play_button_centered");
	}

	public boolean embedAds() {
		return getSettingBoolean("embed_ads");
	}

	public ColorStateList getButtonColorStateList() {
		return getSettingColorStateList("button_color_");
	}

	@ColorInt
	public int getSectionPaddingColor() {
		return getSettingColor("section_padding_color", Color.TRANSPARENT);
	}

	/**
	 * 0 when the play button has no background of its own.
	 */
	@ColorInt
	public int getPlayBackgroundColor() {
		return getSettingColor("play_background_color", 0);
	}

	@ColorInt
	public int getAlbumArtBackgroundColor() {
		return getSettingColor("album_art_background_color", Color.BLACK);
	}

	/**
	 * The first RecentlyPlayed feature whose parent is this player, or null.
	 */
	public RecentlyPlayed getRecentlyPlayedFeature(FeatureSupportInterface fsi) {
		for (Feature feature : fsi.getFeaturesWithParent(getId())) {
			if (feature instanceof RecentlyPlayed) {
				return (RecentlyPlayed) feature;
			}
		}
		return null;
	}

	//
	// The player settings of the "settings" preferences, shared with the settings screen.
	//

	public static boolean isAutostartAllowed(SharedPreferences prefs) {
		return prefs.getBoolean(PREF_ALLOW_AUTOSTART, true);
	}

	public static void setAutostartAllowed(SharedPreferences prefs, boolean allowed) {
		prefs.edit().putBoolean(PREF_ALLOW_AUTOSTART, allowed).apply();
	}

	public static boolean isRememberLastStreamEnabled(SharedPreferences prefs) {
		return prefs.getBoolean(PREF_SAVE_LAST_STREAM, true);
	}

	public static void setRememberLastStreamEnabled(SharedPreferences prefs, boolean enabled) {
		prefs.edit().putBoolean(PREF_SAVE_LAST_STREAM, enabled).apply();
	}

	public static StreamQuality getStreamQuality(SharedPreferences prefs) {
		return StreamQuality.valueOf(prefs.getString(PREF_STREAM_QUALITY, StreamQuality.DEFAULT.name()));
	}

	public static void setStreamQuality(SharedPreferences prefs, StreamQuality quality) {
		prefs.edit().putString(PREF_STREAM_QUALITY, quality.name()).apply();
	}
}
