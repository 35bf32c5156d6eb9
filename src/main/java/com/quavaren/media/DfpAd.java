package com.quavaren.media;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * An Ad Manager ad that a Triton ad cue links to: the ad unit, the size ("300, 250", "320, 320",
 * anything else is a banner) and the "cart" targeting value.
 */
public class DfpAd extends PlaylistItem {

	private final String _adUnit;
	private final String _size;
	private final String _cart;

	private DfpAd(String adUnit, String size, String cart, Date playedAt, int streamId, String streamName) {
		super(playedAt, streamId, streamName);
		_adUnit = adUnit;
		_size = size;
		_cart = cart;
	}

	/**
	 * Reads the JSON feed behind a cue's link, {"ad_unit": .., "size": .., "cart": ..}. Null when
	 * there is no response, it is not JSON or it names no ad unit.
	 */
	@Nullable
	public static DfpAd parseFeed(@Nullable String response, String streamName, int streamId) {
		if (response == null) {
			return null;
		}
		try {
			JSONObject json = new JSONObject(response);
			String adUnit = json.optString("ad_unit", null);
			if (TextUtils.isEmpty(adUnit)) {
				return null;
			}
			return new DfpAd(adUnit, json.optString("size", null), json.optString("cart", null), new Date(), streamId, streamName);
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * The ad as the playback service publishes it in its custom action; {@link #fromBundle} reads
	 * it back.
	 */
	public Bundle toBundle() {
		Bundle bundle = new Bundle(6);
		bundle.putString("ad_unit", _adUnit);
		bundle.putString("size", _size);
		bundle.putString("cart", _cart);
		bundle.putLong("playedAt", getPlayedAt().getTime());
		bundle.putInt("streamId", getStreamId());
		bundle.putString("streamName", getStreamName());
		return bundle;
	}

	public static DfpAd fromBundle(Bundle bundle) {
		return new DfpAd(bundle.getString("ad_unit"), bundle.getString("size"), bundle.getString("cart"),
				new Date(bundle.getLong("playedAt")), bundle.getInt("streamId"), bundle.getString("streamName"));
	}

	public String getAdUnit() {
		return _adUnit;
	}

	public String getSize() {
		return _size;
	}

	public String getCart() {
		return _cart;
	}
}
