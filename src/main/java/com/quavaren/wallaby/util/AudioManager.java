package com.quavaren.wallaby.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.quavaren.media.DfpAd;
import com.quavaren.media.Song;
import com.quavaren.media.service.MediaService;
import com.quavaren.media.service.MediaServiceController;
import com.quavaren.media.service.MediaSessionDelegate;
import com.quavaren.media.service.QueueItem;
import com.quavaren.wallaby.DownloadManager;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.data.SoundCloudTrack;
import com.quavaren.wallaby.data.Stream;
import com.quavaren.wallaby.feature.AudioPlayer;
import com.quavaren.wallaby.feature.AudioRssFeed;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.SoundCloud;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * The screens' client of the playback service: binds {@link MediaService} while its owner is
 * started (or, for a service, while it lives), follows the session's state, song and ads through
 * the on* hooks, and starts what the screens play. Everything runs on the main thread.
 */
public class AudioManager implements DefaultLifecycleObserver {

    private static final String TAG = AudioManager.class.getSimpleName();

    /**
     * The prefixes of the media ids this client plays under; getMediaSource() is read from them.
     */
    private static final String MEDIA_ID_STREAM = "wallaby.stream.";
    private static final String MEDIA_ID_PODCAST = "wallaby.podcast.";
    private static final String MEDIA_ID_EPISODE = "wallaby.episode.";
    private static final String MEDIA_ID_SOUNDCLOUD = "wallaby.soundcloud.";
    private static final String MEDIA_ID_FILE = "wallaby.file";

    private final Context _context;
    private final boolean _connectWhenStarted;
    private final List<Runnable> _pendingCommands = new ArrayList<>();
    private boolean _isBound;
    @Nullable
    private MediaService.LocalBinder _binder;
    @Nullable
    private MediaServiceController _controller;
    @Nullable
    private MediaSessionDelegate _mediaSessionDelegate;
    @Nullable
    private PlaybackStateCompat _state;
    @Nullable
    private String _mediaId;
    @Nullable
    private Song _song;
    private int _lastState = -1;
    @Nullable
    private String _lastStateUrl;
    @Nullable
    private String _lastMediaId;
    @Nullable
    private String _lastMediaIdUrl;
    @Nullable
    private String _advertisingId;
    private Set<String> _activeDownloads = Collections.emptySet();

