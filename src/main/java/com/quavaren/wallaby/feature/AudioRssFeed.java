package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.AudioRssFeedFragment;
import com.quavaren.wallaby.data.InstreamaticSettings;

import java.util.List;

/**
 * A podcast: an RSS feed whose items are episodes ("media" names the enclosure) played in the
 * app. Settings besides RssFeed's: "player_type" (0 below the list, 1 above it, 2 full screen),
 * "start_with_player", "rewind_skip" and "forward_skip" (seconds, 15 by default),
 * "exclude_from_auto" and "instreamatic" (pre-roll ad settings).
 */
@SuppressLint("ParcelCreator")
public class AudioRssFeed extends RssFeed {

	public enum PlayerType {
		BOTTOM, TOP, FULLSCREEN
	}

	private static final String PREF_AUTO_PLAY = "com.quavaren.wallaby.AUDIO_AUTO_PLAY";

	private final PlayerType _playerType;
	private final boolean _startWithPlayer;
	private final int _rewindSkip;
	private final int _forwardSkip;
	private final boolean _excludeFromAuto;
	private final InstreamaticSettings _instreamaticSettings;

	public AudioRssFeed(int id, String name, DisplayType displayType, String description, List<String> childIds, String image, int parentId, DetailDisplayType detailDisplayType, int sortOrder, JsonObject settings) {
		super(id, name, displayType, description, childIds, image, parentId, detailDisplayType, sortOrder, settings);
		int playerType = getSettingInt("player_type");
		_playerType = playerType == 2 ? PlayerType.FULLSCREEN : playerType == 1 ? PlayerType.TOP : PlayerType.BOTTOM;
		_startWithPlayer = getSettingBoolean("start_with_player");
		int rewindSkip = getSettingInt("rewind_skip");
		_rewindSkip = rewindSkip > 0 ? rewindSkip : 15;
		int forwardSkip = getSettingInt("forward_skip");
		_forwardSkip = forwardSkip > 0 ? forwardSkip : 15;
		_excludeFromAuto = getSettingBoolean("exclude_from_auto");
		JsonObject instreamatic = getSettingObject("instreamatic");
		_instreamaticSettings = instreamatic != null ? new InstreamaticSettings(instreamatic) : null;
	}

	@Override
	protected Fragment createContentFragment(boolean isPagerMode) {
		return AudioRssFeedFragment.newInstance(this, isPagerMode);
	}

	public PlayerType getPlayerType() {
		return _playerType;
	}

	/**
	 * Whether the player opens with the first episode as soon as the list is loaded.
	 */
	public boolean startWithPlayer() {
		return _startWithPlayer;
	}

	public int getRewindSkip() {
		return _rewindSkip;
	}

	public int getForwardSkip() {
		return _forwardSkip;
	}

	/**
	 * Whether the podcast is left out of the car browser.
	 */
	public boolean excludeFromAuto() {
		return _excludeFromAuto;
	}

	/**
	 * Null when episodes play without a pre-roll ad.
	 */
	public InstreamaticSettings getInstreamaticSettings() {
		return _instreamaticSettings;
	}

	/**
	 * Whether the next episode plays when one ends; off until set. Same key as the player's.
	 */
	public static boolean isAudioAutoPlayEnabled(SharedPreferences preferences) {
		return preferences.getBoolean(PREF_AUTO_PLAY, false);
	}

	public static void setAudioAutoPlayEnabled(SharedPreferences preferences, boolean isEnabled) {
		preferences.edit().putBoolean(PREF_AUTO_PLAY, isEnabled).apply();
	}
}
