/*
 * Builds a button-container feature from its JSON settings. The constructor reads optional
 * list_view and tile_view objects into read-only settings holders, picks which view is the
 * default, and caches layout flags that the getters expose. Selecting the feature or embedding it
 * in a container goes through prepareFragment, which asks the adapter for the features whose
 * parent is this feature's id. Inside a responsive parent, only a single-line tile view gets a
 * real fragment; any other setup gets an empty placeholder.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.ButtonContainerFragment;
import com.quavaren.wallaby.EmptyFeatureFragment;
import com.talvetix.util.EnumConverter;
import com.talvetix.util.ReverseEnumMap;

import java.util.ArrayList;
import java.util.List;

/**
 * Button Container Feature type.
 */
@SuppressLint("ParcelCreator")
public class ButtonContainer extends Feature {
	/**
	 * Constants keyed by the lowercase strings used in the title_place and image_place settings;
	 * getForValue resolves such a string back to its constant through the reverse map.
	 */
	public enum Position implements EnumConverter<Position, String> {
		LEFT("left"), CENTER("center"), RIGHT("right");

		private static final ReverseEnumMap<Position, String> REVERSEMAP = new ReverseEnumMap<Position, String>(Position.class);

		public static Position getForValue(String value) {
			return REVERSEMAP.get(value);
		}

		private final String _value;

		private Position(String value) {
			_value = value;
		}

		@Override
		public String convert() {
			return _value;
		}
	}

	/**
	 * hasText and hasImage come from whether each position is null, so leaving out title_place or
	 * image_place in list_view turns that element off.
	 */
	public static class ListViewSettings {
		public final Position textPosition;
		public final boolean hasText;
		public final boolean isScaleFill;
		public final Position imagePosition;
		public final boolean hasImage;

		public ListViewSettings(Position textPosition, Position imagePosition, boolean isScaleFill) {
			this.textPosition = textPosition;
			this.hasText = textPosition != null;
			this.imagePosition = imagePosition;
			this.hasImage = imagePosition != null;
			this.isScaleFill = isScaleFill;
		}
	}

	/**
	 * The tile constructor used decides whether an image is shown at all: the two-argument form
	 * always enables the image, while the one-argument form disables both the image and scale
	 * fill.
	 */
	public static class TileViewSettings {
		public final Position textPosition;
		public final boolean hasText;
		public final boolean hasImage;
		public final boolean isScaleFill;

		public TileViewSettings(Position textPosition, boolean isScaleFill) {
			this.textPosition = textPosition;
			this.hasText = textPosition != null;
			this.hasImage = true;
			this.isScaleFill = isScaleFill;
		}

		public TileViewSettings(Position textPosition) {
			this.textPosition = textPosition;
			this.hasText = textPosition != null;
			this.hasImage = false;
			this.isScaleFill = false;
		}
	}

	private final boolean _isListViewDefault;
	private ListViewSettings _listViewSettings;
	private TileViewSettings _tileViewSettings;
	private final int _rowHeight;
	private final boolean _softenOverlay;
	private final boolean _imagePadded;
	private final boolean _tileViewSquare;
	private final int _tileViewNumberAcross;
	private final boolean _tileViewSingleLine;

