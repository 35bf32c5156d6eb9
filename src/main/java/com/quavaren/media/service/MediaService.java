/*
 * Runs audio playback as an Android service. Play requests arrive as start intents, as media
 * session callbacks or through the bound LocalBinder, and play() sends each AudioStreamInfo either
 * to ExoPlayer (pre-rolls and ordinary URIs) or to TritonPlayer (Triton URIs). Player callbacks,
 * ICY metadata and Triton cue points become songs, ads or errors. These are recorded in the
 * SongManager and published as MediaSessionCompat metadata and playback state, and that state in
 * turn starts the notification and Nielsen measurement. The current stream, queue position,
 * pending Volley requests, wake locks and audio-focus flags are fields shared by all these paths.
 * onCreate must run first because it builds the HTTP client, data source factories, request queue
 * and session that every other method uses.
 */
package com.quavaren.media.service;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BadParcelableException;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media.session.MediaButtonReceiver;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.quavaren.exomediaservice.R;
import com.quavaren.media.DfpAd;
import com.quavaren.media.Song;
import com.quavaren.media.TritonAd;
import com.quavaren.media.companion.MediaCompanionApplication;
import com.quavaren.media.companion.MediaCompanionService;
import com.quavaren.media.companion.MediaFeatureProvider;
import com.quavaren.media.companion.MetadataListener;
import com.quavaren.media.companion.MetadataProvider;
import com.quavaren.media.exo.IcyHttpDataSourceFactory;
import com.quavaren.media.exo.IcyInputStream;
import com.quavaren.media.exo.PlaylistHttpDataSource;
import com.quavaren.media.exo.PlaylistHttpDataSourceFactory;
import com.quavaren.volley.QuavaRenVolley;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.SongManager;
import com.quavaren.wallaby.volley.AlbumArtLinkRequest;
import com.jakewharton.picasso.OkHttp3Downloader;
import com.nielsen.app.sdk.AppSdk;
import com.squareup.picasso.Picasso;
import com.tritondigital.player.MediaPlayer;
import com.tritondigital.player.TritonPlayer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaService extends Service implements Response.Listener<String>, Response.ErrorListener,
		AudioManager.OnAudioFocusChangeListener, IcyInputStream.IcyMetadataListener, Player.EventListener, MetadataListener,
		MediaPlayer.OnCuePointReceivedListener, MediaPlayer.OnStateChangedListener {

	/**
	 * Besides log messages, this tag names the media session and both the CPU wake lock and the
	 * Wi-Fi lock.
	 */
	private static final String TAG = MediaService.class.getSimpleName();
	/**
	 * Static, so it is shared by every instance of the service; it is installed only when the
	 * application supplies no OkHttpClient of its own.
	 */
	private static final CookieManager DEFAULT_COOKIE_MANAGER;
	/**
	 * Preferences file that holds only the persisted queue auto-advance flag.
	 */
	private static final String PREFS_NAME = MediaService.class.getName();

	/**
	 * Extra that safeStart adds when it falls back to a foreground start; onStartCommand reacts to
	 * it by posting the notification.
	 */
	private static final String FORCE_FOREGROUND_KEY = "com.quavaren.media.service.FORCE_FOREGROUND";
	/**
	 * Action sent by stop(Context); onStartCommand answers it with the private stop().
	 */
	private static final String ACTION_STOP = "com.quavaren.media.service.ACTION_STOP";

	static {
		DEFAULT_COOKIE_MANAGER = new CookieManager();
		// With ACCEPT_ORIGINAL_SERVER, a cookie is stored only if its domain matches the server
		// that sent it.
		DEFAULT_COOKIE_MANAGER.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
	}

	/**
	 * Sends a plain explicit intent with no action. onStartCommand then does nothing beyond media
	 * button handling and the optional foreground extra.
	 */
	public static void safeStart(Context context) {
		safeStart(context, new Intent(context, MediaService.class));
	}

	/**
	 * Goes through the same start path as playback requests, so if the service is not running it
	 * is created just to handle ACTION_STOP.
	 */
	public static void stop(Context context) {
		safeStart(context, new Intent(ACTION_STOP, null, context, MediaService.class));
	}

	/**
	 * On API 26 and later, startService throws IllegalStateException while the app is in the
	 * background. That case is retried with startForegroundService plus FORCE_FOREGROUND_KEY, so
	 * that onStartCommand puts the notification up as a foreground start requires. On older
	 * releases the exception is rethrown unchanged.
	 */
	static void safeStart(Context context, Intent intent) {
		try {
			context.startService(intent);
			Log.d(TAG, "safeStart service started normal");
		} catch (IllegalStateException e) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				context.startForegroundService(intent.putExtra(FORCE_FOREGROUND_KEY, true));
				Log.d(TAG, "safeStart service started as foreground");
			} else {
				throw e;
			}
		}
	}

	@Retention(value = RetentionPolicy.SOURCE)
	public @interface StreamType {
	}

	private final LocalBinder _binder = new LocalBinder();
	private final DfpAdListener _dfpAdListener = new DfpAdListener();
	private final ConnectivityActionBroadcastReceiver _connectivityActionBroadcastReceiver;
	/**
	 * The stream being played or last played; null means nothing is loaded, and
	 * updatePlaybackState then reports STATE_NONE. restart() briefly nulls it so play() will not
	 * take its same-stream shortcut.
	 */
	private AudioStreamInfo _audioStreamInfo;
	/**
	 * Last TritonPlayer error code, with 0 meaning none. play() and every non-error Triton state
	 * reset it; while it is non-zero, published states carry an "error" extra built from it.
	 */
	private int _lastTritonError;
	/**
	 * Set by getAudioFocus when the request is granted; cleared by AUDIOFOCUS_LOSS and by a
	 * granted abandonAudioFocus, so the next getAudioFocus asks the system again.
	 */
	private boolean _hasAudioFocus;
	/**
	 * Set when a transient focus loss paused active playback, so that AUDIOFOCUS_GAIN resumes it;
	 * cleared on gain and on permanent loss.
	 */
	private boolean _wasPlayingBeforeAudioFocusLoss;
	/**
	 * Set when ducking lowered the volume, so that AUDIOFOCUS_GAIN restores full volume; this is
	 * checked only when no resume is pending.
	 */
	private boolean _didDuckForAudioFocusLoss;
	/**
	 * Persisted in preferences. When true, STATE_ENDED moves on to the next queue item instead of
	 * tearing down.
	 */
	private boolean _queueAutoAdvance;
	/**
	 * Index into _queueItems, or -1 for no queue. Because setQueue numbers session items from 0 in
	 * list order, this index also serves as the active queue item id. Whenever it is not -1,
	 * _queueItems is non-null, since setQueue sets both and clearQueue clears both.
	 */
	private int _queueCurrentPosition = -1;
	private Handler _handler;
	private WakeLockManager _wakeLockManager;
	/**
	 * Each of these three fields holds at most one pending request; cancelRequests cancels and
	 * nulls all of them.
	 */
	private AlbumArtLinkRequest _albumArtLinkRequest;
	private StringRequest _dfpAdRequest;
	private TuneGenieRequest _tuneGenieRequest;
	private RequestQueue _requestQueue;
	private List<QueueItem> _queueItems;
	private OkHttpClient _okHttpClient;
	private String _userAgent;
	/**
	 * Feeds ICY metadata to this service. _playlistDataSourceFactory wraps the same ICY factory to
	 * resolve playlist URLs, and _noMetadataDataSourceFactory is built lazily for streams that do
	 * not capture metadata.
	 */
	private DataSource.Factory _mediaDataSourceFactory;
	private DataSource.Factory _playlistDataSourceFactory;
	private DataSource.Factory _noMetadataDataSourceFactory;
	/**
	 * Created lazily by initializePlayer and released when a Triton stream starts or during
	 * cleanup. After play() returns, at most one of the two players is non-null.
	 */
	private SimpleExoPlayer _exoPlayer;
	/**
	 * Also nulled in onStateChanged when Triton reports STATE_RELEASED, so the null checks
	 * elsewhere treat Triton as absent.
	 */
	private TritonPlayer _tritonPlayer;
	private MediaSessionCompat _mediaSession;
	private MediaSessionDelegate _mediaSessionDelegate;
	private MediaNotificationManager _mediaNotificationManager;
	private final NoisyAudioStreamReceiver _noisyAudioStreamReceiver = new NoisyAudioStreamReceiver();
	/**
	 * Speed requested while no ExoPlayer existed. initializePlayer applies it once and clears it,
	 * and queue restarts fall back to it when there is no player to copy a speed from.
	 */
	private Float _lastRequestedPlaybackSpeed;
	private SongManager _songManager;
	@Nullable
	private volatile AppSdk _nielsen;
	@Nullable
	private String _nielsenAppInfo;
	@Nullable
	private PlayerPositionUpdaterThread _playerPositionUpdaterThread;
	@Nullable
	private MediaCompanionService _mediaCompanionService;
	@Nullable
	private ServiceConnection _companionServiceConnection;

	public MediaService() {
		_connectivityActionBroadcastReceiver = new ConnectivityActionBroadcastReceiver();
	}

	/**
	 * The OkHttp client and user agent are settled first, because the data source factories, the
	 * fallback Picasso downloader and the lazily built no-metadata factory all capture them.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		_handler = new Handler();
		_wakeLockManager = new WakeLockManager();

		OkHttpClient.Builder builder = null;
		if (getApplication() instanceof MediaFeatureProvider) {
			MediaFeatureProvider provider = (MediaFeatureProvider) getApplication();
			OkHttpClient okHttpClient = provider.provideOkHttpClient();
			if (okHttpClient != null) {
				builder = okHttpClient.newBuilder();
			}
			_userAgent = provider.provideUserAgent();
		}
		// A client supplied by the application keeps its own configuration plus a 30-second
		// connect timeout. Only the fallback client gets the static cookie jar.
		if (builder != null) {
			builder.connectTimeout(30, TimeUnit.SECONDS);
			_okHttpClient = builder.build();
		} else {
			builder = new OkHttpClient.Builder();
			builder.connectTimeout(30, TimeUnit.SECONDS);
			builder.cookieJar(new JavaNetCookieJar(DEFAULT_COOKIE_MANAGER));
			_okHttpClient = builder.build();
		}

		// Reached when the application is no MediaFeatureProvider or its provider returned null.
		if (_userAgent == null) {
			_userAgent = Util.getUserAgent(this, getString(R.string.app_name));
		}

		Log.d(TAG, "onCreate: " + _userAgent);
		// Builds the ICY and playlist factories once, with a bandwidth meter; every later
		// buildMediaSource call reuses them.
		buildDataSourceFactory(true);

		initializeVolley();

		createMediaSession();

		_songManager = SongManager.getInstance(this);

		Picasso picasso = null;
		if (getApplication() instanceof MediaFeatureProvider) {
			MediaFeatureProvider mediaFeatureProvider = (MediaFeatureProvider) getApplication();
			picasso = mediaFeatureProvider.providePicasso();
		}

		// A Picasso instance from the application is preferred; otherwise one is built that
		// downloads through the same OkHttp client.
		if (picasso == null) {
			Picasso.Builder picassoBuilder = new Picasso.Builder(this);
			picassoBuilder.downloader(new OkHttp3Downloader(_okHttpClient));
			picasso = picassoBuilder.build();
		}

		_mediaNotificationManager = new MediaNotificationManager(this, picasso);

		// Registered for the service's whole lifetime and unregistered in onDestroy.
		registerReceiver(_noisyAudioStreamReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		registerReceiver(_connectivityActionBroadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
		// Defaults to true when the flag has never been stored.
		_queueAutoAdvance = prefs.getBoolean("queue_auto_advance", true);

		if (getApplication() instanceof MediaCompanionApplication) {
			initializeCompanionService((MediaCompanionApplication) getApplication());
		}
	}

	/**
	 * Leaves the foreground and removes the notification, tears down players, session and locks,
	 * then stops the service 500 ms later through the handler.
	 */
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
		Log.d(TAG, "onTaskRemoved");
		stopForeground(true);
		cleanup();
		_handler.postDelayed(this::stopSelf, 500);
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		// Receivers are unregistered before cleanup, so no noisy-audio or connectivity broadcast
		// can reach a half-torn-down service.
		unregisterReceiver(_noisyAudioStreamReceiver);
		unregisterReceiver(_connectivityActionBroadcastReceiver);
		cleanup();

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Hands media button intents to the session callback; other intents pass through to the
		// checks below.
		MediaButtonReceiver.handleIntent(_mediaSession, intent);
		if (intent != null) {
			if (intent.getBooleanExtra(FORCE_FOREGROUND_KEY, false)) {
				// Posted rather than run inline, so the notification starts after this call
				// returns, as the foreground start requested by safeStart needs.
				_handler.post(() -> _mediaNotificationManager.startNotification());
			}

			if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
				// A view intent replaces any queue and plays its URI at once, with stream options
				// read from the optional extras bundle.
				clearQueue();
				play(new AudioStreamInfo(intent.getData(), intent.getBundleExtra("com.quavaren.media.AUDIO_STREAM_INFO")), true);
			} else if (ACTION_STOP.equals(intent.getAction())) {
				stop();
			}
		}

		// START_NOT_STICKY: the system does not recreate the service after killing it.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Publishes fresh playback state so a newly bound client sees the current state at once.
		updatePlaybackState();
		return _binder;
	}

	@Override
	public void onRebind(Intent intent) {
		updatePlaybackState();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind for later binds. Because isPaused
		// implies isPlaying for ExoPlayer, the notification is removed whenever nothing is
		// actively playing.
		Log.d(TAG, "onUnbind isPlaying = " + isPlaying() + ", isPaused = " + isPaused());
		if (!isPlaying() || isPaused()) {
			_mediaNotificationManager.stopNotification();
		}
		return true;
	}

	/**
	 * A failed album-art lookup is treated as an empty answer, so the song still goes on to the
	 * TuneGenie step or gets the default image.
	 */
	@Override
	public void onErrorResponse(VolleyError error) {
		Log.w(TAG, "Error loading album art link: " + error.getMessage(), error);
		onResponse(null);
	}

	/**
	 * Completes the album-art step for the song carried by the request. The field is cleared first
	 * so cancelRequests will not cancel a request that has already finished. With a TuneGenie URL,
	 * a non-empty link is stored and the song is handed on; otherwise the default image fills any
	 * gap and the song is recorded and published here.
	 */
	@Override
	public void onResponse(String response) {
		Song song = _albumArtLinkRequest.getSong();
		_albumArtLinkRequest = null;
		if (!TextUtils.isEmpty(_audioStreamInfo.tuneGenieUrl)) {
			if (!TextUtils.isEmpty(response)) {
				song.setImageLink(response);
			}
			getTuneGenieInfo(song);
		} else {
			song.setImageLink(TextUtils.isEmpty(response) ? _audioStreamInfo.defaultImageUrl : response);
			_songManager.add(song);
			updateMetadata(song);
		}
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		switch (focusChange) {
			// Gain undoes whichever of pause or duck was recorded, and a pending resume takes
			// priority over restoring the volume.
			case AudioManager.AUDIOFOCUS_GAIN:
				if (_wasPlayingBeforeAudioFocusLoss) {
					_wasPlayingBeforeAudioFocusLoss = false;
					resume();
				} else if (_didDuckForAudioFocusLoss) {
					_didDuckForAudioFocusLoss = false;
					setVolume(1);
				}
				break;

			// On permanent loss, type 1 streams pause so they can be resumed later while others
			// stop. The volume is reset and the focus flag cleared so the next play asks for focus
			// again.
			case AudioManager.AUDIOFOCUS_LOSS:
				_wasPlayingBeforeAudioFocusLoss = false;
				_didDuckForAudioFocusLoss = false;
				if (_audioStreamInfo != null && _audioStreamInfo.type == 1) {
					pause();
				} else {
					stop();
				}
				setVolume(1);
				_hasAudioFocus = false;
				break;

			// Only active, unpaused playback is paused and remembered; anything else clears the
			// flag so a later gain does nothing.
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				if (isPlaying() && !isPaused()) {
					_wasPlayingBeforeAudioFocusLoss = true;
					pause();
				} else {
					_wasPlayingBeforeAudioFocusLoss = false;
				}
				break;

			// setVolume touches only TritonPlayer, so for an ExoPlayer stream the flag is recorded
			// but the volume stays as it was.
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				if (isPlaying()) {
					_didDuckForAudioFocusLoss = true;
					setVolume(0.1f);
				} else {
					_didDuckForAudioFocusLoss = false;
				}
				break;
		}
	}

	/**
	 * find() matches these markers anywhere in the text, so metadata containing one of them is
	 * emptied and clears the current song.
	 */
	private static final Pattern META_IGNORE_PATTERN = Pattern.compile("BREAK -|TARGETED -|ENDBREAK -|TARGETSPOT -|NORMAL -");

	@Override
	public void onMetadataReceived(String meta, Map<String, String> icecastMap) {
		// =================================================================
		// Clean the metadata
		// =================================================================

		// Metadata separated by "~" becomes "<first> - <second>"
		String parts[] = meta.split("~");
		// Only the first two parts are kept: "A~B~C" becomes "A - B", and text without "~" is left
		// unchanged.
		if (parts.length > 1)
			meta = parts[0] + " - " + parts[1];

		// ===========================================
		// Drop placeholder metadata such as ad break markers.
		// ===========================================
		if (META_IGNORE_PATTERN.matcher(meta).find()) {
			meta = "";
		} else {
			try {
				// URL decoding turns "%20" and "+" into spaces, so "Tom%20Petty+-+Free" becomes
				// "Tom Petty - Free".
				meta = URLDecoder.decode(meta, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				meta = "";
			} catch (IllegalArgumentException e) {
				// Malformed escape sequences leave the metadata as is.
			}

		}

		// ===========================================
		// If no metadata, clear the current song
		// ===========================================
		if (meta.isEmpty() || " - ".equals(meta)) {
			// An empty result or a bare separator with neither artist nor title clears the song
			// and falls back to generic station metadata.
			onNewSong(null);
		}
		// ===========================================
		// Otherwise, report the new song while playing
		// ===========================================
		else if (isPlaying()) {
			// Reached only while a player is ready, buffering, playing or connecting, so metadata
			// arriving while stopped is dropped. The stream's delimiter and artist-first flag
			// decide how the text splits into artist and title.
			onNewSong(Song.createFromMetadata(meta, _audioStreamInfo.id, _audioStreamInfo.name, _audioStreamInfo.metadataDelimiter, _audioStreamInfo.isArtistFirstInMetadata));
		}
	}

	@Override
	public void onTimelineChanged(Timeline timeline, int reason) {

	}

	@Override
	public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
		// Copies the player's current duration into the session metadata each time the tracks
		// change.
		setMetadataDuration(_exoPlayer.getDuration());
	}

	@Override
	public void onIsLoadingChanged(boolean isLoading) {

	}

	@Override
	public void onPlaybackStateChanged(int state) {
		Log.d(TAG, "onPlayerStateChanged: " + state + ", duration = " + _exoPlayer.getDuration());
		switch (state) {
			case Player.STATE_ENDED:
				// When a pre-roll ends, the stream is copied without it and restarted, so the main
				// URI plays next. With a queue, restart rebuilds the stream from the current queue
				// item instead.
				if (_audioStreamInfo != null && _audioStreamInfo.preRoll != null) {
					_audioStreamInfo = _audioStreamInfo.withNoPreRoll();
					restart(true);
				} else if (_queueAutoAdvance && playNextInQueue()) {
					// nothing;
				} else {
					// Reached at the end with no pre-roll and no next item. Background lookups,
					// measurement and locks are dropped, while the player object itself stays for
					// reuse.
					cancelRequests();
					stopNielsen();
					_wakeLockManager.release();
				}
				break;
			case Player.STATE_READY:
				// Only type 1 streams get their duration written when the player becomes ready.
				if (_audioStreamInfo.type == 1) {
					setMetadataDuration(_exoPlayer.getDuration());
				}
				break;
			// ExoPlayer goes idle after stop() and after an error, so pending lookups are
			// cancelled and the locks released.
			case Player.STATE_IDLE:
				cancelRequests();
				_wakeLockManager.release();
				break;
			default:
			case Player.STATE_BUFFERING:
				break;
		}

		// Every state change republishes the session state, which also starts or stops Nielsen and
		// the notification.
		updatePlaybackState();
	}

	@Override
	public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
		updatePlaybackState();
	}

	@Override
	public void onPlayerError(ExoPlaybackException error) {
		// No error state is published here. The error reaches clients through updatePlaybackState,
		// which reads getPlayerError and wraps it in the "error" extra.
		Log.d(TAG, "onPlayerError: " + error.getMessage(), error);
		_wakeLockManager.release();
		stopNielsen();
	}

	@Override
	public void onPositionDiscontinuity(int reason) {

	}

	@Override
	public void onStateChanged(MediaPlayer player, int state) {
		switch (state) {
			// A Triton stop gets the same teardown as the end of an ExoPlayer stream.
			case MediaPlayer.STATE_STOPPED:
				cancelRequests();
				stopNielsen();
				_lastTritonError = 0;
				_wakeLockManager.release();
				break;
			case MediaPlayer.STATE_RELEASED:
				_tritonPlayer = null;
				_lastTritonError = 0;
				break;
			// The code is kept so every published state carries a wrapped Triton error until
			// play() or another Triton state resets it to 0.
			case MediaPlayer.STATE_ERROR:
				Log.d(TAG, "TritonPlayer error: " + player.getErrorCode() + " - " + MediaPlayer.debugErrorToStr(player.getErrorCode()));
				_wakeLockManager.release();
				stopNielsen();
				_lastTritonError = player.getErrorCode();
				break;
			default:
				_lastTritonError = 0;
				break;
		}
		updatePlaybackState();
	}

	@Override
	public void onCuePointReceived(MediaPlayer player, Bundle cuePoint) {
		// A null cue point is ignored entirely and leaves the current song and ad in place.
		if (cuePoint == null) {
			return;
		}

		String cueType = cuePoint.getString("cue_type");
		if (cueType == null) {
			cueType = "unknown";
		}

		switch (cueType) {
			// A track cue carries artist, title, album and cover URL, so the album-art lookup in
			// onNewSong runs only when the cover URL is empty. Any ad custom action is removed.
			case "track":
				String artistName = cuePoint.getString("track_artist_name");
				String title = cuePoint.getString("cue_title");
				String album = cuePoint.getString("track_album_name");
				String imageLink = cuePoint.getString("track_cover_url");
				onNewSong(new Song(artistName, title, album, imageLink, _audioStreamInfo.id, _audioStreamInfo.name));
				onNewTritonAd(null);
				break;

			case "ad":
				// Every ad cue clears the song first; an end-of-break marker does nothing more.
				onNewSong(null);

				if ("endbreak".equals(cuePoint.getString("ad_type"))) {
					return;
				}

				// When the cue names a URL in this field, the ad is fetched over Volley and
				// published later by DfpAdListener; otherwise the cue bundle itself is published
				// as the ad.
				String url = cuePoint.getString("custom_scast_1");
				if (url == null || url.isEmpty()) {
					onNewTritonAd(cuePoint);
				} else {
					Log.d(TAG, "Triton DFP Ad URL: " + url);

					// Load ad data from DFP
					if (_dfpAdRequest != null) {
						_dfpAdRequest.cancel();
					}
					_dfpAdRequest = new StringRequest(url, _dfpAdListener, _dfpAdListener);
					_requestQueue.add(_dfpAdRequest);
				}
				break;

			default:
				onNewSong(null);
				onNewTritonAd(null);
				break;
		}
	}

	@Nullable
	public MediaSessionCompat.Token getMediaToken() {
		// Null until onCreate has built the session.
		return _mediaSession != null ? _mediaSession.getSessionToken() : null;
	}

	/**
	 * Starts a stream. The wake lock is taken before anything else and released later by stop,
	 * pause, error or end callbacks. Three paths: a pre-roll plays through ExoPlayer first, Triton
	 * URIs use TritonPlayer, anything else uses ExoPlayer with the stream URI.
	 */
	private void play(AudioStreamInfo stream, boolean playWhenReady) {
		// The locks are taken before the same-stream shortcut, so even a plain resume holds them.
		_wakeLockManager.acquire();
		_lastTritonError = 0;

		// An equal stream that is already playing is only resumed, not rebuilt; restart() nulls
		// _audioStreamInfo to force a full rebuild.
		if (isPlaying() && stream.equals(_audioStreamInfo)) {
			if (playWhenReady) {
				// just resume
				if (_tritonPlayer != null) {
					_tritonPlayer.play();
				}

				if (_exoPlayer != null) {
					_exoPlayer.setPlayWhenReady(true);
				}
			}
			updatePlaybackState();
			return;
		}

		_audioStreamInfo = stream;

		// Nielsen is set up from the new stream first; an unchanged app info string keeps the
		// existing SDK.
		initializeNielsen();

		// Station-level metadata is shown until the first song arrives.
		_mediaSession.setMetadata(buildGenericMetadata());

		// The pre-roll plays through ExoPlayer without metadata capture; onPlaybackStateChanged
		// swaps in the main stream when it ends.
		if (stream.preRoll != null && !stream.preRoll.isEmpty()) {
			releaseTriton();
			initializePlayer();
			_exoPlayer.setPlayWhenReady(playWhenReady);
			// Pitch stays at 1, so only the tempo follows the stream's initial speed.
			_exoPlayer.setPlaybackParameters(new PlaybackParameters(stream.initialPlaybackSpeed, 1f));

			AudioAttributes.Builder builder = new AudioAttributes.Builder();
			builder.setUsage(C.USAGE_MEDIA);
			builder.setContentType(stream.type == 1 ? C.CONTENT_TYPE_SPEECH : C.CONTENT_TYPE_MUSIC);
			AudioAttributes audioAttributes = builder.build();
			// Passing true lets ExoPlayer request and handle audio focus for this playback itself.
			_exoPlayer.setAudioAttributes(audioAttributes, true);

			_exoPlayer.setMediaSource(buildMediaSource(Uri.parse(stream.preRoll), false));
			_exoPlayer.prepare();
		} else if (stream.isTriton()) {
			releasePlayer();
			releaseTriton();

			Bundle params = MediaServiceController.createTritonBundleFromUri(stream.getUri());
			if (params != null && getAudioFocus()) {
				_tritonPlayer = new TritonPlayer(this, params);
				_tritonPlayer.setOnCuePointReceivedListener(this);
				_tritonPlayer.setOnStateChangedListener(this);
				if (playWhenReady) {
					_tritonPlayer.play();
				}
			}
		} else {
			releaseTriton();
			initializePlayer();
			_exoPlayer.setPlayWhenReady(playWhenReady);
			_exoPlayer.setPlaybackParameters(new PlaybackParameters(stream.initialPlaybackSpeed, 1f));

			AudioAttributes.Builder builder = new AudioAttributes.Builder();
			builder.setUsage(C.USAGE_MEDIA);
			builder.setContentType(stream.type == 1 ? C.CONTENT_TYPE_SPEECH : C.CONTENT_TYPE_MUSIC);
			AudioAttributes audioAttributes = builder.build();
			_exoPlayer.setAudioAttributes(audioAttributes, true);

			// The stream's shouldCaptureMetadata flag decides whether ICY metadata is read (see
			// buildMediaSource).
			_exoPlayer.setMediaSource(buildMediaSource(stream.getUri(), stream.shouldCaptureMetadata));
			_exoPlayer.prepare();
		}

		updatePlaybackState();
	}

	private void stop() {
		// ExoPlayer is stopped but not released, so the next play() reuses it through
		// initializePlayer. TritonPlayer is stopped, not released.
		cancelRequests();
		if (_tritonPlayer != null) {
			_tritonPlayer.stop();
		}
		if (_exoPlayer != null) {
			_exoPlayer.setPlayWhenReady(false);
			_exoPlayer.stop();
		}
		updatePlaybackState();
		stopNielsen();
		_wakeLockManager.release();
	}

	/**
	 * Triton has no pause here, so pausing stops it; isPaused() therefore only reports ExoPlayer
	 * pauses, and resume() plays a Triton player again whenever there is one.
	 */
	private void pause() {
		if (_tritonPlayer != null) {
			_tritonPlayer.stop();
		}

		if (_exoPlayer != null) {
			_exoPlayer.setPlayWhenReady(false);
		}

		updatePlaybackState();
		stopNielsen();
		_wakeLockManager.release();
	}

	private void resume() {
		// Also runs when a TritonPlayer exists, because pause() leaves Triton stopped rather than
		// paused. Focus is requested again before Triton plays, and startNielsen applies its own
		// stream checks.
		if (isPaused() || _tritonPlayer != null) {
			_wakeLockManager.acquire();
			if (_tritonPlayer != null && getAudioFocus()) {
				_tritonPlayer.play();
			}

			if (_exoPlayer != null) {
				_exoPlayer.setPlayWhenReady(true);
			}
		}

		updatePlaybackState();
		startNielsen();
	}

	private boolean canSeek() {
		// Requires loaded media, no ad playing and a seekable window; live streams often report
		// themselves as not seekable.
		return _exoPlayer != null && !_exoPlayer.getCurrentTimeline().isEmpty() && !_exoPlayer.isPlayingAd() && _exoPlayer.isCurrentWindowSeekable();
	}

	/**
	 * Before seeking, a transitional REWINDING or FAST_FORWARDING state is published, chosen by
	 * comparing the target with the last reported position. For example, last position 60000 and
	 * target 30000 gives REWINDING; an equal target counts as fast forwarding.
	 */
	private void seekTo(long pos) {
		if (_exoPlayer != null) {
			MediaControllerCompat controller = _mediaSession.getController();
			PlaybackStateCompat state = controller.getPlaybackState();
			if (state != null) {
				int nextState = pos < state.getPosition() ? PlaybackStateCompat.STATE_REWINDING : PlaybackStateCompat.STATE_FAST_FORWARDING;
				PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder(state);
				builder.setState(nextState, pos, state.getPlaybackSpeed(), state.getLastPositionUpdateTime());
				_mediaSession.setPlaybackState(builder.build());
			}
			_exoPlayer.seekTo(pos);
		}
	}

	/**
	 * Stops current playback but does not start the new queue; a later play or skip does that.
	 * Items get ids 0..n-1 in list order, which playQueueItem relies on when it uses an id as a
	 * list index. A null queue clears everything.
	 */
	private void setQueue(int currentIndex, @Nullable List<QueueItem> queue, String queueTitle) {
		if (isPlaying()) {
			stop();
		}

		if (queue == null) {
			clearQueue();
		} else {
			long id = 0;
			List<MediaSessionCompat.QueueItem> queueItems = new ArrayList<>(queue.size());
			for (QueueItem item : queue) {
				queueItems.add(item.toMediaQueueItem(id++));
			}
			_mediaSession.setQueueTitle(queueTitle);
			_mediaSession.setQueue(queueItems);
			_queueCurrentPosition = currentIndex;
			_queueItems = queue;
		}
	}

	/**
	 * Written with apply(), so it is stored in the background and read back in onCreate the next
	 * time the service starts.
	 */
	private void setQueueAutoAdvance(boolean autoAdvance) {
		_queueAutoAdvance = autoAdvance;

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("queue_auto_advance", autoAdvance);
		editor.apply();

		if (_audioStreamInfo != null) {
			updatePlaybackState();
		}
	}

	private void setQueueTitle(String queueTitle) {
		_mediaSession.setQueueTitle(queueTitle);
	}

	/**
	 * Used before playing a single URI, so the skip and queue actions disappear from the published
	 * state.
	 */
	private void clearQueue() {
		_mediaSession.setQueue(null);
		_queueCurrentPosition = -1;
		_queueItems = null;
	}

	/**
	 * With 3 items at position 2, the next position 3 is not below 3, so this returns false and an
	 * ended stream falls through to teardown.
	 */
	private boolean playNextInQueue() {
		if (_queueCurrentPosition != -1) {
			int nextPosition = _queueCurrentPosition + 1;
			if (nextPosition < _queueItems.size()) {
				_queueCurrentPosition = nextPosition;
				restart(true);
				return true;
			}
		}
		return false;
	}

	private void playPreviousInQueue() {
		if (_queueCurrentPosition != -1) {
			int previousPosition = _queueCurrentPosition - 1;
			// At position 0 nothing happens; there is no wrap-around to the last item.
			if (previousPosition >= 0 && _queueItems.size() > 0) {
				_queueCurrentPosition = previousPosition;
				restart(true);
			}
		}
	}

	private void playQueueItem(int id) {
		// The id is a list index. Speed carries over from the current ExoPlayer, or else from the
		// pending requested speed.
		if (_queueCurrentPosition != -1 && id >= 0 && id < _queueItems.size()) {
			MediaControllerCompat controller = _mediaSession.getController();
			CharSequence queueTitle = controller.getQueueTitle();
			PlaybackParameters params = _exoPlayer != null ? _exoPlayer.getPlaybackParameters() : null;

			AudioStreamInfo stream = new AudioStreamInfo(_queueItems.get(id), queueTitle != null ? queueTitle.toString() : null, params != null ? Float.valueOf(params.speed) : _lastRequestedPlaybackSpeed);
			_queueCurrentPosition = id;
			play(stream, true);
		}
	}

	private void error(@Nullable String errorMessage) {
		// Type 1 streams pause and others stop. The error state set next replaces whatever state
		// that step published.
		if (_audioStreamInfo != null && _audioStreamInfo.type == 1) {
			pause();
		} else {
			stop();
		}
		setErrorPlaybackState(errorMessage);
		stopNielsen();
	}

	/**
	 * Returns false only when there is neither a queue nor a current stream; onPlay and onPrepare
	 * then hand over to the delegate.
	 */
	private boolean restart(boolean playWhenReady) {
		AudioStreamInfo stream;
		if (_queueCurrentPosition != -1) {
			MediaControllerCompat controller = _mediaSession.getController();
			CharSequence queueTitle = controller.getQueueTitle();
			PlaybackParameters params = _exoPlayer != null ? _exoPlayer.getPlaybackParameters() : null;
			// Both branches build the same stream and differ only in where the speed comes from:
			// the player's current speed or the pending requested one.
			stream = params != null ? new AudioStreamInfo(_queueItems.get(_queueCurrentPosition), queueTitle != null ? queueTitle.toString() : null, params.speed) : new AudioStreamInfo(_queueItems.get(_queueCurrentPosition), queueTitle != null ? queueTitle.toString() : null, _lastRequestedPlaybackSpeed);
		} else {
			stream = _audioStreamInfo;
			if (_audioStreamInfo != null) {
				// so play() doesn't treat it as the same stream
				_audioStreamInfo = null;
			} else {
				return false;
			}
		}

		play(stream, playWhenReady);
		return true;
	}

	private void setVolume(float topVolume) {
		// Only TritonPlayer volume is changed; ExoPlayer volume is not touched anywhere.
		if (_tritonPlayer != null) {
			_tritonPlayer.setVolume(topVolume);
		}
	}

	private boolean isBuffering() {
		return (_tritonPlayer != null && _tritonPlayer.getState() == MediaPlayer.STATE_CONNECTING) ||
			(_exoPlayer != null && _exoPlayer.getPlaybackState() == Player.STATE_BUFFERING);
	}

	private boolean isPlaying() {
		// A paused ExoPlayer is still READY or BUFFERING, so it counts as playing here; callers
		// that need to tell the two apart also check isPaused().
		return (_tritonPlayer != null && (_tritonPlayer.getState() == MediaPlayer.STATE_PLAYING || _tritonPlayer.getState() == MediaPlayer.STATE_CONNECTING)) ||
			(_exoPlayer != null && (_exoPlayer.getPlaybackState() == Player.STATE_READY || _exoPlayer.getPlaybackState() == Player.STATE_BUFFERING));
	}

	private boolean isPaused() {
		return _exoPlayer != null && (_exoPlayer.getPlaybackState() == Player.STATE_READY || (_exoPlayer.getPlaybackState() == Player.STATE_BUFFERING))
			&& !_exoPlayer.getPlayWhenReady();
	}

	private long getPosition() {
		// A position is reported only for type 1 streams, or for ExoPlayer with no current stream;
		// anything else reports -1.
		return _exoPlayer != null && (_audioStreamInfo == null || _audioStreamInfo.type == 1) ? _exoPlayer.getCurrentPosition() : -1L;
	}

	private float getPlaybackSpeed() {
		// Returns 0 unless ExoPlayer is ready or buffering with playWhenReady set, so paused,
		// stopped and Triton states report zero speed.
		return _exoPlayer != null && (_exoPlayer.getPlaybackState() == Player.STATE_READY || _exoPlayer.getPlaybackState() == Player.STATE_BUFFERING) && _exoPlayer.getPlayWhenReady() ?
			_exoPlayer.getPlaybackParameters().speed : 0f;
	}

	private void setPlaybackSpeed(float speed) {
		// Applied at once when ExoPlayer exists; otherwise stored for initializePlayer to apply to
		// the next player.
		if (_exoPlayer != null) {
			_lastRequestedPlaybackSpeed = null;
			_exoPlayer.setPlaybackParameters(new PlaybackParameters(speed, 1f));
		} else {
			_lastRequestedPlaybackSpeed = speed;
		}
	}

	private boolean getAudioFocus() {
		// Asks the system only when focus is not already held, and returns false when no
		// AudioManager is available or the request is refused.
		if (!_hasAudioFocus) {
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			if (audioManager != null) {
				int result = audioManager.requestAudioFocus(this,
					AudioManager.STREAM_MUSIC,
					AudioManager.AUDIOFOCUS_GAIN);
				_hasAudioFocus = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
			}
			return _hasAudioFocus;
		}
		return true;
	}

	private void onNewTritonAd(@Nullable Bundle cuePoint) {
		// A null cue point publishes a state without the Triton ad action, which clears any ad
		// shown earlier.
		if (cuePoint != null && _audioStreamInfo != null) {
			_songManager.add(new TritonAd(cuePoint, _audioStreamInfo.name, _audioStreamInfo.id));
		}

		updatePlaybackState(cuePoint, null);
	}

	private void onNewDfpAd(@Nullable DfpAd dfpAd) {
		// A null ad, including a failed or unparsable DFP fetch, clears the DFP ad action the same
		// way.
		if (dfpAd != null) {
			_songManager.add(dfpAd);
		}

		updatePlaybackState(null, dfpAd);
	}

	private void onNewSong(@Nullable Song song) {
		// Pending lookups for the previous song are cancelled first, so a late answer cannot
		// overwrite newer metadata. A non-null song takes one of three routes: album-art lookup,
		// TuneGenie lookup, or direct publication. The first two also end in _songManager.add and
		// updateMetadata, in onResponse or TuneGenieRequest.finish.
		cancelRequests();
		if (song == null) {
			updateMetadata(null);
		} else {
			if (_audioStreamInfo.shouldLoadAlbumArt && TextUtils.isEmpty(song.getImageLink())) {
				_albumArtLinkRequest = new AlbumArtLinkRequest(song, this, this);
				_requestQueue.add(_albumArtLinkRequest);
			} else if (!TextUtils.isEmpty(_audioStreamInfo.tuneGenieUrl)) {
				getTuneGenieInfo(song);
			} else {
				_songManager.add(song);
				updateMetadata(song);
			}
		}
	}

	private void getTuneGenieInfo(Song song) {
		// Any earlier TuneGenie lookup is cancelled, so only the newest song's lookup can finish
		// and publish.
		if (_tuneGenieRequest != null) {
			_tuneGenieRequest.cancel();
		}

		_tuneGenieRequest = new TuneGenieRequest(song);
		_tuneGenieRequest.add();
	}

	private void updateMetadata(@Nullable Song song) {
		if (song != null) {
			MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder(song.toMediaMetadata());
			// A stream URI with scheme "file" marks the song as downloaded; any other scheme marks
			// it as not downloaded.
			builder.putLong(MediaMetadataCompat.METADATA_KEY_DOWNLOAD_STATUS, "file".equalsIgnoreCase(_audioStreamInfo.getUri().getScheme()) ? MediaDescriptionCompat.STATUS_DOWNLOADED : MediaDescriptionCompat.STATUS_NOT_DOWNLOADED);
			if (!TextUtils.isEmpty(_audioStreamInfo.mediaId)) {
				builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, _audioStreamInfo.mediaId);
				builder.build();
			}
			_mediaSession.setMetadata(builder.build());
		} else {
			_mediaSession.setMetadata(buildGenericMetadata());
		}
	}

	private void setMetadataDuration(long duration) {
		// Merges the duration into whatever metadata the session currently holds, or into generic
		// metadata when it holds none.
		MediaControllerCompat controller = _mediaSession.getController();
		MediaMetadataCompat metadata = controller.getMetadata();
		if (metadata == null) {
			metadata = buildGenericMetadata();
		}
		MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder(metadata);
		builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);
		metadata = builder.build();
		_mediaSession.setMetadata(metadata);
	}

	private MediaMetadataCompat buildGenericMetadata() {
		if (_audioStreamInfo == null) {
			return new MediaMetadataCompat.Builder().build();
		}

		MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
		builder.putLong(MediaMetadataCompat.METADATA_KEY_DOWNLOAD_STATUS, "file".equalsIgnoreCase(_audioStreamInfo.getUri().getScheme()) ? MediaDescriptionCompat.STATUS_DOWNLOADED : MediaDescriptionCompat.STATUS_NOT_DOWNLOADED);
		String appName = getPackageManager().getApplicationLabel(getApplicationInfo()).toString();
		// When the station name equals the app label, the title is the app name and a subtitle
		// appears only if one is set. Otherwise the station name is the title and the subtitle
		// falls back to the app label: an app "Radio" playing "Jazz" with no subtitle gives title
		// "Jazz" and artist "Radio".
		if (_audioStreamInfo.name.equals(appName)) {
			builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, appName);
			builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, appName);
			if (_audioStreamInfo.subtitle != null) {
				builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, _audioStreamInfo.subtitle);
				builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, _audioStreamInfo.subtitle);
			}
		} else {
			builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, _audioStreamInfo.name);
			builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, _audioStreamInfo.name);
			builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, _audioStreamInfo.subtitle != null ? _audioStreamInfo.subtitle : appName);
			builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, _audioStreamInfo.subtitle != null ? _audioStreamInfo.subtitle : appName);
		}

		if (!TextUtils.isEmpty(_audioStreamInfo.defaultImageUrl)) {
			builder.putString(MediaMetadataCompat.METADATA_KEY_ART_URI, _audioStreamInfo.defaultImageUrl);
		}

		if (!TextUtils.isEmpty(_audioStreamInfo.mediaId)) {
			builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, _audioStreamInfo.mediaId);
		}

		return builder.build();
	}

	private void updatePlaybackState() {
		updatePlaybackState(null, null);
	}

	private void updatePlaybackState(@Nullable Bundle ad, @Nullable DfpAd dfpAd) {
		PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder();

		// With no stream, only STATE_NONE and the delegate's actions are published, with no
		// extras, error or notification.
		if (_audioStreamInfo == null) {
			long supportedActions = _mediaSessionDelegate != null ? _mediaSessionDelegate.getSupportedActions() : 0;
			builder.setActions(supportedActions);
			builder.setState(PlaybackStateCompat.STATE_NONE, 0, 0f);
			_mediaSession.setPlaybackState(builder.build());
			return;
		}

		Bundle extras = new Bundle(6);
		extras.putBoolean("queueAutoAdvance", _queueAutoAdvance);
		extras.putInt("queuePosition", _queueCurrentPosition);
		extras.putString("originalUri", _audioStreamInfo.initialUrl);
		extras.putString("remoteUri", _audioStreamInfo.remoteUrl);
		extras.putBoolean("isStreaming", !"file".equalsIgnoreCase(_audioStreamInfo.getUri().getScheme()));
		ExoPlaybackException error = _exoPlayer != null ? _exoPlayer.getPlayerError() : null;
		// An ExoPlayer error takes precedence; a stored Triton error is reported only when
		// ExoPlayer has none.
		if (error != null) {
			Log.d(TAG, "Got playback error.", error);
			extras.putParcelable("error",
				wrapPlaybackError(error, _audioStreamInfo, _connectivityActionBroadcastReceiver.getNetworkSnapshot()));
		} else if (_lastTritonError != 0) {
			extras.putParcelable("error",
				wrapTritonError(_lastTritonError, _audioStreamInfo, _connectivityActionBroadcastReceiver.getNetworkSnapshot()));
		}

		builder.setExtras(extras);

		long supportedActions = PlaybackStateCompat.ACTION_PREPARE_FROM_URI
			| PlaybackStateCompat.ACTION_PLAY
			| PlaybackStateCompat.ACTION_PAUSE
			| PlaybackStateCompat.ACTION_STOP;
		if (_mediaSessionDelegate != null) {
			supportedActions |= _mediaSessionDelegate.getSupportedActions();
		}
		// Skip actions are offered only while a queue position is set, and the active item id is
		// that list index.
		if (_queueCurrentPosition != -1) {
			supportedActions |= PlaybackStateCompat.ACTION_SKIP_TO_QUEUE_ITEM
				| PlaybackStateCompat.ACTION_SKIP_TO_NEXT
				| PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
			builder.setActiveQueueItemId(_queueCurrentPosition);
		}
		if (canSeek()) {
			supportedActions |= PlaybackStateCompat.ACTION_SEEK_TO;
		}
		builder.setActions(supportedActions);

		// Counts as playing when a player is active and ExoPlayer is absent or set to play. A
		// Triton-only stream that is connecting or playing therefore qualifies, and Nielsen is
		// started or stopped on every publish.
		if (isPlaying() && (_exoPlayer == null || _exoPlayer.getPlayWhenReady())) {
			startNielsen();
			builder.setState(
				isBuffering() ? PlaybackStateCompat.STATE_BUFFERING : PlaybackStateCompat.STATE_PLAYING,
				getPosition(),
				getPlaybackSpeed());
		} else {
			stopNielsen();
			builder.setState(
				isPaused() ? PlaybackStateCompat.STATE_PAUSED : PlaybackStateCompat.STATE_STOPPED,
				getPosition(),
				getPlaybackSpeed());
		}
		if (_exoPlayer != null) {
			builder.setBufferedPosition(_exoPlayer.getBufferedPosition());
		}

		if (_mediaSessionDelegate != null) {
			_mediaSessionDelegate.addCustomActions(builder);
		}

		// Ad actions exist only in the state built by this call, so the next plain
		// updatePlaybackState drops them again.
		if (ad != null) {
			Bundle extras2 = new Bundle(1);
			extras2.putBundle("com.quavaren.media.service.TRITON_CUE_POINT", ad);
			PlaybackStateCompat.CustomAction.Builder builder2 = new PlaybackStateCompat.CustomAction.Builder("com.quavaren.media.service.TRITON_AD", "ad", R.drawable.ic_notification_playing);
			builder2.setExtras(extras2);
			builder.addCustomAction(builder2.build());
		}

		if (dfpAd != null) {
			Bundle extras2 = new Bundle(1);
			extras2.putBundle("com.quavaren.media.service.DFP_AD", dfpAd.toBundle());
			PlaybackStateCompat.CustomAction.Builder builder2 = new PlaybackStateCompat.CustomAction.Builder("com.quavaren.media.service.DFP_AD", "dfp-ad", R.drawable.ic_notification_playing);
			builder2.setExtras(extras2);
			builder.addCustomAction(builder2.build());
		}

		PlaybackStateCompat state = builder.build();
		_mediaSession.setPlaybackState(state);

		int stateCode = state.getState();
		// Keep the notification shown while playing, buffering or paused.
		if (stateCode == PlaybackStateCompat.STATE_PLAYING || stateCode == PlaybackStateCompat.STATE_BUFFERING || stateCode == PlaybackStateCompat.STATE_PAUSED) {
			_mediaNotificationManager.startNotification();
		}
	}

	/**
	 * Mirrors the extras and actions of updatePlaybackState, without the seek action and with an
	 * unknown position, and sets an app error code carrying the optional message.
	 */
	private void setErrorPlaybackState(@Nullable String errorMessage) {
		Bundle extras = new Bundle(6);
		extras.putBoolean("queueAutoAdvance", _queueAutoAdvance);
		extras.putInt("queuePosition", _queueCurrentPosition);
		if (_audioStreamInfo != null) {
			extras.putString("originalUri", _audioStreamInfo.initialUrl);
			extras.putString("remoteUri", _audioStreamInfo.remoteUrl);
			extras.putBoolean("isStreaming", !"file".equalsIgnoreCase(_audioStreamInfo.getUri().getScheme()));
		}

		ExoPlaybackException error = _exoPlayer != null ? _exoPlayer.getPlayerError() : null;
		if (error != null) {
			Log.d(TAG, "Got playback error.", error);
			extras.putParcelable("error",
				wrapPlaybackError(error, _audioStreamInfo, _connectivityActionBroadcastReceiver.getNetworkSnapshot()));
		} else if (_lastTritonError != 0) {
			extras.putParcelable("error",
				wrapTritonError(_lastTritonError, _audioStreamInfo, _connectivityActionBroadcastReceiver.getNetworkSnapshot()));
		}

		PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder();
		builder.setExtras(extras);

		long supportedActions = PlaybackStateCompat.ACTION_PREPARE_FROM_URI
			| PlaybackStateCompat.ACTION_PLAY
			| PlaybackStateCompat.ACTION_PAUSE
			| PlaybackStateCompat.ACTION_STOP;
		if (_mediaSessionDelegate != null) {
			supportedActions |= _mediaSessionDelegate.getSupportedActions();
		}
		if (_queueCurrentPosition != -1) {
			supportedActions |= PlaybackStateCompat.ACTION_SKIP_TO_QUEUE_ITEM
				| PlaybackStateCompat.ACTION_SKIP_TO_NEXT
				| PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
			builder.setActiveQueueItemId(_queueCurrentPosition);
		}

		builder.setActions(supportedActions);
		builder.setState(PlaybackStateCompat.STATE_ERROR, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, getPlaybackSpeed());
		builder.setErrorMessage(PlaybackStateCompat.ERROR_CODE_APP_ERROR, errorMessage);

		if (_mediaSessionDelegate != null) {
			_mediaSessionDelegate.addCustomActions(builder);
		}

		_mediaSession.setPlaybackState(builder.build());
	}

	/**
	 * Each cancelled request is also nulled, so a later cancelRequests has nothing left to cancel.
	 */
	private void cancelRequests() {
		if (_albumArtLinkRequest != null) {
			_albumArtLinkRequest.cancel();
			_albumArtLinkRequest = null;
		}

		if (_tuneGenieRequest != null) {
			_tuneGenieRequest.cancel();
			_tuneGenieRequest = null;
		}

		if (_dfpAdRequest != null) {
			_dfpAdRequest.cancel();
			_dfpAdRequest = null;
		}
	}

	private void cleanup() {
		cancelRequests();

		// The companion is told before it is unbound, and both references are cleared.
		if (_mediaCompanionService != null) {
			_mediaCompanionService.onMediaServiceDestroyed(this);
			_mediaCompanionService = null;
		}

		if (_companionServiceConnection != null) {
			unbindService(_companionServiceConnection);
			_companionServiceConnection = null;
		}

		// The session is deactivated and released before the players, so controllers see it go
		// before playback objects vanish.
		_mediaSession.setActive(false);
		_mediaSession.release();

		releaseTriton();
		releasePlayer();

		_wakeLockManager.release();

		// Try to close Nielsen.
		stopNielsen();
		if (_nielsen != null) {
			_nielsen.close();
			NielsenCloserThread closer = new NielsenCloserThread(_nielsen);
			closer.start();
			_nielsen = null;
		}

		if (_mediaNotificationManager != null) {
			_mediaNotificationManager.stopNotification();
		}

		abandonAudioFocus();
	}

	private void abandonAudioFocus() {
		// The flag is cleared only when the system grants the abandonment.
		if (_hasAudioFocus) {
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			if (audioManager != null) {
				//noinspection deprecation
				if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocus(this)) {
					_hasAudioFocus = false;
				}
			}
		}
	}

	/**
	 * Wake locks are reference-counted by default; the isHeld checks keep each lock at most once,
	 * so a single release drops it however often acquire ran.
	 */
	private class WakeLockManager {
		private final PowerManager.WakeLock _powerLock;
		private final WifiManager.WifiLock _wifiLock;

		WakeLockManager() {
			Context context = getApplicationContext();

			// Use a partial wake lock to keep the CPU running
			PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			_powerLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
			// Needed for streaming over a wifi connection
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			// WIFI_MODE_FULL keeps the Wi-Fi radio active while streaming with the screen off.
			_wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, TAG);
		}

		/**
		 * No timeout is given, so the locks are held until an explicit release.
		 */
		@SuppressLint("WakelockTimeout")
		void acquire() {
			if (!_powerLock.isHeld()) {
				_powerLock.acquire();
			}
			if (!_wifiLock.isHeld()) {
				_wifiLock.acquire();
			}
		}

		void release() {
			if (_powerLock.isHeld()) {
				_powerLock.release();
			}
			if (_wifiLock.isHeld()) {
				_wifiLock.release();
			}
		}
	}

	/**
	 * Receives the Volley result for the DFP URL taken from a Triton ad cue. An error is passed on
	 * as a null body, and the parsed ad, or null, is published through onNewDfpAd.
	 */
	private class DfpAdListener implements Response.Listener<String>, Response.ErrorListener {

		@Override
		public void onErrorResponse(VolleyError error) {
			Log.e(TAG, "Error loading DFP ad link: " + error.getMessage(), error);
			onResponse(null);
		}

		@Override
		public void onResponse(@Nullable String response) {
			// The field is cleared before parsing, so cancelRequests will not cancel this finished
			// request.
			_dfpAdRequest = null;
			DfpAd ad = _audioStreamInfo != null ? DfpAd.parseFeed(response, _audioStreamInfo.name, _audioStreamInfo.id) : null;
			Log.d(TAG, ad != null ? "Triton DFP Ad Created: " + response : "Triton DFP Ad Not Created: " + response);
			onNewDfpAd(ad);
		}
	}

	/**
	 * Adds an info link and possibly artwork to one song in two steps. It first fetches the
	 * stream's tuneGenieUrl, then for art a track query built from that answer, and finish()
	 * publishes the song after the last step.
	 */
	private class TuneGenieRequest implements Response.Listener<JSONObject>, Response.ErrorListener {
		private final Song _song;
		private JsonObjectRequest _request;
		/**
		 * Both responses arrive at the same listener, so this flag tells the first answer from the
		 * second.
		 */
		private boolean _isFirstRequest = true;

		TuneGenieRequest(Song song) {
			_song = song;
			if (TextUtils.isEmpty(_audioStreamInfo.tuneGenieUrl)) {
				_request = null;
			} else {
				// Without a TuneGenie URL no request exists, and add() finishes at once.
				_request = new JsonObjectRequest(Request.Method.GET, _audioStreamInfo.tuneGenieUrl, null, this, this);
			}
		}

		void add() {
			if (_request == null) {
				finish();
			} else {
				_requestQueue.add(_request);
			}
		}

		/**
		 * Volley delivers nothing for a cancelled request, so finish() does not run and this song
		 * is never published.
		 */
		void cancel() {
			if (_request != null) {
				_request.cancel();
			}
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			Log.w(TAG, "Error getting info from Tune Genie: " + error.getMessage(), error);
			finish();
		}

		@Override
		public void onResponse(JSONObject response) {
			try {
				if (_isFirstRequest) {
					_isFirstRequest = false;

					String baseUrl = response.getJSONObject("meta").getString("base_url");
					JSONObject json = response.getJSONArray("response").getJSONObject(0);
					String artist = json.getString("artist");
					String song = json.getString("song");
					String artistLower = artist.toLowerCase(Locale.US);
					String songLower = song.toLowerCase(Locale.US);
					String artistNameLower = _song.getArtistName().toLowerCase(Locale.US);
					String trackLower = _song.getTitle().toLowerCase(Locale.US);

					// The match uses containment, compared case-insensitively: a feed artist
					// "Adele & Friends" matches a song artist "adele". Only the first entry of the
					// response array is checked.
					if (artistLower.contains(artistNameLower) || songLower.contains(trackLower)) {
						_song.setInfoLink(baseUrl + "/mx" + json.getString("songlink"));
						if (_audioStreamInfo.shouldLoadAlbumArt && TextUtils.isEmpty(_song.getImageLink())) {
							// The track query copies the encoded query string of tuneGenieUrl and
							// adds the sslg and aslg values from the matched entry.
							Uri uri = Uri.parse("http://api.tunegenie.com/v1/music/track/").buildUpon()
								.encodedQuery(Uri.parse(_audioStreamInfo.tuneGenieUrl).getEncodedQuery())
								.appendQueryParameter("sslg", json.getString("sslg"))
								.appendQueryParameter("aslg", json.getString("aslg"))
								.build();

							_request = new JsonObjectRequest(Request.Method.GET, uri.toString(), null, this, this);
							_requestQueue.add(_request);
							// Returning here skips finish(), so the song is published only after
							// the artwork answer or error.
							return;
						}
					}
				} else {
					String albumArtLink = response.getJSONObject("response").getString("artwork");
					// Only values starting with "http" are accepted, which covers both http and
					// https links.
					if (albumArtLink.startsWith("http")) {
						_song.setImageLink(albumArtLink);
					}
				}
			} catch (JSONException e) {
				// A parse failure still reaches finish(), so the song is published with whatever
				// it already has.
				Log.w(TAG, "JSONException parsing Tune Genie info response: " + e.getMessage(), e);
			}

			finish();
		}

		private void finish() {
			_songManager.add(_song);
			updateMetadata(_song);
			// Cleared last, so cancelRequests does not find a finished lookup.
			_tuneGenieRequest = null;
		}
	}

	private class NoisyAudioStreamReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The system sends this broadcast when audio output is about to move to the speaker,
			// for example when headphones are unplugged. Type 1 streams pause; others stop.
			if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction()) && isPlaying()) {
				if (_audioStreamInfo != null && _audioStreamInfo.type == 1) {
					pause();
				} else {
					stop();
				}
			}
		}
	}

	/**
	 * Maps session transport controls onto the service. The prepare and play-from variants for
	 * media ids, searches and custom actions do nothing when no delegate is installed.
	 */
	private class ServiceMediaSessionCallback extends MediaSessionCompat.Callback {
		@Override
		public void onPrepare() {
			Log.d(TAG, "onPrepare");
			// restart(false) prepares the current or queued stream without playing it; the
			// delegate is asked only when there is nothing to restart.
			if (!isPlaying() && !restart(false)) {
				if (_mediaSessionDelegate != null) {
					_mediaSessionDelegate.onPrepareAnything();
				}
			}
		}

		@Override
		public void onPrepareFromMediaId(String mediaId, Bundle extras) {
			Log.d(TAG, "onPrepareFromMediaId: " + mediaId);
			if (_mediaSessionDelegate != null) {
				_mediaSessionDelegate.onPrepareFromMediaId(mediaId, extras);
			}
		}

		@Override
		public void onPrepareFromSearch(String query, Bundle extras) {
			Log.d(TAG, "onPrepareFromSearch: " + query);
			if (_mediaSessionDelegate != null) {
				_mediaSessionDelegate.onPrepareFromSearch(query, extras);
			}
		}

		@Override
		public void onPrepareFromUri(Uri uri, Bundle extras) {
			Log.d(TAG, "onPrepareFromUri: " + uri);
			if (_mediaSessionDelegate != null) {
				_mediaSessionDelegate.onPrepareFromUri(uri, extras);
			}
		}

		@Override
		public void onPlay() {
			Log.d(TAG, "onPlay");
			// Resumes a paused stream, leaves active playback alone, and otherwise restarts or
			// asks the delegate.
			if (isPlaying()) {
				if (isPaused()) {
					resume();
				}
			} else if (!restart(true) && _mediaSessionDelegate != null) {
				_mediaSessionDelegate.onPlayAnything();
			}
		}

		@Override
		public void onPause() {
			Log.d(TAG, "onPause");
			// Type 1 streams and streams with a pre-roll are paused; all others stop, because a
			// pause on them would not be resumable.
			if (_audioStreamInfo != null && (_audioStreamInfo.type == 1 || _audioStreamInfo.preRoll != null)) {
				pause();
			} else {
				stop();
			}
		}

		@Override
		public void onSkipToNext() {
			playNextInQueue();
		}

		@Override
		public void onSkipToPrevious() {
			playPreviousInQueue();
		}

		@Override
		public void onSkipToQueueItem(long id) {
			// Session ids were assigned from 0 in setQueue, so narrowing to int yields the list
			// index.
			playQueueItem((int) id);
		}

		@Override
		public void onStop() {
			Log.d(TAG, "onStop");
			// A stop request behaves exactly like pause, so type 1 and pre-roll streams keep their
			// position.
			onPause();
		}

		@Override
		public void onSeekTo(long pos) {
			seekTo(pos);
		}

		@Override
		public void onPlayFromMediaId(String mediaId, Bundle extras) {
			Log.d(TAG, "onPlayFromMediaId: " + mediaId);
			if (_mediaSessionDelegate != null) {
				_mediaSessionDelegate.onPlayFromMediaId(mediaId, extras);
			}
		}

		@Override
		public void onPlayFromSearch(String query, Bundle extras) {
			Log.d(TAG, "onPlayFromSearch: " + query);
			if (_mediaSessionDelegate != null) {
				_mediaSessionDelegate.onPlayFromSearch(query, extras);
			}
		}

		@Override
		public void onPlayFromUri(Uri uri, Bundle extras) {
			Log.d(TAG, "onPlayFromUri: " + uri);
			// The queue is cleared first. The delegate may claim the URI by returning true;
			// otherwise it plays directly.
			clearQueue();
			if (_mediaSessionDelegate == null || !_mediaSessionDelegate.onPlayFromUri(uri, extras)) {
				play(new AudioStreamInfo(uri, extras), true);
			}
		}

		@Override
		public void onCommand(String command, Bundle extras, ResultReceiver cb) {
			Log.d(TAG, "onCommand: " + command);
			switch (command) {
				case "com.quavaren.media.service.COMMAND_QUEUE_AUTO_ADVANCE_ON":
					setQueueAutoAdvance(true);
					break;

				case "com.quavaren.media.service.COMMAND_QUEUE_AUTO_ADVANCE_OFF":
					setQueueAutoAdvance(false);
					break;

				case "com.quavaren.media.service.COMMAND_SET_QUEUE":
					try {
						// The class loader must be set before unparceling, or the QueueItem
						// entries cannot be read. A BadParcelableException is logged and rethrown
						// to the caller.
						extras.setClassLoader(QueueItem.class.getClassLoader());
						@SuppressWarnings("unchecked") ArrayList<QueueItem> queue = extras.getParcelableArrayList("queue");
						setQueue(extras.getInt("currentIndex"), queue, extras.getString("queueTitle"));
					} catch (BadParcelableException e) {
						Log.w(TAG, "badParcelableException for set queue", e);
						throw e;
					}
					break;

				case "com.quavaren.media.service.COMMAND_SET_QUEUE_TITLE":
					setQueueTitle(extras.getString("queueTitle"));
					break;

				case "com.quavaren.media.service.COMMAND_RESTART":
					restart(true);
					break;

				case "com.quavaren.media.service.COMMAND_PLAYBACK_SPEED":
					// Defaults to normal speed 1 when the extra is missing.
					setPlaybackSpeed(extras.getFloat("playbackSpeed", 1f));
					break;

				case "com.quavaren.media.service.COMMAND_ERROR":
					// The message is optional; null extras give an error state without text.
					error(extras != null ? extras.getString("message") : null);
					break;
			}
		}

		@Override
		public void onCustomAction(String action, Bundle extras) {
			if (_mediaSessionDelegate != null) {
				_mediaSessionDelegate.onCustomAction(action, extras);
			}
		}
	}

	/**
	 * Lets in-process clients read the session token and install or remove the delegate that
	 * handles id, search and custom actions.
	 */
	public class LocalBinder extends Binder {
		public LocalBinder() {
		}

		public MediaSessionCompat.Token getMediaToken() {
			return MediaService.this.getMediaToken();
		}

		public void setMediaSessionDelegate(@Nullable MediaSessionDelegate mediaSessionDelegate) {
			_mediaSessionDelegate = mediaSessionDelegate;
		}
	}

	/**
	 * Both factories share one bandwidth meter and one ICY factory. The ICY factory reports
	 * metadata to this service through _handler.
	 */
	private DataSource.Factory buildDataSourceFactory(boolean useBandwidthMeter) {
		DefaultBandwidthMeter bandwidthMeter = useBandwidthMeter ? new DefaultBandwidthMeter.Builder(this).build() : null;
		IcyHttpDataSourceFactory icyFactory = new IcyHttpDataSourceFactory(_okHttpClient, _userAgent, bandwidthMeter, _handler, this);
		_mediaDataSourceFactory = new DefaultDataSourceFactory(this, bandwidthMeter, icyFactory);
		_playlistDataSourceFactory = new DefaultDataSourceFactory(this, bandwidthMeter, new PlaylistHttpDataSourceFactory(_okHttpClient, _userAgent, icyFactory));
		return _mediaDataSourceFactory;
	}

	/**
	 * Cached after the first call, so the flag matters only on that call.
	 */
	private DataSource.Factory buildNoMetadataDataSourceFactory(boolean useBandwidthMeter) {
		if (_noMetadataDataSourceFactory == null) {
			DefaultBandwidthMeter bandwidthMeter = useBandwidthMeter ? new DefaultBandwidthMeter.Builder(this).build() : null;
			_noMetadataDataSourceFactory = new DefaultDataSourceFactory(this, bandwidthMeter,
				useBandwidthMeter ? new OkHttpDataSourceFactory(_okHttpClient, _userAgent, bandwidthMeter)
					: new OkHttpDataSourceFactory(_okHttpClient, _userAgent));
		}
		return _noMetadataDataSourceFactory;
	}

	private void createMediaSession() {
		_mediaSession = new MediaSessionCompat(this, TAG);
		_mediaSession.setCallback(new ServiceMediaSessionCallback());

		Context context = getApplicationContext();
		// When the package has a launcher intent, tapping the session's UI opens that activity,
		// bringing an existing instance forward.
		Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
		if (intent != null) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			_mediaSession.setSessionActivity(PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT));
		}
		// Activated at once so media buttons and controllers reach the callback before anything
		// plays.
		_mediaSession.setActive(true);
	}

	private void initializePlayer() {
		// Reuses an existing player. stop() resets it before the caller sets a new source, and a
		// pending speed is applied once to a new player.
		if (_exoPlayer == null) {
			_exoPlayer = new SimpleExoPlayer.Builder(this).build();
			if (_lastRequestedPlaybackSpeed != null) {
				_exoPlayer.setPlaybackParameters(new PlaybackParameters(_lastRequestedPlaybackSpeed, 1f));
				_lastRequestedPlaybackSpeed = null;
			}
			_exoPlayer.addListener(this);
		}
		_exoPlayer.stop();
	}

	private void releasePlayer() {
		if (_exoPlayer != null) {
			_exoPlayer.release();
			_exoPlayer = null;
		}
	}

	/**
	 * Also gives up the focus taken for Triton: ExoPlayer takes its own for the next stream, and
	 * losing the old one would stop that stream.
	 */
	private void releaseTriton() {
		if (_tritonPlayer != null) {
			_tritonPlayer.release();
			_tritonPlayer = null;
		}
		abandonAudioFocus();
	}

	private MediaSource buildMediaSource(Uri uri, boolean shouldCaptureMetaData) {
		String path = uri.getLastPathSegment();

		DataSource.Factory factory;
		// The choice depends on the last path segment: playlist files use the playlist factory,
		// other URIs use the ICY factory or a plain OkHttp factory.
		if (PlaylistHttpDataSource.inferIsPlaylist(path)) {
			factory = _playlistDataSourceFactory;
		} else {
			if (shouldCaptureMetaData) {
				factory = _mediaDataSourceFactory;
			} else {
				factory = buildNoMetadataDataSourceFactory(true);
			}
		}

		MediaItem.Builder builder = new MediaItem.Builder();
		builder.setUri(uri);
		MediaItem mediaItem = builder.build();
		// ExoPlayer infers the type from the file extension, so ".m3u8" selects HLS. Every other
		// type, and a URI without a path, plays as progressive media.
		int type = path != null ? Util.inferContentType(path) : C.TYPE_OTHER;

		switch (type) {
			case C.TYPE_HLS:
				HlsMediaSource.Factory hlsFactory = new HlsMediaSource.Factory(factory);
				return hlsFactory.createMediaSource(mediaItem);

			default:
			case C.TYPE_OTHER:
				DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
				// Constant-bitrate seeking lets progressive streams without a seek index still
				// report positions and seek.
				extractorsFactory.setConstantBitrateSeekingEnabled(true);

				ProgressiveMediaSource.Factory mediaFactory = new ProgressiveMediaSource.Factory(factory, extractorsFactory);
				return mediaFactory.createMediaSource(mediaItem);
		}
	}

	private void initializeNielsen() {
		// Measurement needs both app info and metadata; a stream lacking either drops any existing
		// SDK.
		if (_audioStreamInfo == null || _audioStreamInfo.nielsenAppInfo == null || _audioStreamInfo.nielsenMetadata == null) {
			clearNielsen();
			return;
		}

		try {
			if (_nielsen != null && _audioStreamInfo.nielsenAppInfo.equals(_nielsenAppInfo)) {
				// Nielsen AppInfo is unchanged, nothing to do
				return;
			}

			// A changed app info string closes the old SDK on a background thread before a new one
			// is built. Invalid JSON leaves no SDK at all.
			if (_nielsen != null) {
				stopNielsen();
				NielsenCloserThread closer = new NielsenCloserThread(_nielsen);
				closer.start();
				_nielsen = null;
			}

			Log.d(TAG, "initializeNielsen");
			_nielsenAppInfo = _audioStreamInfo.nielsenAppInfo;
			_nielsen = new AppSdk(MediaService.this, new JSONObject(_nielsenAppInfo), null);
		} catch (JSONException e) {
			Log.e(TAG, "JSONException creating Nielsen app info: " + e.getMessage(), e);
			if (_nielsen != null) {
				stopNielsen();
				NielsenCloserThread closer = new NielsenCloserThread(_nielsen);
				closer.start();
				_nielsen = null;
			}
		}
	}

	private void clearNielsen() {
		_nielsenAppInfo = null;
		if (_nielsen != null) {
			stopNielsen();
			NielsenCloserThread closer = new NielsenCloserThread(_nielsen);
			closer.start();
			_nielsen = null;
		}
	}

	private void startNielsen() {
		// Only type 0 streams without a pre-roll are measured. This runs on every playing state
		// publish; only the position thread is guarded against a second start.
		if (_audioStreamInfo != null && _audioStreamInfo.type == 0 && _audioStreamInfo.preRoll == null && _nielsen != null) {
			Log.d(TAG, "startNielsen channelName = " + _audioStreamInfo.nielsenChannel);
			try {
				_nielsen.play(new JSONObject().put("channelName", _audioStreamInfo.nielsenChannel));
				_nielsen.loadMetadata(_audioStreamInfo.nielsenMetadata);
				if (_playerPositionUpdaterThread == null) {
					_playerPositionUpdaterThread = new PlayerPositionUpdaterThread();
					_playerPositionUpdaterThread.start();
				}
			} catch (JSONException e) {
				Log.e(TAG, "JSONException creating channel info object: " + e.getMessage(), e);
			}
		}
	}

	private void stopNielsen() {
		// The position thread is interrupted in every case, but the SDK is told to stop only under
		// the same conditions that start it.
		if (_playerPositionUpdaterThread != null) {
			_playerPositionUpdaterThread.interrupt();
			_playerPositionUpdaterThread = null;
		}

		if (_audioStreamInfo != null && _audioStreamInfo.type == 0 && _audioStreamInfo.preRoll == null && _nielsen != null) {
			Log.d(TAG, "stopNielsen");
			_nielsen.stop();
		}
	}

	private class PlayerPositionUpdaterThread extends Thread {
		PlayerPositionUpdaterThread() {
			super("PlayerPositionUpdater");
		}

		@Override
		public void run() {
			AppSdk nielsen;
			// The volatile field is copied into a local variable, so the null check and the call
			// use the same instance. The loop ends on interruption or when _nielsen is nulled.
			while (!isInterrupted() && (nielsen = _nielsen) != null) {
				// The playhead is wall-clock time in whole seconds, for example 5432000 ms gives
				// 5432, sent every 2 seconds.
				long seconds = new Date().getTime() / 1000;
				nielsen.setPlayheadPosition(seconds);
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					break;
				}
			}
		}
	}

	/**
	 * Closes the Nielsen SDK off the calling thread.
	 */
	private static class NielsenCloserThread extends Thread {

		private final AppSdk _nielsen;

		NielsenCloserThread(AppSdk nielsen) {
			super("NielsenCloserThread");
			_nielsen = nielsen;

			Log.d(TAG, "NielsenCloserThread created");
		}

		@Override
		public void run() {
			Log.d(TAG, "NielsenCloserThread started");
			_nielsen.close();
			Log.d(TAG, "NielsenCloserThread ended");
		}
	}

	/**
	 * On connect, a companion that is a MetadataProvider gets this service as its listener and is
	 * then told that it is bound. On disconnect both references are cleared, so cleanup does not
	 * unbind again.
	 */
	private void initializeCompanionService(MediaCompanionApplication application) {
		_companionServiceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(@NonNull ComponentName componentName, @NonNull IBinder iBinder) {
				Log.d(TAG, "onServiceConnected mediaCompanionService");
				_mediaCompanionService = ((MediaCompanionService.MediaCompanionBinder) iBinder).getCompanionService();
				if (_mediaCompanionService instanceof MetadataProvider) {
					((MetadataProvider) _mediaCompanionService).setMetadataListener(MediaService.this);
				}
				_mediaCompanionService.onBoundToMediaService(MediaService.this);
			}

			@Override
			public void onServiceDisconnected(ComponentName componentName) {
				Log.d(TAG, "onServiceDisconnected mediaCompanionService");
				if (_mediaCompanionService instanceof MetadataProvider) {
					((MetadataProvider) _mediaCompanionService).setMetadataListener(null);
				}
				_mediaCompanionService = null;
				_companionServiceConnection = null;
			}
		};
		bindService(application.getMediaCompanionIntent(), _companionServiceConnection, Context.BIND_AUTO_CREATE);
	}

	private void initializeVolley() {
		// Built once. A queue supplied by the application is preferred over a private
		// OkHttp-backed one.
		if (_requestQueue == null) {
			if (getApplication() instanceof VolleyProvider) {
				VolleyProvider volleyProvider = (VolleyProvider) getApplication();
				_requestQueue = volleyProvider.getRequestQueue();
			} else {
				_requestQueue = QuavaRenVolley.newOkHttpRequestQueue(this);
			}
		}
	}

	/**
	 * The message names the error type and, when known, the stream URI. HTTP source errors name
	 * the exact URI that failed, which may be a playlist entry rather than the stream URI; all
	 * other types fall to "Unknown Error".
	 */
	private static MediaServiceError wrapPlaybackError(ExoPlaybackException e, @Nullable AudioStreamInfo streamInfo, @Nullable MediaServiceError.NetworkSnapshot networkSnapshot) {
		switch (e.type) {
			case ExoPlaybackException.TYPE_RENDERER:
				if (streamInfo != null) {
					return new MediaServiceError("Renderer Error: " + streamInfo.getUri(), e.getRendererException(), networkSnapshot);
				} else {
					return new MediaServiceError("Renderer Error", e.getRendererException(), networkSnapshot);
				}
			case ExoPlaybackException.TYPE_UNEXPECTED:
				if (streamInfo != null) {
					return new MediaServiceError("Unexpected Error: " + streamInfo.getUri(), e.getUnexpectedException(), networkSnapshot);
				} else {
					return new MediaServiceError("Unexpected Error", e.getUnexpectedException(), networkSnapshot);
				}
			case ExoPlaybackException.TYPE_SOURCE:
				IOException sourceException = e.getSourceException();
				if (sourceException instanceof HttpDataSource.HttpDataSourceException) {
					HttpDataSource.HttpDataSourceException httpDataSourceException = (HttpDataSource.HttpDataSourceException) sourceException;
					return new MediaServiceError("Source Error: " + httpDataSourceException.dataSpec.uri, httpDataSourceException, networkSnapshot);
				}

				if (streamInfo != null) {
					return new MediaServiceError("Source Error: " + streamInfo.getUri(), sourceException, networkSnapshot);
				} else {
					return new MediaServiceError("Source Error", sourceException, networkSnapshot);
				}
			default:
				if (streamInfo != null) {
					return new MediaServiceError("Unknown Error: " + streamInfo.getUri(), e, networkSnapshot);
				}

				return new MediaServiceError("Unknown Error", e, networkSnapshot);
		}
	}

	private static MediaServiceError wrapTritonError(int tritonError, @Nullable AudioStreamInfo streamInfo, @Nullable MediaServiceError.NetworkSnapshot networkSnapshot) {
		// Produces text such as "Playback Error: <debug text> (code) [mount]", and omits the
		// bracket when the URI yields no mount.
		String mount = streamInfo != null ? MediaServiceController.tritonMountFromUri(streamInfo.getUri()) : null;
		return mount != null ? new MediaServiceError("Playback Error: " + MediaPlayer.debugErrorToStr(tritonError) + " (" + tritonError + ") [" + mount + "]", null, networkSnapshot) :
			new MediaServiceError("Playback Error: " + MediaPlayer.debugErrorToStr(tritonError) + " (" + tritonError + ")", null, networkSnapshot);
	}

	/**
	 * Each connectivity broadcast replaces the stored network snapshot, and getNetworkSnapshot
	 * builds one on demand if no broadcast has arrived yet.
	 */
	private class ConnectivityActionBroadcastReceiver extends BroadcastReceiver {
		@Nullable
		private ConnectivityManager _connectivityManager;
		@Nullable
		private MediaServiceError.NetworkSnapshot networkSnapshot;

		@Override
		public void onReceive(Context context, Intent intent) {
			if (_connectivityManager == null) {
				_connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			}

			if (_connectivityManager == null) {
				// Umm, no API like we expected.
				return;
			}

			networkSnapshot = new MediaServiceError.NetworkSnapshot(_connectivityManager);
			Log.d(TAG, "New Network Snapshot from Broadcast: " + networkSnapshot);
			NetworkInfo networkInfo = _connectivityManager.getActiveNetworkInfo();

			// Connectivity is only logged here; playback is not stopped or restarted when it
			// changes.
			boolean noConnectivity = networkInfo == null || !networkInfo.isConnected();
			Log.w(TAG, "CONNECTIVITY ACTION - " + (noConnectivity ? "disconnected" : "connected"));

			Bundle extras = intent.getExtras();
			if (extras != null) {
				Set<String> keys = extras.keySet();
				for (String key : keys) {
					Log.w(TAG, "key [" + key + "]: " + extras.get(key));
				}
			} else {
				Log.w(TAG, "no extras");
			}
		}

		@Nullable
		MediaServiceError.NetworkSnapshot getNetworkSnapshot() {
			if (networkSnapshot == null) {
				if (_connectivityManager == null) {
					_connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				}

				if (_connectivityManager != null) {
					networkSnapshot = new MediaServiceError.NetworkSnapshot(_connectivityManager);
					Log.d(TAG, "New Network Snapshot: " + networkSnapshot);
				}
			}

			return networkSnapshot;
		}
	}
}
