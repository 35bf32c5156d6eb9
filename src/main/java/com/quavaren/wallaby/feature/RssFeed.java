package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.Log;

import androidx.collection.LruCache;
import androidx.collection.SimpleArrayMap;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonObject;
import com.quavaren.volley.QuavaRenRetryPolicy;
import com.quavaren.volley.VolleyErrorWithCachedResponse;
import com.quavaren.volley.XmlRequest;
import com.quavaren.wallaby.RssFeedFragment;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.xml.GenericXmlItemHandler;
import com.quavaren.xml.ValueIdentifier;
import com.quavaren.xml.XmlItemHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * An RSS (or other XML) feed listed item by item; "feed_type" 1 makes it an AudioRssFeed, 2 a
 * VideoRssFeed (see Feature's factory). Settings: "feed" (URL), "item_name" (the item
 * element, "item" by default), "limit" (items to show, 0 for all; negative shows only the first in
 * a scroller), the tag objects (XmlTagSettings) "title", "subtitle", "author", "date", "image",
 * "content", "link" and "media" (the enclosure), "content_display_type", "has_favorite",
 * "has_download", "has_share", "row_height" (dp), "image_type" (0 none, 1 small, 3 alternating
 * half, other full), "default_image", "image_scale" ("fill"), "image_square", "image_padded",
 * "overlay_gradient", "separator_hidden", "title_image", "title_image_position" (0 start,
 * 1 center, 2 end), "title_image_padded", "title_image_scale" ("fill") and "media_type".
 */
@SuppressLint("ParcelCreator")
public class RssFeed extends Feature {

	private static final String TAG = RssFeed.class.getSimpleName();

	/**
	 * The last list of each feed, by feature id, with the time it was stored; both are accessed
	 * under synchronized(__cache).
	 */
	private static final LruCache<Integer, List<FeedItem>> __cache = new LruCache<Integer, List<FeedItem>>(1000) {
		@Override
		protected int sizeOf(Integer key, List<FeedItem> value) {
			return value.size();
		}
	};
	private static final SimpleArrayMap<Integer, Long> __cacheAge = new SimpleArrayMap<>();

	protected final String _feed;
	private final String _itemTagName;
	private final int _limit;
	private final int _rowHeight;
	private final int _imageType;
	private final int _mediaType;
	private final int _titleImagePosition;
	private final String _titleImage;
	private final String _defaultImage;
	private final boolean _hasFavorite, _hasDownload, _hasShare;
	private final boolean _isSeparatorHidden, _isOverlayGradient;
	private final boolean _isImageScaleFill, _isImageSquare, _isImagePadded;
	private final boolean _isTitleImagePadded, _isTitleImageScaleFill;
	private final DetailDisplayType _contentDisplayType;
	private final XmlTagSettings _titleTag, _subtitleTag, _authorTag, _dateTag, _imageTag, _contentTag, _linkTag, _mediaTag;

	public RssFeed(int id, String name, DisplayType displayType, String description, List<String> childIds, String image, int parentId, DetailDisplayType detailDisplayType, int sortOrder, JsonObject settings) {
		super(id, name, FeatureType.RSS_FEED, displayType, description, childIds, image, parentId, detailDisplayType, sortOrder, settings);
		_feed = getSettingString("feed");
		String itemTagName = getSettingString("item_name");
		_itemTagName = itemTagName != null ? itemTagName : "item";
		_limit = getSettingInt("limit");
		_rowHeight = getSettingInt("row_height");
		_imageType = getSettingInt("image_type");
		_mediaType = getSettingInt("media_type");
		_titleImagePosition = getSettingInt("title_image_position");
		_titleImage = getSettingString("title_image");
		_defaultImage = getSettingString("default_image");
		_hasFavorite = getSettingBoolean("has_favorite");
		_hasDownload = getSettingBoolean("has_download");
		_hasShare = getSettingBoolean("has_share");
		_isSeparatorHidden = getSettingBoolean("separator_hidden");
		_isOverlayGradient = getSettingBoolean("overlay_gradient");
		_isImageScaleFill = "fill".equals(getSettingString("image_scale"));
		_isImageSquare = getSettingBoolean("image_square");
		_isImagePadded = getSettingBoolean("image_padded");
		_isTitleImagePadded = getSettingBoolean("title_image_padded");
		_isTitleImageScaleFill = "fill".equals(getSettingString("title_image_scale"));
		_contentDisplayType = DetailDisplayType.getForValue(getSettingInt("content_display_type"));
		_titleTag = getSettingTag("title");
		_subtitleTag = getSettingTag("subtitle");
		_authorTag = getSettingTag("author");
		_dateTag = getSettingTag("date");
		_imageTag = getSettingTag("image");
		_contentTag = getSettingTag("content");
		_linkTag = getSettingTag("link");
		_mediaTag = getSettingTag("media");
	}

