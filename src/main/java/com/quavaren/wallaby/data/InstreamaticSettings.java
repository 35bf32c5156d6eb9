package com.quavaren.wallaby.data;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.feature.Feature;

import java.util.Objects;

/**
 * The Instreamatic voice ad account of a preroll or a podcast ("instreamatic" object): "site_id"
 * and "player_id" (numbers as text), "region" (an Adman Region name) and "ad_type" (a Type name),
 * and for a podcast "limit", how often its ad plays (0 every start, -1 once, else at most every so
 * many minutes). Equal accounts let InstreamaticUtil keep its loaded ad.
 */
public class InstreamaticSettings {

    public final String siteId;
    public final String playerId;
    public final String region;
    public final String adType;
    public final int limit;

    public InstreamaticSettings(JsonObject json) {
        siteId = Feature.getSettingString("site_id", json);
        playerId = Feature.getSettingString("player_id", json);
        region = Feature.getSettingString("region", json);
        adType = Feature.getSettingString("ad_type", json);
        limit = Feature.getSettingInt("limit", json);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof InstreamaticSettings)) {
            return false;
        }
        InstreamaticSettings other = (InstreamaticSettings) o;
        return Objects.equals(siteId, other.siteId) && Objects.equals(playerId, other.playerId)
                && Objects.equals(region, other.region) && Objects.equals(adType, other.adType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(siteId, playerId, region, adType);
    }
}
