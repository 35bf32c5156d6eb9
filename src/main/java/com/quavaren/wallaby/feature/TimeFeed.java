package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.google.gson.JsonObject;
import com.quavaren.volley.QuavaRenRetryPolicy;
import com.quavaren.volley.XmlRequest;
import com.quavaren.wallaby.TimeFeedCurrentFragment;
import com.quavaren.wallaby.TimeFeedListFragment;
import com.quavaren.wallaby.data.TimeItem;
import com.quavaren.xml.GenericXmlItemHandler;
import com.quavaren.xml.ValueIdentifier;
import com.quavaren.xml.XmlItemHandler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * A schedule from an XML feed: what is on now, or the list of shows. Settings: "feed" (URL),
 * "item_name", the tag objects (XmlTagSettings) "title", "subtitle", "image", "link", "start",
 * "stop" and "day" (only its output format is used, for the day of a start time), "repeat" (1 the
 * times are of every day, 2 of every week: the start and stop times then give only the time of day,
 * and the weekday with it, and are placed in the current day or week), "schedule_display_type"
 * (0 the current item only, 1 the list, 2 the list scrolled to now), "show_days" (day headers in
 * the list), "image_type" (0 none, 1 left, 2 full width without dividers, other full),
 * "image_scale" ("fill"), "image_square", "default_image", "has_favorite", "has_share" and
 * "content_display_type".
 */
@SuppressLint("ParcelCreator")
public class TimeFeed extends Feature {

	private final String _feed;
	private final String _itemTagName;
	private final int _repeat;
	private final int _scheduleDisplayType;
	private final int _imageType;
	private final boolean _showDays, _isImageScaleFill, _isImageSquare, _hasFavorite, _hasShare;
	private final String _defaultImage;
	private final DetailDisplayType _contentDisplayType;
	private final XmlTagSettings _titleTag, _subtitleTag, _imageTag, _linkTag, _startTag, _stopTag, _dayTag;

	public TimeFeed(int id, String name, DisplayType displayType, String description, List<String> childIds, String image, int parentId, DetailDisplayType detailDisplayType, int sortOrder, JsonObject settings) {
		super(id, name, FeatureType.TIME_FEED, displayType, description, childIds, image, parentId, detailDisplayType, sortOrder, settings);
		_feed = getSettingString("feed");
		_itemTagName = getSettingString("item_name");
		_repeat = getSettingInt("repeat");
		_scheduleDisplayType = getSettingInt("schedule_display_type");
		_imageType = getSettingInt("image_type");
		_showDays = getSettingBoolean("show_days");
		_isImageScaleFill = "fill".equals(getSettingString("image_scale"));
		_isImageSquare = getSettingBoolean("image_square");
		_hasFavorite = getSettingBoolean("has_favorite");
		_hasShare = getSettingBoolean("has_share");
		_defaultImage = getSettingString("default_image");
		_contentDisplayType = DetailDisplayType.getForValue(getSettingInt("content_display_type"));
		_titleTag = getSettingTag("title");
		_subtitleTag = getSettingTag("subtitle");
		_imageTag = getSettingTag("image");
		_linkTag = getSettingTag("link");
		_startTag = getSettingTag("start");
		_stopTag = getSettingTag("stop");
		_dayTag = getSettingTag("day");
	}

