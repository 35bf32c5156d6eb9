package com.quavaren.wallaby.api;

import com.google.gson.JsonObject;

/**
 * Facebook Api (sign-in and posts).
 */
public class Facebook extends Api {

	public Facebook(JsonObject json) {
		super(ApiType.FACEBOOK, json);
	}
}
