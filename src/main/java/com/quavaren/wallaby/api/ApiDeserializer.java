package com.quavaren.wallaby.api;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quavaren.wallaby.volley.GsonCustomDeserializer;

import java.lang.reflect.Type;

/**
 * Builds a config Api, {"type": ApiType value, "settings": {...}}, as the class of its type.
 */
public class ApiDeserializer implements GsonCustomDeserializer<Api> {

	@Override
	public Type getType() {
		return Api.class;
	}

	@Override
	public Api deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
		JsonObject o = json.getAsJsonObject();
		return ApiType.instantiateApi(ApiType.getForValue(o.get("type").getAsInt()), o.getAsJsonObject("settings"));
	}
}
