/*
 * Holds one queue entry and turns it into the media session's own queue item type. It is
 * Parcelable so a list of entries can travel with a command. The private Parcel constructor must
 * read the five fields in the order writeToParcel writes them.
 */
package com.quavaren.media.service;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.annotation.Nullable;

/**
 * One on-demand item (podcast episode, track) of the queue sent with COMMAND_SET_QUEUE: its remote
 * media URI, the local copy to play instead when there is one, title, image and media id.
 */
public class QueueItem implements Parcelable {

	private final Uri _mediaUri;
	@Nullable
	private final String _fileUri;
	private final String _name;
	@Nullable
	private final String _imageUri;
	private final String _mediaId;

	public QueueItem(Uri mediaUri, @Nullable String fileUri, String name, @Nullable String imageUri, String mediaId) {
		_mediaUri = mediaUri;
		_fileUri = fileUri;
		_name = name;
		_imageUri = imageUri;
		_mediaId = mediaId;
	}

	private QueueItem(Parcel in) {
		// Java evaluates the arguments left to right, so the reads follow the write order: media
		// URI, file URI, name, image URI, media id.
		this(in.readParcelable(Uri.class.getClassLoader()), in.readString(), in.readString(), in.readString(), in.readString());
	}

	public Uri getMediaUri() {
		return _mediaUri;
	}

	@Nullable
	public String getFileUri() {
		return _fileUri;
	}

	public String getName() {
		return _name;
	}

	@Nullable
	public String getImageUri() {
		return _imageUri;
	}

	public String getMediaId() {
		return _mediaId;
	}

	/**
	 * The given id becomes the session queue item's id. The description carries only the remote
	 * media URI; the local file URI is left out.
	 */
	public MediaSessionCompat.QueueItem toMediaQueueItem(long id) {
		MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
		builder.setMediaId(_mediaId);
		builder.setTitle(_name);
		builder.setMediaUri(_mediaUri);
		// With no image, no icon URI is set, so Uri.parse is never called on null.
		if (_imageUri != null) {
			builder.setIconUri(Uri.parse(_imageUri));
		}
		return new MediaSessionCompat.QueueItem(builder.build(), id);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(_mediaUri, flags);
		dest.writeString(_fileUri);
		dest.writeString(_name);
		dest.writeString(_imageUri);
		dest.writeString(_mediaId);
	}

	public static final Creator<QueueItem> CREATOR = new Creator<QueueItem>() {
		@Override
		public QueueItem createFromParcel(Parcel in) {
			return new QueueItem(in);
		}

		@Override
		public QueueItem[] newArray(int size) {
			return new QueueItem[size];
		}
	};
}
