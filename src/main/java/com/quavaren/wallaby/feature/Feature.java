package com.quavaren.wallaby.feature;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quavaren.wallaby.EmptyFeatureFragment;
import com.talvetix.util.EnumConverter;
import com.talvetix.util.ReverseEnumMap;

import java.util.Arrays;
import java.util.List;

/**
 * One entry of the app config's feature list: a menu item, a container or a part of one. The
 * type-specific values live in the settings object; its "colors" object gives the FeatureColors,
 * "show_title" and "title_align_start" the title flags. Subclasses declare no CREATOR: the one
 * here rebuilds the right subclass from the type.
 */
public abstract class Feature implements Parcelable, Comparable<Feature> {

	/**
	 * The stored numbers of the feature types. Add entries only to the end and never renumber.
	 * Types without a class in instantiateFeature become an EmptyFeature.
	 */
	public enum FeatureType implements EnumConverter<FeatureType, Integer> {
		EMPTY(0),
		AUDIO_PLAYER(1),
		RSS_FEED(2),
		BUTTON_CONTAINER(3),
		BANNER_AD(4),
		FACEBOOK_POSTS(5),
		LOCATION_DIRECTORY(6),
		RECORD_AUDIO(7),
		RECORD_MEDIA(8),
		REGISTRATION(9),
		XML_FEED(10),
		TIME_FEED(11),
		SPORTS_TICKER(12),
		TWITTER_POSTS(13),
		SOUNDCLOUD(14),
		RECENTLY_PLAYED(15),
		ALARM(16),
		SLEEP_TIMER(17),
		SCROLLING_CONTAINER(18),
		TAB_CONTAINER(19),
		FORM_TO_EMAIL(20),
		APP_SETTINGS(21);

		private static final ReverseEnumMap<FeatureType, Integer> REVERSEMAP = new ReverseEnumMap<>(FeatureType.class);

		public static FeatureType getForValue(int value) {
			return REVERSEMAP.get(value);
		}

		private final int _value;

		FeatureType(int value) {
			_value = value;
		}

		@Override
		public Integer convert() {
			return _value;
		}
	}

	/**
	 * Where a feature sits: NORMAL for a plain menu entry, the others place it inside a container.
	 */
	public enum DisplayType implements EnumConverter<DisplayType, Integer> {
		NORMAL(0),
		TOP_BANNER(1),
		BOTTOM_BANNER(2),
		TOP_CONTENT(3),
		BOTTOM_CONTENT(4),
		INLINE_BY_DATE(5),
		INLINE_BY_POSITION(6),
		BOTTOM_NAV(7);

		private static final ReverseEnumMap<DisplayType, Integer> REVERSEMAP = new ReverseEnumMap<>(DisplayType.class);

		public static DisplayType getForValue(int value) {
			return REVERSEMAP.get(value);
		}

		private final int _value;

		DisplayType(int value) {
			_value = value;
		}

		@Override
		public Integer convert() {
			return _value;
		}
	}

	/**
	 * How a selected feature's content is shown. 0 is no value, so a missing setting gives null.
	 */
	public enum DetailDisplayType implements EnumConverter<DetailDisplayType, Integer> {
		NORMAL(1),
		FULLSCREEN(2),
		EXTERNAL(3);

		private static final ReverseEnumMap<DetailDisplayType, Integer> REVERSEMAP = new ReverseEnumMap<>(DetailDisplayType.class);

		public static DetailDisplayType getForValue(int value) {
			return REVERSEMAP.get(value);
		}

		private final int _value;

		DetailDisplayType(int value) {
			_value = value;
		}

		@Override
		public Integer convert() {
			return _value;
		}
	}

