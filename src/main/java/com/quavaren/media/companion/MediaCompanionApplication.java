package com.quavaren.media.companion;

import android.content.Intent;

/**
 * Implemented by an application that has a {@link MediaCompanionService}; the playback service
 * binds it with this intent.
 */
public interface MediaCompanionApplication {
	Intent getMediaCompanionIntent();
}
