package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.SoundCloudFragment;

import java.util.List;

/**
 * Feature for listing and playing the tracks of a SoundCloud playlist.
 */
@SuppressLint("ParcelCreator")
public class SoundCloud extends Feature {
	private static final int SOUNDCLOUD_ORANGE = Color.rgb(255, 85, 0);

	/**
	 * Where the inline player sits: above the list or below it ("player_type" 1).
	 */
	public enum PlayerType {
		TOP, BOTTOM
	}

	private String _permalink;
	private String _clientId;
	private String _clientSecret;
	private int _limit;
	private int _logoColor;
	private boolean _hasShare;
	private boolean _hasDate;
	private boolean _hasSetInfo;
	private PlayerType _playerType;
	private DetailDisplayType _contentDisplayType;

	/**
	 * @param id              Feature id
	 * @param name            Feature name to display
	 * @param displayType     how to display this feature if directly from the menu
	 * @param description     Description of feature
	 * @param childIds        Child Feature ids
	 * @param url             url associated with feature
	 * @param parentId        Feature ID of the enclosing container
	 * @param detailDisplayType preferred display type used when selected within a container
	 * @param sortOrder       order in which to sort this feature
	 * @param settings        content specific for this type of feature
	 */
	public SoundCloud(int id, String name, DisplayType displayType, String description, List<String> childIds, String url, int parentId, DetailDisplayType detailDisplayType, int sortOrder, JsonObject settings) {
		super(id, name, FeatureType.SOUNDCLOUD, displayType, description, childIds, url, parentId, detailDisplayType, sortOrder, settings);
		_permalink = getSettingString("permalink");
		_clientId = getSettingString("client_id");
		_clientSecret = getSettingString("client_secret");
		_limit = getSettingInt("limit");
		_logoColor = getSettingColor("logo_color", SOUNDCLOUD_ORANGE);
		_hasShare = getSettingBoolean("allow_share");
		_hasDate = getSettingBoolean("show_date");
		_hasSetInfo = getSettingBoolean("show_set_info");
		_playerType = getSettingInt("player_type") == 1 ? PlayerType.BOTTOM : PlayerType.TOP;
		_contentDisplayType = DetailDisplayType.getForValue(getSettingInt("content_display_type"));
	}

	@Override
	public void onSelected(Context context, FeatureSupportInterface adapter) {
		if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
			adapter.showFeatureFragment(this, SoundCloudFragment.newInstance(this, false));
		} else {
			Log.e(SoundCloud.class.getSimpleName(), "SoundCloud Feature cannot be used with external detail display type.");
		}
	}

	@Override
	public Fragment fragmentForContainer(Context context, FeatureSupportInterface fsif, boolean inScroller) {
		return SoundCloudFragment.newInstance(this, inScroller);
	}

	public String getPermalink() {
		return _permalink;
	}

	public String getClientId() {
		return _clientId;
	}

	public String getClientSecret() {
		return _clientSecret;
	}

	/**
	 * 0 for all tracks; negative in a scroller for the single view mode.
	 */
	public int getLimit() {
		return _limit;
	}

	public int getLogoColor() {
		return _logoColor;
	}

	public boolean hasShare() {
		return _hasShare;
	}

	public boolean hasDate() {
		return _hasDate;
	}

	public boolean hasSetInfo() {
		return _hasSetInfo;
	}

	public PlayerType getPlayerType() {
		return _playerType;
	}

	public DetailDisplayType getContentDisplayType() {
		return _contentDisplayType;
	}
}
