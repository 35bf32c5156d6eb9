package com.quavaren.media.companion;

import androidx.annotation.Nullable;

/**
 * A companion service that knows what is playing; a null listener stops the reports.
 */
public interface MetadataProvider {
	void setMetadataListener(@Nullable MetadataListener listener);
}
