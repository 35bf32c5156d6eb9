/*
 * Wraps an Adman ad player so a caller can ask for an ad at any time and hear back through
 * InstreamaticListener whether it played. setSettings must come first: it builds the Adman request
 * from the settings, binds the voice module and, when allowed and the context is an Activity, the
 * view module, then registers this object as listener and preloads. onAdmanEvent records the last
 * event type and the adLoaded flag. playAd either acts on that result at once or sets
 * playWhenLoaded so the next load event plays it. After a completion, a NONE result, a failure or
 * a permanent loss of audio focus, a new preload starts so the next playAd has a result ready.
 */
package com.quavaren.wallaby.util;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import com.instreamatic.adman.Adman;
import com.instreamatic.adman.AdmanRequest;
import com.instreamatic.adman.Region;
import com.instreamatic.adman.Type;
import com.instreamatic.adman.event.AdmanEvent;
import com.instreamatic.adman.view.core.BaseAdmanView;
import com.instreamatic.adman.view.generic.DefaultAdmanView;
import com.instreamatic.adman.voice.AdmanVoice;
import com.quavaren.wallaby.data.InstreamaticSettings;

import java.util.Locale;

public class InstreamaticUtil implements AdmanEvent.Listener, AudioManager.OnAudioFocusChangeListener {
    private static final String TAG = InstreamaticUtil.class.getSimpleName();

    private final Context context;
    private final boolean canShowView;
    private final InstreamaticListener listener;

    private Adman adman;
    private DefaultAdmanView admanView;
    private AdmanVoice admanVoice;
    /**
     * Type of the most recent Adman event, read by playAd to choose between starting the ad,
     * reporting a NONE success and reporting failure.
     */
    private AdmanEvent.Type lastEvent;
    /**
     * Set when playAd runs before any load result exists; onAdmanEvent clears it and calls playAd
     * again once adLoaded turns true.
     */
    private boolean playWhenLoaded;
    /**
     * True once a preload has produced a result (READY, NONE or FAILED); false after STARTED,
     * after playAd consumes the result, and after teardown.
     */
    private boolean adLoaded;

    private InstreamaticSettings settings;

    public interface InstreamaticListener {
        void onInstreamaticComplete(boolean wasSuccessful);
    }

    public InstreamaticUtil(final Context context, boolean canShowView, InstreamaticListener listener) {
        Log.d(TAG, "created canShowView = " + canShowView);
        this.context = context;
        this.canShowView = canShowView;
        this.listener = listener;
    }

    @Override
    public void onAdmanEvent(AdmanEvent admanEvent) {
        Log.d(TAG, "onAdmanEvent: " + admanEvent.getType().name());
        lastEvent = admanEvent.getType();

        // FAILED and NONE also count as loaded, so a waiting playAd still runs and reports an
        // outcome instead of staying pending until a later READY.
        switch (admanEvent.getType()){
            case FAILED:
            case READY:
            case NONE:
                adLoaded = true;
                break;
            case STARTED:
                adLoaded = false;
                break;
            case COMPLETED:
                // Success is reported here rather than in playAd, then the next ad is preloaded.
                if (listener != null) listener.onInstreamaticComplete(true);
                adman.preload();
                break;
        }

        // Example: playAd called before preload finishes sets playWhenLoaded; the READY event then
        // sets adLoaded, so this block clears the flag and calls playAd, which starts the ad.
        if (playWhenLoaded && adLoaded) {
            playWhenLoaded = false;
            playAd();
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        String sfocus = "";

        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                sfocus = "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK";
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                sfocus = "AUDIOFOCUS_LOSS_TRANSIENT";
                break;
            // Only a permanent loss stops the ad: it is skipped, the player reset and a fresh
            // preload started; transient losses and gains are only logged.
            case AudioManager.AUDIOFOCUS_LOSS:
                sfocus = "AUDIOFOCUS_LOSS";
                adman.skip();
                adman.reset();
                adman.preload();
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                sfocus = "AUDIOFOCUS_GAIN";
                break;
        }

        Log.d(TAG, "onAudioFocusChange: " + sfocus + " ("+focusChange+")");
    }

