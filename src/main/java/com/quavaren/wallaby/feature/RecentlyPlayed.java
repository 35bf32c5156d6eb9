package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.RecentlyPlayedFragment;

import java.util.List;

/**
 * The songs (and ads) one stream has played, from the app's own song history or, with
 * "use_triton", from Triton's history of "triton_mount". Settings: "stream_id", "limit" (0 for
 * all), "display" (0 songs, 1 ads, 2 both), "keep_ad", "ad_expiration" (minutes, 0 keeps all),
 * "share_link", "rounded_style" and the row parts "show_image", "show_stream_name", "show_info",
 * "show_buy", "show_favorite", "show_share".
 */
@SuppressLint("ParcelCreator")
public class RecentlyPlayed extends Feature {

	public RecentlyPlayed(int id, String name, DisplayType displayType, String description, List<String> childIds, String image, int parentId, DetailDisplayType detailDisplayType, int sortOrder, JsonObject settings) {
		super(id, name, FeatureType.RECENTLY_PLAYED, displayType, description, childIds, image, parentId, detailDisplayType, sortOrder, settings);
	}

	@Override
	public void onSelected(Context context, FeatureSupportInterface fsi) {
		if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
			fsi.showFeatureFragment(this, RecentlyPlayedFragment.newInstance(this, false));
		} else {
			Log.e(RecentlyPlayed.class.getSimpleName(), "Recently Played Feature cannot be used with external detail display type.");
		}
	}

	@Override
	public Fragment fragmentForContainer(Context context, FeatureSupportInterface fsi, boolean inScroller) {
		return RecentlyPlayedFragment.newInstance(this, inScroller);
	}

	/**
	 * The list as the full-screen player shows it, with a way back to the player.
	 */
	public Fragment fragmentForPlayer() {
		return RecentlyPlayedFragment.newPlayerInstance(this);
	}

	public int getStreamId() {
		return getSettingInt("stream_id");
	}

	public int getLimit() {
		return getSettingInt("limit");
	}

	public boolean showSongs() {
		return getSettingInt("display") == 0;
	}

	public boolean showAds() {
		return getSettingInt("display") == 1;
	}

	public boolean showBoth() {
		return getSettingInt("display") == 2;
	}

	public boolean isAdKept() {
		return getSettingBoolean("keep_ad");
	}

	public int getAdExpiration() {
		return getSettingInt("ad_expiration");
	}

	public boolean useTriton() {
		return getSettingBoolean("use_triton");
	}

	public String getTritonMount() {
		return getSettingString("triton_mount");
	}

	public String getAlternateShareLink() {
		return getSettingString("share_link");
	}

	public boolean isRoundedStyle() {
		return getSettingBoolean("rounded_style");
	}

	public boolean hasImage() {
		return getSettingBoolean("show_image");
	}

	public boolean hasName() {
		return getSettingBoolean("show_stream_name");
	}

	public boolean hasInfo() {
		return getSettingBoolean("show_info");
	}

	public boolean hasBuy() {
		return getSettingBoolean("show_buy");
	}

	public boolean hasFavorite() {
		return getSettingBoolean("show_favorite");
	}

	public boolean hasShare() {
		return getSettingBoolean("show_share");
	}
}
