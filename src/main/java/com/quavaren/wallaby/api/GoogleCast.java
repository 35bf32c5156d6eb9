/*
 * Wraps the Google Cast config entry's settings so lookups by ApiType.GOOGLE_CAST find them.
 */
package com.quavaren.wallaby.api;

import com.google.gson.JsonObject;

/**
 * Google Cast Api.
 */
public class GoogleCast extends Api {

	public GoogleCast(JsonObject json) {
		super(ApiType.GOOGLE_CAST, json);
	}
}
