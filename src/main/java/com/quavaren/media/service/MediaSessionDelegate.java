package com.quavaren.media.service;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.session.PlaybackStateCompat;

/**
 * Lets the app answer the session requests that need its content (media ids, searches, "play
 * anything") and add its own actions; set on {@link MediaService} through its binder.
 */
public abstract class MediaSessionDelegate {

	/**
	 * Actions added to the ones the service supports itself.
	 */
	public abstract long getSupportedActions();

	public abstract void onPrepareAnything();

	public abstract void onPrepareFromMediaId(String mediaId, Bundle extras);

	public abstract void onPrepareFromSearch(String query, Bundle extras);

	public abstract void onPrepareFromUri(Uri uri, Bundle extras);

	public abstract boolean onPlayAnything();

	public abstract boolean onPlayFromMediaId(String mediaId, Bundle extras);

	public abstract boolean onPlayFromSearch(String query, Bundle extras);

	/**
	 * @return true when the delegate plays the URI; false lets the service play it.
	 */
	public abstract boolean onPlayFromUri(Uri uri, Bundle extras);

	public void addCustomActions(PlaybackStateCompat.Builder builder) {
	}

	public void onCustomAction(String action, Bundle extras) {
	}
}
