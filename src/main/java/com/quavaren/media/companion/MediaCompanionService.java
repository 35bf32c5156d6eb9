package com.quavaren.media.companion;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.quavaren.media.service.MediaService;

/**
 * A service of the host app that the playback service binds while it lives, told when it is bound
 * and when the playback service goes away. It may also be a {@link MetadataProvider}.
 */
public abstract class MediaCompanionService extends Service {

	private final MediaCompanionBinder _binder = new MediaCompanionBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return _binder;
	}

	public abstract void onBoundToMediaService(MediaService mediaService);

	public abstract void onMediaServiceDestroyed(MediaService mediaService);

	public class MediaCompanionBinder extends Binder {
		public MediaCompanionService getCompanionService() {
			return MediaCompanionService.this;
		}
	}
}
