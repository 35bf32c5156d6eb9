package com.quavaren.media.companion;

import java.util.Map;

/**
 * Takes now-playing text ("artist - title") from a {@link MetadataProvider}, as from a stream's
 * metadata.
 */
public interface MetadataListener {
	void onMetadataReceived(String meta, Map<String, String> icecastMap);
}
