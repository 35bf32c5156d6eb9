/*
 * Configures an XML feed feature from its JSON settings and turns a remote XML document into a
 * list of FeedPanels for XmlFeedFragment. The constructor reads the settings once into fields.
 * getFeedRequest then builds an XmlFeedRequest, which GETs the feed URL and parses it with a
 * GenericXmlItemHandler keyed on the item tag name and the configured content, link and redirect
 * identifiers. Each parsed item becomes one panel. Content flagged as HTML is wrapped in a page
 * styled with the feature's colours; otherwise the content is handled as a URL with its spaces
 * escaped.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import androidx.annotation.ColorInt;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.collection.ArrayMap;
import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.google.gson.JsonObject;
import com.quavaren.volley.QuavaRenRetryPolicy;
import com.quavaren.volley.XmlRequest;
import com.quavaren.wallaby.XmlFeedFragment;
import com.quavaren.wallaby.data.FeedPanel;
import com.quavaren.xml.GenericXmlItemHandler;
import com.quavaren.xml.ValueIdentifier;
import com.quavaren.xml.XmlItemHandler;
import com.talvetix.util.EnumConverter;
import com.talvetix.util.ReverseEnumMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@SuppressLint("ParcelCreator")
public class XmlFeed extends Feature {

	/**
	 * Each constant carries a fixed integer code from 0 to 4 used in the settings, so a
	 * "dots_location" of 3 gives BOTTOM through getForValue.
	 */
	public enum DotLocation implements EnumConverter<DotLocation, Integer> {
		HIDDEN(0),
		ABOVE(1),
		TOP(2),
		BOTTOM(3),
		BELOW(4);

		private final int _value;

        DotLocation(int value) {
			_value = value;
		}

		@Override
		public Integer convert() {
			return _value;
		}

		public static DotLocation getForValue(@IntRange(from = 0, to = 4) int value) {
			return REVERSEMAP.get(value);
		}

		/**
		 * Built once when the enum class initialises, after its constants exist.
		 */
		private static ReverseEnumMap<DotLocation, Integer> REVERSEMAP = new ReverseEnumMap<>(DotLocation.class);
	}

	private String _feed;
	private DotLocation _dotLocation;
	/**
	 * Held in milliseconds, although the setting is given in seconds.
	 */
	private long _switchDuration;
	private int _limit;
	private boolean _isScaleFill;
	private int _size;
	private String _itemTagName;
	private XmlTagSettings _contentTag;
	private XmlTagSettings _linkTag;
	private XmlTagSettings _redirectTag;
	private boolean _shouldApplyStyle;
	private String _redirectYesValue;

	public XmlFeed(int id,
				   String name,
				   DisplayType displayType,
				   String description,
				   List<String> childIds,
				   String image,
				   int parentId,
				   @NonNull DetailDisplayType detailDisplayType,
				   int sortOrder,
				   JsonObject settings) {
		super(id, name, FeatureType.XML_FEED, displayType, description, childIds, image, parentId, detailDisplayType, sortOrder, settings);
		_feed = getSettingString("feed");
		DetailDisplayType.getForValue(getSettingInt("content_display_type"));
		_limit = getSettingInt("limit");
		_isScaleFill = "fill".equals(getSettingString("scale"));
		_size = getSettingInt("size");
		_dotLocation = DotLocation.getForValue(getSettingInt("dots_location"));
		// For example, a switch_duration of 5 becomes 5000 ms. The 1000L literal makes the
		// multiplication long, so large second counts do not overflow int.
		_switchDuration = getSettingInt("switch_duration") * 1000L;
		_shouldApplyStyle = getSettingBoolean("apply_style");
		_itemTagName = getSettingString("item_name");
		JsonObject jsonContentTag = getSettingObject("content");
		// Each tag setting is optional. A missing object leaves the field null, and
		// createXmlItemHandler skips null tags.
		_contentTag = jsonContentTag != null ? new XmlTagSettings(jsonContentTag) : null;
		JsonObject jsonLinkTag = getSettingObject("link");
		_linkTag = jsonLinkTag != null ? new XmlTagSettings(jsonLinkTag) : null;
		JsonObject jsonRedirectTag = getSettingObject("redirect");
		_redirectTag = jsonRedirectTag != null ? new XmlTagSettings(jsonRedirectTag) : null;
		_redirectYesValue = getSettingString("redirect_yes_value");
	}

	@Override
	public void onSelected(Context context, FeatureSupportInterface fsi) {
		// An EXTERNAL detail display type is rejected with a log entry, and no fragment is shown.
		if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
			XmlFeedFragment fragment = XmlFeedFragment.newInstance(this, fsi.getContentAreaHeight());
			fsi.showFeatureFragment(this, fragment);
		} else {
			Log.e(XmlFeed.class.getSimpleName(), "Xml Feed Feature cannot be used with external detail display type.");
		}
	}

	@Override
	public Fragment fragmentForContainer(Context context, FeatureSupportInterface fsi, boolean isPagerMode) {
		// The fragment is sized from the host's content area height, the same as in onSelected.
		return XmlFeedFragment.newInstance(this, fsi.getContentAreaHeight());
	}

	public int getLimit() {
		return _limit;
	}

	public boolean isScaleFill() {
		return _isScaleFill;
	}

	public int getSize() {
		return _size;
	}

	public DotLocation getDotLocation() {
		return _dotLocation;
	}

	public long getSwitchDuration() {
		return _switchDuration;
	}

	public Request<?> getFeedRequest(Response.Listener<List<FeedPanel>> listener, Response.ErrorListener errorListener) {
		// Returns a new request on each call. As with any Volley request, nothing is fetched until
		// the caller adds it to a request queue.
		return new XmlFeedRequest(listener, errorListener);
	}

	private String styleHtml(String html) {
		if (_shouldApplyStyle) {
			// Placeholders: 1 is the link colour (button normal), 2 is the visited colour (button
			// disabled), 3 is the text colour (foreground), and 4 is the item's HTML. Locale.US
			// keeps the output independent of the device locale.
			return String.format(Locale.US,
					"<html><head><style type=\"text/css\">" +
							"A:link {color:%1$s} A:visited {color:%2$s}" +
							"</style></head>" +
							"<meta name=\"viewport\" content=\"width=device-width; initial-scale=1.0\" /><body style=\"background-color:transparent;font-family:Avenir;color:%3$s;font-size:12px;margin:0px;\">" +
							"<p>%4$s</p></body></html>",
					colorToHex(_colors.getButtonNormal()),
					colorToHex(_colors.getButtonDisabled()),
					colorToHex(_colors.getForeground()),
					html
			);
		} else {
			return html;
		}
	}

	private XmlItemHandler createXmlItemHandler() {
		// The capacity of 3 covers the three optional tags. They are added in the order content,
		// link, redirect.
		List<ValueIdentifier> identifiers = new ArrayList<>(3);
		if (_contentTag != null) {
			identifiers.add(_contentTag.identifier);
		}
		if (_linkTag != null) {
			identifiers.add(_linkTag.identifier);
		}
		if (_redirectTag != null) {
			identifiers.add(_redirectTag.identifier);
		}
		return new GenericXmlItemHandler(_itemTagName, identifiers);
	}

	private static String colorToHex(@ColorInt int color) {
		// Drops the alpha byte and zero-pads to six hex digits. For example, 0xFF336699 becomes
		// "#336699" and 0xFF0000FF becomes "#0000FF".
		return String.format(Locale.US, "#%06X", color & 0xFFFFFF);
	}

	private class XmlFeedRequest extends XmlRequest<List<FeedPanel>> {

		public XmlFeedRequest(Response.Listener<List<FeedPanel>> listener, Response.ErrorListener errorListener) {
			// createXmlItemHandler runs for each request, so every fetch parses into a fresh
			// handler built from the current tag settings.
			super(XmlRequest.Method.GET, _feed, createXmlItemHandler(), listener, errorListener);
			setRetryPolicy(new QuavaRenRetryPolicy());
		}

		@Override
		protected List<FeedPanel> createFromXmlHandler(XmlItemHandler xmlHandler) {
			List<FeedPanel> panels = new ArrayList<>(xmlHandler.size());
			// With no redirect tag, redirectValue is null. The && then short-circuits, so
			// requiresRedirect is false and _redirectTag is never read.
			String redirectValue = _redirectTag != null ? _redirectYesValue : null;
			if (_contentTag != null && _contentTag.isHtml) {
				for (int i = 0; i < xmlHandler.size(); i++) {
					// Each item's content is styled separately. The panel keeps its position i in
					// the feed.
					String content = styleHtml(xmlHandler.getValueForIndex(i, _contentTag.identifier));
					boolean requiresRedirect = redirectValue != null && redirectValue.equals(xmlHandler.getValueForIndex(i, _redirectTag.identifier));
					panels.add(new FeedPanel(XmlFeed.this, content, requiresRedirect, i));
				}
			} else {
				// Link is assumed if Html is not used.
				for (int i = 0; i < xmlHandler.size(); i++) {
					String url = xmlHandler.getValueForIndex(i, _contentTag.identifier);
					// Only spaces are escaped to %20; other characters pass through unchanged. For
					// example, "a b.png" becomes "a%20b.png".
					url = url.replace(" ", "%20");
					String link = _linkTag != null ? xmlHandler.getValueForIndex(i, _linkTag.identifier).replace(" ", "%20") : null;
					boolean requiresRedirect = redirectValue != null && redirectValue.equals(xmlHandler.getValueForIndex(i, _redirectTag.identifier));
					panels.add(new FeedPanel(XmlFeed.this, url, link, requiresRedirect, i));
				}
			}
			return panels;
		}

		@Override
		public Map<String, String> getHeaders() throws AuthFailureError {
			Map<String, String> supersHeaders = super.getHeaders();
			// Sized for the parent's headers plus one. The parent's headers are copied first, so
			// the Accept value set next replaces any Accept the parent supplied.
			final ArrayMap<String, String> headers = new ArrayMap<>(supersHeaders != null ? supersHeaders.size() + 1 : 1);
			if (supersHeaders != null) {
				headers.putAll(supersHeaders);
			}
			headers.put("Accept", "*/*");
			return headers;
		}
	}
}
