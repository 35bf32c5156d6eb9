/*
 * Serves the app's audio catalogue to car and voice clients through the media browser API, and
 * turns their play requests into calls on the shared AudioManager. On creation it loads the app
 * configuration, from the request cache if present and otherwise from the network, and onResponse
 * then builds the root menu, the stream list and one PodcastRequestHandler per eligible audio
 * feed. Browse requests that arrive before the config or a feed is ready are detached and answered
 * when it arrives. Play requests come in through WallabyMediaSessionDelegate, which resolves media
 * ids or search text to a stream or episode; a stream may first run an audio-only preroll, whose
 * end is detected in onPlaybackStateChanged. A bound DownloadService supplies the set of downloads
 * still in progress, so an episode item is marked downloaded only once its file is complete.
 */
package com.quavaren.wallaby.auto;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArraySet;
import androidx.collection.SimpleArrayMap;
import androidx.collection.SparseArrayCompat;
import androidx.core.net.ConnectivityManagerCompat;
import androidx.core.text.HtmlCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ServiceLifecycleDispatcher;
import androidx.media.MediaBrowserServiceCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.quavaren.media.service.MediaSessionDelegate;
import com.quavaren.volley.AuthRequest;
import com.quavaren.volley.VolleyErrorWithCachedResponse;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.AdvertisingIdInterface;
import com.quavaren.wallaby.DownloadManager;
import com.quavaren.wallaby.DownloadService;
import com.quavaren.wallaby.EventTrackerInterface;
import com.quavaren.wallaby.PrerollManager;
import com.quavaren.wallaby.R;
import com.quavaren.wallaby.data.AppConfig;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.data.Preroll;
import com.quavaren.wallaby.data.Stream;
import com.quavaren.wallaby.feature.AudioPlayer;
import com.quavaren.wallaby.feature.AudioRssFeed;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.XmlTagSettings;
import com.quavaren.wallaby.util.AnalyticsUtil;
import com.quavaren.wallaby.util.AudioManager;
import com.quavaren.wallaby.util.Installation;
import com.quavaren.wallaby.util.InstreamaticUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Besides serving the browse tree, the service receives config, download, preroll and Instreamatic
 * callbacks; every preroll outcome that plays no audio ad routes back to playNoPreroll, which
 * starts the waiting stream.
 */
public class WallabyMediaBrowserService extends MediaBrowserServiceCompat implements LifecycleOwner, Response.Listener<AppConfig>, Response.ErrorListener, DownloadService.DownloadServiceListener, PrerollManager.PrerollListener, InstreamaticUtil.InstreamaticListener {
    private static final String TAG = WallabyMediaBrowserService.class.getSimpleName();

    // Some Google Assistant Play from Search calls will contain an "on appName" suffix. This causes problems trying to match search to anything
    private static final Pattern PLAY_ON_APP_PATTERN = Pattern.compile("\\son\\s\\w.*$");

    // Fixed locale so case-insensitive matching doesn't depend on the device locale
    private static final Locale LOCALE = Locale.US;

    /**
     * Feeds the LifecycleOwner state; each service callback below calls it before calling super,
     * the order ServiceLifecycleDispatcher expects.
     */
    private final ServiceLifecycleDispatcher lifecycleDispatcher = new ServiceLifecycleDispatcher(this);

    /**
     * Created in onCreate as an anonymous subclass; it owns the media session whose token is
     * handed to browser clients once the player connects.
     */
    private AudioManager audioManager;

    /**
     * Created lazily the first time a stream with an Instreamatic preroll is played, and released
     * in onDestroy only if it was created.
     */
    private InstreamaticUtil instreamaticUtil;

    /**
     * Receives the session's prepare and play commands; handed to AudioManager in onCreate.
     */
    private final MediaSessionDelegate _mediaSessionDelegate = new WallabyMediaSessionDelegate();

    /**
     * Streams shown to the car, in config order; filled by buildRootChildren only when the Auto
     * settings allow streams, so it stays null otherwise and most readers check for that.
     */
    private List<StreamAndFeature> _streams;

    /**
     * One handler per podcast feed kept for the car; replaced as a whole each time
     * createPodcastHandlers runs.
     */
    private List<PodcastRequestHandler> _podcastHandlers;

    // Podcast handlers by podcast feature id
    private SparseArrayCompat<PodcastRequestHandler> _podcastHandlerMap;

    /**
     * Root menu, null until the first config response or config error; while null, onLoadChildren
     * parks root requests in _rootResult.
     */
    private List<MediaBrowserCompat.MediaItem> _rootChildren;

    /**
     * A root request detached before the menu existed; answered and cleared by
     * sendRootResultIfWaiting.
     */
    private MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> _rootResult;

    /**
     * Root id "wallaby.root" with no extras; the same object is returned to every client and
     * compared against in onLoadChildren.
     */
    private final MediaBrowserServiceCompat.BrowserRoot _browserRoot = new MediaBrowserServiceCompat.BrowserRoot("wallaby.root", null);

    /**
     * Stream waiting for its preroll to finish, null when no preroll is pending; non-null also
     * tells onPlaybackStateChanged that a stop may mark the end of the ad.
     */
    private StreamAndFeature _streamAfterPreroll;

    /**
     * Url of the preroll audio now playing and the link to confirm once it ends; both are cleared
     * after confirming so a later stop of the same url does not confirm twice.
     */
    private String _prerollAudioLink;
    private String _confirmationLink;

    /**
     * Set when the binding connects; null before that, after a disconnect and after onDestroy.
     */
    private DownloadService _downloadService;

    private DownloadManager _downloadManager;

    /**
     * File names still downloading. Starts empty, is replaced with the service's list on connect,
     * then kept current by the download listener callbacks; an episode whose file is in here is
     * not marked downloaded.
     */
    private Set<String> _activeDownloads = new ArraySet<>(0);

    // Id of the podcast to play once its episodes have loaded, 0 if none
    private int _playPodcastOnLoad = 0;

    /**
     * Used for the metered check and network type when choosing whether to prebuffer a stream.
     */
    private ConnectivityManager _connectivityManager;

    /**
     * Latest config from onResponse; read by getCustomPodcastMenu when a custom section is
     * browsed.
     */
    private AppConfig _appConfig;

    /**
     * The "settings" preferences, used to initialise analytics and to read the chosen stream
     * quality.
     */
    private SharedPreferences _sharedPreferences;

    private AnalyticsUtil _analyticsUtil;

    /**
     * Shared Volley queue from the Application; requests added here are tagged with this service
     * so onDestroy can cancel them.
     */
    private RequestQueue _requestQueue;