	public static final Parcelable.Creator<Feature> CREATOR = new Parcelable.Creator<Feature>() {
		@Override
		public Feature createFromParcel(Parcel in) {
			FeatureType type = FeatureType.getForValue(in.readInt());
			int id = in.readInt();
			String name = in.readString();
			DisplayType displayType = DisplayType.getForValue(in.readInt());
			String description = in.readString();
			List<String> childIds = in.createStringArrayList();
			String image = in.readString();
			int parentId = in.readInt();
			DetailDisplayType detailDisplayType = DetailDisplayType.getForValue(in.readInt());
			int sortOrder = in.readInt();
			String settings = in.readString();
			return instantiateFeature(type, id, name, displayType, description, childIds, image, parentId, detailDisplayType, sortOrder,
					settings != null ? JsonParser.parseString(settings).getAsJsonObject() : null);
		}

		@Override
		public Feature[] newArray(int size) {
			return new Feature[size];
		}
	};

	/**
	 * The type to subclass factory of the config and of CREATOR. A null type, or one whose class is
	 * not in this build yet, gives an EmptyFeature.
	 */
	static Feature instantiateFeature(FeatureType type, int id, String name, DisplayType displayType, String description, List<String> childIds, String image, int parentId, DetailDisplayType detailDisplayType, int sortOrder, JsonObject settings) {
		if (type != null) {
			switch (type) {
				case RSS_FEED:
					switch (getSettingInt("feed_type", settings)) {
						case 1:
							return new AudioRssFeed(id, name, displayType, description, childIds, image, parentId, detailDisplayType, sortOrder, settings);
						case 2:
							return new VideoRssFeed(id, name, displayType, description, childIds, image, parentId, detailDisplayType, sortOrder, settings);
						default:
							return new RssFeed(id, name, displayType, description, childIds, image, parentId, detailDisplayType, sortOrder, settings);
					}
				case XML_FEED:
					return new XmlFeed(id, name, displayType, description, childIds, image, parentId, detailDisplayType, sortOrder, settings);
				case LOCATION_DIRECTORY:
					return new LocationDirectory(id, name, displayType, description, childIds, image, parentId, detailDisplayType, sortOrder, settings);
				case TIME_FEED:
					return new TimeFeed(id, name, displayType, description, childIds, image, parentId, detailDisplayType, sortOrder, settings);
				case SPORTS_TICKER:
					return new SportsTicker(id, name, displayType, description, childIds, image, parentId, detailDisplayType, sortOrder, settings);
				case FACEBOOK_POSTS:
					return new FacebookPosts(id, name, displayType, description, childIds, image, parentId, detailDisplayType, sortOrder, settings);
				case TWITTER_POSTS:
					return new TwitterPosts(id, name, displayType, description, childIds, image, parentId, detailDisplayType, sortOrder, settings);
				case SOUNDCLOUD:
					return new SoundCloud(id, name, displayType, description, childIds, image, parentId, detailDisplayType, sortOrder, settings);
				case BANNER_AD:
					return new BannerAd(id, name, displayType, description, childIds, image, parentId, detailDisplayType, sortOrder, settings);
				case REGISTRATION:
					return new Registration(id, name, displayType, description, childIds, image, parentId, detailDisplayType, sortOrder, settings);
				case RECORD_AUDIO:
					return new RecordAudio(id, name, displayType, description, childIds, image, parentId, detailDisplayType, sortOrder, settings);
				case RECORD_MEDIA:
					return new RecordMedia(id, name, displayType, description, childIds, image, parentId, detailDisplayType, sortOrder, settings);
				case AUDIO_PLAYER:
					return new AudioPlayer(id, name, displayType, description, childIds, image, parentId, detailDisplayType, sortOrder, settings);
				case RECENTLY_PLAYED:
					return new RecentlyPlayed(id, name, displayType, description, childIds, image, parentId, detailDisplayType, sortOrder, settings);
				case ALARM:
					return new Alarm(id, name, displayType, description, childIds, image, parentId, detailDisplayType, sortOrder, settings);
				case SLEEP_TIMER:
					return new SleepTimer(id, name, displayType, description, childIds, image, parentId, detailDisplayType, sortOrder, settings);
				case BUTTON_CONTAINER:
					return new ButtonContainer(id, name, displayType, description, childIds, image, parentId, detailDisplayType, sortOrder, settings);
				case SCROLLING_CONTAINER:
					return new ScrollingContainer(id, name, displayType, description, childIds, image, parentId, detailDisplayType, sortOrder, settings);
				case TAB_CONTAINER:
					return new TabContainer(id, name, displayType, description, childIds, image, parentId, detailDisplayType, sortOrder, settings);
				case FORM_TO_EMAIL:
					return new FormToEmail(id, name, displayType, description, childIds, image, parentId, detailDisplayType, sortOrder, settings);
				case APP_SETTINGS:
					return new AppSettings(id, name, displayType, description, childIds, image, parentId, detailDisplayType, sortOrder, settings);
				default:
					break;
			}
		}
		return new EmptyFeature(id, name, displayType, description, childIds, image, parentId, detailDisplayType, sortOrder, settings);
	}

