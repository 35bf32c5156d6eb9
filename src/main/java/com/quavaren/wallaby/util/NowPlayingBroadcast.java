/*
 * Packs a player screen's feature, fragment class name and arguments, playing and stopped texts
 * and image URL into one intent under ACTION_NOW_PLAYING, which receivers unpack by the EXTRA_
 * keys declared here.
 */
package com.quavaren.wallaby.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quavaren.wallaby.feature.Feature;

/**
 * Tells the app's now-playing panel what a player screen plays, and how to open that screen again.
 */
public class NowPlayingBroadcast {

    /**
     * Receivers must register for this action with LocalBroadcastManager, not with the system.
     */
    public static final String ACTION_NOW_PLAYING = "com.quavaren.wallaby.ACTION_NOW_PLAYING";
    public static final String EXTRA_FEATURE = "com.quavaren.wallaby.feature";
    public static final String EXTRA_FRAGMENT_CLASS = "com.quavaren.wallaby.FRAGMENT_CLASS";
    public static final String EXTRA_FRAGMENT_ARGUMENTS = "com.quavaren.wallaby.FRAGMENT_ARGUMENTS";
    public static final String EXTRA_PLAYING_TEXT = "com.quavaren.wallaby.PLAYING_TEXT";
    public static final String EXTRA_STOPPED_TEXT = "com.quavaren.wallaby.STOPPED_TEXT";
    public static final String EXTRA_IMAGE_URL = "com.quavaren.wallaby.IMAGE_URL";

    /**
     * Sent as a local broadcast; nothing is sent without a context (a fragment that is detached).
     */
    public static void sendNowPlayingBroadcast(Context context, Feature feature, String fragmentClassName, Bundle fragmentArguments,
                                               String playingText, String stoppedText, String imageUrl) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(ACTION_NOW_PLAYING);
        // Intent has no putExtra for a plain Object, so Feature must be Parcelable or Serializable
        // for this call to compile.
        intent.putExtra(EXTRA_FEATURE, feature);
        intent.putExtra(EXTRA_FRAGMENT_CLASS, fragmentClassName);
        intent.putExtra(EXTRA_FRAGMENT_ARGUMENTS, fragmentArguments);
        // Both texts are sent together; which one is shown is left to the receiver.
        intent.putExtra(EXTRA_PLAYING_TEXT, playingText);
        intent.putExtra(EXTRA_STOPPED_TEXT, stoppedText);
        intent.putExtra(EXTRA_IMAGE_URL, imageUrl);
        // Delivered asynchronously, and only to receivers in this process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
