package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.TabContainerFragment;

import java.util.List;

/**
 * Tab Container Feature type: up to five tab buttons, each showing one child feature. Settings:
 * nav_height (dp, 0 keeps the layout's), nav_place ("top" or bottom), nav_style ("arrow",
 * "outline", "background" or none), nav_background and nav_selection colours, show_image,
 * image_scale ("fill" crops), show_text, initial_child (index in sort order) and
 * first_child_hidden (the first child gets no tab).
 */
@SuppressLint("ParcelCreator")
public class TabContainer extends Feature {

	public TabContainer(int id, String name, DisplayType displayType, String description, List<String> childIds, String image, int parentId, DetailDisplayType detailDisplayType, int sortOrder, JsonObject settings) {
		super(id, name, FeatureType.TAB_CONTAINER, displayType, description, childIds, image, parentId, detailDisplayType, sortOrder, settings);
	}

	@Override
	public void onSelected(Context context, FeatureSupportInterface fsi) {
		fsi.showFeatureFragment(this, fragmentForContainer(context, fsi, false));
	}

	@Override
	public Fragment fragmentForContainer(Context context, FeatureSupportInterface fsi, boolean inResponsiveParent) {
		return TabContainerFragment.newInstance(this, fsi.getFeaturesWithParent(_id));
	}

	public int getNavHeight() {
		return getSettingInt("nav_height");
	}

	public boolean isNavAtTop() {
		return "top".equals(getSettingString("nav_place"));
	}

	public int getNavBackgroundColor() {
		return getSettingColor("nav_background", Color.TRANSPARENT);
	}

	public int getNavSelectionColor() {
		return getSettingColor("nav_selection", Color.TRANSPARENT);
	}

	public boolean isArrowStyle() {
		return "arrow".equals(getSettingString("nav_style"));
	}

	public boolean isOutlineStyle() {
		return "outline".equals(getSettingString("nav_style"));
	}

	public boolean isBackgroundStyle() {
		return "background".equals(getSettingString("nav_style"));
	}

	public boolean isImageShown() {
		return getSettingBoolean("show_image");
	}

	public boolean isImageScaleFill() {
		return "fill".equals(getSettingString("image_scale"));
	}

	public boolean isTextShown() {
		return getSettingBoolean("show_text");
	}

	public int getInitialChildIndex() {
		return getSettingInt("initial_child");
	}

	public boolean isFirstChildHidden() {
		return getSettingBoolean("first_child_hidden");
	}
}
