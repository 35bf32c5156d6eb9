/*
 * Keeps a media-style notification in step with the service's media session and ties the service's
 * foreground state to that notification. startNotification reads the current metadata and playback
 * state from a MediaServiceController. When a full notification can be built, it registers a
 * controller callback and registers this object as the receiver for the notification button
 * broadcasts. Otherwise it posts a title-only placeholder so the service can still enter the
 * foreground. The callback rebuilds the notification on each change and enters or leaves the
 * foreground depending on whether playback is active. Artwork comes from a resource id, a shared
 * image cache, or an asynchronous Picasso load that posts the notification again. stopNotification
 * undoes all of this, and every posting uses notification id 2.
 */
package com.quavaren.media.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.media.app.NotificationCompat.MediaStyle;

import com.quavaren.exomediaservice.R;
import com.quavaren.volley.QuavaRenVolley;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * Manages updating the notification associated with {@link MediaService}
 */
@SuppressWarnings("WeakerAccess")
class MediaNotificationManager extends BroadcastReceiver {
    private static final String TAG = MediaNotificationManager.class.getSimpleName();

    private final MediaService _mediaService;
    private final Picasso _picasso;
    /**
     * Used both for each builder and for the channel that createChannel creates on API 26 and
     * above.
     */
    private final String _channelId;
    private MediaSessionCompat.Token _sessionToken;
    private NotificationManagerCompat _notificationManager;
    /**
     * Created, and replaced when the session token changes, only in updateSessionToken. onReceive
     * sends button presses through _transportControls, which comes from this controller.
     */
    private MediaServiceController _mediaController;
    private MediaServiceController.TransportControls _transportControls;
    private PlaybackStateCompat _playbackState;
    private MediaMetadataCompat _mediaMetadata;
    /**
     * True once startForeground has been called. On the placeholder path this happens without
     * registering the callback or the receiver.
     */
    private boolean _started = false;
    /**
     * Set by stopNotification, so the next startNotification call does nothing except clear the
     * flag.
     */
    private boolean _didStop = false;
    /**
     * Marks a foreground entered with the placeholder notification, which lets a later
     * startNotification try again for the full notification.
     */
    private boolean _forcedForeground = false;

    /**
     * The three broadcasts share request code 112 but have different actions, so they are distinct
     * PendingIntents. FLAG_CANCEL_CURRENT replaces any earlier ones with the same action.
     */
    private PendingIntent _pauseIntent;
    private PendingIntent _playIntent;
    private PendingIntent _stopIntent;
    private int _notificationColor;
    private int _smallIconResource;

    /**
     * Holds the pending art download. The field keeps the target strongly reachable while Picasso
     * holds it only weakly, and it lets a new build or a stop cancel the download.
     */
    private Target _picassoTarget;

    private final MediaControllerCompat.Callback _mediaControllerCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onSessionDestroyed() {
            // Reconnects to whatever token the service now reports, moving the callback over if
            // the notification has started.
            updateSessionToken();
        }

        @Override
        public void onPlaybackStateChanged(@Nullable PlaybackStateCompat state) {
            _playbackState = state;
            // A null state counts as STATE_NONE, which is not playing.
            int playbackState = _playbackState == null ? PlaybackStateCompat.STATE_NONE : state.getState();
            // Buffering and connecting count as playing so that the service stays in the
            // foreground during start-up and rebuffering.
            boolean playing = playbackState == PlaybackStateCompat.STATE_PLAYING ||
                    playbackState == PlaybackStateCompat.STATE_BUFFERING ||
                    playbackState == PlaybackStateCompat.STATE_CONNECTING;

            if (!playing) {
                Log.d(TAG, "STOP FOREGROUND ***************************");
                // Passing false leaves the notification shown while the service leaves the
                // foreground. The notification posted below with notify then replaces it.
                _mediaService.stopForeground(false);
            }

            // Returns null until both metadata and playback state are known; in that case nothing
            // is posted.
            Notification notification = createNotification();
            if (notification != null) {
                if (playing) {
                    Log.d(TAG, "START FOREGROUND ***************************");
                    _mediaService.startForeground(2, notification);
                } else {
                    _notificationManager.notify(2, notification);
                }
            }
        }

