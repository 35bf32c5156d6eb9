package com.quavaren.wallaby.feature;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.quavaren.wallaby.volley.GsonCustomDeserializer;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Builds a config feature as the subclass of its type. Keys: type, id, name, display_type,
 * description, child_ids, image, parent_id, detail_display_type, sort_order, settings; a missing
 * or unknown display type is NORMAL, and so is a missing detail display type.
 */
public class FeatureDeserializer implements GsonCustomDeserializer<Feature> {

	private static final Type CHILD_IDS_TYPE = new TypeToken<List<String>>() {}.getType();

	@Override
	public Type getType() {
		return Feature.class;
	}

	@Override
	public Feature deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
		JsonObject o = json.getAsJsonObject();
		Feature.DisplayType displayType = Feature.DisplayType.getForValue(Feature.getSettingInt("display_type", o));
		Feature.DetailDisplayType detailDisplayType = Feature.DetailDisplayType.getForValue(Feature.getSettingInt("detail_display_type", o));
		return Feature.instantiateFeature(
				Feature.FeatureType.getForValue(Feature.getSettingInt("type", o)),
				Feature.getSettingInt("id", o),
				Feature.getSettingString("name", o),
				displayType != null ? displayType : Feature.DisplayType.NORMAL,
				Feature.getSettingString("description", o),
				context.deserialize(o.get("child_ids"), CHILD_IDS_TYPE),
				Feature.getSettingString("image", o),
				Feature.getSettingInt("parent_id", o),
				detailDisplayType != null ? detailDisplayType : Feature.DetailDisplayType.NORMAL,
				Feature.getSettingInt("sort_order", o),
				Feature.getSettingsObject("settings", o));
	}
}
