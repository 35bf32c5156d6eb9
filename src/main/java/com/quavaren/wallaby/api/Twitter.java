/*
 * Reads the consumer key and secret from the API's settings object when constructed and exposes
 * them through getters.
 */
package com.quavaren.wallaby.api;

import com.google.gson.JsonObject;

public class Twitter extends Api {
	
	protected String _consumerKey, _consumerSecret;
	
	public Twitter(JsonObject json) {
		super(ApiType.TWITTER, json);
		
		_consumerKey = getSettingString("consumer_key");
		_consumerSecret = getSettingString("consumer_secret");
		
		getSettingString("callback_url");
	}
	
	public String getConsumerKey() {
		return _consumerKey;
	}
	
	public String getConsumerSecret() {
		return _consumerSecret;
	}
}