        @Override
        public void onMetadataChanged(@Nullable MediaMetadataCompat metadata) {
            // A metadata change only posts the notification again and leaves the foreground state
            // alone.
            _mediaMetadata = metadata;
            Notification notification = createNotification();
            if (notification != null) {
                _notificationManager.notify(2, notification);
            }
        }
    };

    public MediaNotificationManager(MediaService service, Picasso picasso) {
        _mediaService = service;
        _picasso = picasso;
        _channelId = service.getString(R.string.mediaplayer_notification_channel_id);

        // Must run before any use of _mediaController. _started is still false here, so no
        // callback is registered yet.
        updateSessionToken();

        _notificationColor = Color.DKGRAY;
        _notificationManager = NotificationManagerCompat.from(service);

        String pkg = service.getPackageName();
        _pauseIntent = PendingIntent.getBroadcast(service, 112,
                new Intent("com.quavaren.media.service.NOTIFICATION_PAUSE").setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        _playIntent = PendingIntent.getBroadcast(service, 112,
                new Intent("com.quavaren.media.service.NOTIFICATION_PLAY").setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        _stopIntent = PendingIntent.getBroadcast(service, 112,
                new Intent("com.quavaren.media.service.NOTIFICATION_STOP").setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);

        _smallIconResource = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                ? R.drawable.ic_notification_playing : R.drawable.ic_launcher;
        // Clears notifications left over from an earlier run before anything is posted.
        _notificationManager.cancelAll(); // cancel any leftover notifications
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // Unknown actions and a missing action are ignored.
        if (action == null) {
            return;
        }
        switch (action) {
            case "com.quavaren.media.service.NOTIFICATION_PAUSE":
                _transportControls.pause();
                break;
            case "com.quavaren.media.service.NOTIFICATION_PLAY":
                _transportControls.play();
                break;
            case "com.quavaren.media.service.NOTIFICATION_STOP":
                _transportControls.stop();
                break;
            case "com.quavaren.media.service.NOTIFICATION_CLOSE":
                // Close both stops playback and tears down the notification, the receiver and the
                // foreground state.
                _transportControls.stop();
                stopNotification();
                break;
            case "com.quavaren.media.service.NOTIFICATION_NEXT":
                _transportControls.skipToNext();
                break;
            case "com.quavaren.media.service.NOTIFICATION_PREVIOUS":
                _transportControls.skipToPrevious();
                break;
        }
    }

    /**
     * Runs only when not started, or when the last start used the placeholder, and not straight
     * after a stop.
     */
    public void startNotification() {
        if (!_started || _forcedForeground) {
            if (!_didStop) {
                // Reads the values directly because the callback is not registered yet and would
                // miss earlier changes.
                _mediaMetadata = _mediaController.getMetadata();
                _playbackState = _mediaController.getPlaybackState();

                Notification notification = createNotification();
                if (notification != null) {
                    // The callback and the receiver are registered only on this path. Because
                    // _started and _forcedForeground then block another pass, they are registered
                    // once per start.
                    _mediaController.registerCallback(_mediaControllerCallback);
                    IntentFilter filter = new IntentFilter();
                    filter.addAction("com.quavaren.media.service.NOTIFICATION_PAUSE");
                    filter.addAction("com.quavaren.media.service.NOTIFICATION_PLAY");
                    filter.addAction("com.quavaren.media.service.NOTIFICATION_STOP");
                    filter.addAction("com.quavaren.media.service.NOTIFICATION_CLOSE");
                    filter.addAction("com.quavaren.media.service.NOTIFICATION_NEXT");
                    filter.addAction("com.quavaren.media.service.NOTIFICATION_PREVIOUS");

                    _mediaService.registerReceiver(this, filter);
                    Log.d(TAG, "START FOREGROUND ***************************");

                    _mediaService.startForeground(2, notification);
                    _started = true;
                    _forcedForeground = false;
                } else {
                    // Foreground is entered without the receiver or the callback, so button
                    // presses and state changes are not handled until a later startNotification
                    // succeeds.
                    notification = createForegroundNotification();
                    Log.d(TAG, "START FOREGROUND NOT PLAYING *************");
                    _mediaService.startForeground(2, notification);
                    _started = true;
                    _forcedForeground = true;
                }
            }
        }
        // Always cleared, so a stop suppresses exactly one following start.
        _didStop = false;
    }

    public void stopNotification() {
        Log.d(TAG, "stopNotification started = " + _started);
        if (_started) {
            _started = false;
            _didStop = true;
            _mediaController.unregisterCallback(_mediaControllerCallback);
            // Cancelling comes first. If unregisterReceiver then throws because the placeholder
            // path never registered the receiver, the exception is swallowed after the cancel has
            // already run.
            try {
                _notificationManager.cancel(2);
                _mediaService.unregisterReceiver(this);
            } catch (IllegalArgumentException ex) {
                // ignore if the receiver wasn't registered
            }
            // Passing true also removes the foreground notification.
            _mediaService.stopForeground(true);
            // A pending art download would post the removed notification again.
            if (_picassoTarget != null) {
                _picasso.cancelRequest(_picassoTarget);
                _picassoTarget = null;
            }
        }
    }

    /**
     * Uses the app's own launch intent. When the package has none it returns null, and the
     * notification then has no tap action.
     */
    private PendingIntent createContentIntent() {
        Intent openUI = _mediaService.getPackageManager().
                getLaunchIntentForPackage(_mediaService.getPackageName());
        if (openUI != null) {
            openUI.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            return PendingIntent.getActivity(
                    _mediaService.getApplicationContext(), 112, openUI, PendingIntent.FLAG_CANCEL_CURRENT);
        }
        return null;
    }

    /**
     * Builds a notification with only the app label as its title and no actions. It needs neither
     * metadata nor playback state, which is why startNotification falls back to it.
     */
    private Notification createForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel must exist before posting on API 26 and above. Creating it again with
            // the same id on every build does not reset the user's settings.
            createChannel();
        }

        String appTitle = _mediaService.getPackageManager()
                .getApplicationLabel(_mediaService.getApplicationInfo()).toString();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(_mediaService, _channelId);

        MediaStyle style = new MediaStyle();
        style.setMediaSession(_sessionToken);
        builder.setStyle(style);
        builder.setColor(_notificationColor);
        builder.setSmallIcon(_smallIconResource);
        builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        builder.setUsesChronometer(false);
        builder.setShowWhen(false);
        builder.setContentIntent(createContentIntent());
        builder.setContentTitle(appTitle);

        return builder.build();
    }

    private Notification createNotification() {
        // A null result tells every caller to skip posting.
        if (_mediaMetadata == null || _playbackState == null) {
            return null;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel();
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(_mediaService, _channelId);

        addPlayPauseStopAction(builder);

        MediaDescriptionCompat description = _mediaMetadata.getDescription();

        Bitmap art = null;
        String artUrl = null;
        // Cancels any earlier download first, so slow art for a previous track cannot land on this
        // notification.
        if (_picassoTarget != null) {
            _picasso.cancelRequest(_picassoTarget);
            _picassoTarget = null;
        }

        // Picks the artwork. For an "android.resource" URI the last path segment is parsed as a
        // resource id, such as "…/2131165184". A name segment such as "…/drawable/cover" throws
        // NumberFormatException and falls back to the launcher icon. Any other URI is looked up in
        // the shared image cache. On a hit, artUrl is cleared. On a miss, the launcher icon is
        // shown for now and artUrl is kept for an asynchronous load.
        if (description.getIconUri() != null) {
            Uri uri = description.getIconUri();
            if ("android.resource".equals(uri.getScheme()) && uri.getLastPathSegment() != null) {
                try {
                    int resId = Integer.parseInt(uri.getLastPathSegment());
                    art = BitmapFactory.decodeResource(_mediaService.getResources(), resId);
                } catch (NumberFormatException e) {
                    Log.w(TAG, "NumberFormatException with Android resource URI: " + uri.toString(), e);
                }
            } else {
                artUrl = uri.toString();
                art = QuavaRenVolley.getSharedImageCache()
                        .getBitmap(QuavaRenVolley.getCacheKey(artUrl, 0, 0, ImageView.ScaleType.CENTER_INSIDE));
            }
            if (art == null) {
                art = BitmapFactory.decodeResource(_mediaService.getResources(), R.drawable.ic_launcher);
            } else {
                artUrl = null;
            }
        } else {
            art = BitmapFactory.decodeResource(_mediaService.getResources(), R.drawable.ic_launcher);
        }

        MediaStyle style = new MediaStyle();
        style.setMediaSession(_sessionToken);
        // Index 0 is the single play, pause or stop action added above, so that action shows in
        // the compact view.
        style.setShowActionsInCompactView(0);
        builder.setStyle(style);
        builder.setColor(_notificationColor);
        builder.setSmallIcon(_smallIconResource);
        builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        builder.setUsesChronometer(false);
        builder.setShowWhen(false);
        builder.setContentIntent(createContentIntent());
        builder.setContentTitle(description.getTitle());
        builder.setContentText(description.getSubtitle());
        builder.setLargeIcon(art);

        // Must run after the builder is filled in. If the manager has not started, this call also
        // takes the service out of the foreground.
        setNotificationPlaybackState(builder);
        if (artUrl != null) {
            // The builder is passed along so the download can post this same notification again
            // with the loaded bitmap.
            loadImageUrl(artUrl, builder);
        }

        return builder.build();
    }

    private void addPlayPauseStopAction(NotificationCompat.Builder builder) {
        String label;
        int icon;
        PendingIntent intent;
        // Only playing and buffering offer pause or stop. Every other state, including connecting,
        // offers play.
        if (_playbackState.getState() == PlaybackStateCompat.STATE_PLAYING
                || _playbackState.getState() == PlaybackStateCompat.STATE_BUFFERING) {

            // Pause is offered only when the ACTION_PAUSE bit is set in the session's actions
            // bitmask.
            if ((_playbackState.getActions() & PlaybackStateCompat.ACTION_PAUSE) != 0) {
                label = _mediaService.getString(R.string.mediaplayer_notification_label_pause);
                icon = R.drawable.ic_mediaservice_action_pause;
                intent = _pauseIntent;
            } else {
                // Can't pause, offer stop instead
                label = _mediaService.getString(R.string.mediaplayer_notification_label_stop);
                icon = R.drawable.ic_mediaservice_action_stop;
                intent = _stopIntent;
            }
        } else {
            label = _mediaService.getString(R.string.mediaplayer_notification_label_play);
            icon = R.drawable.ic_mediaservice_action_play;
            intent = _playIntent;
        }

        builder.addAction(icon, label, intent);
    }

    private void setNotificationPlaybackState(NotificationCompat.Builder builder) {
        // When not started, the state is not applied; the service leaves the foreground and its
        // notification is removed.
        if (_playbackState == null || !_started) {
            Log.d(TAG, "STOP FOREGROUND ***************************");
            _mediaService.stopForeground(true);
            return;
        }
        boolean playing = _playbackState.getState() == PlaybackStateCompat.STATE_PLAYING
                || _playbackState.getState() == PlaybackStateCompat.STATE_BUFFERING;
        // Only a playing or buffering notification is ongoing, so a paused one can be swiped away.
        builder.setOngoing(playing);
    }

    private void loadImageUrl(final String imageUrl, final NotificationCompat.Builder builder) {
        if (_picassoTarget != null) {
            _picasso.cancelRequest(_picassoTarget);
        }

        // Both callbacks clear the field, so a finished load is never cancelled later.
        _picassoTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                _picassoTarget = null;
                if (bitmap != null &&  _mediaMetadata != null && _mediaMetadata.getDescription() != null
                        && _mediaMetadata.getDescription().getIconUri() != null) {
                    String metadataUrl = _mediaMetadata.getDescription().getIconUri().toString();
                    // Posts only if the current metadata still points at the requested URL, so art
                    // that arrives after a track change is dropped.
                    if (imageUrl.equals(metadataUrl)) {
                        builder.setLargeIcon(bitmap);
                        _notificationManager.notify(2, builder.build());
                    }
                }
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                _picassoTarget = null;
                Log.w(TAG, "Error loading image bitmap for " + imageUrl);
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                // don't care
            }
        };

        _picasso.load(imageUrl)
                .into(_picassoTarget);
    }

    private void updateSessionToken() {
        // A token equal to the current one changes nothing. A new token moves the callback to the
        // new controller only if the manager has started.
        MediaSessionCompat.Token freshToken = _mediaService.getMediaToken();
        if (_sessionToken == null || !_sessionToken.equals(freshToken)) {
            if (_mediaController != null) {
                _mediaController.unregisterCallback(_mediaControllerCallback);
            }
            _sessionToken = freshToken;
            try {
                _mediaController = new MediaServiceController(_mediaService, freshToken);
                _transportControls = _mediaController.getTransportControls();
                if (_started) {
                    _mediaController.registerCallback(_mediaControllerCallback);
                }
            } catch (RemoteException e) {
                Log.e(TAG, "Exception getting media controller: " + e.getMessage(), e);
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createChannel() {
        NotificationManager nm = (NotificationManager) _mediaService.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            // Low importance keeps the notification silent. The badge is hidden, and the full
            // content shows on the lock screen.
            NotificationChannel channel = new NotificationChannel(_channelId,
                    _mediaService.getString(R.string.mediaplayer_notification_channel_name),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(_mediaService.getString(R.string.mediaplayer_notification_channel_description));
            channel.setShowBadge(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(channel);
        }
    }
}