	@Override
	public void onSelected(Context context, FeatureSupportInterface fsi) {
		if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
			fsi.showFeatureFragment(this, createContentFragment(false));
		} else {
			Log.e(TAG, "RSS Feed Feature cannot be used with external detail display type.");
		}
	}

	@Override
	public Fragment fragmentForContainer(Context context, FeatureSupportInterface fsi, boolean isPagerMode) {
		return createContentFragment(isPagerMode);
	}

	/**
	 * The list fragment; isPagerMode makes it hand its rows to the container.
	 */
	protected Fragment createContentFragment(boolean isPagerMode) {
		return RssFeedFragment.newInstance(this, isPagerMode);
	}

	/**
	 * Loads and parses the feed, keeping at most count items (all for 0), and caches the list. When
	 * loading fails the error carries the cached list, if any.
	 */
	public Request<?> getFeedRequest(int count, Response.Listener<List<FeedItem>> listener, Response.ErrorListener errorListener) {
		return new RssFeedRequest(count, listener, errorListener);
	}

	/**
	 * A copy of the last list of this feed; null when there is none or, with checkTime, when it is
	 * older than 3 minutes.
	 */
	public List<FeedItem> getCachedList(boolean checkTime) {
		synchronized (__cache) {
			Long time = __cacheAge.get(_id);
			List<FeedItem> list = __cache.get(_id);
			if (list == null || time == null || checkTime && System.currentTimeMillis() - time > 180000L) {
				return null;
			}
			return new ArrayList<>(list);
		}
	}

	public static void putCachedList(int id, List<FeedItem> items) {
		synchronized (__cache) {
			__cache.put(id, new ArrayList<>(items));
			__cacheAge.put(id, System.currentTimeMillis());
		}
	}

	public int getLimit() {
		return _limit;
	}

	public int getRowHeight() {
		return _rowHeight;
	}

	public String getTitleImage() {
		return _titleImage;
	}

	public boolean isTitleImageCentered() {
		return _titleImagePosition == 1;
	}

	public boolean isTitleImageAtEnd() {
		return _titleImagePosition == 2;
	}

	public boolean isTitleImagePadded() {
		return _isTitleImagePadded;
	}

	public boolean isTitleImageScaleFill() {
		return _isTitleImageScaleFill;
	}

	public int getForegroundColor() {
		return FeatureColors.getColorOrDefault(_colors.getForeground(), Color.BLACK);
	}

	public int getBackgroundColor() {
		return FeatureColors.getColorOrDefault(_colors.getBackground(), Color.WHITE);
	}

	public int getHeaderColor() {
		return FeatureColors.getColorOrDefault(_colors.getHeader(), getForegroundColor());
	}

	public int getSelectedButtonBackgroundColor() {
		return FeatureColors.getColorOrDefault(_colors.getButtonSelected(), getForegroundColor());
	}

	public int getPressedButtonBackgroundColor() {
		return FeatureColors.getColorOrDefault(_colors.getButtonPressed(), getForegroundColor());
	}

	/**
	 * Text of the filter buttons: foreground, and background on a selected or pressed button.
	 */
	public ColorStateList getInverseColorStateList() {
		return FeatureColors.createColorStateList(getForegroundColor(), getForegroundColor(), getBackgroundColor(), getBackgroundColor());
	}

	public boolean hasFavorite() {
		return _hasFavorite;
	}

	public boolean hasDownload() {
		return _hasDownload;
	}

	public boolean hasShare() {
		return _hasShare;
	}

	public boolean isSeparatorHidden() {
		return _isSeparatorHidden;
	}

	public DetailDisplayType getContentDisplayType() {
		return _contentDisplayType;
	}

	public int getImageType() {
		return _imageType;
	}

	public String getDefaultImage() {
		return _defaultImage;
	}

	public boolean isOverlayGradient() {
		return _isOverlayGradient;
	}

	public boolean isImageScaleFill() {
		return _isImageScaleFill;
	}

	public boolean isImageSquare() {
		return _isImageSquare;
	}

	public boolean isImagePadded() {
		return _isImagePadded;
	}

	/**
	 * The kind of the items' media in a single media screen: 1 for a video id, else a file.
	 */
	public int getMediaType() {
		return _mediaType;
	}

	public XmlTagSettings getTitleTag() {
		return _titleTag;
	}

	public XmlTagSettings getSubtitleTag() {
		return _subtitleTag;
	}

	public XmlTagSettings getAuthorTag() {
		return _authorTag;
	}

	public XmlTagSettings getDateTag() {
		return _dateTag;
	}

	public XmlTagSettings getImageTag() {
		return _imageTag;
	}

	public XmlTagSettings getContentTag() {
		return _contentTag;
	}

	private XmlItemHandler createXmlItemHandler() {
		List<ValueIdentifier> identifiers = new ArrayList<>(8);
		for (XmlTagSettings tag : new XmlTagSettings[] { _titleTag, _subtitleTag, _authorTag, _dateTag, _imageTag, _contentTag, _linkTag, _mediaTag }) {
			if (tag != null) {
				identifiers.add(tag.identifier);
			}
		}
		return new GenericXmlItemHandler(_itemTagName, identifiers);
	}

	private static String value(XmlItemHandler handler, int index, XmlTagSettings tag) {
		return tag != null ? handler.getValueForIndex(index, tag.identifier) : null;
	}

	private class RssFeedRequest extends XmlRequest<List<FeedItem>> {

		private final int _count;

		RssFeedRequest(int count, Response.Listener<List<FeedItem>> listener, Response.ErrorListener errorListener) {
			super(Request.Method.GET, _feed, createXmlItemHandler(), listener, errorListener);
			setRetryPolicy(new QuavaRenRetryPolicy());
			_count = count;
		}

		@Override
		protected List<FeedItem> createFromXmlHandler(XmlItemHandler handler) {
			int size = _count > 0 ? Math.min(_count, handler.size()) : handler.size();
			List<FeedItem> items = new ArrayList<>(size);
			for (int i = 0; i < size; i++) {
				items.add(new FeedItem(value(handler, i, _titleTag), value(handler, i, _subtitleTag), value(handler, i, _authorTag),
						value(handler, i, _linkTag), value(handler, i, _mediaTag), value(handler, i, _imageTag),
						value(handler, i, _contentTag), _dateTag != null ? _dateTag.parseDate(value(handler, i, _dateTag)) : null));
			}
			putCachedList(_id, items);
			return items;
		}

		@Override
		protected VolleyError parseNetworkError(VolleyError error) {
			List<FeedItem> cached = getCachedList(false);
			return cached != null ? new VolleyErrorWithCachedResponse(error, cached) : error;
		}
	}
}
