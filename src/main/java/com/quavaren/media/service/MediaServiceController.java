package com.quavaren.media.service;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.Nullable;

import com.tritondigital.player.TritonPlayer;

import java.util.ArrayList;

/**
 * Client side of {@link MediaService}: a controller on the service's session with the service's
 * own commands, and the builders for what the service plays (start intents, x-triton: URIs).
 */
public class MediaServiceController {

	private static final String TRITON_SCHEME = "x-triton";

	private final MediaControllerCompat _controller;
	private final TransportControls _transportControls;

	/**
	 * @throws RemoteException when the session cannot be reached
	 */
	public MediaServiceController(Context context, MediaSessionCompat.Token token) throws RemoteException {
		_controller = new MediaControllerCompat(context, token);
		_transportControls = new TransportControls(_controller.getTransportControls());
	}

	public MediaMetadataCompat getMetadata() {
		return _controller.getMetadata();
	}

	public PlaybackStateCompat getPlaybackState() {
		return _controller.getPlaybackState();
	}

	public void registerCallback(MediaControllerCompat.Callback callback) {
		_controller.registerCallback(callback);
	}

	public void unregisterCallback(MediaControllerCompat.Callback callback) {
		_controller.unregisterCallback(callback);
	}

	public TransportControls getTransportControls() {
		return _transportControls;
	}

	/**
	 * Replaces the service's queue; nothing plays until an item is skipped to.
	 */
	public void setQueue(ArrayList<QueueItem> queue, int currentIndex, String queueTitle) {
		Bundle extras = new Bundle(3);
		extras.putParcelableArrayList("queue", queue);
		extras.putInt("currentIndex", currentIndex);
		extras.putString("queueTitle", queueTitle);
		_controller.sendCommand("com.quavaren.media.service.COMMAND_SET_QUEUE", extras, null);
	}

	public void setQueueAutoAdvance(boolean autoAdvance) {
		_controller.sendCommand(autoAdvance ? "com.quavaren.media.service.COMMAND_QUEUE_AUTO_ADVANCE_ON"
				: "com.quavaren.media.service.COMMAND_QUEUE_AUTO_ADVANCE_OFF", null, null);
	}

	public void setPlaybackSpeed(float speed) {
		Bundle extras = new Bundle(1);
		extras.putFloat("playbackSpeed", speed);
		_controller.sendCommand("com.quavaren.media.service.COMMAND_PLAYBACK_SPEED", extras, null);
	}

	/**
	 * Stops playback and publishes an error state with this message.
	 */
	public void error(String message) {
		Bundle extras = new Bundle(1);
		extras.putString("message", message);
		_controller.sendCommand("com.quavaren.media.service.COMMAND_ERROR", extras, null);
	}

	/**
	 * x-triton://&lt;mount&gt;?broadcaster=..&amp;name=..[&amp;adid=..]: a Triton station as a URI the
	 * service can be started with.
	 */
	public static Uri createTritonUri(String mount, String broadcaster, String stationName, @Nullable String advertisingId) {
		Uri.Builder builder = new Uri.Builder().scheme(TRITON_SCHEME).authority(mount)
				.appendQueryParameter("broadcaster", broadcaster)
				.appendQueryParameter("name", stationName);
		if (advertisingId != null) {
			builder.appendQueryParameter("adid", advertisingId);
		}
		return builder.build();
	}

	/**
	 * The Triton player settings of an x-triton: URI; null when it is none or names no mount.
	 */
	@Nullable
	public static Bundle createTritonBundleFromUri(Uri uri) {
		String mount = tritonMountFromUri(uri);
		if (mount == null) {
			return null;
		}
		Bundle settings = new Bundle(4);
		settings.putString(TritonPlayer.SETTINGS_STATION_MOUNT, mount);
		settings.putString(TritonPlayer.SETTINGS_STATION_BROADCASTER, uri.getQueryParameter("broadcaster"));
		settings.putString(TritonPlayer.SETTINGS_STATION_NAME, uri.getQueryParameter("name"));
		settings.putString(TritonPlayer.SETTINGS_ADVERTISING_ID, uri.getQueryParameter("adid"));
		return settings;
	}

	@Nullable
	public static String tritonMountFromUri(Uri uri) {
		return TRITON_SCHEME.equals(uri.getScheme()) && uri.getAuthority() != null && !uri.getAuthority().isEmpty() ? uri.getAuthority() : null;
	}

	/**
	 * The transport controls of the service's session.
	 */
	public static class TransportControls {
		private final MediaControllerCompat.TransportControls _controls;

		TransportControls(MediaControllerCompat.TransportControls controls) {
			_controls = controls;
		}

		public void play() {
			_controls.play();
		}

		public void pause() {
			_controls.pause();
		}

		public void stop() {
			_controls.stop();
		}

		public void seekTo(long position) {
			_controls.seekTo(position);
		}

		public void skipToNext() {
			_controls.skipToNext();
		}

		public void skipToPrevious() {
			_controls.skipToPrevious();
		}

		public void skipToQueueItem(long id) {
			_controls.skipToQueueItem(id);
		}
	}

	/**
	 * Builds the start intent (ACTION_VIEW, the URI, the "com.quavaren.media.AUDIO_STREAM_INFO"
	 * bundle) that makes the service play a URI; keys left out take the service's defaults.
	 */
	public static class PlayCommandBuilder {
		private final Uri _uri;
		private final Bundle _info = new Bundle();

		public PlayCommandBuilder(Uri uri, String name) {
			_uri = uri;
			_info.putString("name", name);
		}

		/**
		 * 0 for a live stream, 1 for on-demand audio (pauses, has a position).
		 */
		public PlayCommandBuilder streamType(int type) {
			_info.putInt("type", type);
			return this;
		}

		/**
		 * The stream id the song history is kept under.
		 */
		public PlayCommandBuilder id(int id) {
			_info.putInt("id", id);
			return this;
		}

		public PlayCommandBuilder imageUrl(String imageUrl) {
			_info.putString("imageUrl", imageUrl);
			return this;
		}

		public PlayCommandBuilder subtitle(String subtitle) {
			_info.putString("subtitle", subtitle);
			return this;
		}

		public PlayCommandBuilder mediaId(String mediaId) {
			_info.putString("mediaId", mediaId);
			return this;
		}

		/**
		 * Read the stream's ICY metadata as "artist&lt;delimiter&gt;title" (or title first).
		 */
		public PlayCommandBuilder captureMetadata(String delimiter, boolean isArtistFirst) {
			_info.putBoolean("captureMetadata", true);
			_info.putString("metadataDelimiter", delimiter);
			_info.putBoolean("isArtistFirst", isArtistFirst);
			return this;
		}

		public PlayCommandBuilder loadAlbumArt(boolean loadAlbumArt) {
			_info.putBoolean("loadAlbumArt", loadAlbumArt);
			return this;
		}

		public PlayCommandBuilder tuneGenieUrl(String tuneGenieUrl) {
			_info.putString("tuneGenieUrl", tuneGenieUrl);
			return this;
		}

		public void execute(Context context) {
			Intent intent = new Intent(Intent.ACTION_VIEW, _uri, context, MediaService.class);
			intent.putExtra("com.quavaren.media.AUDIO_STREAM_INFO", _info);
			MediaService.safeStart(context, intent);
		}
	}
}
