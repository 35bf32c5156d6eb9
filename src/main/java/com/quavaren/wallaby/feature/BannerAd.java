package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.BannerAdFragment;
import com.talvetix.util.EnumConverter;
import com.talvetix.util.ReverseEnumMap;

import java.util.List;

/**
 * Banner Ad Feature type.
 */
@SuppressLint("ParcelCreator")
public class BannerAd extends Feature {
	/**
	 * Kept as "width, height" text, which is the form the ad fragment reads; these constants are
	 * neither final nor used in this class, so any code may reassign them.
	 */
	public static String AD_SIZE_300_250 = "300, 250";
	public static String AD_SIZE_320_320 = "320, 320";

	/**
	 * The numbers in the provider setting map to constants through REVERSEMAP, so changing a
	 * number breaks configs that are already stored.
	 */
	public enum AdProvider implements EnumConverter<AdProvider, Integer> {
		GOOGLE(1), OPEN_X(2), LIVE_247(3);

		private static ReverseEnumMap<AdProvider, Integer> REVERSEMAP = new ReverseEnumMap<AdProvider, Integer>(AdProvider.class);

		public static AdProvider getForValue(int value) {
			return REVERSEMAP.get(value);
		}

		private final int _value;

		private AdProvider(int value) {
			_value = value;
		}
		
		@Override
		public Integer convert() {
			return _value;
		}
	}
	private DetailDisplayType _contentDisplayType;
	private AdProvider _adProvider;
	private JsonObject _providerSettings;
	private int _refreshRate;
	private int _height;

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
	public BannerAd(int id, String name, DisplayType displayType, String description, List<String> childIds, String url, int parentId, DetailDisplayType detailDisplayType, int sortOrder, JsonObject settings) {
		super(id, name, FeatureType.BANNER_AD, displayType, description, childIds, url, parentId, detailDisplayType, sortOrder, settings);
		// Both lookups use getForValue and can return null when a setting is missing or unknown;
		// getAdUnit then throws when it switches on a null provider.
		_contentDisplayType = DetailDisplayType.getForValue(getSettingInt("content_display_type"));
		_adProvider = AdProvider.getForValue(getSettingInt("provider"));
		_providerSettings = getSettingObject("provider_settings");
		_refreshRate = getSettingInt("refresh_rate");
		_height = getSettingInt("height");
	}

	@Override
	public void onSelected(Context context, FeatureSupportInterface adapter) {
		if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
			adapter.showFeatureFragment(this, BannerAdFragment.newInstance(this));
		} else {
			Log.e(BannerAd.class.getSimpleName(), "Banner Ad Feature cannot be used with external detail display type.");
		}
	}

	@Override
	public Fragment fragmentForContainer(Context context, FeatureSupportInterface fsif, boolean useResponsiveParent) {
		return BannerAdFragment.newInstance(this);
	}

	public DetailDisplayType getContentDisplayType() {
		return _contentDisplayType;
	}

	public AdProvider getAdProvider() {
		return _adProvider;
	}

	public int getRefreshRate() {
		return _refreshRate;
	}

	public int getHeight(DisplayMetrics metrics) {
		// Height is set in dp; with metrics it becomes pixels, e.g. 50 at density 2.0 gives 100,
		// and any fraction is cut off. A null metrics returns the raw dp value.
		return metrics == null ? _height : (int) (_height * metrics.density);
	}

	/**
	 * Get ad unit for the currently selected ad provider.
	 * @return ad unit or null if no ad unit is needed or Live247 is selected
	 */
	public String getAdUnit() {
		// OPEN_X reads the same "ad_unit" key as GOOGLE; LIVE_247 uses getLink instead and gets
		// null here.
		switch (_adProvider) {
			case GOOGLE:
				return getSettingString("ad_unit", _providerSettings);
			case OPEN_X:
				return getSettingString("ad_unit", _providerSettings);
			default:
				return null;
		}
	}

	/**
	 * Get URL for displaying Live247 ads, if that provider is selected. If not, returns null.
	 * @param randomNo random number to include in the URL
	 * @param ipAddress IP address to include in the URL
	 * @return Complete URL for Live247 ad provider or null.
	 */
	public String getLink(String randomNo, String ipAddress) {
		if (_adProvider != AdProvider.LIVE_247) {
			return null;
		}

		// Fills in the placeholders of the configured template; replace() throws if randomNo or
		// ipAddress is null, and so does a missing "full_link".
		return getSettingString("full_link", _providerSettings)
				.replace("[randomNo]", randomNo)
				.replace("[ipaddress]", ipAddress)
				.replace("[simpleplatform]", "Android");
	}
}
