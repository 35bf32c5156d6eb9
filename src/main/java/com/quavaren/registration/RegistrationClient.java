package com.quavaren.registration;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.quavaren.wallaby.data.PlayLimitPrompt;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.Registration;

/**
 * Base of the registration (loyalty) back-ends. It counts plays against the Registration
 * feature's stream and podcast limits while the user is not logged in, and fills the login state
 * into links.
 */
public abstract class RegistrationClient {

    protected final FragmentActivity activity;
    protected final RegistrationFeatureProvider provider;
    protected final Registration feature;
    private final SharedPreferences _playCounts;

    protected RegistrationClient(FragmentActivity activity, RegistrationFeatureProvider provider, Registration feature) {
        this.activity = activity;
        this.provider = provider;
        this.feature = feature;
        _playCounts = activity.getSharedPreferences("RegistrationPlays", Context.MODE_PRIVATE);
    }

    public abstract boolean isLoggedIn();

    public abstract Fragment getLoyaltyFragment();

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * Cancels what is loading and forgets the member.
     */
    public abstract void endSession();

    /**
     * Replaces the "[loggedin]" placeholder of a link with 1 or 0, like the config's other link
     * placeholders.
     */
    public String processWebLink(String url) {
        return url == null ? null : url.replace("[loggedin]", isLoggedIn() ? "1" : "0");
    }

    /**
     * Counts a play and returns the prompt to show, or null to play without one: the first
     * prompt on the first play, the middle prompt on the last free play (max_count), and beyond
     * that the last prompt, which refuses the play (not counted).
     */
    public PlayLimitPrompt checkAndIncrementPlay(boolean isPodcast) {
        boolean isLimited = isPodcast ? feature.isPodcastLimited() : feature.isStreamLimited();
        Registration.LimitSettings limits = isPodcast ? feature.getPodcastLimitSettings() : feature.getStreamLimitSettings();
        if (!isLimited || limits == null || isLoggedIn()) {
            return null;
        }

        String key = isPodcast ? "PodcastPlays" : "StreamPlays";
        int plays = _playCounts.getInt(key, 0) + 1;
        if (plays > limits.getMaxCount()) {
            return new PlayLimitPrompt(limits.getLastText(), limits.getLastSignUp(), limits.getLastNo(), false);
        }
        _playCounts.edit().putInt(key, plays).apply();
        if (plays == 1) {
            return new PlayLimitPrompt(limits.getFirstText(), limits.getFirstSignUp(), limits.getFirstSkip(), true);
        } else if (plays == limits.getMaxCount()) {
            return new PlayLimitPrompt(limits.getMiddleText(), limits.getMiddleSignUp(), limits.getMiddleSkip(), true);
        }
        return null;
    }

    /**
     * Shows the registration feature (the sign-up and loyalty screen).
     */
    public void showFeature(Context context, FeatureSupportInterface fsi) {
        feature.onSelected(context, fsi);
    }

    /**
     * After a login or logout the play counts start again.
     */
    protected void onUserLevelChanged() {
        _playCounts.edit().clear().apply();
    }
}