	private static final String[] STATE_SUFFIXES = { "disabled", "pressed", "selected", "normal" };
	private static final int[][] STATES = { { -android.R.attr.state_enabled }, { android.R.attr.state_pressed }, { android.R.attr.state_selected }, {} };

	protected final int _id;
	private final String _name;
	private final FeatureType _type;
	private final DisplayType _displayType;
	private final String _description;
	private final List<String> _childIds;
	private final String _image;
	private final int _parentId;
	protected final DetailDisplayType _detailDisplayType;
	private final int _sortOrder;
	private final JsonObject _settings;
	protected final FeatureColors _colors;

	/**
	 * @param id                Feature id
	 * @param name              Feature name to display
	 * @param type              the type, which picks the subclass
	 * @param displayType       where the feature sits (menu or a place in a container)
	 * @param description       Description of feature
	 * @param childIds          Child Feature ids
	 * @param image             link of the feature's image (menu tiles, tab buttons)
	 * @param parentId          Feature ID of the enclosing container, 0 for a menu entry
	 * @param detailDisplayType preferred display type used when selected within a container
	 * @param sortOrder         order in which to sort this feature
	 * @param settings          content specific for this type of feature
	 */
	protected Feature(int id, String name, FeatureType type, DisplayType displayType, String description, List<String> childIds, String image, int parentId, DetailDisplayType detailDisplayType, int sortOrder, JsonObject settings) {
		_id = id;
		_name = name;
		_type = type;
		_displayType = displayType;
		_description = description;
		_childIds = childIds;
		_image = image;
		_parentId = parentId;
		_detailDisplayType = detailDisplayType;
		_sortOrder = sortOrder;
		_settings = settings;
		_colors = new FeatureColors(getSettingsObject("colors", settings));
	}

	/**
	 * Shows the feature when it is picked from the menu (or handles it itself).
	 */
	public abstract void onSelected(Context context, FeatureSupportInterface fsi);

	/**
	 * The fragment that shows this feature inside a container; by default a tile with its name.
	 */
	public Fragment fragmentForContainer(Context context, FeatureSupportInterface fsi, boolean inResponsiveParent) {
		return EmptyFeatureFragment.newInstance(this);
	}

	public int getId() {
		return _id;
	}

	public String getName() {
		return _name;
	}

	public FeatureType getType() {
		return _type;
	}

	public DisplayType getDisplayType() {
		return _displayType;
	}

	public String getImage() {
		return _image;
	}

	public int getParentId() {
		return _parentId;
	}

	public DetailDisplayType getDetailDisplayType() {
		return _detailDisplayType;
	}

	public FeatureColors getColors() {
		return _colors;
	}

	public boolean showTitle() {
		return getSettingBoolean("show_title");
	}

	public boolean titleAlignStart() {
		return getSettingBoolean("title_align_start");
	}

