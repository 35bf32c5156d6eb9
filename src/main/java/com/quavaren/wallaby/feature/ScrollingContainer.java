package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.ScrollingContainerFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Scrolling Container Feature type: banners and child features stacked in one scroller, each
 * child placed by its display type.
 */
@SuppressLint("ParcelCreator")
public class ScrollingContainer extends Feature {

	public ScrollingContainer(int id, String name, DisplayType displayType, String description, List<String> childIds, String image, int parentId, DetailDisplayType detailDisplayType, int sortOrder, JsonObject settings) {
		super(id, name, FeatureType.SCROLLING_CONTAINER, displayType, description, childIds, image, parentId, detailDisplayType, sortOrder, settings);
	}

	@Override
	public void onSelected(Context context, FeatureSupportInterface fsi) {
		fsi.showFeatureFragment(this, fragmentForContainer(context, fsi, false));
	}

	/**
	 * Children are looked up by this feature's id each time the fragment is made.
	 */
	@Override
	public Fragment fragmentForContainer(Context context, FeatureSupportInterface fsi, boolean inResponsiveParent) {
		return ScrollingContainerFragment.newInstance(this, new ArrayList<>(fsi.getFeaturesWithParent(_id)));
	}
}
