/*
 * Wraps one config api entry's settings, tagged with its ApiType constant for lookup by type.
 */
package com.quavaren.wallaby.api;

import com.google.gson.JsonObject;

/**
 * Aptivada Api.
 */
public class Aptivada extends Api {

	public Aptivada(JsonObject json) {
		super(ApiType.APTIVADA, json);
	}
}
