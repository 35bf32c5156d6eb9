package com.quavaren.wallaby.feature;

import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.quavaren.xml.ValueIdentifier;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The config of one value of an XML feed item, from a settings object with the keys: "tag" (the
 * element, a path below the item such as "media:group/media:thumbnail"; empty for the item
 * itself), "attribute" (read this attribute instead of the text), "in_list" and "in_content"
 * (where the value is shown), "html" (the value is HTML), "input_format" (pattern of a date value,
 * RFC 822 by default) and "output_format" (pattern a date is shown with).
 */
public class XmlTagSettings {

	private static final String RFC_822 = "EEE, dd MMM yyyy HH:mm:ss Z";

	public final ValueIdentifier identifier;
	public final boolean isInList;
	public final boolean isInContent;
	public final boolean isHtml;
	public final String inputFormat;
	public final String outputFormat;
	private final String _tag;
	private final String _attribute;

	public XmlTagSettings(JsonObject settings) {
		this(Feature.getSettingString("tag", settings), Feature.getSettingString("attribute", settings),
				Feature.getSettingBoolean("in_list", settings), Feature.getSettingBoolean("in_content", settings),
				Feature.getSettingBoolean("html", settings), Feature.getSettingString("input_format", settings),
				Feature.getSettingString("output_format", settings), null);
	}

	private XmlTagSettings(String tag, String attribute, boolean isInList, boolean isInContent, boolean isHtml, String inputFormat, String outputFormat, ValueIdentifier identifier) {
		_tag = tag;
		_attribute = attribute;
		this.isInList = isInList;
		this.isInContent = isInContent;
		this.isHtml = isHtml;
		this.inputFormat = inputFormat != null ? inputFormat : RFC_822;
		this.outputFormat = outputFormat;
		this.identifier = identifier != null ? identifier : new ValueIdentifier(tag, attribute);
	}

	/**
	 * The same settings reading the value of another identifier.
	 */
	public XmlTagSettings cloneWithNewIdentifier(ValueIdentifier newIdentifier) {
		return new XmlTagSettings(_tag, _attribute, isInList, isInContent, isHtml, inputFormat, outputFormat, newIdentifier);
	}

	/**
	 * True when the settings name no value: neither a tag nor an attribute.
	 */
	public boolean isEmpty() {
		return TextUtils.isEmpty(_tag) && TextUtils.isEmpty(_attribute);
	}

	/**
	 * A date value read with inputFormat; null when there is none or it does not parse.
	 */
	public Date parseDate(String value) {
		if (value == null) {
			return null;
		}
		try {
			return new SimpleDateFormat(inputFormat, Locale.US).parse(value);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * Whether a value is to be used: defaultValue when the tag is not configured.
	 */
	public static boolean useTag(XmlTagSettings tag, boolean defaultValue) {
		return tag != null ? !tag.isEmpty() : defaultValue;
	}
}
