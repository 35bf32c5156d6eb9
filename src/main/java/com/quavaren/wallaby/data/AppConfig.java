package com.quavaren.wallaby.data;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.quavaren.volley.AuthRequest;
import com.quavaren.wallaby.auto.AutoSettings;
import com.quavaren.wallaby.api.Api;
import com.quavaren.wallaby.api.ApiDeserializer;
import com.quavaren.wallaby.api.ApiType;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureDeserializer;
import com.quavaren.wallaby.volley.GsonAuthRequest;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The app's configuration from the maker's server, JSON with snake_case keys (BenNamingStrategy):
 * <pre>
 * {"settings": {"main_color": "1E5AA8", "main_text": "FFFFFF", "header": "1E5AA8",
 *               "header_second": "123C73", "logo": "http://...", "tall_header": false,
 *               "store_url": "http://...", "splash_ad": {"type": 0, ...see SplashAdSettings}},
 *  "features": [{"id": 1, "type": 0, "name": "News", "display_type": 0, "description": "...",
 *                "child_ids": [], "image": "http://...", "parent_id": 0,
 *                "detail_display_type": 1, "sort_order": 1,
 *                "settings": {"colors": {"background": "FFFFFF", ...see FeatureColors},
 *                             "show_title": true, ...keys of the feature's type}}],
 *  "apis": [{"type": 5, "settings": {"id": "..."}}],
 *  "auto_settings": {...see AutoSettings}}
 * </pre>
 * Colours are hex digits without '#'. "type", "display_type" and "detail_display_type" are the
 * numbers of Feature.FeatureType, DisplayType and DetailDisplayType, an api's type that of
 * ApiType. Features with parent_id 0 are the menu; the others sit in the container of that id.
 */
public class AppConfig {

    private Settings _settings;
    private List<Feature> _features;
    private List<Api> _apis;
    private AutoSettings _autoSettings;

    public Settings getSettings() {
        return _settings;
    }

    /**
     * What Android Auto is offered; null when the config has none.
     */
    public AutoSettings getAutoSettings() {
        return _autoSettings;
    }

    /**
     * The first api of the type, null when there is none.
     */
    public Api getApiOfType(ApiType type) {
        for (Api api : _apis) {
            if (api.getType() == type) {
                return api;
            }
        }
        return null;
    }

    public List<Feature> getFeaturesOfType(Feature.FeatureType type) {
        List<Feature> features = new ArrayList<>();
        for (Feature feature : _features) {
            if (feature.getType() == type) {
                features.add(feature);
            }
        }
        return features;
    }

    /**
     * The features in the container of this id (0: the menu), in sort order.
     */
    public List<Feature> getFeaturesWithParent(int parentId) {
        List<Feature> features = new ArrayList<>();
        for (Feature feature : _features) {
            if (feature.getParentId() == parentId) {
                features.add(feature);
            }
        }
        Collections.sort(features);
        return features;
    }

    /**
     * App-wide settings: colours (hex without '#'), toolbar look and the splash ad.
     */
    public static class Settings {
        public String mainColor;
        public String mainText;
        public String header;
        public String headerSecond;
        public String logo;
        public boolean tallHeader;
        public String storeUrl;
        public SplashAdSettings splashAd = new SplashAdSettings();
    }

    /**
     * Loads the config with its features and apis built by type.
     */
    public static class AppConfigRequest extends GsonAuthRequest<AppConfig> {

        public AppConfigRequest(String url, AuthRequest.AuthInfo authInfo, Response.Listener<AppConfig> listener, Response.ErrorListener errorListener) {
            super(AppConfig.class, Arrays.asList(new FeatureDeserializer(), new ApiDeserializer()), authInfo, Method.GET, url, null, listener, errorListener);
        }

        /**
         * The config cached for this request, or null when none is cached or it has expired (then
         * the request is sent; should it fail, the cached config still comes with the error).
         */
        public AppConfig loadFromCache(Cache cache) {
            Cache.Entry entry = cache.get(getCacheKey());
            if (entry == null || entry.isExpired()) {
                return null;
            }
            return parseNetworkResponse(new NetworkResponse(HttpURLConnection.HTTP_OK, entry.data, false, 0, entry.allResponseHeaders)).result;
        }
    }
}
