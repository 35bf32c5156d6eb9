package com.quavaren.media;

import android.os.Bundle;

import java.util.Date;

/**
 * An ad cue point of a Triton stream, kept whole so the ad views can load it.
 */
public class TritonAd extends PlaylistItem {

	private final Bundle _cuePoint;

	public TritonAd(Bundle cuePoint, String streamName, int streamId) {
		super(new Date(), streamId, streamName);
		_cuePoint = cuePoint;
	}

	public Bundle getCuePoint() {
		return _cuePoint;
	}
}