	/**
	 * Features sort by their sort order.
	 */
	@Override
	public int compareTo(Feature another) {
		return Integer.compare(_sortOrder, another._sortOrder);
	}

	//
	// Settings: a missing key (or a null settings object) gives 0, false or null.
	//

	public int getSettingInt(String key) {
		return getSettingInt(key, _settings);
	}

	public String getSettingString(String key) {
		return getSettingString(key, _settings);
	}

	public boolean getSettingBoolean(String key) {
		return getSettingBoolean(key, _settings);
	}

	public boolean getSettingBoolean(String key, boolean defaultValue) {
		JsonElement value = getSetting(key, _settings);
		return value != null ? value.getAsBoolean() : defaultValue;
	}

	public JsonObject getSettingObject(String key) {
		return getSettingsObject(key, _settings);
	}

	/**
	 * The XML tag settings of the setting, null when there are none.
	 */
	protected XmlTagSettings getSettingTag(String key) {
		JsonObject object = getSettingObject(key);
		return object != null ? new XmlTagSettings(object) : null;
	}

	/**
	 * A colour stored as hex digits without '#'.
	 */
	public int getSettingColor(String key, int defaultColor) {
		String value = getSettingString(key);
		return value != null ? FeatureColors.parseColor(value) : defaultColor;
	}

	/**
	 * Colours of the keys keyPrefix + "disabled", "pressed", "selected" and "normal"; only the
	 * states that are set are in the list, so other states get the caller's default colour.
	 */
	public ColorStateList getSettingColorStateList(String keyPrefix) {
		int[][] states = new int[STATES.length][];
		int[] colors = new int[STATES.length];
		int count = 0;
		for (int i = 0; i < STATES.length; i++) {
			String value = getSettingString(keyPrefix + STATE_SUFFIXES[i]);
			if (value != null) {
				states[count] = STATES[i];
				colors[count++] = FeatureColors.parseColor(value);
			}
		}
		return new ColorStateList(Arrays.copyOf(states, count), Arrays.copyOf(colors, count));
	}

	/**
	 * Solid colours of the same keys as getSettingColorStateList, as a background drawable.
	 */
	public StateListDrawable getSettingStateListDrawable(String keyPrefix) {
		StateListDrawable drawable = new StateListDrawable();
		for (int i = 0; i < STATES.length; i++) {
			String value = getSettingString(keyPrefix + STATE_SUFFIXES[i]);
			if (value != null) {
				drawable.addState(STATES[i], new ColorDrawable(FeatureColors.parseColor(value)));
			}
		}
		return drawable;
	}

	public static int getSettingInt(String key, JsonObject settings) {
		JsonElement value = getSetting(key, settings);
		return value != null ? value.getAsInt() : 0;
	}

	public static String getSettingString(String key, JsonObject settings) {
		JsonElement value = getSetting(key, settings);
		return value != null ? value.getAsString() : null;
	}

	public static boolean getSettingBoolean(String key, JsonObject settings) {
		JsonElement value = getSetting(key, settings);
		return value != null && value.getAsBoolean();
	}

	public static JsonObject getSettingsObject(String key, JsonObject settings) {
		JsonElement value = getSetting(key, settings);
		return value != null ? value.getAsJsonObject() : null;
	}

	private static JsonElement getSetting(String key, JsonObject settings) {
		JsonElement value = settings != null ? settings.get(key) : null;
		return value != null && !value.isJsonNull() ? value : null;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes the type and the constructor's values; CREATOR runs the subclass constructor again.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(_type.convert());
		dest.writeInt(_id);
		dest.writeString(_name);
		dest.writeInt(_displayType.convert());
		dest.writeString(_description);
		dest.writeStringList(_childIds);
		dest.writeString(_image);
		dest.writeInt(_parentId);
		dest.writeInt(_detailDisplayType.convert());
		dest.writeInt(_sortOrder);
		dest.writeString(_settings != null ? _settings.toString() : null);
	}
}
