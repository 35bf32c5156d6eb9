/*
 * Wraps a SoundCloud OAuth2 token answer and builds the POST that gets one. SoundCloudTokenRequest
 * sends the client id and secret with either an authorization code or the refresh token of an
 * older token. Volley parses the answer into a new SoundCloudToken and hands it to the listener.
 * The token keeps the very JSONObject it was given, with the expiry written into it, so
 * getJsonObject can be stored and later passed back to the constructor with the same expiry.
 */
package com.quavaren.wallaby.data;

import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A SoundCloud OAuth2 token. It keeps the JSON it was made from, with the expiry time
 * ("expires_at", ms) added, so it can be stored and read back.
 */
public class SoundCloudToken {

    /**
     * The same object passed to the constructor, not a copy; the constructor writes expires_at
     * into it.
     */
    private final JSONObject _json;
    private final String _accessToken;
    private final String _refreshToken;
    private final long _expiresAt;

    /**
     * @param json a token answer (access_token, refresh_token, expires_in in seconds) or a stored
     *             token
     */
    public SoundCloudToken(JSONObject json) throws JSONException {
        _json = json;
        _accessToken = json.getString("access_token");
        // Null, not an empty string, when the answer has no refresh token.
        _refreshToken = json.optString("refresh_token", null);
        // Only a fresh answer gets an expiry computed. A stored token already has expires_at, so
        // reading it back keeps the original time instead of restarting the clock. For example,
        // expires_in 3600 gives now plus 3,600,000 ms.
        if (!json.has("expires_at") && json.has("expires_in")) {
            json.put("expires_at", System.currentTimeMillis() + json.getLong("expires_in") * 1000);
        }
        // Zero when neither key is present, which isExpired treats as never expiring.
        _expiresAt = json.optLong("expires_at");
    }

    public boolean isValid() {
        return !TextUtils.isEmpty(_accessToken);
    }

    /**
     * A token without an expiry time never expires.
     */
    public boolean isExpired() {
        return _expiresAt != 0 && System.currentTimeMillis() >= _expiresAt;
    }

    public JSONObject getJsonObject() {
        return _json;
    }

    public String getAccessToken() {
        return _accessToken;
    }

    /**
     * POSTs the token form: an authorization code from the connect page, or the refresh token of
     * an expired token.
     */
    public static class SoundCloudTokenRequest extends Request<SoundCloudToken> {

        private static final String TOKEN_URL = "https://api.soundcloud.com/oauth2/token";

        /**
         * Sent as the form body of the POST through getParams. The private constructor fills the
         * client fields first, then each public one adds its grant fields.
         */
        private final Map<String, String> _params = new HashMap<>();
        private final Response.Listener<SoundCloudToken> _listener;

        public SoundCloudTokenRequest(String clientId, String clientSecret, String code, Response.Listener<SoundCloudToken> listener, Response.ErrorListener errorListener) {
            this(clientId, clientSecret, listener, errorListener);
            _params.put("grant_type", "authorization_code");
            _params.put("redirect_uri", "quavaren://oauth/soundcloud");
            _params.put("code", code);
        }

        public SoundCloudTokenRequest(String clientId, String clientSecret, SoundCloudToken refresh, Response.Listener<SoundCloudToken> listener, Response.ErrorListener errorListener) {
            this(clientId, clientSecret, listener, errorListener);
            _params.put("grant_type", "refresh_token");
            _params.put("refresh_token", refresh._refreshToken);
        }

        private SoundCloudTokenRequest(String clientId, String clientSecret, Response.Listener<SoundCloudToken> listener, Response.ErrorListener errorListener) {
            super(Method.POST, TOKEN_URL, errorListener);
            _listener = listener;
            _params.put("client_id", clientId);
            _params.put("client_secret", clientSecret);
        }

        @Override
        protected Map<String, String> getParams() {
            return _params;
        }

        @Override
        protected Response<SoundCloudToken> parseNetworkResponse(NetworkResponse response) {
            try {
                // A missing access_token makes the constructor throw, so such an answer arrives as
                // a ParseError. The null cache entry keeps Volley from caching the token.
                return Response.success(new SoundCloudToken(new JSONObject(new String(response.data, StandardCharsets.UTF_8))), null);
            } catch (JSONException e) {
                return Response.error(new ParseError(e));
            }
        }

        @Override
        protected void deliverResponse(SoundCloudToken response) {
            _listener.onResponse(response);
        }
    }
}
