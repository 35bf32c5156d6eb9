/*
 * Builds the settings screen feature. The constructor turns the config's "rows" names into setting
 * types once, and menu selection and container placement both show the same settings fragment
 * built from this feature. Settings must hold a "rows" array.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quavaren.wallaby.AppSettingsFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * App Settings Feature type: the settings screen. Settings: rows (the setting types shown, in
 * order, by their lower-case names, e.g. "autoplay_audio"), show_version and show_credits.
 */
@SuppressLint("ParcelCreator")
public class AppSettings extends Feature {

	private final List<AppSettingsCommon.SettingType> _settingsList = new ArrayList<>();

	public AppSettings(int id, String name, DisplayType displayType, String description, List<String> childIds, String image, int parentId, DetailDisplayType detailDisplayType, int sortOrder, JsonObject settings) {
		super(id, name, FeatureType.APP_SETTINGS, displayType, description, childIds, image, parentId, detailDisplayType, sortOrder, settings);
		for (JsonElement row : settings.getAsJsonArray("rows")) {
			// Upper-casing with Locale.US keeps the mapping independent of the device language, so
			// "autoplay_audio" becomes AUTOPLAY_AUDIO. A name with no matching type makes valueOf
			// throw, and construction fails.
			_settingsList.add(AppSettingsCommon.SettingType.valueOf(row.getAsString().toUpperCase(Locale.US)));
		}
	}

	@Override
	public void onSelected(Context context, FeatureSupportInterface fsi) {
		// Going through fragmentForContainer gives the menu and containers one identical screen.
		fsi.showFeatureFragment(this, fragmentForContainer(context, fsi, false));
	}

	@Override
	public Fragment fragmentForContainer(Context context, FeatureSupportInterface fsi, boolean inResponsiveParent) {
		return AppSettingsFragment.newInstance(this);
	}

	public boolean hasVersion() {
		return getSettingBoolean("show_version");
	}

	public boolean hasCredits() {
		return getSettingBoolean("show_credits");
	}

	/**
	 * The rows of the screen, as the config lists them.
	 */
	public List<AppSettingsCommon.SettingType> getSettingsList(FeatureSupportInterface fsi) {
		// The list built in the constructor, in config order, and the same instance on every call.
		return _settingsList;
	}
}
