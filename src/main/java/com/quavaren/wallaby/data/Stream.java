/*
 * Builds one stream's settings from a Gson JsonObject at construction, filling in a default for
 * each key that is missing, and exposes the stored fields through getters. Four static helpers
 * each read one key as a string, int, boolean or nested object, and each treats a missing or null
 * value in its own way. The nested preroll and triton_values objects become Preroll and
 * TritonValues instances. Each instance is kept only if its isValid check passes; otherwise the
 * field stays null. isTritonStream reports whether a valid triton block was kept.
 */
package com.quavaren.wallaby.data;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Model representing the details of a stream.
 */
public class Stream {

    private final int _id;
    private final String _name;
    private final String _imageLink;
    private final boolean _isImageScaleFill;
    private final String _url;
    private final String _urlLowBandwidth;
    private final String _aacUrl;
    private final String _aacUrlLowBandwidth;
    private final boolean _hasAlbumArt;
    private final String _playingDisplayText;
    private final String _stoppedDisplayText;
    private final String _metadataDelimiter;
    private final boolean _isArtistFirst;
    private final String _alternateShareLink;
    private final String _tuneGenieLink;
    private final boolean _excludeFromAuto;
    /**
     * Null both when the key is absent and when the parsed object fails its validity check, so
     * callers cannot tell those two cases apart.
     */
    private final Preroll _preroll;
    private final TritonValues _tritonValues;

    /**
     * Reads every key exactly once. A present key whose JSON type cannot be converted makes the
     * Gson accessor throw, which aborts construction with no partial Stream.
     */
    public Stream(JsonObject jsonObject) {
        _id = getJsonInt(jsonObject, "id", 0);
        _name = getJsonString(jsonObject, "name", "");
        _imageLink = getJsonString(jsonObject, "image", null);
        String imageScaleType = getJsonString(jsonObject, "image_scale", null);
        // Exact, case-sensitive match. A missing image_scale leaves imageScaleType null, and a
        // value such as "Fill" also gives false.
        _isImageScaleFill = "fill".equals(imageScaleType);
        _url = getJsonString(jsonObject, "stream_hq", null);
        _urlLowBandwidth = getJsonString(jsonObject, "stream_lq", null);
        _aacUrl = getJsonString(jsonObject, "stream_aac_hq", null);
        _aacUrlLowBandwidth = getJsonString(jsonObject, "stream_aac_lq", null);
        _hasAlbumArt = getJsonBoolean(jsonObject, "pull_art", false);
        _playingDisplayText = getJsonString(jsonObject, "play_display", "");
        _stoppedDisplayText = getJsonString(jsonObject, "stop_display", "");
        _metadataDelimiter = getJsonString(jsonObject, "meta_delimiter", "");
        // A missing meta_order defaults to 1, so artist-first is true. Any other number, for
        // example 2, gives false.
        _isArtistFirst = 1 == getJsonInt(jsonObject, "meta_order", 1);
        _alternateShareLink = getJsonString(jsonObject, "share_link", null);
        _tuneGenieLink = getJsonString(jsonObject, "tune_genie", null);
        _excludeFromAuto = getJsonBoolean(jsonObject, "exclude_from_auto", false);
        Preroll preroll = null;
        JsonObject prerollJson = getJsonObject(jsonObject, "preroll");
        if (null != prerollJson) {
            Preroll tmp = new Preroll(prerollJson);
            // Discards an invalid preroll so that later code only has to test for null.
            if (tmp.isValid()) {
                preroll = tmp;
            }
        }
        _preroll = preroll;
        TritonValues tritonValues = null;
        JsonObject tritonValueJson = getJsonObject(jsonObject, "triton_values");
        if (null != tritonValueJson) {
            TritonValues tmp = new TritonValues(tritonValueJson);
            if (tmp.isValid()) {
                tritonValues = tmp;
            }
        }
        _tritonValues = tritonValues;
    }

    public int getId() {
        return _id;
    }

    public String getName() {
        return _name;
    }

    public String getImageLink() {
        return _imageLink;
    }

    public boolean isImageScaleFill() {
        return _isImageScaleFill;
    }

    public String getUrl() {
        return _url;
    }

    public String getUrlLowBandwidth() {
        return _urlLowBandwidth;
    }