    /**
     * Binding completes asynchronously, so the active-download list and the listener registration
     * only happen here, after onCreate has returned.
     */
    private final ServiceConnection _downloadServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            _downloadService = ((DownloadService.LocalBinder)service).getService();
            // Copies the service's list into a fresh set, so the later listener callbacks change
            // this service's own copy.
            _activeDownloads = new ArraySet<>(_downloadService.getActiveDownloads());
            audioManager.setActiveDownloads(_activeDownloads);
            _downloadService.addDownloadServiceListener(WallabyMediaBrowserService.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The listener is not removed here; onDestroy skips its unbind and listener removal
            // when the field is already null.
            _downloadService = null;
        }
    };
    /**
     * Turns the car's media connection broadcasts into analytics events.
     */
    private final BroadcastReceiver _autoStatusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any status other than exactly "media_connected", including a missing extra, counts
            // as disconnected.
            boolean connected = "media_connected".equals(intent.getStringExtra("media_connection_status"));
            Log.d(TAG, "onReceive Auto Status Change: " + (connected ? "connected" : "disconnected"));
            // Analytics become usable only after onResponse has passed them the first config;
            // events before that are dropped.
            if (_analyticsUtil.isAppConfigSet()) {
                _analyticsUtil.logEvent(connected ? EventTrackerInterface.EventType.ANDROID_AUTO_CONNECTED : EventTrackerInterface.EventType.ANDROID_AUTO_DISCONNECTED);
            }
        }
    };

    /**
     * Order matters: the lifecycle dispatcher runs before super, AudioManager exists before the
     * download binding whose callback uses it, and the request queue is fetched just before
     * loadAppConfig, which may call onResponse synchronously from cache.
     */
    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        lifecycleDispatcher.onServicePreSuperOnCreate();
        super.onCreate();

        (audioManager = new AudioManager(this, this, false) {
            @Override
            protected void onConnected() {
                // Publishing the session token lets browser clients attach to the player's
                // session; setSessionToken is only called once the token is non-null.
                MediaSessionCompat.Token mediaSessionToken = audioManager.getMediaSessionToken();
                if (mediaSessionToken != null) {
                    WallabyMediaBrowserService.this.setSessionToken(mediaSessionToken);
                }
                // An advertising id is passed only when the Application implements
                // AdvertisingIdInterface; otherwise null is passed.
                audioManager.setAdvertisingId(WallabyMediaBrowserService.this.getApplication() instanceof AdvertisingIdInterface
                        ? ((AdvertisingIdInterface)WallabyMediaBrowserService.this.getApplication()).getAdvertisingId(true) : null);
            }

            @Override
            protected void onPlaybackStateChanged(int state) {
                // A stop counts as the end of the preroll only when a stream is waiting and the
                // player's current url is still the preroll url; stopping any other audio leaves
                // the waiting stream alone.
                if (state == PlaybackStateCompat.STATE_STOPPED && _streamAfterPreroll != null && _prerollAudioLink != null && _prerollAudioLink.equals(audioManager.getStreamUrl())) {
                    // Confirmation is sent before the links are cleared since it needs the link;
                    // the stream is then started with withPreroll false so the ad is not requested
                    // again.
                    PrerollManager.confirm(_confirmationLink, _requestQueue);
                    _confirmationLink = null;
                    _prerollAudioLink = null;
                    WallabyMediaBrowserService.this.playStream(_streamAfterPreroll, false);
                }
            }
        }).setMediaSessionDelegate(_mediaSessionDelegate);

        _downloadManager = DownloadManager.getInstance(this);

        _connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        _sharedPreferences = getSharedPreferences("settings", MODE_PRIVATE);

        _analyticsUtil = new AnalyticsUtil(this);

        // BIND_AUTO_CREATE starts DownloadService if needed; results arrive in
        // _downloadServiceConnection.
        bindService(new Intent(this, DownloadService.class), _downloadServiceConnection, BIND_AUTO_CREATE);

        // Listens for the car media status broadcast handled by _autoStatusReceiver; unregistered
        // in onDestroy.
        registerReceiver(_autoStatusReceiver, new IntentFilter("com.google.android.gms.car.media.STATUS"));

        // The Application must implement VolleyProvider, otherwise this cast throws and onCreate
        // fails.
        _requestQueue = ((VolleyProvider)getApplication()).getRequestQueue();
        loadAppConfig();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Dispatcher first, then super, matching the pattern used in onCreate and onDestroy.
        lifecycleDispatcher.onServicePreSuperOnBind();
        return super.onBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lifecycleDispatcher.onServicePreSuperOnStart();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        lifecycleDispatcher.onServicePreSuperOnDestroy();
        super.onDestroy();

        if (_analyticsUtil.isAppConfigSet()) {
            _analyticsUtil.logEvent(EventTrackerInterface.EventType.ANDROID_AUTO_DESTROYED);
        }

        unregisterReceiver(_autoStatusReceiver);

        // Cancels only requests tagged with this service: the network config request and every
        // feed request set their tag to it.
        _requestQueue.cancelAll(this);
        // Cleanup runs only if the binding had connected and not since disconnected.
        if (_downloadService != null) {
            _downloadService.removeDownloadServiceListener(this);
            unbindService(_downloadServiceConnection);
            _downloadService = null;
        }

        if (instreamaticUtil != null) {
            instreamaticUtil.onDestroy();
        }
    }

    @NonNull
    @Override
    public Lifecycle getLifecycle() {
        return lifecycleDispatcher.getLifecycle();
    }

    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        // No package or uid check is made; every client gets the same root.
        Log.d(TAG, "onGetRoot: " + clientPackageName + " (" + clientUid + ")");
        return _browserRoot;
    }

    /**
     * Routes by id: the root, the stream folder, the podcast folder, a custom section
     * "wallaby.menu.custom.N", or an episode list whose id starts with "wallaby.podcast."; an id
     * matching none of these gets no sendResult call.
     */
    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        Log.d(TAG, "onLoadChildren: " + parentId);

        // Menus
        if (parentId.equals(_browserRoot.getRootId())) {
            // Root Menu
            if (_rootChildren != null) {
                // Built menu is sent straight away.
                result.sendResult(_rootChildren);
            } else {
                // detach lets the answer be sent after this method returns;
                // sendRootResultIfWaiting sends it once the config or its error arrives.
                result.detach();
                _rootResult = result;
            }
        } else if (parentId.equals("wallaby.menu.stream")) {
            // Streams Menu
            List<MediaBrowserCompat.MediaItem> items = new ArrayList<>(_streams.size());
            // One playable item per stream, using the same media id that playStream(String)
            // matches against.
            for (StreamAndFeature stream : _streams) {
                items.add(mediaItemForStream(stream));
            }

            result.sendResult(items);
        } else if (parentId.equals("wallaby.menu.podcast")) {
            // Podcasts Menu
            List<MediaBrowserCompat.MediaItem> items = new ArrayList<>(_podcastHandlers.size());
            // Lists every podcast handler, in the order createPodcastHandlers added them.
            for (PodcastRequestHandler handler : _podcastHandlers) {
                items.add(mediaItemForPodcast(handler.getPodcast()));
            }
            result.sendResult(items);
        } else if (parentId.startsWith("wallaby.menu.custom.")) {
            // Custom Podcast Menus
            result.sendResult(getCustomPodcastMenu(parentId));
        } else if (parentId.startsWith("wallaby.podcast.")) {
            // Source: Podcast
            loadPodcastEpisodes(parentId, result);
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // A VolleyErrorWithCachedResponse carries a stale config plus the real error as its cause;
        // the stale config is then handled exactly like a fresh response.
        AppConfig appConfig = null;
        if (error instanceof VolleyErrorWithCachedResponse) {
            VolleyErrorWithCachedResponse cached = (VolleyErrorWithCachedResponse)error;
            appConfig = (AppConfig)cached.response;
            error = (VolleyError)cached.getCause();
        }

        // -1 in the log means the error carried no HTTP response.
        int statusCode = (error != null && error.networkResponse != null)
                ? error.networkResponse.statusCode
                : -1;

        if (appConfig != null) {
            if (error != null) {
                Log.w(TAG, "onErrorResponse with cached data " + error.getClass().getSimpleName() + " (" + statusCode + "): " + error.getMessage(), error);
            }

            // Stale config builds the menus and answers a waiting root request just as a network
            // response would.
            onResponse(appConfig);
        } else {
            if (error != null) {
                Log.e(TAG, "onErrorResponse with no cached data " + error.getClass().getSimpleName() + " (" + statusCode + "): " + error.getMessage(), error);
            }
            // With no config at all the root becomes an empty list, so a waiting client is still
            // answered instead of hanging.
            _rootChildren = Collections.emptyList();
            sendRootResultIfWaiting();
        }
    }

    @Override
    public void onResponse(AppConfig appConfig) {
        // Analytics are set up only for the first config; a second call replaces _appConfig and
        // rebuilds the menus without initialising analytics again.
        if (!_analyticsUtil.isAppConfigSet()) {
            _analyticsUtil.setAppConfig(appConfig);
            _analyticsUtil.initialize(_sharedPreferences, false);
            _analyticsUtil.logEvent(EventTrackerInterface.EventType.ANDROID_AUTO_CREATED);
        }

        _appConfig = appConfig;
        // Building before sending matters: sendRootResultIfWaiting sends whatever _rootChildren
        // holds.
        buildRootChildren(appConfig);
        sendRootResultIfWaiting();
    }

    @Override
    public void onFileDownloadStarted(String fileName) {
        // Keeps _activeDownloads current; episode lists built afterwards use it to decide
        // downloaded state, while lists already built are not updated.
        _activeDownloads.add(fileName);
    }

    @Override
    public void onFileProgressUpdate(String fileName, int percentComplete) {
        //NOP
    }

    @Override
    public void onFileDownloadComplete(String fileName) {
        // Once removed, the next build of that podcast's episode list shows the file as
        // downloaded.
        _activeDownloads.remove(fileName);
    }

    @Override
    public void onFileDownloadCanceled(String fileName) {
        // Canceled files leave the active set the same way as completed ones.
        _activeDownloads.remove(fileName);
    }

    @Override
    public void playNoPreroll() {
        // Shared exit for every preroll outcome that plays no audio ad; does nothing when no
        // stream is waiting.
        if (_streamAfterPreroll != null) {
            playStream(_streamAfterPreroll, false);
        }
    }

    @Override
    public void playAudioPreroll(String audioUrl, String companionLink, String confirmationLink, boolean isCompanionImage) {
        // An empty ad url skips the ad and starts the waiting stream at once.
        if (TextUtils.isEmpty(audioUrl)) {
            playNoPreroll();
            return;
        }

        // An ad answer that arrives with no stream waiting is ignored.
        if (_streamAfterPreroll == null) {
            return;
        }

        // Both links are kept for onPlaybackStateChanged, which starts the stream when this url
        // stops playing.
        _prerollAudioLink = audioUrl;
        _confirmationLink = confirmationLink;

        // The ad plays through the same player, under the stream's name and image.
        audioManager.playFile(Uri.parse(audioUrl), _streamAfterPreroll.stream.getName(), _streamAfterPreroll.stream.getImageLink());
    }

    @Override
    public void playVideoPreroll(String videoUrl, String confirmationLink) {
        // This and each of the preroll kinds below are not played here; the waiting stream starts
        // at once instead.
        playNoPreroll();
    }

    @Override
    public void playVideoWithLinkPreroll(String videoUrl, String buttonLink, String buttonText, boolean isExternal) {
        playNoPreroll();
    }

    @Override
    public void playXappPreroll(String xappUrl) {
        playNoPreroll();
    }

    @Override
    public void playDfpVideoPreroll(String tagUrl) {
        playNoPreroll();
    }

    @Override
    public void playTritonInterstitial() {
        playNoPreroll();
    }

    @Override
    public void playInstreamatic() {
        // When InstreamaticUtil exists it plays the ad and reports back through
        // onInstreamaticComplete; otherwise the stream starts straight away.
        if (instreamaticUtil != null) {
            instreamaticUtil.playAd();
        } else {
            playNoPreroll();
        }
    }

    @Override
    public void onInstreamaticComplete(boolean success) {
        // Whether or not the ad succeeded, the waiting stream is started.
        Log.d(TAG, "onInstreamaticComplete success = " + success);
        playNoPreroll();
    }

    private void playStream(String mediaId) {
        // Plays the first stream whose generated media id equals mediaId, with its preroll; an id
        // that matches no stream plays nothing.
        for (StreamAndFeature stream : _streams) {
            String id = AudioManager.mediaIdForStream(stream.feature, stream.stream);
            if (mediaId.equals(id)) {
                playStream(stream, true);
                break;
            }
        }
    }

    private void playStream(StreamAndFeature stream, boolean withPreroll) {
        // Only audio-only prerolls are run: the stream is parked in _streamAfterPreroll and
        // PrerollManager answers through one of the play*Preroll callbacks. Without such a
        // preroll, or with withPreroll false, the stream starts now.
        Preroll preroll = stream.stream.getPreroll();
        if (withPreroll && preroll != null && preroll.isAudioOnly()) {
            if (preroll.isInstreamatic()) {
                if (instreamaticUtil == null) {
                    instreamaticUtil = new InstreamaticUtil(this, false, this);
                }

                // Settings are replaced on every play, so the util always uses the current
                // stream's preroll settings.
                instreamaticUtil.setSettings(preroll.getInstreamaticSettings());
            }

            // Start the audio player from callbacks in onPlaybackStateChanged(...)
            _streamAfterPreroll = stream;
            PrerollManager.doPreroll(preroll, _requestQueue, this);
        } else {
            // Clearing the waiting stream stops a late preroll callback or stop event from
            // starting it again.
            _streamAfterPreroll = null;

            boolean shouldPrebufferForSeek;
            boolean isMeteredNetwork = ConnectivityManagerCompat.isActiveNetworkMetered(_connectivityManager);
            // Prebuffering only on an unmetered, fast network; an unmetered Wi-Fi connection gives
            // true, a metered LTE one gives false.
            shouldPrebufferForSeek = !isMeteredNetwork && isNetworkFast();

            AudioPlayer.StreamQuality streamQuality = AudioPlayer.getStreamQuality(_sharedPreferences);
            if (_analyticsUtil.isAppConfigSet()) {
                _analyticsUtil.logEvent(EventTrackerInterface.EventType.ANDROID_AUTO_PLAY_STREAM);
                // The second label comes only from the metered check, so a metered Wi-Fi network
                // is logged as "Mobile Data".
                _analyticsUtil.logEvent(EventTrackerInterface.EventType.STREAM_START, stream.stream.getName(), isMeteredNetwork ? "Mobile Data" : "WiFi");
            }
            audioManager.playStream(stream.feature, stream.stream, shouldPrebufferForSeek, streamQuality);
        }
    }

    private void playPodcastEpisode(String mediaId) {
        // Episode ids carry their podcast id, which selects the handler; a null id uses -1 as the
        // lookup key.
        int podcastId = mediaId != null ? AudioManager.podcastIdFromMediaId(mediaId) : -1;

        // Clear existing request for podcast loading
        _playPodcastOnLoad = 0;

        PodcastRequestHandler requestHandler = _podcastHandlerMap.get(podcastId);

        if (requestHandler == null) {
            Log.w(TAG, "No matching podcast for " + mediaId);
        } else {
            playPodcastEpisode(requestHandler, mediaId);
        }
    }

    private void playPodcastEpisode(PodcastRequestHandler requestHandler, String mediaId) {
        // If the feed has not loaded yet, the podcast id is stored so the handler's onResponse
        // plays its first episode on arrival; the requested episode itself is not remembered.
        List<FeedItem> episodes = requestHandler.getItems();
        if (episodes == null) {
            _playPodcastOnLoad = requestHandler.getPodcast().getId();
            return;
        }

        // The play event is logged once episodes are loaded, before the id is matched.
        if (_analyticsUtil.isAppConfigSet()) {
            _analyticsUtil.logEvent(EventTrackerInterface.EventType.ANDROID_AUTO_PLAY_AUDIO);
        }

        // AudioManager finds the episode within this podcast's loaded list; an id that matches
        // nothing is only logged.
        FeedItem episode = mediaId != null ? AudioManager.findItemFromMediaId(mediaId, episodes) : null;
        if (episode == null) {
            Log.w(TAG, "No matching episode for " + mediaId);
        } else {
            // Auto-play is switched on before playPodcast is called, for every episode started
            // from the car.
            audioManager.setAutoPlay(true);
            audioManager.playPodcast(requestHandler.getPodcast(), episode, episodes);
        }
    }

    private void playDefaultItem() {
        // Order of preference: keep what is playing, resume the current item, play the first
        // stream with its preroll, then the first episode of the first podcast whose episodes are
        // loaded; if none applies, nothing happens.
        if (audioManager.isPlaying()) {
            return;
        }

        // Resume when paused or something is ready to play
        if (audioManager.isPaused() || audioManager.isPlayable()) {
            audioManager.play();
        } else if (_streams != null && _streams.size() > 0) {
            playStream(_streams.get(0), true);
        } else if (_podcastHandlers != null && !_podcastHandlers.isEmpty()) {
            // Podcasts whose feeds are still loading or empty are skipped in favour of the next
            // one.
            for (PodcastRequestHandler handler : _podcastHandlers) {
                List<FeedItem> items = handler.getItems();
                if (items != null && !items.isEmpty()) {
                    if (_analyticsUtil.isAppConfigSet()) {
                        _analyticsUtil.logEvent(EventTrackerInterface.EventType.ANDROID_AUTO_PLAY_AUDIO);
                    }
                    audioManager.setAutoPlay(true);
                    audioManager.playPodcast(handler.getPodcast(), items.get(0), items);
                    break;
                }
            }
        }
    }

    private String getDefaultItemName() {
        // Name used in the no-match error message: the first stream, else the first podcast, else
        // the app name.
        if (_streams != null && _streams.size() > 0) {
            return _streams.get(0).stream.getName();
        } else if (_podcastHandlers != null && _podcastHandlers.size() > 0) {
            return _podcastHandlers.get(0).getPodcast().getName();
        }
        return getString(R.string.app_name);
    }

    // Returns the first item whose name contains the query, otherwise the first whose name is contained in the query
    @Nullable
    private String searchForTitle(String query) {
        // Null or empty queries match nothing and return null.
        if (TextUtils.isEmpty(query)) {
            return null;
        }

        // The query is lowercased once here; each name is lowercased with the same fixed locale
        // before comparing.
        query = query.toLowerCase(LOCALE);
        String inexactMatch = null;

        // Streams are checked first, so a stream name containing the query wins over any podcast
        // or episode. For example, query "jazz" with a stream named "Smooth Jazz 24" returns that
        // stream at once, while query "smooth jazz 24 please" does not occur in the name but
        // contains it, so that stream only becomes the fallback.
        if (_streams != null) {
            for (StreamAndFeature streamAndFeature : _streams) {
                String streamName = streamAndFeature.stream.getName().toLowerCase(LOCALE);
                Log.d(TAG, "searchForTitle checking stream " + streamName);
                if (streamName.contains(query)) {
                    return AudioManager.mediaIdForStream(streamAndFeature.feature, streamAndFeature.stream);
                } else if (inexactMatch == null && query.contains(streamName)) {
                    inexactMatch = AudioManager.mediaIdForStream(streamAndFeature.feature, streamAndFeature.stream);
                }
            }
        }

        if (_podcastHandlers != null) {
            for (PodcastRequestHandler handler : _podcastHandlers) {
                Feature podcast = handler.getPodcast();
                String podcastName = podcast.getName().toLowerCase(LOCALE);
                Log.d(TAG, "searchForTitle checking podcast " + podcastName);
                // Podcasts without loaded episodes are skipped because the media id needs an
                // episode; a match plays the podcast's first loaded episode.
                if (podcastName.contains(query) && (handler.getItems() != null && !handler.getItems().isEmpty())) {
                    return AudioManager.mediaIdForPodcast(podcast, handler.getItems().get(0));
                } else if (inexactMatch == null && query.contains(podcastName) && (handler.getItems() != null && !handler.getItems().isEmpty())) {
                    inexactMatch = AudioManager.mediaIdForPodcast(podcast, handler.getItems().get(0));
                }
            }

            // Episode titles are searched only after no stream or podcast name contained the
            // query.
            for (PodcastRequestHandler handler : _podcastHandlers) {
                XmlTagSettings xmlTagSettings = handler.getPodcast().getTitleTag();
                boolean isHtmlTitle = xmlTagSettings.isHtml;
                List<FeedItem> items = handler.getItems();
                if (items != null && !items.isEmpty()) {
                    for (FeedItem episode : items) {
                        String episodeName = episode.getTitle();
                        // HTML titles are converted to plain text first so markup and entities do
                        // not affect matching.
                        if (isHtmlTitle) {
                            episodeName = HtmlCompat.fromHtml(episodeName, 0).toString();
                        }
                        episodeName = episodeName.toLowerCase(LOCALE);
                        Log.d(TAG, "searchForTitle checking episode " + episodeName);
                        if (episodeName.contains(query)) {
                            return AudioManager.mediaIdForPodcast(handler.getPodcast(), episode);
                        } else if (inexactMatch == null && query.contains(episodeName)) {
                            inexactMatch = AudioManager.mediaIdForPodcast(handler.getPodcast(), episode);
                        }
                    }
                }
            }
        }

        // Null when neither an exact nor an inexact match was found.
        return inexactMatch;
    }

    private void loadPodcastEpisodes(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        // Negative ids mean the parent id did not yield a podcast id; an empty list is sent at
        // once so the client is not left waiting.
        int podcastId = AudioManager.podcastIdFromMediaId(parentId);
        if (podcastId < 0) {
            result.sendResult(Collections.<MediaBrowserCompat.MediaItem>emptyList());
            return;
        }

        PodcastRequestHandler requestHandler = _podcastHandlerMap.get(podcastId);
        // An id for a podcast without a handler is answered the same way.
        if (requestHandler == null) {
            Log.w(TAG, "No matching podcast for " + parentId);
            result.sendResult(Collections.<MediaBrowserCompat.MediaItem>emptyList());
            return;
        }

        // Sends now if the episodes are loaded, otherwise once they are
        requestHandler.loadEpisodes(result);
    }

    /**
     * Lists the podcasts of one top-level custom section; section entries that are not podcasts,
     * and podcasts with no handler, are left out.
     */
    private List<MediaBrowserCompat.MediaItem> getCustomPodcastMenu(String parentId) {
        // The menu index follows the "wallaby.menu.custom." prefix (20 characters)
        int customPodcastIndex;
        try {
            // The prefix is exactly 20 characters, so "wallaby.menu.custom.3" gives "3" and index
            // 3; a non-numeric suffix ends in an empty list.
            customPodcastIndex = Integer.parseInt(parentId.substring(20));
        } catch (NumberFormatException ignored) {
            Log.w(TAG, "NumberFormatException getting podcast menu index from " + parentId);
            return Collections.emptyList();
        }

        List<AutoSettings.PodcastMenuItem> podcastMenuItems = _appConfig.getAutoSettings().getPodcastMenuItems();
        // An index at or past the end of the configured menu gives an empty list.
        if (podcastMenuItems == null || customPodcastIndex >= podcastMenuItems.size()) {
            Log.w(TAG, "Invalid index for podcast menu item: " + customPodcastIndex + " from " + (podcastMenuItems == null ? "null" : podcastMenuItems.size()));
            return Collections.emptyList();
        }

        // The index matches the position used when getRootForPodcasts built the section id, so it
        // points at the same menu entry.
        AutoSettings.PodcastMenuItem customMenuItem = podcastMenuItems.get(customPodcastIndex);
        List<AutoSettings.PodcastMenuItem> sectionItems = customMenuItem.getPodcastMenuItems();
        if (sectionItems == null) {
            return Collections.emptyList();
        } else {
            List<MediaBrowserCompat.MediaItem> items = new ArrayList<>(sectionItems.size());
            for (AutoSettings.PodcastMenuItem sectionItem : sectionItems) {
                if (sectionItem.isPodcast()) {
                    PodcastRequestHandler podcastHandler = _podcastHandlerMap.get(sectionItem.getFeatureId());
                    if (podcastHandler != null) {
                        items.add(mediaItemForPodcast(podcastHandler.getPodcast()));
                    }
                }
            }
            return items;
        }
    }

    private void sendRootResultIfWaiting() {
        // Answers a root request that onLoadChildren detached before the menu existed, and clears
        // it so it is sent only once.
        Log.d(TAG, "sendRootResultIfWaiting: " + (_rootResult == null ? "not waiting" : "was waiting"));
        if (_rootResult != null) {
            _rootResult.sendResult(_rootChildren);
            _rootResult = null;
        }
    }

    private void buildRootChildren(AppConfig appConfig) {
        // Picks the root layout from the stream count and the podcast root: no streams gives the
        // podcast items alone; one stream, or no podcast items, lists the streams directly
        // followed by any podcast items; otherwise a stream folder comes first. With 3 streams and
        // 5 podcasts in the default mode the root is a stream folder and a podcast folder.
        AutoSettings autoSettings = appConfig.getAutoSettings();
        // With no Auto settings, _streams and _podcastHandlers keep their earlier values, which
        // are null on the first config.
        if (autoSettings == null) {
            // No Auto settings, nothing to show
            _rootChildren = Collections.emptyList();
            return;
        }

        if (autoSettings.showStreams()) {
            _streams = getAllStreams(appConfig);
            int streamCount = _streams.size();

            // The podcast root is built first because its size decides the layout; passing
            // streamCount > 0 lets it fold several podcasts into one folder. Building it also
            // creates the podcast handlers, which start their feed loads.
            List<MediaBrowserCompat.MediaItem> podcastRoot = getRootForPodcasts(appConfig, streamCount > 0);
            if (streamCount == 0) {
                // No streams to show, just use podcasts collection
                _rootChildren = podcastRoot;
            } else if (streamCount == 1 || podcastRoot.size() == 0) {
                // 1 Stream or 0 podcast, merge streams and podcasts into a single list (or only streams if no podcasts)
                _rootChildren = new ArrayList<>(streamCount + podcastRoot.size());
                for (StreamAndFeature stream : _streams) {
                    _rootChildren.add(mediaItemForStream(stream));
                }
                _rootChildren.addAll(podcastRoot);
            } else {
                // Create streams Menu
                _rootChildren = new ArrayList<>(1+podcastRoot.size());
                MediaDescriptionCompat.Builder streamMenuBuilder = new MediaDescriptionCompat.Builder();
                streamMenuBuilder.setMediaId("wallaby.menu.stream");
                streamMenuBuilder.setTitle(autoSettings.getStreamMenuName());
                MediaDescriptionCompat description = streamMenuBuilder.build();
                int menuFlag = MediaBrowserCompat.MediaItem.FLAG_BROWSABLE;
                // This browsable folder's id is answered by the stream menu branch of
                // onLoadChildren.
                _rootChildren.add(new MediaBrowserCompat.MediaItem(description, menuFlag));

                //Append podcasts to Root menu
                _rootChildren.addAll(podcastRoot);
            }
        } else {
            // No streams, use podcasts collection
            _rootChildren = getRootForPodcasts(appConfig, false);
        }
    }

    private List<MediaBrowserCompat.MediaItem> getRootForPodcasts(AppConfig appConfig, boolean includeStreamMenu) {
        // Returns an empty list without touching the handlers when podcasts are hidden. In custom
        // mode the root mirrors the configured menu; in the default mode the podcast count decides
        // between a single podcast, a folder or a flat list.
        AutoSettings autoSettings = appConfig.getAutoSettings();
        if (!autoSettings.showPodcasts()) {
            return Collections.emptyList();
        }

        if (autoSettings.isCustomPodcastMode()) {
            List<AutoSettings.PodcastMenuItem> podcastMenuItems = autoSettings.getPodcastMenuItems();
            int menuItemCount = podcastMenuItems != null ? podcastMenuItems.size() : 0;
            if (menuItemCount > 0) {
                // Handlers are created for every podcast named anywhere in the custom menu,
                // including inside sections, so section listings can find them later.
                createPodcastHandlers(appConfig, getCustomPodcastIds(podcastMenuItems));
                List<MediaBrowserCompat.MediaItem> items = new ArrayList<>(podcastMenuItems.size());
                for (int i = 0; i < menuItemCount; i++) {
                    AutoSettings.PodcastMenuItem menuItem = podcastMenuItems.get(i);
                    if (menuItem.isPodcast()) {
                        PodcastRequestHandler podcastHandler = _podcastHandlerMap.get(menuItem.getFeatureId());
                        if (podcastHandler != null) {
                            items.add(mediaItemForPodcast(podcastHandler.getPodcast()));
                        }
                    } else {
                        MediaDescriptionCompat.Builder menuBuilder = new MediaDescriptionCompat.Builder();
                        // Index i is the position in the full menu list, not in items, so
                        // getCustomPodcastMenu can look it up directly even when earlier podcast
                        // entries were dropped.
                        menuBuilder.setMediaId("wallaby.menu.custom." + i);
                        menuBuilder.setTitle(menuItem.getName());
                        MediaDescriptionCompat description = menuBuilder.build();
                        int menuFlag = MediaBrowserCompat.MediaItem.FLAG_BROWSABLE;
                        items.add(new MediaBrowserCompat.MediaItem(description, menuFlag));
                    }
                }

                return items;
            }

        } else {
            createPodcastHandlers(appConfig, null);
            int podcastCount = _podcastHandlers.size();

            // One podcast is shown as itself rather than behind a folder.
            if (podcastCount == 1) {
                // Only 1 podcast, just show the podcast as the only menu item
                return Collections.singletonList(mediaItemForPodcast(_podcastHandlers.get(0).getPodcast()));
            } else if (podcastCount > 1) {
                if (includeStreamMenu) {
                    // Only one podcast collection menu item needed
                    MediaDescriptionCompat.Builder podcastMenuBuilder = new MediaDescriptionCompat.Builder();
                    // Folder id answered by the podcast menu branch of onLoadChildren.
                    podcastMenuBuilder.setMediaId("wallaby.menu.podcast");
                    podcastMenuBuilder.setTitle(autoSettings.getPodcastMenuName());
                    MediaDescriptionCompat description = podcastMenuBuilder.build();
                    int menuFlag = MediaBrowserCompat.MediaItem.FLAG_BROWSABLE;
                    return Collections.singletonList(new MediaBrowserCompat.MediaItem(description, menuFlag));
                } else {
                    // More than one item, no streams, add to Root menu
                    List<MediaBrowserCompat.MediaItem> items = new ArrayList<>(podcastCount);
                    for (PodcastRequestHandler podcastHandler : _podcastHandlers) {
                        items.add(mediaItemForPodcast(podcastHandler.getPodcast()));
                    }
                    return items;
                }
            }
        }

        // Reached for an empty custom menu or zero podcasts in the default mode.
        return Collections.emptyList();
    }

    private void loadAppConfig() {
        PackageInfo packageInfo;
        try {
            // Package info supplies the version name for authentication and the package name and
            // version code for the endpoint; a failure is rethrown unchecked and ends onCreate.
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }

        AuthRequest.AuthInfo authInfo = new AuthRequest.AuthInfo(
                getString(R.string.wallaby_key),
                getString(R.string.wallaby_secret),
                Installation.getIdentifier(this),
                getString(R.string.app_name),
                packageInfo.versionName,
                getString(R.string.wallaby_library_name),
                getString(R.string.wallaby_library_version)
        );

        // Endpoint is formatted from the server, API version, package name and version code
        // resources and values.
        String endpoint = getString(R.string.wallaby_appconfig_endpoint_format,
                getString(R.string.wallaby_server),
                getString(R.string.wallaby_api_version),
                packageInfo.packageName,
                packageInfo.versionCode
        );

        AppConfig.AppConfigRequest appConfigRequest = new AppConfig.AppConfigRequest(endpoint, authInfo, this, this);
        // A cached config is delivered synchronously through onResponse and no network request is
        // made; only an uncached load is tagged and queued, and its answer arrives through
        // onResponse or onErrorResponse.
        AppConfig cache = appConfigRequest.loadFromCache(_requestQueue.getCache());
        if (cache == null) {
            appConfigRequest.setTag(this);
            _requestQueue.add(appConfigRequest);
        } else {
            onResponse(cache);
        }
    }

    private void createPodcastHandlers(AppConfig appConfig, SparseBooleanArray podcastIds) {
        // Replaces both handler collections; each new handler uses a cached episode list if one
        // exists and otherwise starts loading its feed.
        List<Feature> podcasts = appConfig.getFeaturesOfType(Feature.FeatureType.RSS_FEED);
        int capacity = podcastIds != null ? podcastIds.size() : podcasts.size();
        _podcastHandlers = new ArrayList<>(capacity);
        _podcastHandlerMap = new SparseArrayCompat<>(capacity);
        for (Feature podcast : podcasts) {
            // Only audio feeds that are in the custom menu or not excluded from Auto
            if (podcast instanceof AudioRssFeed && (podcastIds != null && podcastIds.get(podcast.getId()) || !((AudioRssFeed) podcast).excludeFromAuto())) {
                PodcastRequestHandler requestHandler = new PodcastRequestHandler((AudioRssFeed) podcast);
                _podcastHandlers.add(requestHandler);
                _podcastHandlerMap.put(podcast.getId(), requestHandler);
            }
        }
    }

    // WiFi, WiMAX, Ethernet and 3G-or-faster mobile connections count as fast
    private boolean isNetworkFast() {
        // No active network, a network that is not connected, any other network type and any
        // mobile subtype not listed below all count as slow.
        final NetworkInfo networkInfo = _connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            switch (networkInfo.getType()) {
                case ConnectivityManager.TYPE_ETHERNET:
                case ConnectivityManager.TYPE_WIFI:
                case ConnectivityManager.TYPE_WIMAX:
                    return true;

                case ConnectivityManager.TYPE_MOBILE:
                    switch (networkInfo.getSubtype()) {
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        case TelephonyManager.NETWORK_TYPE_LTE:
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                            return true;
                        default:
                            return false;
                    }

                default:
                    return false;
            }
        }

        return false;
    }

    private static void logBundle(Bundle extras) {
        // Debug output in the form "extras,key=value,..." or "extras,null".
        if (extras == null) {
            Log.d(TAG, "extras,null");
            return;
        }
        final StringBuilder builder = new StringBuilder("extras");
        for (String key : extras.keySet()) {
            builder.append(',').append(key).append('=').append(extras.get(key));
        }
        Log.d(TAG, builder.toString());
    }

    /**
     * Pairs a stream with the AudioPlayer feature that owns it; both are needed to build the
     * stream's media id and to start playback.
     */
    private static class StreamAndFeature {
        final Stream stream;
        final AudioPlayer feature;

        StreamAndFeature(Stream stream, AudioPlayer feature) {
            this.stream = stream;
            this.feature = feature;
        }
    }

    private static MediaBrowserCompat.MediaItem mediaItemForStream(StreamAndFeature stream) {
        MediaDescriptionCompat.Builder b = new MediaDescriptionCompat.Builder();
        // Same id that playStream(String) and searchForTitle produce, so a click on this item
        // resolves back to this stream.
        b.setMediaId(AudioManager.mediaIdForStream(stream.feature, stream.stream));
        b.setTitle(stream.stream.getName());
        MediaDescriptionCompat description = b.build();
        int flags = MediaBrowserCompat.MediaItem.FLAG_PLAYABLE;
        return new MediaBrowserCompat.MediaItem(description, flags);
    }

    // Browsable entry listing the podcast's episodes
    private static MediaBrowserCompat.MediaItem mediaItemForPodcast(AudioRssFeed audioRssFeed) {
        MediaDescriptionCompat.Builder descriptionBuilder = new MediaDescriptionCompat.Builder();
        // Id is handled by the podcast branch of onLoadChildren.
        descriptionBuilder.setMediaId(AudioManager.mediaIdForPodcast(audioRssFeed));
        descriptionBuilder.setTitle(audioRssFeed.getName());
        MediaDescriptionCompat description = descriptionBuilder.build();
        int flags = MediaBrowserCompat.MediaItem.FLAG_BROWSABLE;
        return new MediaBrowserCompat.MediaItem(description, flags);
    }

    private static MediaBrowserCompat.MediaItem mediaItemForEpisode(AudioRssFeed audioRssFeed, FeedItem episode, SimpleDateFormat dateFormat, boolean isDownloaded) {
        // Title and subtitle are stripped of HTML when their tag is marked HTML. The subtitle
        // comes from the feed's subtitle when that tag shows in lists, otherwise from the
        // formatted date if a format exists, else none. An icon is set only when the image tag
        // shows in lists, falling back to the feed's default image when the episode has none.
        MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
        builder.setMediaId(AudioManager.mediaIdForPodcast(audioRssFeed, episode));
        XmlTagSettings titleTag = audioRssFeed.getTitleTag();
        builder.setTitle(titleTag.isHtml ? Html.fromHtml(episode.getTitle()).toString() : episode.getTitle());
        XmlTagSettings subtitleTag = audioRssFeed.getSubtitleTag();
        if (subtitleTag != null && subtitleTag.isInList) {
            builder.setSubtitle(subtitleTag.isHtml ? Html.fromHtml(episode.getSubtitle()).toString() : episode.getSubtitle());
        } else if (dateFormat != null) {
            builder.setSubtitle(episode.getDateString(dateFormat));
        }

        XmlTagSettings imageTag = audioRssFeed.getImageTag();
        if (imageTag != null && imageTag.isInList) {
            builder.setIconUri(Uri.parse(TextUtils.isEmpty(episode.getImageLink()) ? audioRssFeed.getDefaultImage() : episode.getImageLink()));
        }

        Bundle extras = new Bundle(1);
        // Download status travels as an extra so clients can mark downloaded episodes.
        extras.putLong(MediaDescriptionCompat.EXTRA_DOWNLOAD_STATUS, isDownloaded ? MediaDescriptionCompat.STATUS_DOWNLOADED : MediaDescriptionCompat.STATUS_NOT_DOWNLOADED);
        builder.setExtras(extras);

        return new MediaBrowserCompat.MediaItem(builder.build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
    }

    private static List<StreamAndFeature> getAllStreams(AppConfig appConfig) {
        // Flattens every stream of every audio player feature in config order, skipping streams
        // excluded from Auto.
        List<StreamAndFeature> output = new ArrayList<>();
        List<Feature> streamFeatures = appConfig.getFeaturesOfType(Feature.FeatureType.AUDIO_PLAYER);
        for (Object o : streamFeatures) {

            // Features of this type are cast straight to AudioPlayer.
            AudioPlayer audioPlayer = (AudioPlayer)o;
            for (Stream stream : audioPlayer.getStreams()) {
                if (!stream.excludeFromAuto()) {
                    output.add(new StreamAndFeature(stream, audioPlayer));
                }
            }
        }

        return output;
    }

    private static SparseBooleanArray getCustomPodcastIds(List<AutoSettings.PodcastMenuItem> menuItems) {
        // Collects feature ids from top-level podcast entries and from podcast entries one level
        // inside sections; deeper levels are not searched, and duplicate ids collapse into one
        // key.
        SparseBooleanArray podcastIds = new SparseBooleanArray();
        if (menuItems != null) {
            for (AutoSettings.PodcastMenuItem menuItem : menuItems) {
                if (menuItem.isPodcast()) {
                    podcastIds.put(menuItem.getFeatureId(), true);
                } else {
                    List<AutoSettings.PodcastMenuItem> sectionItems = menuItem.getPodcastMenuItems();
                    if (sectionItems != null) {
                        for (AutoSettings.PodcastMenuItem sectionItem : sectionItems) {
                            if (sectionItem.isPodcast()) {
                                podcastIds.put(sectionItem.getFeatureId(), true);
                            }
                        }
                    }
                }
            }
        }
        return podcastIds;
    }

    /**
     * Prepare callbacks only log; play callbacks resolve the request and start playback.
     */
    private class WallabyMediaSessionDelegate extends MediaSessionDelegate {

        @Override
        public void onPrepareAnything() {
            Log.d(TAG, "onPrepareAnything");
        }

        @Override
        public void onPrepareFromMediaId(String mediaId, Bundle extras) {
            Log.d(TAG, "onPrepareFromMediaId: " + mediaId);
            logBundle(extras);
        }

        @Override
        public void onPrepareFromSearch(String query, Bundle extras) {
            VoiceSearchParams voiceSearchParams = new VoiceSearchParams(query, extras);
            Log.d(TAG, "onPrepareFromSearch: " + voiceSearchParams);
            logBundle(extras);
        }

        @Override
        public void onPrepareFromUri(Uri uri, Bundle extras) {
            Log.d(TAG, "onPrepareFromUri: " + uri);
            logBundle(extras);
        }

        @Override
        public boolean onPlayAnything() {
            Log.d(TAG, "onPlayAnything");
            playDefaultItem();
            // Returns true even when playDefaultItem found nothing to play.
            return true;
        }

        @Override
        public boolean onPlayFromUri(Uri uri, Bundle extras) {
            Log.d(TAG, "onPlayFromUri: " + uri);
            logBundle(extras);
            // Returning false reports that URI playback is not handled here.
            return false;
        }

        @Override
        public boolean onPlayFromMediaId(String mediaId, Bundle extras) {
            Log.d(TAG, "onPlayFromMediaId: " + mediaId);
            logBundle(extras);

            // Clear pending load, even if it the id doesn't match something playable, to prevent some future request from starting a playback
            _playPodcastOnLoad = 0;

            // Only ids prefixed "wallaby.stream." or "wallaby.episode." start anything; any other
            // id is ignored but still reported as handled.
            if (mediaId != null) {
                if (mediaId.startsWith("wallaby.stream.")) {
                    playStream(mediaId);
                } else if (mediaId.startsWith("wallaby.episode.")) {
                    playPodcastEpisode(mediaId);
                }
            }

            return true;
        }

        @Override
        public boolean onPlayFromSearch(String query, Bundle extras) {
            // Clear existing request for podcast loading
            _playPodcastOnLoad = 0;

            if (query != null) {
                // Normalize: "Play Some Station on Some App" -> "Play Some Station"
                Matcher matcher = PLAY_ON_APP_PATTERN.matcher(query);
                // The pattern cuts from the first whitespace, "on", whitespace and word character
                // to the end; "Play Jazz on Radio App" becomes "Play Jazz", and a title that
                // itself contains " on " is cut the same way.
                if (matcher.find()) {
                    String queryNormalized = matcher.replaceAll("");
                    Log.d(TAG, "onPlayFromSearch queryNormalized: " + queryNormalized);

                    VoiceSearchParams voiceSearchParams = new VoiceSearchParams(queryNormalized, extras);
                    Log.d(TAG, "onPlayFromSearch: " + voiceSearchParams);
                    logBundle(extras);

                    // The isAny flag plays the default item as soon as the request asks for
                    // anything.
                    if (voiceSearchParams.isAny) {
                        WallabyMediaBrowserService.this.playDefaultItem();
                        return true;
                    }

                    String contentName = WallabyMediaBrowserService.this.searchForTitle(voiceSearchParams.query);
                    if (contentName != null) {
                        // Goes through the media id path, which also clears any pending podcast
                        // load.
                        onPlayFromMediaId(contentName, null);
                        return true;
                    }

                    // Matching runs both ways: with an app name "My Station", the query "station"
                    // and the query "my station radio" both play the default item.
                    if (!TextUtils.isEmpty(voiceSearchParams.query)) {
                        String appName = getString(R.string.app_name).toLowerCase(LOCALE);
                        String queryLower = voiceSearchParams.query.toLowerCase(LOCALE);
                        if (appName.contains(queryLower) || queryLower.contains(appName)) {
                            WallabyMediaBrowserService.this.playDefaultItem();
                            return true;
                        }
                    }
                }
            }

            // Reached when no " on " suffix was found or the shortened query matched nothing; the
            // original query is parsed and the extras are logged again.
            VoiceSearchParams voiceSearchParams = new VoiceSearchParams(query, extras);
            Log.d(TAG, "onPlayFromSearch: " + voiceSearchParams);
            logBundle(extras);

            if (voiceSearchParams.isAny) {
                WallabyMediaBrowserService.this.playDefaultItem();
                return true;
            }

            String contentName = WallabyMediaBrowserService.this.searchForTitle(voiceSearchParams.query);
            if (contentName != null) {
                onPlayFromMediaId(contentName, null);
                return true;
            }

            if (!TextUtils.isEmpty(voiceSearchParams.query)) {
                String appName = getString(R.string.app_name).toLowerCase(LOCALE);
                String queryLower = voiceSearchParams.query.toLowerCase(LOCALE);
                if (appName.contains(queryLower) || queryLower.contains(appName)) {
                    WallabyMediaBrowserService.this.playDefaultItem();
                    return true;
                }
            }
            Log.d(TAG, "onPlayFromSearch no matches");

            // The message names the default item, taken from getDefaultItemName.
            audioManager.error(getString(R.string.auto_no_matching_content_format, WallabyMediaBrowserService.this.getDefaultItemName()));

            return true;
        }

        @Override
        public long getSupportedActions() {
            // Actions depend on the settings_google_assistant boolean resource; when it is false,
            // 0 is reported.
            return WallabyMediaBrowserService.this.getResources().getBoolean(R.bool.settings_google_assistant)
                    ? PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH | PlaybackStateCompat.ACTION_PLAY_FROM_URI
                    | PlaybackStateCompat.ACTION_PREPARE | PlaybackStateCompat.ACTION_PREPARE_FROM_SEARCH | PlaybackStateCompat.ACTION_PREPARE_FROM_URI
                    : 0;
        }
    }

    /**
     * Owns one feed: its episode list, the built media items, a browse result waiting on them and
     * the request in flight. The constructor uses a cached list or starts a load; network success
     * and failure both end in onResponse, which rebuilds the items, appends completed downloads
     * missing from the feed, answers any waiting result and plays the podcast if a play request is
     * pending for it.
     */
    private class PodcastRequestHandler implements Response.Listener<List<FeedItem>>, Response.ErrorListener {

        private final AudioRssFeed _podcast;

        /**
         * Maps a completed download's file name to its index in _episodes and _mediaItems, so
         * addDownloadedItems can skip episodes already in the feed.
         */
        private final SimpleArrayMap<String, Integer> _positionsByFilename = new SimpleArrayMap<>();

        /**
         * Null when dates are not shown in lists or the pattern is invalid; mediaItemForEpisode
         * then omits the date.
         */
        private final SimpleDateFormat _dateFormat;

        /**
         * Null until a cached list or a response arrives; getItems returns it and callers treat
         * null as still loading.
         */
        private List<FeedItem> _episodes;

        private List<MediaBrowserCompat.MediaItem> _mediaItems;

        /**
         * At most one waiting browse result; sent and cleared by sendResultIfWaiting.
         */
        private Result<List<MediaBrowserCompat.MediaItem>> _result;

        /**
         * Request in flight, null once it has answered; kept so reload can cancel it.
         */
        private Request<?> _request;

        PodcastRequestHandler(AudioRssFeed podcast) {
            _podcast = podcast;

            XmlTagSettings dateTag = _podcast.getDateTag();
            if (dateTag != null && dateTag.isInList) {
                SimpleDateFormat dateFormat = null;
                try {
                    // An invalid pattern is logged and leaves dates off instead of failing the
                    // handler.
                    dateFormat = new SimpleDateFormat(dateTag.outputFormat, Locale.getDefault());
                } catch (IllegalArgumentException e) {
                    Log.w(WallabyMediaBrowserService.TAG, "Invalid date pattern: " + dateTag.outputFormat, e);
                }
                _dateFormat = dateFormat;
            } else {
                _dateFormat = null;
            }

            // A cached list is used as it is and no request is made; only a network answer runs
            // addDownloadedItems.
            _episodes = _podcast.getCachedList(true);
            if (_episodes == null) {
                reload();
            } else {
                buildMediaAndQueueItems();
            }
        }

        AudioRssFeed getPodcast() {
            return _podcast;
        }

        List<FeedItem> getItems() {
            return _episodes;
        }

        // Sends the episode items now if built, otherwise once the feed has loaded
        void loadEpisodes(Result<List<MediaBrowserCompat.MediaItem>> result) {
            // Only one waiting result is kept; a second detached request before the load finishes
            // replaces the first.
            if (_mediaItems != null) {
                result.sendResult(_mediaItems);
            } else {
                result.detach();
                _result = result;
            }
        }

        @Override
        public void onResponse(List<FeedItem> episodes) {
            // Clearing the request first marks that nothing is in flight.
            _request = null;

            _episodes = episodes;
            // Positions are cleared so the rebuild records indexes for this list only.
            _positionsByFilename.clear();

            // addDownloadedItems relies on the positions recorded here, and the waiting result
            // must be sent only after both steps have finished the list.
            buildMediaAndQueueItems();
            addDownloadedItems();

            sendResultIfWaiting();

            // Plays the first episode only if a play request asked for this podcast while it was
            // loading; the flag is cleared first so a later load does not start playback again.
            if (WallabyMediaBrowserService.this._playPodcastOnLoad == _podcast.getId()) {
                WallabyMediaBrowserService.this._playPodcastOnLoad = 0;
                if (episodes != null && !episodes.isEmpty()) {
                    WallabyMediaBrowserService.this.playPodcastEpisode(this, AudioManager.mediaIdForPodcast(_podcast, episodes.get(0)));
                }
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            _request = null;

            // Stale cached episodes are used when present, handled exactly like a fresh response.
            if (error instanceof VolleyErrorWithCachedResponse) {
                VolleyErrorWithCachedResponse cached = (VolleyErrorWithCachedResponse)error;
                try {
                    //noinspection unchecked
                    onResponse((List<FeedItem>) cached.response);
                    return;
                } catch (ClassCastException e) {
                    Log.w(TAG, "cached data was not of correct type: " + e.getMessage(), e);
                    //noinspection ThrowableResultOfMethodCallIgnored
                    error = (VolleyError)cached.getCause();
                }
            }

            if (error != null) {
                Log.w(TAG, "Error loading feed: " + error.getMessage(), error);
            }
            // A mutable ArrayList is needed because addDownloadedItems appends to _episodes; the
            // empty answer still releases a waiting client and clears a pending play request.
            onResponse(new ArrayList<FeedItem>(0));
        }

        private void reload() {
            // Cancel any request still in flight
            if (_request != null) {
                _request.cancel();
            }
            // Math.abs turns a negative configured limit into a count, so -20 requests 20 items;
            // the tag lets onDestroy cancel the request.
            _request = _podcast.getFeedRequest(Math.abs(_podcast.getLimit()), this, this);
            _request.setTag(WallabyMediaBrowserService.this);
            _requestQueue.add(_request);
        }

        private void buildMediaAndQueueItems() {
            // Requires _episodes to be non-null; every caller sets it first.
            int size = _episodes.size();

            _mediaItems = new ArrayList<>(size);

            for (int i = 0; i < size; i++) {
                FeedItem episode = _episodes.get(i);
                DownloadManager.Download download = _downloadManager.getDownload(episode);
                // An episode counts as downloaded when DownloadManager has a record for it and its
                // file is not still downloading; those episodes also get their index recorded.
                _mediaItems.add(mediaItemForEpisode(_podcast, episode, _dateFormat, download != null && !_activeDownloads.contains(download.fileName)));

                if (download != null && !_activeDownloads.contains(download.fileName)) {
                    _positionsByFilename.put(download.fileName, i);
                }
            }
        }

        private void addDownloadedItems() {
            // Appends completed downloads of this podcast that are not in the current feed. With
            // 10 feed episodes, 2 completed downloads matching them and 1 that does not, only the
            // unmatched one is added, at index 10.
            List<DownloadManager.Download> downloads = _downloadManager.getDownloadsForPodcast(_podcast);
            Iterator<DownloadManager.Download> iterator = downloads.iterator();
            while (iterator.hasNext()) {
                DownloadManager.Download download = iterator.next();
                // Downloads still in progress or already in the feed are dropped from the list
                // before appending.
                if (_activeDownloads.contains(download.fileName) || _positionsByFilename.containsKey(download.fileName)) {
                    iterator.remove();
                }
            }

            int position = _episodes.size();
            for (DownloadManager.Download download : downloads) {
                FeedItem episode = download.episode;
                _episodes.add(episode);
                _mediaItems.add(mediaItemForEpisode(_podcast, episode, _dateFormat, true));
                // Indexes continue after the feed, keeping _positionsByFilename in step with
                // _episodes and _mediaItems.
                _positionsByFilename.put(download.fileName, position++);
            }
        }

        private void sendResultIfWaiting() {
            // Answers a browse request that loadEpisodes detached, then clears it so it is sent
            // only once.
            if (_result != null) {
                _result.sendResult(_mediaItems);
                _result = null;
            }
        }
    }
}