    /**
     * Clearing settings means a later setSettings with the same values rebuilds the player instead
     * of being ignored as a match.
     */
    public void onDestroy(){
        Log.d(TAG, "onDestroy");
        if (adman != null){
            adman.skip();
            adman.reset();
            adman.unbindModule(admanVoice);
            if (admanView != null){
                admanView.close();
                adman.unbindModule(admanView);
                admanView = null;
            }
            adman = null;
            admanVoice = null;
        }
        adLoaded = false;
        settings = null;
    }

    public void playAd() {
        // With no player (no setSettings yet, settings that failed to parse, or after onDestroy)
        // the listener hears of failure right away.
        if (adman == null) {
            Log.d(TAG, "playAd adman = null");
            if (listener != null) listener.onInstreamaticComplete(false);
        } else {
            Log.d(TAG, "playAd loaded = " + adLoaded);
            if (adLoaded) {
                adLoaded = false;           //only want to play ad once
                // A NONE result still reports success, as there was nothing to play; FAILED, or any
                // other last event, reports failure. Both preload again right away.
                switch (lastEvent){
                    case NONE:
                        adman.sendCanShow();
                        if (listener != null) listener.onInstreamaticComplete(true);
                        adman.preload();
                        break;
                    case FAILED:
                    default:
                        if (listener != null) listener.onInstreamaticComplete(false);
                        adman.preload();
                        break;
                    // READY starts playback; success is reported later, by the COMPLETED event.
                    case READY:
                        adman.sendCanShow();
                        adman.start();
                        break;
                }
            } else  playWhenLoaded = true;
        }
    }

    /**
     * Equal settings are ignored so repeated calls keep an already preloaded ad; any other value
     * tears down the current player and builds and preloads a new one.
     */
    public void setSettings(InstreamaticSettings newSettings){
        if (settings != null && settings.equals(newSettings)){
            Log.d(TAG, "setSettings matched existing settings");
        } else {
            Log.d(TAG, "setSettings new settings: " + newSettings);

            settings = newSettings;

            if (adman != null){
                adLoaded = false;
                adman.skip();
                adman.reset();
                adman.unbindModule(admanVoice);
                if (admanView != null){
                    admanView.close();
                    adman.unbindModule(admanView);
                }
                adman = null;
            }

            try {
                AdmanRequest.Builder builder = new AdmanRequest.Builder();
                // invalid ids throw NumberFormatException, caught below
                builder.setSiteId(Integer.valueOf(settings.siteId != null ? settings.siteId : "bad site id"));
                builder.setPlayerId(Integer.valueOf(settings.playerId != null ? settings.playerId : "bad player id"));
                // Region and type must name enum constants, otherwise valueOf throws
                // IllegalArgumentException; adType is upper-cased first, so "voice" becomes VOICE.
                builder.setRegion(Region.valueOf(settings.region != null ? settings.region : "GLOBAL"));
                builder.setType(Type.valueOf(settings.adType != null ? settings.adType.toUpperCase(Locale.US) : "VOICE"));

                AdmanRequest request = builder.build();

                adman = new Adman(context, request);

                // The voice and view modules are kept across rebuilds and simply rebound to the
                // new player; only onDestroy drops them.
                if (admanVoice == null){
                    admanVoice = new AdmanVoice(context);
                }
                adman.bindModule(admanVoice);

                // The view needs an Activity, so with canShowView false or a plain Context the ad
                // plays without a view.
                if (canShowView && context instanceof Activity) {
                    if (admanView == null) {
                        admanView = new DefaultAdmanView((Activity) context);
                    }
                    adman.bindModule(admanView);
                }

                adman.addListener(this);
                adman.preload();

            } catch (IllegalArgumentException e) {
                // NumberFormatException is an IllegalArgumentException, so bad ids end here too;
                // adman stays null, and since settings was already stored, calling again with the
                // same values is ignored.
                Log.w(TAG, "Error created adman", e);
            }
        }
    }
}
