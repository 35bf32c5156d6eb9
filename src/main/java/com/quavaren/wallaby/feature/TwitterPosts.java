package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.TwitterPostListFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Feature for displaying the latest tweets of accounts and hashtags ("#tag" entries of the
 * handles).
 */
@SuppressLint("ParcelCreator")
public class TwitterPosts extends Feature {
	private static final int TWITTER_BLUE = Color.rgb(29, 161, 242);
	private ArrayList<String> _handles;
	private DetailDisplayType _contentDisplayType;
	private int _limit;
	private int _birdColor;
	private int _linkColor;
	private boolean _hasPosting;
	private boolean _showReplies;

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
	public TwitterPosts(int id, String name, DisplayType displayType, String description, List<String> childIds, String url, int parentId, DetailDisplayType detailDisplayType, int sortOrder, JsonObject settings) {
		super(id, name, FeatureType.TWITTER_POSTS, displayType, description, childIds, url, parentId, detailDisplayType, sortOrder, settings);
		String[] handlesArray = getSettingString("handles").split(",");
		_handles = new ArrayList<String>(handlesArray.length);
		for (String str : handlesArray) {
			_handles.add(str.trim());
		}
		_contentDisplayType = DetailDisplayType.getForValue(getSettingInt("content_display_type"));
		_limit = getSettingInt("limit");
		_birdColor = getSettingColor("logo_color", TWITTER_BLUE);
		_linkColor = getSettingColor("links_color", FeatureColors.getColorOrDefault(getColors().getForeground(), Color.BLACK));
		_hasPosting = getSettingBoolean("allow_posting");
		_showReplies = getSettingBoolean("show_replies");
	}

	@Override
	public void onSelected(Context context, FeatureSupportInterface adapter) {
		if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
			adapter.showFeatureFragment(this, TwitterPostListFragment.newIntance(this, false));
		} else {
			Log.e(TwitterPosts.class.getSimpleName(), "Twitter Posts Feature cannot be used with external detail display type.");
		}
	}

	@Override
	public Fragment fragmentForContainer(Context context, FeatureSupportInterface fsif, boolean inScroller) {
		return TwitterPostListFragment.newIntance(this, inScroller);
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

	public int getBirdColor() {
		return _birdColor;
	}

	public int getLinkColor() {
		return _linkColor;
	}

	public boolean hasPosting() {
		return _hasPosting;
	}

	public boolean showReplies() {
		return _showReplies;
	}
}
