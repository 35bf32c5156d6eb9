package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.FacebookPostListFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Feature for displaying the latest Facebook posts.
 */
@SuppressLint("ParcelCreator")
public class FacebookPosts extends Feature {
	private static final int FACEBOOK_BLUE = Color.rgb(59, 89, 152);
	private ArrayList<String> _handles;
	private DetailDisplayType _contentDisplayType;
	private int _limit;
	private int _logoColor;
	private boolean _hasPosting;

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
	public FacebookPosts(int id, String name, DisplayType displayType, String description, List<String> childIds, String url, int parentId, DetailDisplayType detailDisplayType, int sortOrder, JsonObject settings) {
		super(id, name, FeatureType.FACEBOOK_POSTS, displayType, description, childIds, url, parentId, detailDisplayType, sortOrder, settings);
		// Splits the handles on commas and trims spaces, so "a, b" gives ["a","b"]; an empty piece
		// stays as "", and a missing "handles" setting throws.
		String[] handlesArray = getSettingString("handles").split(",");
		_handles = new ArrayList<String>(handlesArray.length);
		for (String str : handlesArray) {
			_handles.add(str.trim());
		}
		_contentDisplayType = DetailDisplayType.getForValue(getSettingInt("content_display_type"));
		_limit = getSettingInt("limit");
		// Falls back to the Facebook brand blue when logo_color is not set.
		_logoColor = getSettingColor("logo_color", FACEBOOK_BLUE);
		FeatureColors colors = getColors();
		// The result is discarded, so links_color has no effect in this class; getColors() must
		// return non-null or this throws.
		getSettingColor("links_color", FeatureColors.getColorOrDefault(colors.getForeground(), Color.BLACK));
		_hasPosting = getSettingBoolean("allow_posting");
	}

	@Override
	public void onSelected(Context context, FeatureSupportInterface adapter) {
		if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
			adapter.showFeatureFragment(this, FacebookPostListFragment.newInstance(this, false));
		} else {
			Log.e(FacebookPosts.class.getSimpleName(), "Facebook Posts Feature cannot be used with external detail display type.");
		}
	}

	@Override
	public Fragment fragmentForContainer(Context context, FeatureSupportInterface fsif, boolean useResponsiveParent) {
		// The flag tells the fragment whether it is part of a responsive parent; a direct
		// selection always passes false.
		return FacebookPostListFragment.newInstance(this, useResponsiveParent);
	}

	public ArrayList<String> getHandles() {
		return _handles;
	}

	public DetailDisplayType getContentDisplayType() {
		return _contentDisplayType;
	}

	public int getLimit() {
		return _limit;
	}

	public int getLogoColor() {
		return _logoColor;
	}

	public boolean hasPosting() {
		return _hasPosting;
	}
}