    public String getAacUrl() {
        return _aacUrl;
    }

    public String getAacUrlLowBandwidth() {
        return _aacUrlLowBandwidth;
    }

    public boolean isHasAlbumArt() {
        return _hasAlbumArt;
    }

    public String getPlayingDisplayText() {
        return _playingDisplayText;
    }

    public String getStoppedDisplayText() {
        return _stoppedDisplayText;
    }

    public String getMetadataDelimiter() {
        return _metadataDelimiter;
    }

    public boolean isArtistFirst() {
        return _isArtistFirst;
    }

    public String getAlternateShareLink() {
        return _alternateShareLink;
    }

    public Preroll getPreroll() {
        return _preroll;
    }

    public String getTuneGenieLink() {
        return _tuneGenieLink;
    }

    public boolean excludeFromAuto() {
        return _excludeFromAuto;
    }

    /**
     * True only when triton_values was present and carried non-null station ID, broadcaster ID and
     * call sign values.
     */
    public boolean isTritonStream() {
        return null != _tritonValues;
    }

    public TritonValues getTritonValues() {
        return _tritonValues;
    }

    /**
     * Returns defaultValue for an absent key or an explicit JSON null. Other primitives are
     * converted to text by Gson, so the number 5 becomes "5".
     */
    private static String getJsonString(JsonObject jsonObject, String key, String defaultValue) {
        String value = null;
        JsonElement element = jsonObject.get(key);
        if (null != element && !element.isJsonNull()) {
            value = element.getAsString();
        }
        if (null == value) {
            value = defaultValue;
        }
        return value;
    }

    /**
     * Unlike getJsonString, a key present with a JSON null value is not skipped. It reaches
     * getAsInt, which throws instead of returning the default.
     */
    private static int getJsonInt(JsonObject jsonObject, String key, int defaultValue) {
        int value = defaultValue;
        JsonElement element = jsonObject.get(key);
        if (null != element) {
            value = element.getAsInt();
        }
        return value;
    }

    /**
     * As with getJsonInt, only an absent key yields the default. A present null or a non-primitive
     * value makes getAsBoolean throw.
     */
    private static boolean getJsonBoolean(JsonObject jsonObject, String key, boolean defaultValue) {
        boolean value = defaultValue;
        JsonElement element = jsonObject.get(key);
        if (null != element) {
            value = element.getAsBoolean();
        }
        return value;
    }

    /**
     * Returns null only when the key is absent. Any value that is not a JSON object, including
     * JSON null, makes getAsJsonObject throw IllegalStateException.
     */
    private static JsonObject getJsonObject(JsonObject jsonObject, String key) {
        JsonObject value = null;
        JsonElement element = jsonObject.get(key);
        if (null != element) {
            value = element.getAsJsonObject();
        }
        return value;
    }

    /**
     * Has a private constructor, so only the enclosing Stream constructor creates instances.
     * Stream then keeps an instance only if isValid passes.
     */
    public static class TritonValues {

        public final String stationId;
        public final String broadcasterId;
        public final String callSign;
        public final String tapId;
        public final String cmodDomain;
        private final String syncSize;

        private TritonValues(JsonObject json) {
            stationId = getJsonString(json, "station_id_key", null);
            // app ID is unused
            getJsonString(json, "app_id_key", "none");
            broadcasterId = getJsonString(json, "broadcaster_id_key", null);
            callSign = getJsonString(json, "call_sign_key", null);
            tapId = getJsonString(json, "tap_id", null);
            cmodDomain = getJsonString(json, "cmod_domain", null);
            getJsonBoolean(json, "ad_sync", false);
            syncSize = getJsonString(json, "sync_size", null);
        }

        /**
         * Checks only these three values. tapId, cmodDomain and syncSize may still be null on an
         * instance that passes.
         */
        public boolean isValid() {
            return null != stationId
                    && null != broadcasterId
                    && null != callSign;
        }

        /**
         * "both" turns on the banner and rectangle sizes together. A null or unrecognised syncSize
         * turns on neither.
         */
        public boolean isBannerSize() {
            return "banner".equals(syncSize)
                    || "both".equals(syncSize);
        }

        public boolean isRectangleSize() {
            return "rectangle".equals(syncSize)
                    || "both".equals(syncSize);
        }
    }
}
