package com.quavaren.wallaby.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * A third-party service set up in the app config's "apis": its type and its settings. A missing
 * setting gives null, 0 or the default.
 */
public abstract class Api {

	private final ApiType _type;
	private final JsonObject _settings;

	protected Api(ApiType type, JsonObject json) {
		_type = type;
		_settings = json;
	}

	public ApiType getType() {
		return _type;
	}

	protected String getSettingString(String key) {
		JsonElement value = getSetting(key);
		return value != null ? value.getAsString() : null;
	}

	protected boolean getSettingsBoolean(String key, boolean defaultValue) {
		JsonElement value = getSetting(key);
		return value != null ? value.getAsBoolean() : defaultValue;
	}

	protected int getSettingsInt(String key) {
		JsonElement value = getSetting(key);
		return value != null ? value.getAsInt() : 0;
	}

	private JsonElement getSetting(String key) {
		JsonElement value = _settings != null ? _settings.get(key) : null;
		return value != null && !value.isJsonNull() ? value : null;
	}
}
