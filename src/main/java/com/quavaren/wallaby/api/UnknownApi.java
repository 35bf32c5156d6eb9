package com.quavaren.wallaby.api;

import com.google.gson.JsonObject;

/**
 * An Api of a type this app does not handle, kept with its settings.
 */
public class UnknownApi extends Api {

	public UnknownApi(ApiType type, JsonObject json) {
		super(type, json);
	}
}