    private final ServiceConnection _connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            _binder = (MediaService.LocalBinder) service;
            if (_mediaSessionDelegate != null) {
                _binder.setMediaSessionDelegate(_mediaSessionDelegate);
            }
            try {
                _controller = new MediaServiceController(_context, _binder.getMediaToken());
            } catch (RemoteException e) {
                Log.e(TAG, "No controller for the media session: " + e.getMessage(), e);
                return;
            }
            _controller.registerCallback(_callback);
            _state = _controller.getPlaybackState();
            MediaMetadataCompat metadata = _controller.getMetadata();
            _mediaId = metadata != null ? metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) : null;
            _song = Song.fromMediaMetadata(metadata);
            _lastMediaId = _mediaId;
            _lastMediaIdUrl = getStreamUrl();
            onConnected();
            dispatchState();
            for (Runnable command : _pendingCommands) {
                command.run();
            }
            _pendingCommands.clear();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            release();
        }
    };

    private final MediaControllerCompat.Callback _callback = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            _state = state;
            dispatchState();
            dispatchMediaId();
            if (state != null) {
                for (PlaybackStateCompat.CustomAction action : state.getCustomActions()) {
                    Bundle extras = action.getExtras();
                    if ("com.quavaren.media.service.TRITON_AD".equals(action.getAction())) {
                        onTritonAd(extras.getBundle("com.quavaren.media.service.TRITON_CUE_POINT"));
                    } else if ("com.quavaren.media.service.DFP_AD".equals(action.getAction())) {
                        onDfpAd(DfpAd.fromBundle(extras.getBundle("com.quavaren.media.service.DFP_AD")));
                    }
                }
            }
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            _mediaId = metadata != null ? metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) : null;
            dispatchMediaId();
            Song song = Song.fromMediaMetadata(metadata);
            if (!Objects.equals(song, _song)) {
                _song = song;
                onNewSong(song);
            }
        }

        @Override
        public void onSessionDestroyed() {
            disconnect();
        }
    };

    public AudioManager(Context context, LifecycleOwner owner) {
        this(context, owner, true);
    }

    /**
     * @param connectWhenStarted true to be connected while the owner is started (a screen), false
     *                           from the owner's creation to its destruction (a service)
     */
    public AudioManager(Context context, LifecycleOwner owner, boolean connectWhenStarted) {
        _context = context.getApplicationContext();
        _connectWhenStarted = connectWhenStarted;
        owner.getLifecycle().addObserver(this);
    }

    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        if (!_connectWhenStarted) {
            connect();
        }
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        if (_connectWhenStarted) {
            connect();
        }
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        if (_connectWhenStarted) {
            disconnect();
        }
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        disconnect();
        owner.getLifecycle().removeObserver(this);
    }

    protected void onConnected() {
    }

    /**
     * @param state a PlaybackStateCompat state; told when it or the playing URL changes
     */
    protected void onPlaybackStateChanged(int state) {
    }

    protected void onMediaIdChanged(String mediaId) {
    }

    /**
     * @param song null when the stream's song is no longer known
     */
    protected void onNewSong(Song song) {
    }

    protected void onDfpAd(DfpAd dfpAd) {
    }

    protected void onTritonAd(Bundle cuePoint) {
    }

    public boolean isConnected() {
        return _controller != null;
    }

    @Nullable
    public MediaSessionCompat.Token getMediaSessionToken() {
        return _binder != null ? _binder.getMediaToken() : null;
    }

    /**
     * Installed on the service while connected.
     */
    public void setMediaSessionDelegate(@Nullable MediaSessionDelegate mediaSessionDelegate) {
        _mediaSessionDelegate = mediaSessionDelegate;
        if (_binder != null) {
            _binder.setMediaSessionDelegate(mediaSessionDelegate);
        }
    }

    /**
     * Goes into the x-triton: URIs of Triton streams, for their ads.
     */
    public void setAdvertisingId(@Nullable String advertisingId) {
        _advertisingId = advertisingId;
    }

    /**
     * The file names of downloads in progress, whose episodes play from the network.
     */
    public void setActiveDownloads(Set<String> activeDownloads) {
        _activeDownloads = activeDownloads;
    }

    /**
     * The URL the service plays or last played (an episode's remote URL even when its download
     * plays), or null.
     */
    @Nullable
    public String getStreamUrl() {
        Bundle extras = _state != null ? _state.getExtras() : null;
        return extras != null ? extras.getString("originalUri") : null;
    }

    /**
     * What plays: 1 a stream, 2 a podcast episode, 3 a SoundCloud track, 4 a file or pre-roll,
     * 0 nothing of these.
     */
    public int getMediaSource() {
        if (_mediaId == null) {
            return 0;
        } else if (_mediaId.startsWith(MEDIA_ID_STREAM)) {
            return 1;
        } else if (_mediaId.startsWith(MEDIA_ID_EPISODE)) {
            return 2;
        } else if (_mediaId.startsWith(MEDIA_ID_SOUNDCLOUD)) {
            return 3;
        } else if (_mediaId.startsWith(MEDIA_ID_FILE)) {
            return 4;
        }
        return 0;
    }

    @Nullable
    public Song getSong() {
        return _song;
    }

    public boolean isPlaying() {
        return getState() == PlaybackStateCompat.STATE_PLAYING || isBuffering();
    }

    public boolean isBuffering() {
        int state = getState();
        return state == PlaybackStateCompat.STATE_BUFFERING || state == PlaybackStateCompat.STATE_CONNECTING
                || state == PlaybackStateCompat.STATE_FAST_FORWARDING || state == PlaybackStateCompat.STATE_REWINDING;
    }

    public boolean isPaused() {
        return getState() == PlaybackStateCompat.STATE_PAUSED;
    }

    /**
     * Whether the service has something that play() would start again.
     */
    public boolean isPlayable() {
        return getStreamUrl() != null;
    }

    /**
     * The position now, counted on from the last state while playing; negative for live streams.
     */
    public long getPosition() {
        if (_state == null) {
            return 0;
        }
        long position = _state.getPosition();
        if (_state.getState() == PlaybackStateCompat.STATE_PLAYING && position >= 0) {
            position += (long) ((SystemClock.elapsedRealtime() - _state.getLastPositionUpdateTime()) * _state.getPlaybackSpeed());
        }
        return position;
    }

    /**
     * In milliseconds; 0 or less when not known.
     */
    public long getDuration() {
        MediaMetadataCompat metadata = _controller != null ? _controller.getMetadata() : null;
        return metadata != null ? metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION) : 0;
    }

    public boolean isMatchingStream(Stream stream, @Nullable String url) {
        if (url == null) {
            return false;
        }
        if (stream.isTritonStream()) {
            return stream.getTritonValues().stationId.equals(MediaServiceController.tritonMountFromUri(Uri.parse(url)));
        }
        return url.equals(stream.getUrl()) || url.equals(stream.getUrlLowBandwidth())
                || url.equals(stream.getAacUrl()) || url.equals(stream.getAacUrlLowBandwidth());
    }

    /**
     * Plays a live stream with its metadata, art and song history settings. The high-quality URL
     * is taken for HIGH, or for DEFAULT on a fast unmetered network; AAC before MP3, then any URL
     * the stream has. Triton streams play by their station values.
     */
    public void playStream(AudioPlayer feature, Stream stream, boolean fastUnmetered, AudioPlayer.StreamQuality quality) {
        Uri uri;
        if (stream.isTritonStream()) {
            Stream.TritonValues triton = stream.getTritonValues();
            uri = MediaServiceController.createTritonUri(triton.stationId, triton.broadcasterId, triton.callSign, _advertisingId);
        } else {
            boolean high = quality == AudioPlayer.StreamQuality.HIGH || (quality != AudioPlayer.StreamQuality.LOW && fastUnmetered);
            String[] urls = high ? new String[]{stream.getAacUrl(), stream.getUrl(), stream.getAacUrlLowBandwidth(), stream.getUrlLowBandwidth()}
                    : new String[]{stream.getAacUrlLowBandwidth(), stream.getUrlLowBandwidth(), stream.getAacUrl(), stream.getUrl()};
            uri = null;
            for (String url : urls) {
                if (!TextUtils.isEmpty(url)) {
                    uri = Uri.parse(url);
                    break;
                }
            }
            if (uri == null) {
                Log.w(TAG, "Stream without a URL: " + stream.getName());
                return;
            }
        }
        // The delimiter is set like " - " in the metadata and "-" in the config.
        String delimiter = stream.getMetadataDelimiter().trim();
        new MediaServiceController.PlayCommandBuilder(uri, stream.getName())
                .streamType(0)
                .id(stream.getId())
                .imageUrl(stream.getImageLink())
                .mediaId(mediaIdForStream(feature, stream))
                .captureMetadata(delimiter.isEmpty() ? " - " : " " + delimiter + " ", stream.isArtistFirst())
                .loadAlbumArt(stream.isHasAlbumArt())
                .tuneGenieUrl(stream.getTuneGenieLink())
                .execute(_context);
    }

    /**
     * Plays an audio pre-roll before the stream; it stops (state STOPPED) at its end.
     */
    public void playPreroll(AudioPlayer feature, Stream stream, String url, String title, String imageUrl) {
        new MediaServiceController.PlayCommandBuilder(Uri.parse(url), title)
                .streamType(0)
                .imageUrl(imageUrl)
                .subtitle(stream.getName())
                .mediaId(MEDIA_ID_FILE)
                .execute(_context);
    }

    /**
     * Plays a local or remote audio file, pausable.
     */
    public void playFile(Uri uri, String name, @Nullable String imageUrl) {
        new MediaServiceController.PlayCommandBuilder(uri, name)
                .streamType(1)
                .imageUrl(imageUrl)
                .mediaId(MEDIA_ID_FILE)
                .execute(_context);
    }

    /**
     * Plays the episode with the feed's other episodes queued; a finished download plays instead
     * of the remote file.
     */
    public void playPodcast(AudioRssFeed feed, FeedItem episode, List<FeedItem> episodes) {
        DownloadManager downloadManager = DownloadManager.getInstance(_context);
        ArrayList<QueueItem> queue = new ArrayList<>(episodes.size());
        for (FeedItem item : episodes) {
            DownloadManager.Download download = downloadManager.getDownload(item);
            String fileUri = download != null && !_activeDownloads.contains(download.fileName) ? Uri.fromFile(new File(download.filePath)).toString() : null;
            String imageUri = TextUtils.isEmpty(item.getImageLink()) ? feed.getDefaultImage() : item.getImageLink();
            queue.add(new QueueItem(Uri.parse(item.getMediaLink()), fileUri, item.getTitle(), imageUri, mediaIdForPodcast(feed, item)));
        }
        playQueue(queue, episodes.indexOf(episode), feed.getName());
    }

    /**
     * Plays the track with the playlist's other tracks queued.
     */
    public void playSoundCloud(SoundCloud feature, SoundCloudTrack track, ArrayAdapter<SoundCloudTrack> playlist) {
        ArrayList<QueueItem> queue = new ArrayList<>(playlist.getCount());
        for (int i = 0; i < playlist.getCount(); i++) {
            SoundCloudTrack item = playlist.getItem(i);
            queue.add(new QueueItem(Uri.parse(item.getStreamUrl(feature.getClientId())), null, item.getTitle(), null,
                    MEDIA_ID_SOUNDCLOUD + feature.getId() + "." + item.getId()));
        }
        playQueue(queue, playlist.getPosition(track), feature.getName());
    }

    /**
     * Resumes or restarts what the service last played.
     */
    public void play() {
        send(() -> _controller.getTransportControls().play());
    }

    /**
     * Stops a stream; on-demand audio pauses.
     */
    public void stop() {
        send(() -> _controller.getTransportControls().stop());
    }

    public void seekTo(long position) {
        send(() -> _controller.getTransportControls().seekTo(position));
    }

    public void setPlaybackSpeed(float speed) {
        send(() -> _controller.setPlaybackSpeed(speed));
    }

    /**
     * Whether the next queued item plays when one ends.
     */
    public void setAutoPlay(boolean autoPlay) {
        send(() -> _controller.setQueueAutoAdvance(autoPlay));
    }

    /**
     * Stops playback with an error state carrying this message (shown by media clients).
     */
    public void error(String message) {
        send(() -> _controller.error(message));
    }

    public static String mediaIdForStream(AudioPlayer feature, Stream stream) {
        return MEDIA_ID_STREAM + feature.getId() + "." + stream.getId();
    }

    public static String mediaIdForPodcast(Feature podcast) {
        return MEDIA_ID_PODCAST + podcast.getId();
    }

    public static String mediaIdForPodcast(Feature podcast, FeedItem episode) {
        return MEDIA_ID_EPISODE + podcast.getId() + "." + episode.getMediaLink();
    }

    /**
     * The feature id in a podcast or episode media id; -1 for any other id.
     */
    public static int podcastIdFromMediaId(String mediaId) {
        String rest;
        if (mediaId.startsWith(MEDIA_ID_PODCAST)) {
            rest = mediaId.substring(MEDIA_ID_PODCAST.length());
        } else if (mediaId.startsWith(MEDIA_ID_EPISODE)) {
            rest = mediaId.substring(MEDIA_ID_EPISODE.length());
        } else {
            return -1;
        }
        int end = rest.indexOf('.');
        try {
            return Integer.parseInt(end < 0 ? rest : rest.substring(0, end));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    @Nullable
    public static FeedItem findItemFromMediaId(String mediaId, List<FeedItem> items) {
        int end = mediaId.indexOf('.', MEDIA_ID_EPISODE.length());
        if (!mediaId.startsWith(MEDIA_ID_EPISODE) || end < 0) {
            return null;
        }
        String mediaLink = mediaId.substring(end + 1);
        for (FeedItem item : items) {
            if (mediaLink.equals(item.getMediaLink())) {
                return item;
            }
        }
        return null;
    }

    private int getState() {
        return _state != null ? _state.getState() : PlaybackStateCompat.STATE_NONE;
    }

    /**
     * Started as well as bound, so the queue goes on playing when the screen goes away.
     */
    private void playQueue(ArrayList<QueueItem> queue, int index, String title) {
        MediaService.safeStart(_context);
        send(() -> {
            _controller.setQueue(queue, index, title);
            _controller.getTransportControls().skipToQueueItem(index);
        });
    }

    /**
     * Runs a command on the session now, or once connected.
     */
    private void send(Runnable command) {
        if (_controller != null) {
            command.run();
        } else {
            _pendingCommands.add(command);
        }
    }

    private void dispatchState() {
        int state = getState();
        String url = getStreamUrl();
        if (state != _lastState || !TextUtils.equals(url, _lastStateUrl)) {
            _lastState = state;
            _lastStateUrl = url;
            if (state == PlaybackStateCompat.STATE_ERROR) {
                Log.w(TAG, "Playback error: " + _state.getErrorMessage() + " " + (_state.getExtras() != null ? _state.getExtras().get("error") : null));
            }
            onPlaybackStateChanged(state);
        }
    }

    /**
     * The new media id is told once the state names its URL as well: metadata and state arrive on
     * their own paths, in either order.
     */
    private void dispatchMediaId() {
        String url = getStreamUrl();
        if (!TextUtils.equals(_mediaId, _lastMediaId) && !TextUtils.equals(url, _lastMediaIdUrl)) {
            _lastMediaId = _mediaId;
            _lastMediaIdUrl = url;
            onMediaIdChanged(_mediaId);
        }
    }

    private void connect() {
        if (!_isBound) {
            _isBound = _context.bindService(new Intent(_context, MediaService.class), _connection, Context.BIND_AUTO_CREATE);
        }
    }

    private void disconnect() {
        if (_isBound) {
            _isBound = false;
            _context.unbindService(_connection);
            release();
        }
    }

    private void release() {
        if (_controller != null) {
            _controller.unregisterCallback(_callback);
            _controller = null;
        }
        if (_binder != null && _mediaSessionDelegate != null) {
            _binder.setMediaSessionDelegate(null);
        }
        _binder = null;
        _lastState = -1;
        _pendingCommands.clear();
    }
}
