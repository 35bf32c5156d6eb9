package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.EmptyFeatureFragment;

import java.util.List;

/**
 * Placeholder feature (also for a type with no class in this build): it is listed like any
 * other, and selecting it shows its name.
 */
@SuppressLint("ParcelCreator")
public class EmptyFeature extends Feature {

	public EmptyFeature(int id, String name, DisplayType displayType, String description, List<String> childIds, String image, int parentId, DetailDisplayType detailDisplayType, int sortOrder, JsonObject settings) {
		super(id, name, FeatureType.EMPTY, displayType, description, childIds, image, parentId, detailDisplayType, sortOrder, settings);
	}

	@Override
	public void onSelected(Context context, FeatureSupportInterface fsi) {
		fsi.showFeatureFragment(this, EmptyFeatureFragment.newInstance(this));
	}
}
