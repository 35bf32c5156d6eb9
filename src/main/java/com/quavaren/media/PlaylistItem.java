package com.quavaren.media;

import java.util.Date;

/**
 * One entry of the play history: a song or an in-stream ad, with the time it played and the
 * stream it played on.
 */
public abstract class PlaylistItem {

	private final Date _playedAt;
	private final int _streamId;
	private final String _streamName;

	PlaylistItem(Date playedAt, int streamId, String streamName) {
		_playedAt = playedAt;
		_streamId = streamId;
		_streamName = streamName;
	}

	public Date getPlayedAt() {
		return _playedAt;
	}

	public int getStreamId() {
		return _streamId;
	}

	public String getStreamName() {
		return _streamName;
	}
}
