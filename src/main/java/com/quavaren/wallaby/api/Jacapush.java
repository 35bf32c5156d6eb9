package com.quavaren.wallaby.api;

import com.google.gson.JsonObject;

/**
 * Jacapush push messaging Api; ApiType also makes one without settings while Jacapush is the
 * active push provider.
 */
public class Jacapush extends Api {

	public Jacapush() {
		this(null);
	}

	public Jacapush(JsonObject json) {
		super(ApiType.JACAPUSH, json);
	}
}