	@Override
	public void onSelected(Context context, FeatureSupportInterface fsi) {
		if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
			fsi.showFeatureFragment(this, fragmentForContainer(context, fsi, false));
		} else {
			Log.e(TimeFeed.class.getSimpleName(), "Time Feed Feature cannot be used with external detail display type.");
		}
	}

	@Override
	public Fragment fragmentForContainer(Context context, FeatureSupportInterface fsi, boolean inScroller) {
		return _scheduleDisplayType == 0 ? TimeFeedCurrentFragment.newInstance(this, inScroller) : TimeFeedListFragment.newInstance(this, inScroller);
	}

	/**
	 * Loads the schedule; the items come sorted by start time.
	 */
	public Request<?> getFeedRequest(Response.Listener<List<TimeItem>> listener, Response.ErrorListener errorListener) {
		return new TimeFeedRequest(listener, errorListener);
	}

	public boolean isDaily() {
		return _repeat == 1;
	}

	public boolean isWeekly() {
		return _repeat == 2;
	}

	public int getScheduleDisplayType() {
		return _scheduleDisplayType;
	}

	public boolean showDays() {
		return _showDays;
	}

	public int getImageType() {
		return _imageType;
	}

	public boolean isImageScaleFill() {
		return _isImageScaleFill;
	}

	public boolean isImageSquare() {
		return _isImageSquare;
	}

	public boolean hasFavorite() {
		return _hasFavorite;
	}

	public boolean hasShare() {
		return _hasShare;
	}

	public String getDefaultImage() {
		return _defaultImage;
	}

	public DetailDisplayType getContentDisplayType() {
		return _contentDisplayType;
	}

	public XmlTagSettings getTitleTag() {
		return _titleTag;
	}

	public XmlTagSettings getSubtitleTag() {
		return _subtitleTag;
	}

	public XmlTagSettings getImageTag() {
		return _imageTag;
	}

	public XmlTagSettings getStartTag() {
		return _startTag;
	}

	public XmlTagSettings getStopTag() {
		return _stopTag;
	}

	public XmlTagSettings getDayTag() {
		return _dayTag;
	}

	/**
	 * A start or stop time of the feed; for a repeating feed it is moved into the current day or
	 * week, keeping its time of day (and its weekday).
	 */
	private Date parseTime(XmlTagSettings tag, String value) {
		Date date = tag.parseDate(value);
		if (date == null || !isDaily() && !isWeekly()) {
			return date;
		}
		Calendar parsed = Calendar.getInstance();
		parsed.setTime(date);
		Calendar time = Calendar.getInstance();
		if (isWeekly()) {
			time.set(Calendar.DAY_OF_WEEK, parsed.get(Calendar.DAY_OF_WEEK));
		}
		time.set(Calendar.HOUR_OF_DAY, parsed.get(Calendar.HOUR_OF_DAY));
		time.set(Calendar.MINUTE, parsed.get(Calendar.MINUTE));
		time.set(Calendar.SECOND, parsed.get(Calendar.SECOND));
		time.set(Calendar.MILLISECOND, 0);
		return time.getTime();
	}

	private static String value(XmlItemHandler handler, int index, XmlTagSettings tag) {
		return tag != null ? handler.getValueForIndex(index, tag.identifier) : null;
	}

	private class TimeFeedRequest extends XmlRequest<List<TimeItem>> {

		TimeFeedRequest(Response.Listener<List<TimeItem>> listener, Response.ErrorListener errorListener) {
			super(Request.Method.GET, _feed, createXmlItemHandler(), listener, errorListener);
			setRetryPolicy(new QuavaRenRetryPolicy());
		}

		/**
		 * Items without a readable start time are left out.
		 */
		@Override
		protected List<TimeItem> createFromXmlHandler(XmlItemHandler handler) {
			List<TimeItem> items = new ArrayList<>(handler.size());
			for (int i = 0; i < handler.size(); i++) {
				Date start = parseTime(_startTag, value(handler, i, _startTag));
				if (start != null) {
					items.add(new TimeItem(value(handler, i, _titleTag), value(handler, i, _subtitleTag), value(handler, i, _linkTag),
							value(handler, i, _imageTag), start, _stopTag != null ? parseTime(_stopTag, value(handler, i, _stopTag)) : null));
				}
			}
			Collections.sort(items);
			return items;
		}
	}

	private XmlItemHandler createXmlItemHandler() {
		List<ValueIdentifier> identifiers = new ArrayList<>(6);
		for (XmlTagSettings tag : new XmlTagSettings[] { _titleTag, _subtitleTag, _imageTag, _linkTag, _startTag, _stopTag }) {
			if (tag != null) {
				identifiers.add(tag.identifier);
			}
		}
		return new GenericXmlItemHandler(_itemTagName, identifiers);
	}
}
