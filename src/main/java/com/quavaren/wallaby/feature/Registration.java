/*
 * Builds a registration feature whose settings carry reason text, one legal link, and optional
 * stream and podcast limit settings, each parsed into a nested LimitSettings. The podcast settings
 * are parsed after the stream settings so they can reuse the stream prompts when same_prompts is
 * set. Selecting the feature shows the loyalty fragment of the RegistrationClient obtained from
 * the FeatureSupportInterface. That needs a client and a non-EXTERNAL display type; otherwise it
 * logs an error. Container embedding returns an empty placeholder fragment, or null when there is
 * no client.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.wallaby.EmptyFeatureFragment;
import com.quavaren.wallaby.api.ApiType;

import java.util.List;

@SuppressLint("ParcelCreator")
public class Registration extends Feature {

    private final String _reasonText;
    private final String _legalButtonText;
    private final String _legalButtonLink;
    /**
     * The limit flags are read separately from the limit settings objects, so a flag can be true
     * while the matching LimitSettings is null.
     */
    private final boolean streamLimited;
    private final boolean podcastLimited;
    private final LimitSettings streamLimitSettings;
    private final LimitSettings podcastLimitSettings;

    public Registration(int id, String name, Feature.DisplayType displayType, String description, List<String> childIds, String image, int parentId, DetailDisplayType detailDisplayType, int sortOrder, JsonObject settings) {
        super(id, name, FeatureType.REGISTRATION, displayType, description, childIds, image, parentId, detailDisplayType, sortOrder, settings);

        ApiType.getForValue(getSettingInt("api_type"));
        _reasonText = getSettingString("reason_text");
        _legalButtonText = getSettingString("legal_name_1");
        _legalButtonLink = getSettingString("legal_url_1");

        streamLimited = getSettingBoolean("limit_stream");
        podcastLimited = getSettingBoolean("limit_podcast");

        // A null result from the lookup leaves streamLimitSettings null.
        JsonObject streamSettings = getSettingsObject("stream_settings", settings);
        streamLimitSettings = streamSettings != null ? new LimitSettings(streamSettings, null) : null ;

        JsonObject podcastSettings = getSettingsObject("podcast_settings", settings);
        // Must run after the stream settings are built, because they are passed in as the prompt
        // source. If stream_settings was absent, null is passed and the podcast settings read
        // their own prompts.
        podcastLimitSettings = podcastSettings != null ? new LimitSettings(podcastSettings, streamLimitSettings) : null ;
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface fsi) {
        RegistrationClient rc = fsi.getRegistrationClient();
        // Both conditions are required: a missing client or an EXTERNAL display type each lead to
        // the logged error with nothing shown.
        if (rc != null && _detailDisplayType != DetailDisplayType.EXTERNAL) {
            fsi.showFeatureFragment(this, rc.getLoyaltyFragment());
        } else {
            Log.e(Registration.class.getSimpleName(), "Registration Feature cannot be used with external detail display type or without a configured RegistrationClient.");
        }
    }

    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface fsi, boolean selectCurrent) {
        // Only the presence of the client is checked here, not the display type. The returned
        // fragment is a placeholder for this feature.
        if (fsi.getRegistrationClient() != null) {
            return EmptyFeatureFragment.newInstance(this);
        } else {
            Log.e(Registration.class.getSimpleName(), "Registration Feature cannot be used without a configured RegistrationClient.");
            // Callers receive null instead of a fragment when no RegistrationClient is configured.
            return null;
        }
    }

    public String getReasonText() {
        return _reasonText;
    }

    public String getLegalButtonText() {
        return _legalButtonText;
    }

    public String getLegalButtonLink() {
        return _legalButtonLink;
    }

    public boolean isStreamLimited() {
        return streamLimited;
    }

    public boolean isPodcastLimited() {
        return podcastLimited;
    }

    public LimitSettings getStreamLimitSettings() {
        return streamLimitSettings;
    }

    public LimitSettings getPodcastLimitSettings() {
        return podcastLimitSettings;
    }

    /**
     * Holds a maximum count and three prompt stages, first, middle and last. Each stage has a
     * message and button labels; the last stage has a "no" label where the other two have a skip
     * label.
     */
    public static class LimitSettings {
        private final int maxCount;
        private final String firstText;
        private final String firstSignUp;
        private final String firstSkip;
        private final String middleText;
        private final String middleSignUp;
        private final String middleSkip;
        private final String lastText;
        private final String lastSignUp;
        private final String lastNo;

        /**
         * streamLimitSettings is the source for copied prompts. The stream settings themselves are
         * built with null, so they always read their own prompt strings.
         */
        LimitSettings(JsonObject settingsObject, LimitSettings streamLimitSettings) {
            // Always read from this object's own settings, even when all the prompt strings are
            // copied from the stream settings.
            maxCount = getSettingInt("max_count", settingsObject);

            // Copying happens only when same_prompts is true and a stream instance exists. For
            // example, podcast settings with same_prompts true but no stream_settings fall through
            // to reading their own keys.
            if (getSettingBoolean("same_prompts", settingsObject) && streamLimitSettings != null) {
                firstText = streamLimitSettings.firstText;
                firstSignUp = streamLimitSettings.firstSignUp;
                firstSkip = streamLimitSettings.firstSkip;
                middleText = streamLimitSettings.middleText;
                middleSignUp = streamLimitSettings.middleSignUp;
                middleSkip = streamLimitSettings.middleSkip;
                lastText = streamLimitSettings.lastText;
                lastSignUp = streamLimitSettings.lastSignUp;
                lastNo = streamLimitSettings.lastNo;
            } else {
                firstText = getSettingString("first_text", settingsObject);
                firstSignUp = getSettingString("first_sign_up", settingsObject);
                firstSkip = getSettingString("first_skip", settingsObject);
                middleText = getSettingString("middle_text", settingsObject);
                middleSignUp = getSettingString("middle_sign_up", settingsObject);
                middleSkip = getSettingString("middle_skip", settingsObject);
                lastText = getSettingString("last_text", settingsObject);
                lastSignUp = getSettingString("last_sign_up", settingsObject);
                lastNo = getSettingString("last_no", settingsObject);
            }
        }

        public int getMaxCount() {
            return maxCount;
        }

        public String getFirstText() {
            return firstText;
        }

        public String getFirstSignUp() {
            return firstSignUp;
        }

        public String getFirstSkip() {
            return firstSkip;
        }

        public String getMiddleText() {
            return middleText;
        }

        public String getMiddleSignUp() {
            return middleSignUp;
        }

        public String getMiddleSkip() {
            return middleSkip;
        }

        public String getLastText() {
            return lastText;
        }

        public String getLastSignUp() {
            return lastSignUp;
        }

        public String getLastNo() {
            return lastNo;
        }
    }
}