	/**
	 * @param id                Feature id
	 * @param name              Feature name to display
	 * @param displayType     how to display this feature if directly from the menu
	 * @param description       Description of feature
	 * @param childIds          Child Feature ids
	 * @param url               url associated with feature
	 * @param parentId        Feature ID of the enclosing container
	 * @param detailDisplayType preferred display type used when selected within a container
	 * @param sortOrder         order in which to sort this feature
	 * @param settings          content specific for this type of feature
	 */
	public ButtonContainer(int id, String name, DisplayType displayType, String description, List<String> childIds, String url, int parentId, DetailDisplayType detailDisplayType, int sortOrder, JsonObject settings) {
		super(id, name, FeatureType.BUTTON_CONTAINER, displayType, description, childIds, url, parentId, detailDisplayType, sortOrder, settings);

		JsonObject listView = getSettingObject("list_view");
		JsonObject tileView = getSettingObject("tile_view");

		String defaultView = getSettingString("default_view");

		// A missing default_view, or "list_view", makes the list the default only when a list_view
		// object exists. Any other value prefers the tile view but falls back to the list when
		// there is no tile_view. For example, default_view "tile_view" with no tile_view object
		// gives true. With neither object present, the result is false.
		if ((defaultView != null) && !("list_view".equals(defaultView))) {
			_isListViewDefault = tileView == null;
		} else {
			_isListViewDefault = listView != null;
		}

		// _listViewSettings stays null when list_view is absent, which is what hasListView
		// reports.
		if (listView != null) {
			_listViewSettings = new ListViewSettings(
					listView.has("title_place") ? Position.getForValue(getSettingString("title_place", listView)) : null,
					listView.has("image_place") ? Position.getForValue(getSettingString("image_place", listView)) : null,
					"fill".equals(getSettingString("image_scale", listView)));
		}

		if (tileView != null) {
			// The mere presence of the image_scale key selects an image tile; a value other than
			// "fill" still shows the image, only without scale fill.
			if (tileView.has("image_scale")) {
				_tileViewSettings = new TileViewSettings(
						tileView.has("title_place") ? Position.getForValue(getSettingString("title_place", tileView)) : null,
						"fill".equals(getSettingString("image_scale", tileView)));
			} else {
				_tileViewSettings = new TileViewSettings(
						tileView.has("title_place") ? Position.getForValue(getSettingString("title_place", tileView)) : null);
			}
		}

		_rowHeight = getSettingInt("row_height");
		_softenOverlay = getSettingBoolean("soften_overlay");
		_imagePadded = getSettingBoolean("image_padded");
		// Only this flag passes an explicit default, so a square tile is assumed when the setting
		// is absent.
		_tileViewSquare = getSettingBoolean("tile_view_square", true);
		_tileViewNumberAcross = getSettingInt("tile_view_number_across");
		_tileViewSingleLine = getSettingBoolean("tile_view_single_line");
	}

	@Override
	public void onSelected(Context context, FeatureSupportInterface adapter) {
		if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
			adapter.showFeatureFragment(this, prepareFragment(adapter, false));
		} else {
			Log.e(ButtonContainer.class.getSimpleName(), "Button Container Feature cannot be used with external detail display type.");
		}
	}

	@Override
	public Fragment fragmentForContainer(Context context, FeatureSupportInterface fsif, boolean useResponsiveParent) {
		if (useResponsiveParent) {
			// A single-line tile strip is the only layout rendered inside a responsive parent; a
			// missing tile view or a multi-line one yields EmptyFeatureFragment.
			if ((_tileViewSettings == null) || !_tileViewSingleLine) {
				return EmptyFeatureFragment.newInstance(this);
			} else {
				return prepareFragment(fsif, true);
			}
		} else {
			return prepareFragment(fsif, false);
		}
	}

	public boolean isListViewDefault() {
		return _isListViewDefault;
	}

	public ListViewSettings getListViewSettings() {
		return _listViewSettings;
	}

	public TileViewSettings getTileViewSettings() {
		return _tileViewSettings;
	}

	public boolean hasListView() {
		return _listViewSettings != null;
	}

	public boolean hasTileView() {
		return _tileViewSettings != null;
	}

	public int getRowHeight() {
		return _rowHeight;
	}

	public boolean isOverlayGradient() {
		return _softenOverlay;
	}

	public boolean isImagePadded() {
		return _imagePadded;
	}

	public boolean isTileViewSquare() {
		return _tileViewSquare;
	}

	public int getTileViewNumberAcross() {
		return _tileViewNumberAcross;
	}

	public boolean isTileViewSingleLine() {
		return _tileViewSingleLine;
	}

	/**
	 * isSubpart is true only on the responsive-parent path. Children are looked up by this
	 * feature's _id, and the list is copied into a new ArrayList before being passed to the
	 * fragment.
	 */
	private ButtonContainerFragment prepareFragment(FeatureSupportInterface adapter, boolean isSubpart) {
		List<Feature> features = adapter.getFeaturesWithParent(_id);
		return ButtonContainerFragment.newInstance(this, new ArrayList<>(features), isSubpart);
	}
}
