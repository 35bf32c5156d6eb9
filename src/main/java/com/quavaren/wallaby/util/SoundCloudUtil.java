package com.quavaren.wallaby.util;

import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.quavaren.wallaby.data.SoundCloudToken;

public class SoundCloudUtil {
    public static String getConnectUrl(String clientId) {
        return Uri.parse(Endpoints.CONNECT_URL).buildUpon()
                .appendQueryParameter("client_id", clientId)
                .appendQueryParameter("redirect_uri", "quavaren://oauth/soundcloud")
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("display", "popup")
                .build().toString();
    }

    public static String getCodeFromConnectResponse(String result) {
        // Returns null when the URL carries no code parameter.
        return Uri.parse(result).getQueryParameter("code");
    }

    public static class SoundCloudAddFavoriteRequest extends StringRequest {
        public SoundCloudAddFavoriteRequest(SoundCloudToken soundCloudToken, String trackId, Response.Listener<String> listener, Response.ErrorListener errorListener) {
            // Takes the access token out of the token object and delegates to the string
            // constructor.
            this(soundCloudToken.getAccessToken(), trackId, listener, errorListener);
        }

        public SoundCloudAddFavoriteRequest(String accessToken, String trackId, Response.Listener<String> listener, Response.ErrorListener errorListener) {
            // The URL is the favorites path, then the track id, then the token as the oauth_token
            // query parameter, joined by plain concatenation without encoding.
            super(Request.Method.PUT, Endpoints.ADD_FAVORITE_URL + trackId + "?oauth_token=" + accessToken, listener, errorListener);
        }
    }


    public static class Endpoints {
        static final String ADD_FAVORITE_URL = "https://api.soundcloud.com/me/favorites/";
        static final String CONNECT_URL = "https://soundcloud.com/connect";
    }
}
