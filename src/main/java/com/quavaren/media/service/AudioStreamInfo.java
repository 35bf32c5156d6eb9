/*
 * Holds the fixed settings for one audio stream: the URI to play, display and metadata options,
 * the nielsen values, the tuneGenieUrl, the starting playback speed and an optional preRoll. One
 * constructor reads an optional Bundle and falls back to a default for each missing key. Another
 * builds the values from a QueueItem. A private constructor takes every field and backs
 * withNoPreRoll, which copies the object without its preRoll. Equality and hashing use initialUrl
 * only, so two instances that start from the same URL count as the same stream whatever their
 * other fields hold.
 */
package com.quavaren.media.service;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/* package */ class AudioStreamInfo {

    public final String initialUrl;
    /**
     * Unlike the public fields this one is not final, but it is assigned only in the constructors.
     * It can differ from initialUrl when a queue item has a local file.
     */
    private Uri _uri;

    /**
     * Null when there is no bundle, when the key is missing, and for queue items without a local
     * file. For a queue item with a local file it holds the media URI.
     */
    public final String remoteUrl;
    public final int id;
    public final String name;
    public final String defaultImageUrl;
    public final int type;
    public final String metadataDelimiter;
    public final boolean isArtistFirstInMetadata;
    public final boolean shouldCaptureMetadata;
    public final boolean shouldLoadAlbumArt;
    public final String nielsenAppInfo;
    public final String nielsenChannel;
    public final JSONObject nielsenMetadata;
    public final String tuneGenieUrl;
    public final String mediaId;
    public final String subtitle;
    public final float initialPlaybackSpeed;
    /**
     * The only field that withNoPreRoll clears.
     */
    public final String preRoll;

    /**
     * uri must be non-null because toString is called on it at once. Bundle.getString with a
     * default also returns the default when the key is present but holds null, so name here is
     * never null.
     */
    AudioStreamInfo(Uri uri, Bundle bundle) {
        _uri = uri;
        initialUrl = uri.toString();
        // The null-bundle defaults match the missing-key defaults below, with one exception:
        // nielsenChannel stays null here, while the bundle path falls back to name.
        if (bundle == null) {
            id = 0;
            name = "";
            type = 0;
            metadataDelimiter = " - ";
            isArtistFirstInMetadata = true;
            nielsenChannel = null;
            nielsenAppInfo = null;
            tuneGenieUrl = null;
            defaultImageUrl = null;
            remoteUrl = null;
            mediaId = null;
            subtitle = null;
            preRoll = null;
            shouldLoadAlbumArt = false;
            shouldCaptureMetadata = false;
            nielsenMetadata = null;
            initialPlaybackSpeed = 1.0f;
        } else {
            remoteUrl = bundle.getString("remoteUrl");
            id = bundle.getInt("id", 0);
            name = bundle.getString("name", "");
            defaultImageUrl = bundle.getString("imageUrl");
            type = bundle.getInt("type", 0);
            metadataDelimiter = bundle.getString("metadataDelimiter", " - ");
            isArtistFirstInMetadata = bundle.getBoolean("isArtistFirst", true);
            // Without a default, getBoolean yields false for a missing key.
            shouldCaptureMetadata = bundle.getBoolean("captureMetadata");
            shouldLoadAlbumArt = bundle.getBoolean("loadAlbumArt");
            tuneGenieUrl = bundle.getString("tuneGenieUrl");

            // nielsenAppInfo survives only when both strings are present and the metadata parses
            // as a JSON object. For example, appInfo "a" with metadata "x" throws JSONException,
            // so both fields end up null.
            String appInfo = bundle.getString("nielsenAppInfo");
            String metadata = bundle.getString("nielsenMetadata");
            JSONObject jsonMetadata = null;
            if (appInfo != null && metadata != null) {
                try {
                    jsonMetadata = new JSONObject(metadata);
                } catch (JSONException e) {
                    appInfo = null;
                }
            } else {
                appInfo = null;
            }
            nielsenAppInfo = appInfo;
            nielsenMetadata = jsonMetadata;

            // With no "nielsenChannel" key and name "Jazz", nielsenChannel becomes "Jazz".
            String channel = bundle.getString("nielsenChannel");
            if (channel == null) {
                channel = name;
            }
            nielsenChannel = channel;

            mediaId = bundle.getString("mediaId");
            subtitle = bundle.getString("subtitle");
            preRoll = bundle.getString("preRoll");

            initialPlaybackSpeed = bundle.getFloat("playbackSpeed", 1.0f);
        }
    }

    /**
     * When the item has a non-empty file URI, playback uses that local file. initialUrl and
     * remoteUrl both still hold the media URI, so equality follows the media URI either way. The
     * type is fixed at 1, and a null playbackSpeed becomes 1.0f before unboxing.
     */
    AudioStreamInfo(QueueItem queueItem, String channelName, Float playbackSpeed) {
        String fileUri = queueItem.getFileUri();
        if (!TextUtils.isEmpty(fileUri)) {
            _uri = Uri.parse(fileUri);
            initialUrl = queueItem.getMediaUri().toString();
            remoteUrl = initialUrl;
        } else {
            _uri = queueItem.getMediaUri();
            initialUrl = _uri.toString();
            remoteUrl = null;
        }
        id = 0;
        name = queueItem.getName();
        defaultImageUrl = queueItem.getImageUri();
        type = 1;
        metadataDelimiter = " - ";
        isArtistFirstInMetadata = true;
        mediaId = queueItem.getMediaId();
        subtitle = channelName;

        nielsenChannel = null;
        nielsenAppInfo = null;
        tuneGenieUrl = null;
        preRoll = null;
        shouldLoadAlbumArt = false;
        shouldCaptureMetadata = false;
        nielsenMetadata = null;
        initialPlaybackSpeed = playbackSpeed == null ? 1.0f : playbackSpeed;
    }

    /**
     * Applies the same name fallback for a null nielsenChannel that the bundle constructor uses.
     */
    private AudioStreamInfo(Uri uri,
                            String remoteUrl,
                            String initialUrl,
                            int id,
                            String name,
                            String imageUrl,
                            int type,
                            String metadataDelimiter,
                            boolean isArtistFirst,
                            boolean captureMetadata,
                            boolean loadAlbumArt,
                            String tuneGenieUrl,
                            String nielsenAppInfo,
                            JSONObject nielsenMetadata,
                            String nielsenChannel,
                            String mediaId,
                            String subtitle,
                            float playbackSpeed,
                            String preRoll) {
        this._uri = uri;
        this.remoteUrl = remoteUrl;
        this.initialUrl = initialUrl;
        this.id = id;
        this.name = name;
        this.defaultImageUrl = imageUrl;
        this.type = type;
        this.metadataDelimiter = metadataDelimiter;
        this.isArtistFirstInMetadata = isArtistFirst;
        this.shouldCaptureMetadata = captureMetadata;
        this.shouldLoadAlbumArt = loadAlbumArt;
        this.tuneGenieUrl = tuneGenieUrl;
        this.nielsenAppInfo = nielsenAppInfo;
        this.nielsenMetadata = nielsenMetadata;
        this.nielsenChannel = nielsenChannel != null ? nielsenChannel : name;
        this.mediaId = mediaId;
        this.subtitle = subtitle;
        this.initialPlaybackSpeed = playbackSpeed;
        this.preRoll = preRoll;
    }

    public Uri getUri() {
        return _uri;
    }

    boolean isTriton() {
        // The literal is the receiver of equals, so a URI without a scheme gives false instead of
        // throwing.
        return "x-triton".equals(_uri.getScheme());
    }

    /**
     * Returns the same instance when preRoll is already null. Otherwise it returns a copy that
     * differs only by a null preRoll, and the copy still equals the original because initialUrl is
     * shared.
     */
    AudioStreamInfo withNoPreRoll() {
        if (preRoll == null) {
            return this;
        } else {
            return new AudioStreamInfo(
                    _uri,
                    remoteUrl,
                    initialUrl,
                    id,
                    name,
                    defaultImageUrl,
                    type,
                    metadataDelimiter,
                    isArtistFirstInMetadata,
                    shouldCaptureMetadata,
                    shouldLoadAlbumArt,
                    tuneGenieUrl,
                    nielsenAppInfo,
                    nielsenMetadata,
                    nielsenChannel,
                    mediaId,
                    subtitle,
                    initialPlaybackSpeed,
                    null);
        }
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact class comparison means an instance of a subclass never equals an instance of
        // this class.
        if (o == null || getClass() != o.getClass()) return false;

        AudioStreamInfo that = (AudioStreamInfo) o;

        return initialUrl.equals(that.initialUrl);
    }

    @Override
    public int hashCode() {
        // Hashes the same single field that equals compares, so equal objects hash alike.
        return initialUrl.hashCode();
    }
}
