/*
 * Wraps one config api entry's settings, tagged with its ApiType constant for lookup by type.
 */
package com.quavaren.wallaby.api;

import com.google.gson.JsonObject;

/**
 * Gigya Api.
 */
public class Gigya extends Api {

	public Gigya(JsonObject json) {
		super(ApiType.GIGYA, json);
	}
}
