/*
 * Configures a directory of locations from a feature's JSON settings and loads them from an XML
 * feed through Volley. The constructor reads the feed address, the display colours and one
 * XmlTagSettings per item field. createXmlItemHandler turns those settings into the identifiers
 * the parser collects for each item element. LocationDirectoryRequest then maps each parsed row to
 * a LocationItem. Requests without a location store their results in a process-wide cache keyed by
 * feature id, which getCachedList reads back. Requests with a location substitute its coordinates
 * into the feed address, set each item's distance and sort the result instead of caching it.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.collection.LruCache;
import androidx.collection.SimpleArrayMap;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.Response.Listener;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.quavaren.volley.QuavaRenRetryPolicy;
import com.quavaren.volley.XmlRequest;
import com.quavaren.wallaby.LocationDirectoryFragment;
import com.quavaren.wallaby.data.LocationItem;
import com.quavaren.xml.GenericXmlItemHandler;
import com.quavaren.xml.ValueIdentifier;
import com.quavaren.xml.XmlItemHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressLint("ParcelCreator")
public class LocationDirectory extends Feature {

	private static final String TAG = LocationDirectory.class.getSimpleName();

	/**
	 * Shared by every instance and guarded by locking on this object. Entries are sized by item
	 * count, so the bound applies to locations rather than to lists.
	 */
	private static final LocationItemLruCache __cache = new LocationItemLruCache();
	/**
	 * Time in milliseconds at which each cached list was stored, keyed by the same feature id, and
	 * changed only under the __cache lock.
	 */
	private static final SimpleArrayMap<Integer, Long> __cacheAge = new SimpleArrayMap<>();

	/**
	 * _itemTagName is passed to GenericXmlItemHandler as the element name that marks one location
	 * in the feed.
	 */
	private String _feed, _defaultLocation, _titleText, _titleImageLink, _itemTagName;
	/**
	 * Text in the feed address that is replaced by the current coordinates; requiresLocation is
	 * true only when both are non-empty.
	 */
	private String _latitudePlaceholder, _longitudePlaceholder;
	private boolean _isMiles;
	private int _maxDistance, _titleBackgroundColor, _titleColor, _pinColor;
	private LatLng _defaultLocationLatLng;
	/**
	 * Each tag setting says where one LocationItem field is read from; a null one leaves that
	 * field null in every item.
	 */
	private XmlTagSettings _idTag, _nameTag, _imageTag, _subtitleTag, _descriptionTag;
    private XmlTagSettings _addressTag, _latitudeTag, _longitudeTag, _phoneTag, _linkTag;

	public LocationDirectory(int id, String name, DisplayType displayType, String description, List<String> childIds, String image, int parentId, DetailDisplayType detailDisplayType, int sortOrder, JsonObject settings) {
		super(id, name, FeatureType.LOCATION_DIRECTORY, displayType, description, childIds, image, parentId, detailDisplayType, sortOrder, settings);
		
		_feed = getSettingString("feed");
		getSettingInt("requery_distance");
		// Expected as "latitude,longitude" and parsed lazily by getDefaultLocation.
		_defaultLocation = getSettingString("default_location"); 
		_latitudePlaceholder = getSettingString("placeholder_location_lat");
		_longitudePlaceholder = getSettingString("placeholder_location_lng");
		// Defaults to miles when the setting is absent.
		_isMiles = getSettingBoolean("unit_miles", true);
		_maxDistance = getSettingInt("max_distance");
		_titleText = getSettingString("title_text");
		_titleImageLink = getSettingString("title_image");
		_titleColor = getSettingColor("title_color", Color.BLACK);
		_titleBackgroundColor = getSettingColor("title_background_color", Color.WHITE);
		_pinColor = getSettingColor("pin_color", Color.RED);
		_itemTagName = getSettingString("item_name");
		
		JsonObject object;
		
		object = getSettingObject("id");
		_idTag = object == null ? null : new XmlTagSettings(object);
		
		object = getSettingObject("name");
		_nameTag = object == null ? null : new XmlTagSettings(object);

		object = getSettingObject("image");
		_imageTag = object == null ? null : new XmlTagSettings(object);
		
		object = getSettingObject("subtitle");
		_subtitleTag = object == null ? null : new XmlTagSettings(object);
		
		object = getSettingObject("description");
		_descriptionTag = object == null ? null : new XmlTagSettings(object);
		
		object = getSettingObject("address");
		_addressTag = object == null ? null : new XmlTagSettings(object);

		object = getSettingObject("lat_point");
		_latitudeTag = object == null ? null : new XmlTagSettings(object);
		
		object = getSettingObject("long_point");
		_longitudeTag = object == null ? null : new XmlTagSettings(object);
		
		object = getSettingObject("phone");
		_phoneTag = object == null ? null : new XmlTagSettings(object);

		object = getSettingObject("link");
		_linkTag = object == null ? null : new XmlTagSettings(object);
	}

	@Override
	public void onSelected(Context context, FeatureSupportInterface fragmentSupport) {	
		// The directory always opens in its own fragment, so the external display type has no
		// screen and is only logged.
		if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
			Fragment detailFragment = LocationDirectoryFragment.newInstance(this);
			fragmentSupport.showFeatureFragment(this, detailFragment);
		}
		else {
			Log.e(LocationDirectory.class.getSimpleName(), "Location Directory Feature cannot be used with external detail display type.");
		}
	}

	/**
	 * True only when the feed address has both placeholders to fill, so the feed can then be
	 * requested only with a location.
	 */
	public boolean requiresLocation() {
		return !TextUtils.isEmpty(_latitudePlaceholder) && !TextUtils.isEmpty(_longitudePlaceholder);
	}

	/**
	 * Parses once and keeps the result. For example, " 40.7, -74.0 " is split on the comma and
	 * each part trimmed, giving LatLng(40.7, -74.0). A value without exactly two parts, or with an
	 * unparsable number, returns null and is parsed again on the next call.
	 */
	public LatLng getDefaultLocation() {
		if (_defaultLocationLatLng == null && !TextUtils.isEmpty(_defaultLocation)) {
			String[] latLngStrings = _defaultLocation.split(",");
			if (latLngStrings.length == 2) {
				try {
					_defaultLocationLatLng = new LatLng(
							Double.parseDouble(latLngStrings[0].trim()),
							Double.parseDouble(latLngStrings[1].trim())
					);
				} catch (NumberFormatException e) {
					Log.w(TAG, "Error parsing default location: " + e.getMessage(), e);
				}
			}
		}
		return _defaultLocationLatLng;
	}

	public boolean isMiles() {
		return _isMiles;
	}

	public int getMaxDistance() {
		return _maxDistance;
	}

	public String getTitleText() {
		return _titleText;
	}

	public String getTitleImageLink() {
		return _titleImageLink;
	}

	public int getTitleColor() {
		return _titleColor;
	}

	public int getTitleBackgroundColor() {
		return _titleBackgroundColor;
	}

	public int getPinColor() {
		return _pinColor;
	}

	public XmlTagSettings getNameTag() {
		return _nameTag;
	}

	/**
	 * Delegates to XmlTagSettings.useTag with the image tag, which may be null.
	 */
	public boolean useImage(boolean defaultValue) {
		return XmlTagSettings.useTag(_imageTag, defaultValue);
	}

	public XmlTagSettings getSubtitleTag() {
		return _subtitleTag;
	}

	public XmlTagSettings getDescriptionTag() {
		return _descriptionTag;
	}

	public XmlTagSettings getAddressTag() {
		return _addressTag;
	}

	public XmlTagSettings getPhoneTag() {
		return _phoneTag;
	}

	public XmlTagSettings getLinkTag() {
		return _linkTag;
	}

	/**
	 * With checkTime, a list older than three minutes is discarded and null is returned. Without
	 * it, any list still in the LRU cache is returned regardless of age.
	 */
	public List<LocationItem> getCachedList(boolean checkTime) {
		return getCachedList(_id, checkTime);
	}

	public Request<?> getRequest(Listener<List<LocationItem>> listener, Response.ErrorListener errorListener) {
		// Returns null when the feed needs coordinates, so callers must use the overload that
		// takes a location.
		return requiresLocation() ? null : new LocationDirectoryRequest(listener, errorListener);
	}

	/**
	 * Results from this overload have their distances set, are sorted by LocationItem's natural
	 * ordering and are not cached.
	 */
	public Request<?> getRequest(LatLng location, Listener<List<LocationItem>> listener, Response.ErrorListener errorListener) {
		return new LocationDirectoryRequest(location, listener, errorListener);
	}

	/**
	 * Adds the identifier of each configured tag in field order. The first tag whose identifier
	 * equals the id tag's replaces _idTag with a clone carrying that tag's identifier object, so
	 * the id and that field read the same value. Because _idTag itself is reassigned, each request
	 * built afterwards sees the clone.
	 */
	private XmlItemHandler createXmlItemHandler() {
		List<ValueIdentifier> identifiers = new ArrayList<>(10);
		boolean idUsed = false;
		if (_nameTag != null) {
			identifiers.add(_nameTag.identifier);
			idUsed = _idTag != null && _nameTag.identifier.equals(_idTag.identifier);
			if (idUsed) {
				_idTag = _idTag.cloneWithNewIdentifier(_nameTag.identifier);
			}
		}
		if (_imageTag != null) {
			identifiers.add(_imageTag.identifier);
			if (!idUsed)  {
				idUsed = _idTag != null && _imageTag.identifier.equals(_idTag.identifier);
				if (idUsed) {
					_idTag = _idTag.cloneWithNewIdentifier(_imageTag.identifier);
				}
			}
		}
		if (_subtitleTag != null) {
			identifiers.add(_subtitleTag.identifier);
			if (!idUsed)  {
				idUsed = _idTag != null && _subtitleTag.identifier.equals(_idTag.identifier);
				if (idUsed) {
					_idTag = _idTag.cloneWithNewIdentifier(_subtitleTag.identifier);
				}
			}
		}
		if (_descriptionTag != null) {
			identifiers.add(_descriptionTag.identifier);
			if (!idUsed)  {
				idUsed = _idTag != null && _descriptionTag.identifier.equals(_idTag.identifier);
				if (idUsed) {
					_idTag = _idTag.cloneWithNewIdentifier(_descriptionTag.identifier);
				}
			}
		}
		if (_addressTag != null) {
			identifiers.add(_addressTag.identifier);
			if (!idUsed)  {
				idUsed = _idTag != null && _addressTag.identifier.equals(_idTag.identifier);
				if (idUsed) {
					_idTag = _idTag.cloneWithNewIdentifier(_addressTag.identifier);
				}
			}
		}
		if (_latitudeTag != null) {
			identifiers.add(_latitudeTag.identifier);
			if (!idUsed)  {
				idUsed = _idTag != null && _latitudeTag.identifier.equals(_idTag.identifier);
				if (idUsed) {
					_idTag = _idTag.cloneWithNewIdentifier(_latitudeTag.identifier);
				}
			}
		}
		if (_longitudeTag != null) {
			identifiers.add(_longitudeTag.identifier);
			if (!idUsed)  {
				idUsed = _idTag != null && _longitudeTag.identifier.equals(_idTag.identifier);
				if (idUsed) {
					_idTag = _idTag.cloneWithNewIdentifier(_longitudeTag.identifier);
				}
			}
		}
		if (_phoneTag != null) {
			identifiers.add(_phoneTag.identifier);
			if (!idUsed)  {
				idUsed = _idTag != null && _phoneTag.identifier.equals(_idTag.identifier);
				if (idUsed) {
					_idTag = _idTag.cloneWithNewIdentifier(_phoneTag.identifier);
				}
			}
		}
		if (_linkTag != null) {
			identifiers.add(_linkTag.identifier);
			if (!idUsed)  {
				idUsed = _idTag != null && _linkTag.identifier.equals(_idTag.identifier);
				if (idUsed) {
					_idTag = _idTag.cloneWithNewIdentifier(_linkTag.identifier);
				}
			}
		}
		if (_imageTag != null) {
			identifiers.add(_imageTag.identifier);
			if (!idUsed)  {
				idUsed = _idTag != null && _imageTag.identifier.equals(_idTag.identifier);
				if (idUsed) {
					_idTag = _idTag.cloneWithNewIdentifier(_imageTag.identifier);
				}
			}
		}
		// the id needs its own identifier only if it shares none with another tag
		if (!idUsed && _idTag != null) {
			identifiers.add(_idTag.identifier);
		}
		return new GenericXmlItemHandler(_itemTagName, identifiers);
	}

	/**
	 * Runs under the __cache lock so a list and its timestamp change together. For example, a list
	 * stored at time t and read with checkTime at t + 180001 ms is removed from both maps and null
	 * is returned. At exactly t + 180000 ms it is still returned.
	 */
	private static List<LocationItem> getCachedList(Integer id, boolean checkTime) {
		
		synchronized(__cache) {
			if (checkTime) {
				Long timeStamp = __cacheAge.get(id);
				if (timeStamp == null) {
					return null;
				}
				
				// cached lists expire after 3 minutes
				if ((System.currentTimeMillis() - timeStamp) > 180000L) {
					__cacheAge.remove(id);
					__cache.remove(id);
					return null;
				}
			}
			List<LocationItem> list = __cache.get(id);
			// The LRU cache may have evicted the list while its timestamp remained, so the
			// orphaned age entry is dropped.
			if (list == null) {
				__cacheAge.remove(id);
			}
			return list;
		}
	}
	
	/**
	 * Replaces any earlier list for the id and restarts its three-minute age.
	 */
	private static void putCachedList(int id, List<LocationItem> locationItems) {
		synchronized(__cache) {
			__cache.put(id, locationItems);
			__cacheAge.put(id, System.currentTimeMillis());
		}
	}
	
	private static class LocationItemLruCache extends LruCache<Integer, List<LocationItem>> {

		public LocationItemLruCache() {
			super(1000); // max total number of cached items
		}

		/**
		 * Because size counts items, each put evicts least recently used lists until the combined
		 * item count is at most 1000. A null list counts as zero.
		 */
		@Override
		protected int sizeOf(Integer key, List<LocationItem> value) {
			return value != null ? value.size() : 0;
		}
	}

	/**
	 * An inner class, so it reads the enclosing feature's feed, tags and id. Each instance builds
	 * a fresh item handler from the current tag settings.
	 */
	private class LocationDirectoryRequest extends XmlRequest<List<LocationItem>> {

		private final LatLng _location;

		public LocationDirectoryRequest(Listener<List<LocationItem>> listener, Response.ErrorListener errorListener) {
			// A null _location means the parsed list is cached and left unsorted.
			super(Request.Method.GET, _feed, createXmlItemHandler(), listener, errorListener);
			setRetryPolicy(new QuavaRenRetryPolicy());
			_location = null;
		}

		public LocationDirectoryRequest(LatLng location, Listener<List<LocationItem>> listener, Response.ErrorListener errorListener) {
			// Each placeholder is replaced with String.valueOf of its coordinate. For example,
			// with placeholders {LAT} and {LNG}, a feed ending "?lat={LAT}&lng={LNG}" at (51.5,
			// -0.12) becomes "?lat=51.5&lng=-0.12".
			super(Request.Method.GET,
					_feed.replace(_latitudePlaceholder, String.valueOf(location.latitude)).replace(_longitudePlaceholder, String.valueOf(location.longitude)),
					createXmlItemHandler(),
					listener,
					errorListener);
			setRetryPolicy(new QuavaRenRetryPolicy());
			_location = location;
		}

		/**
		 * A row whose latitude or longitude is missing or fails to parse is skipped and logged. The
		 * coordinate tags are dereferenced without a null check, so both must be configured.
		 */
		@Override
		protected List<LocationItem> createFromXmlHandler(XmlItemHandler handler) {
			// The handler has already parsed the response; one LocationItem is attempted per
			// collected item element.
			int size = handler.size();
			List<LocationItem> locationItems = new ArrayList<>(size);

			for (int i = 0; i < size; i++) {
				try {
					String link = _linkTag != null ? handler.getValueForIndex(i, _linkTag.identifier) : null;
					if (link != null && Uri.parse(link).getScheme() == null) {
						link = "http://" + link;
					}
					LatLng point = new LatLng(
							Double.parseDouble(handler.getValueForIndex(i, _latitudeTag.identifier)),
							Double.parseDouble(handler.getValueForIndex(i, _longitudeTag.identifier))
					);
					LocationItem item = new LocationItem(
							_idTag != null ? handler.getValueForIndex(i, _idTag.identifier) : null,
							_nameTag != null ? handler.getValueForIndex(i, _nameTag.identifier) : null,
							link,
							_subtitleTag != null ? handler.getValueForIndex(i, _subtitleTag.identifier) : null,
							_descriptionTag != null ? handler.getValueForIndex(i, _descriptionTag.identifier) : null,
							_addressTag != null ? handler.getValueForIndex(i, _addressTag.identifier) : null,
							_phoneTag != null ? handler.getValueForIndex(i, _phoneTag.identifier) : null,
							point,
							_imageTag != null ? handler.getValueForIndex(i, _imageTag.identifier) : null
					);
					// Distance is set only for location-based requests, before the list is sorted.
					if (_location != null) {
						item.setDistance(_location);
					}
					locationItems.add(item);
				} catch (NumberFormatException | NullPointerException e) {
					Log.w(TAG, "NumberFormatException parsing location: " + e.getMessage(), e);
				}
			}

			// Location-based results are sorted and returned without caching. Location-free ones
			// are stored under this feature's id for getCachedList.
			if (_location != null) {
				Collections.sort(locationItems);
			} else {
				putCachedList(_id, locationItems);
			}

			return locationItems;
		}
	}
}
