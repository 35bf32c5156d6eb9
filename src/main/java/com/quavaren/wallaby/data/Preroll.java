package com.quavaren.wallaby.data;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.feature.Feature;
import com.talvetix.util.EnumConverter;
import com.talvetix.util.ReverseEnumMap;

/**
 * The ad a stream plays before it starts, from the stream's "preroll" object: "type" (see
 * PrerollType), "link" (the VAST feed, video, XAPP or DFP ad tag link), for a video with a
 * button "button_link", "button_text" and "button_external", the flags "wifi_only" (only on a
 * fast unmetered connection) and "audio_only" (may also play where no screen is, e.g. Android
 * Auto), and for an Instreamatic ad its "instreamatic" object.
 */
public class Preroll {

    public enum PrerollType implements EnumConverter<PrerollType, Integer> {
        /**
         * Audio or video ad from a VAST feed.
         */
        VAST(1),
        VIDEO(2),
        VIDEO_WITH_LINK(3),
        XAPP(4),
        DFP_VIDEO(5),
        TRITON_INTERSTITIAL(6),
        INSTREAMATIC(7);

        private static final ReverseEnumMap<PrerollType, Integer> REVERSEMAP = new ReverseEnumMap<>(PrerollType.class);

        public static PrerollType getForValue(int value) {
            return REVERSEMAP.get(value);
        }

        private final int _value;

        PrerollType(int value) {
            _value = value;
        }

        @Override
        public Integer convert() {
            return _value;
        }
    }

    private final PrerollType _type;
    private final String _link;
    private final String _buttonLink;
    private final String _buttonText;
    private final boolean _isButtonExternal;
    private final boolean _isWifiOnly;
    private final boolean _isAudioOnly;
    private final InstreamaticSettings _instreamaticSettings;

    public Preroll(JsonObject json) {
        _type = PrerollType.getForValue(Feature.getSettingInt("type", json));
        _link = Feature.getSettingString("link", json);
        _buttonLink = Feature.getSettingString("button_link", json);
        _buttonText = Feature.getSettingString("button_text", json);
        _isButtonExternal = Feature.getSettingBoolean("button_external", json);
        _isWifiOnly = Feature.getSettingBoolean("wifi_only", json);
        _isAudioOnly = Feature.getSettingBoolean("audio_only", json);
        JsonObject instreamatic = Feature.getSettingsObject("instreamatic", json);
        _instreamaticSettings = instreamatic != null ? new InstreamaticSettings(instreamatic) : null;
    }

    /**
     * A known type, with a link where the type plays one and a button link for a video with a
     * button.
     */
    public boolean isValid() {
        if (_type == null) {
            return false;
        }
        switch (_type) {
            case TRITON_INTERSTITIAL:
            case INSTREAMATIC:
                return true;
            case VIDEO_WITH_LINK:
                return _link != null && _buttonLink != null;
            default:
                return _link != null;
        }
    }

    public PrerollType getType() {
        return _type;
    }

    public String getLink() {
        return _link;
    }

    public String getButtonLink() {
        return _buttonLink;
    }

    public String getButtonText() {
        return _buttonText;
    }

    /**
     * Whether the button link opens outside the app.
     */
    public boolean isButtonExternal() {
        return _isButtonExternal;
    }

    public boolean isWifiOnly() {
        return _isWifiOnly;
    }

    public boolean isAudioOnly() {
        return _isAudioOnly;
    }

    public boolean isInstreamatic() {
        return _type == PrerollType.INSTREAMATIC;
    }

    public InstreamaticSettings getInstreamaticSettings() {
        return _instreamaticSettings;
    }
}
