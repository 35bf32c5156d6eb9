package com.quavaren.wallaby.api;

import com.google.gson.JsonObject;

/**
 * Triton loyalty Api (the registration back-end): the partner and site the app signs its calls
 * for, the shared secret of the call tokens, and whether the login is offered on launch.
 */
public class TritonLoyalty extends Api {

	private final String _partnerName;
	private final String _siteId;
	private final String _secret;
	private final boolean _showOnLaunch;

	public TritonLoyalty(JsonObject json) {
		super(ApiType.TRITON_LOYALTY, json);

		_partnerName = getSettingString("partner_name");
		_siteId = getSettingString("site_id");
		_secret = getSettingString("secret");
		_showOnLaunch = getSettingsBoolean("show_on_launch", false);
	}

	public String getPartnerName() {
		return _partnerName;
	}

	public String getSiteId() {
		return _siteId;
	}

	public String getSecret() {
		return _secret;
	}

	public boolean shouldShowOnLaunch() {
		return _showOnLaunch;
	}
}
