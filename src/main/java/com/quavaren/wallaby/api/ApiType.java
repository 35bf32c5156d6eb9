/*
 * Maps the numeric type codes used in configuration to API kinds and builds the matching API
 * object. getForValue resolves a code through a reverse map and falls back to UNKNOWN.
 * instantiateApi picks the concrete class for a JSON settings object, while getApiOfType returns a
 * configured instance from the app configuration or, for JACAPUSH, a new one.
 */
package com.quavaren.wallaby.api;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.PushManagerInterface;
import com.quavaren.wallaby.PushProvider;
import com.quavaren.wallaby.data.AppConfig;
import com.talvetix.util.EnumConverter;
import com.talvetix.util.ReverseEnumMap;

/**
 * All known Api types.
 */
public enum ApiType implements EnumConverter<ApiType, Integer> {

    //
    // Add entries only to the end of this enum.
    // DO NOT USE ORDINALS!
    //

    UNKNOWN(0),
    FACEBOOK(1),
    TWITTER(2),
    LOCALYTICS(3),
    GOOGLE_ANALYTICS(5),
    TRITON_LOYALTY(10),
    GOOGLE_CAST(11),
    GIGYA(12),
    JACAPUSH(15),
    APTIVADA(16),
    ;

    private static ReverseEnumMap<ApiType, Integer> REVERSEMAP = new ReverseEnumMap<>(ApiType.class);
    /**
     * Codes with no constant, such as 4 or 6, give UNKNOWN rather than null.
     */
    public static ApiType getForValue(int value) {
        ApiType type = REVERSEMAP.get(value);
        return ((type != null) ? type : UNKNOWN);
    }

    /**
     * Stable code stored in configuration; because the sequence has gaps, it cannot be derived
     * from ordinal().
     */
    private final int _value;

    ApiType(int value) {
        _value = value;
    }

    public int getValue() {
        return _value;
    }

    @Override
    public Integer convert() {
        return _value;
    }

    public static Api getApiOfType(ApiType type, AppConfig appConfig, PushManagerInterface pushInterface) {
        if (type == ApiType.JACAPUSH) {
            // Jacapush is only available when it is the active push provider
            if (pushInterface != null && pushInterface.getPushMessagingProvider() == PushProvider.JACAPUSH) {
                return new Jacapush();
            }
            return null;
        } else {
            return (appConfig != null ? appConfig.getApiOfType(type) : null);
        }
    }

    static Api instantiateApi(ApiType type, JsonObject data) {
        if (type != null) {
            switch (type) {
                case FACEBOOK:
                    return new Facebook(data);
                case TWITTER:
                    return new Twitter(data);
                case LOCALYTICS:
                    return new Localytics(data);
                case GOOGLE_ANALYTICS:
                    return new GoogleAnalytics(data);
                case TRITON_LOYALTY:
                    return new TritonLoyalty(data);
                case GOOGLE_CAST:
                    return new GoogleCast(data);
                case GIGYA:
                    return new Gigya(data);
                case JACAPUSH:
                    return new Jacapush(data);
                case APTIVADA:
                    return new Aptivada(data);
                case UNKNOWN:
                default:
                    break;
            }
        }
        // UNKNOWN, null and any unlisted constant keep their type and raw settings in an
        // UnknownApi rather than giving null.
        return new UnknownApi(type, data);
    }
}
