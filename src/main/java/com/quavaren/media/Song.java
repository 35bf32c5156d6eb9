package com.quavaren.media;

import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import java.util.Date;
import java.util.Locale;
import java.util.Objects;

/**
 * A song heard on a stream. Two songs are equal when artist and title are, whatever the time,
 * album or art, so a song is found again in the history and the favourites.
 */
public class Song extends PlaylistItem {

	/**
	 * Metadata keys of our own, so a client can tell song metadata from the stream's generic
	 * metadata and get back what the notification does not show.
	 */
	private static final String METADATA_KEY_INFO_LINK = "com.quavaren.media.INFO_LINK";
	private static final String METADATA_KEY_STREAM_ID = "com.quavaren.media.STREAM_ID";
	private static final String METADATA_KEY_STREAM_NAME = "com.quavaren.media.STREAM_NAME";

	private final String _artistName;
	private final String _title;
	private final String _album;
	private String _imageLink;
	private String _infoLink;

	public Song(String artistName, String title, String album, String imageLink, int streamId, String streamName) {
		this(artistName, title, album, new Date(), imageLink, streamId, streamName, null);
	}

	/**
	 * A null artist or title is kept as "".
	 */
	public Song(String artistName, String title, String album, Date playedAt, String imageLink, int streamId,
				String streamName, @Nullable String infoLink) {
		super(playedAt, streamId, streamName);
		_artistName = artistName != null ? artistName : "";
		_title = title != null ? title : "";
		_album = album;
		_imageLink = imageLink;
		_infoLink = infoLink;
	}

	/**
	 * Splits stream metadata at the first delimiter, for example "Artist - Title" with " - ";
	 * without the delimiter the whole text is the title.
	 */
	public static Song createFromMetadata(String meta, int streamId, String streamName, String delimiter, boolean isArtistFirst) {
		int index = meta.indexOf(delimiter);
		if (index < 0) {
			return new Song("", meta.trim(), null, null, streamId, streamName);
		}
		String first = meta.substring(0, index).trim();
		String second = meta.substring(index + delimiter.length()).trim();
		return isArtistFirst ? new Song(first, second, null, null, streamId, streamName)
				: new Song(second, first, null, null, streamId, streamName);
	}

	/**
	 * The song that {@link #toMediaMetadata()} published, or null for metadata that is not a song.
	 */
	@Nullable
	public static Song fromMediaMetadata(@Nullable MediaMetadataCompat metadata) {
		if (metadata == null || !metadata.containsKey(METADATA_KEY_STREAM_NAME)) {
			return null;
		}
		return new Song(metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST),
				metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE),
				metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM),
				new Date(),
				metadata.getString(MediaMetadataCompat.METADATA_KEY_ART_URI),
				(int) metadata.getLong(METADATA_KEY_STREAM_ID),
				metadata.getString(METADATA_KEY_STREAM_NAME),
				metadata.getString(METADATA_KEY_INFO_LINK));
	}

	public MediaMetadataCompat toMediaMetadata() {
		MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
		builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, _title);
		builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, _title);
		builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, _artistName);
		builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, _artistName);
		builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, _album);
		if (!TextUtils.isEmpty(_imageLink)) {
			builder.putString(MediaMetadataCompat.METADATA_KEY_ART_URI, _imageLink);
		}
		builder.putString(METADATA_KEY_INFO_LINK, _infoLink);
		builder.putLong(METADATA_KEY_STREAM_ID, getStreamId());
		builder.putString(METADATA_KEY_STREAM_NAME, getStreamName());
		return builder.build();
	}

	/**
	 * The format gets the artist and the title, in that order; when one of them is empty the
	 * other is returned alone.
	 */
	public String getByLine(Locale locale, String format) {
		if (_artistName.isEmpty()) {
			return _title;
		}
		if (_title.isEmpty()) {
			return _artistName;
		}
		return String.format(locale, format, _artistName, _title);
	}

	public String getArtistName() {
		return _artistName;
	}

	public String getTitle() {
		return _title;
	}

	public String getAlbum() {
		return _album;
	}

	public String getImageLink() {
		return _imageLink;
	}

	public void setImageLink(String imageLink) {
		_imageLink = imageLink;
	}

	public String getInfoLink() {
		return _infoLink;
	}

	public void setInfoLink(String infoLink) {
		_infoLink = infoLink;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof Song)) return false;
		Song song = (Song) o;
		return _artistName.equals(song._artistName) && _title.equals(song._title);
	}

	@Override
	public int hashCode() {
		return Objects.hash(_artistName, _title);
	}

	@Override
	public String toString() {
		return _artistName + " - " + _title;
	}
}
