/*
 * Runs MediaService under Robolectric against a local HTTP server on port 8089 and checks live
 * streams, queues, the notification action, wake locks, audio focus, ICY metadata, playlists,
 * album art and error reports. Playback tests send the app's own start intent and then deliver it
 * through startCommand, so the service goes through onStartCommand as on a device. Playback is
 * watched through a MediaServiceController on the service's session token; runUntil polls its
 * state while stepping the main looper. The nested shadows join Robolectric's session and
 * controllers, so that commands reach the service's callback and published metadata reaches the
 * controllers.
 */
package com.quavaren.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaFormat;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.google.android.exoplayer2.upstream.DataSpec;
import com.quavaren.media.exo.IcyHttpDataSource;
import com.quavaren.media.exo.IcyInputStream;
import com.quavaren.media.exo.PlaylistHttpDataSource;
import com.quavaren.media.service.MediaService;
import com.quavaren.media.service.MediaServiceController;
import com.quavaren.media.service.MediaServiceError;
import com.quavaren.media.service.QueueItem;
import com.quavaren.stubs.StubServer;
import com.quavaren.wallaby.SongManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowTransportControls;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import okhttp3.OkHttpClient;

/**
 * The playback engine against the stand-in radio station: MediaService started as the app starts
 * it (the intent the app's PlayCommandBuilder sends), read and driven through the app's
 * MediaServiceController.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PlaybackEngineTest.ShadowLinkedSession.class, PlaybackEngineTest.ShadowLinkedController.class,
        PlaybackEngineTest.ShadowLinkedTransportControls.class})
public class PlaybackEngineTest {

    // This is the base URL on the server that startServer opens; each test appends the stream,
    // playlist or episode path it needs.
    private static final String RADIO = "http://localhost:8089/radio/";

    private StubServer _server;
    private Application _app;
    // Built on the first startCommand and kept for the rest of the test, so later intents reach
    // the same service instance.
    private ServiceController<MediaService> _service;
    private MediaServiceController _controller;
    // This is increased before every delivery, so each onStartCommand gets a new start id, as the
    // system gives.
    private int _startId;

    @Before
    public void startServer() throws IOException {
        _server = StubServer.start(8089);
        _app = RuntimeEnvironment.getApplication();
        // The shadow's metadata is a static field, so it is cleared here, or the last title of one
        // test would still be read by the next test's controller.
        ShadowLinkedSession.metadata = null;
        // Robolectric has no MP3 decoder: this one turns each frame into its 1152 samples of
        // silence, so ExoPlayer plays the stand-in's streams in time.
        MediaFormat mp3 = new MediaFormat();
        mp3.setString(MediaFormat.KEY_MIME, "audio/mpeg");
        // The fake codec is registered under the name "test.mp3". addDecoder below attaches the
        // behaviour to that same name, so the two strings must match.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.mp3")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(mp3).build()).build());
        ShadowMediaCodec.addDecoder("test.mp3", new ShadowMediaCodec.CodecConfig(4096, 2304, (in, out) -> {
            // Moving the position to the limit marks the whole input as consumed. The output is a
            // fixed block of 2304 zero bytes per input buffer.
            in.position(in.limit());
            out.put(new byte[2304]);
        }));
    }

    @After
    public void stopServer() {
        _server.stop();
        // Only tests that deliver an intent build the service. The ICY, playlist-resolution and
        // song-splitting tests never do, so _service stays null for them.
        if (_service != null) {
            _service.destroy();
        }
    }

    @Test
    public void aStreamStartedByIntentPlaysItsIcyTitlesStopsAndPlaysAgainByTheController() throws Exception {
        // captureMetadata uses the same delimiter and artist-first flag that
        // Song.createFromMetadata takes in songsAreSplitAtTheDelimiterInEitherOrder, so the ICY
        // titles become artist and title.
        start(new MediaServiceController.PlayCommandBuilder(Uri.parse(RADIO + "wallaby.mp3"), "Wallaby FM").id(41).captureMetadata(" - ", true));
        // Waiting for two entries lets the test check both the oldest recorded song and the one
        // after it.
        runUntil(() -> state() == PlaybackStateCompat.STATE_PLAYING && history(41).size() >= 2);
        // The state extras keep the URL as the command gave it.
        assertEquals(RADIO + "wallaby.mp3", _controller.getPlaybackState().getExtras().getString("originalUri"));
        List<PlaylistItem> songs = history(41);
        assertEquals(new Song("The Quokka Quartet", "Morning Hop", null, null, 41, "Wallaby FM"), songs.get(songs.size() - 1));
        assertEquals(new Song("Billabong Brass", "River Song", null, null, 41, "Wallaby FM"), songs.get(songs.size() - 2));
        // The history is newest first, as the asserts above show, so its first entry must equal
        // what the session last published.
        assertEquals(songs.get(0), Song.fromMediaMetadata(_controller.getMetadata()));

        // stop only queues a start intent. startCommand delivers it, and the state must already be
        // STOPPED without running the looper.
        MediaService.stop(_app);
        startCommand();
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state());

        // play goes through the linked transport controls, which post to the session's handler, so
        // only runUntil stepping the looper lets it take effect.
        _controller.getTransportControls().play();
        runUntil(() -> state() == PlaybackStateCompat.STATE_PLAYING);
    }

    @Test
    public void aQueueGoesOnToTheNextItemAtTheEndOnlyWithAutoAdvanceOn() throws Exception {
        ArrayList<QueueItem> queue = new ArrayList<>();
        queue.add(new QueueItem(Uri.parse(RADIO + "wallaby/0.mp3"), null, "Part 1", null, "wallaby.episode.1"));
        queue.add(new QueueItem(Uri.parse(RADIO + "wallaby/1.mp3"), null, "Part 2", null, "wallaby.episode.2"));
        // This brings the service up without a play command, so that the controller exists before
        // the queue is sent.
        MediaService.safeStart(_app);
        startCommand();
        // Auto-advance is turned off before the queue is set, so the first run must play part 1
        // once and then stop.
        _controller.setQueueAutoAdvance(false);
        _controller.setQueue(queue, 0, "Episodes");
        _controller.getTransportControls().skipToQueueItem(0);
        runUntil(() -> state() == PlaybackStateCompat.STATE_PLAYING);
        // With auto-advance off, the end of part 1 must stop playback while the position stays at
        // 0.
        runUntil(() -> state() == PlaybackStateCompat.STATE_STOPPED);
        assertEquals(0, queuePosition());

        _controller.setQueueAutoAdvance(true);
        _controller.getTransportControls().skipToQueueItem(0);
        runUntil(() -> state() == PlaybackStateCompat.STATE_PLAYING);
        // With auto-advance on, the end of part 1 must move to position 1 and play it; originalUri
        // then names the second URL.
        runUntil(() -> queuePosition() == 1 && state() == PlaybackStateCompat.STATE_PLAYING);
        assertEquals(RADIO + "wallaby/1.mp3", _controller.getPlaybackState().getExtras().getString("originalUri"));
    }

    @Test
    public void theNotificationsActionStopsALiveStream() throws Exception {
        start(new MediaServiceController.PlayCommandBuilder(Uri.parse(RADIO + "wallaby.mp3"), "Wallaby FM").id(42));
        NotificationManager notifications = (NotificationManager) _app.getSystemService(Context.NOTIFICATION_SERVICE);
        // This polls until the notification with id 2 is posted with its actions. Its first
        // action's PendingIntent is then sent, as a tap would send it.
        runUntil(() -> shadowOf(notifications).getNotification(2) != null && shadowOf(notifications).getNotification(2).actions != null);
        Notification.Action action = shadowOf(notifications).getNotification(2).actions[0];
        action.actionIntent.send();
        runUntil(() -> state() == PlaybackStateCompat.STATE_STOPPED);
    }

    @Test
    public void aServiceStartedInTheForegroundRegistersTheNotificationsActionsOnce() throws Exception {
        // FORCE_FOREGROUND brings the service up in the foreground before any stream. The play
        // command then reaches the same instance, and across both starts exactly one
        // NOTIFICATION_NEXT receiver may be registered.
        _app.startService(new Intent(_app, MediaService.class).putExtra("com.quavaren.media.service.FORCE_FOREGROUND", true));
        startCommand();
        // Idling lets the foreground start finish its posted work before the play command arrives.
        ShadowLooper.idleMainLooper();
        start(new MediaServiceController.PlayCommandBuilder(Uri.parse(RADIO + "wallaby.mp3"), "Wallaby FM").id(44));
        runUntil(() -> state() == PlaybackStateCompat.STATE_PLAYING);
        // This counts the registered receivers whose filter has the NOTIFICATION_NEXT action;
        // registering twice would make the count 2.
        long receivers = shadowOf(_app).getRegisteredReceivers().stream()
                .filter(wrapper -> wrapper.intentFilter.hasAction("com.quavaren.media.service.NOTIFICATION_NEXT")).count();
        assertEquals(1, receivers);
    }

    @Test
    public void aPausedEpisodeLetsGoOfTheWakeLockUntilItPlaysAgain() throws Exception {
        start(new MediaServiceController.PlayCommandBuilder(Uri.parse(RADIO + "wallaby/0.mp3"), "Part 1").id(49).streamType(1));
        runUntil(() -> state() == PlaybackStateCompat.STATE_PLAYING);
        // The same lock object is checked after pause and play. The last assert therefore holds
        // only if the service takes that lock again instead of a new one.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        _controller.getTransportControls().pause();
        runUntil(() -> state() == PlaybackStateCompat.STATE_PAUSED);
        assertFalse(lock.isHeld());
        _controller.getTransportControls().play();
        runUntil(() -> state() == PlaybackStateCompat.STATE_PLAYING);
        assertTrue(lock.isHeld());
    }

    @Test
    public void aPlaylistUrlPlaysTheStreamItNames() throws Exception {
        // The .pls URL has to be resolved to the stream it names. A recorded history entry shows
        // that the stream itself was reached and its titles were read.
        start(new MediaServiceController.PlayCommandBuilder(Uri.parse(RADIO + "wallaby.pls"), "Wallaby FM").id(43).captureMetadata(" - ", true));
        runUntil(() -> state() == PlaybackStateCompat.STATE_PLAYING && !history(43).isEmpty());
    }

    @Test
    public void eachSongWithoutArtGetsItFromTheAlbumArtLookup() throws Exception {
        start(new MediaServiceController.PlayCommandBuilder(Uri.parse(RADIO + "wallaby.mp3"), "Wallaby FM").id(48)
                .captureMetadata(" - ", true).loadAlbumArt(true));
        // Waits until the newest entry has an image link, which the album art look-up fills in
        // after the title arrives.
        runUntil(() -> history(48).size() >= 2 && ((Song) history(48).get(0)).getImageLink() != null);
        // Titles come at the stream's pace: the first one's look-up ends before the next title.
        assertEquals("Morning Hop", ((Song) history(48).get(1)).getTitle());
        assertEquals("http://localhost:8089/media/example.jpg", ((Song) history(48).get(1)).getImageLink());
        assertEquals("River Song", ((Song) history(48).get(0)).getTitle());
    }

    @Test
    public void playlistsAreReadByTheirContentTypeAndAnyOtherUrlIsOpenedAsTheStream() throws Exception {
        // All three URLs must resolve to the same mp3 stream with a 200 response. The two
        // playlists are read by their content type, and the mp3 URL is opened as it is.
        for (String url : new String[]{RADIO + "wallaby.pls", RADIO + "wallaby.m3u", RADIO + "wallaby.mp3"}) {
            OkHttpClient client = new OkHttpClient();
            // The metadata listener does nothing, because only the resolved URI and the response
            // code are checked here.
            IcyHttpDataSource stream = new IcyHttpDataSource(client, "test", null, null, new Handler(Looper.getMainLooper()), (meta, map) -> { }, null);
            PlaylistHttpDataSource playlist = new PlaylistHttpDataSource(client, "test", null, stream, null);
            playlist.open(new DataSpec(Uri.parse(url)));
            assertEquals(Uri.parse(RADIO + "wallaby.mp3"), playlist.getUri());
            assertEquals(200, playlist.getResponseCode());
            // Each source is closed before the next URL gets a new client and new sources.
            playlist.close();
        }
    }

    @Test
    public void aDeadUrlReportsItsErrorWithTheNetworkSnapshot() throws Exception {
        start(new MediaServiceController.PlayCommandBuilder(Uri.parse(RADIO + "gone.mp3"), "Gone FM").id(45));
        // This waits for the "error" extra rather than a state. The error must then carry the
        // source message, a NetworkSnapshot in its toString, and a stopped state.
        runUntil(() -> _controller.getPlaybackState().getExtras().containsKey("error"));
        MediaServiceError error = _controller.getPlaybackState().getExtras().getParcelable("error");
        assertEquals("Source Error: " + RADIO + "gone.mp3", error.getMessage());
        assertTrue(error.toString().contains("NetworkSnapshot{"));
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state());
    }

    @Test
    public void aTritonStationPlaysWithItsTrackAndAdCues() throws Exception {
        Set<String> customActions = new HashSet<>();
        start(new MediaServiceController.PlayCommandBuilder(MediaServiceController.createTritonUri("WALLABYFM", "Wallaby Media", "Wallaby FM", null), "Wallaby FM").id(46));
        // The callback is registered after start, so it collects the custom actions of the state
        // changes from then on. The set keeps every action seen, not only the current ones.
        _controller.registerCallback(new MediaControllerCompat.Callback() {
            @Override
            public void onPlaybackStateChanged(PlaybackStateCompat state) {
                for (PlaybackStateCompat.CustomAction action : state.getCustomActions()) {
                    customActions.add(action.getAction());
                }
            }
        });
        // The wait ends at the DFP_AD action. The TRITON_AD action must have been seen by then as
        // well.
        runUntil(() -> customActions.contains("com.quavaren.media.service.DFP_AD"));
        assertTrue(customActions.contains("com.quavaren.media.service.TRITON_AD"));
        List<PlaylistItem> items = history(46);
        // The history is newest first: the song is the oldest entry, the Triton ad follows it, and
        // the newest entry is a DFP ad with its ad unit.
        assertEquals(new Song("Dingo Drive", "Night Run", null, null, 46, "Wallaby FM"), items.get(items.size() - 1));
        assertTrue(items.get(items.size() - 2) instanceof TritonAd);
        assertEquals("/6499/example/banner", ((DfpAd) items.get(0)).getAdUnit());
        // the stream comes at its pace: the player may wait for it between cues
        runUntil(() -> state() == PlaybackStateCompat.STATE_PLAYING);
    }

    @Test
    public void aTritonStationStopsForOtherAudioAndComesBackAfterAShortLoss() throws Exception {
        start(new MediaServiceController.PlayCommandBuilder(MediaServiceController.createTritonUri("WALLABYFM", "Wallaby Media", "Wallaby FM", null), "Wallaby FM").id(47));
        runUntil(() -> state() == PlaybackStateCompat.STATE_PLAYING);
        android.media.AudioManager audioManager = (android.media.AudioManager) _app.getSystemService(Context.AUDIO_SERVICE);
        android.media.AudioManager.OnAudioFocusChangeListener focus = shadowOf(audioManager).getLastAudioFocusRequest().listener;

        // A transient loss must stop the station at once, with no looper run, and a gain must
        // bring playback back.
        focus.onAudioFocusChange(android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state());
        focus.onAudioFocusChange(android.media.AudioManager.AUDIOFOCUS_GAIN);
        runUntil(() -> state() == PlaybackStateCompat.STATE_PLAYING);

        // After a full loss, a later gain must not restart playback; running the looper for a
        // second gives any delayed restart time to show.
        focus.onAudioFocusChange(android.media.AudioManager.AUDIOFOCUS_LOSS);
        focus.onAudioFocusChange(android.media.AudioManager.AUDIOFOCUS_GAIN);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state());
    }

    @Test
    public void icyMetadataIsFoundHoweverTheReadsSplitIt() throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // With a metadata interval of 8, the body is laid out as follows: 8 audio bytes, then a
        // length byte of 4 meaning 4 × 16 = 64 metadata bytes, then the title padded with zeros to
        // 64 bytes, then 8 audio bytes, then a 0 length byte for an empty block, then the last 8
        // audio bytes.
        body.write("audio-01".getBytes(StandardCharsets.US_ASCII));
        byte[] meta = "StreamTitle='Saltbush Sisters - Red Dust Road';StreamUrl='';".getBytes(StandardCharsets.US_ASCII);
        body.write(4);
        body.write(meta);
        body.write(new byte[64 - meta.length]);
        body.write("audio-02".getBytes(StandardCharsets.US_ASCII));
        body.write(0);
        body.write("audio-03".getBytes(StandardCharsets.US_ASCII));
        List<String> titles = new ArrayList<>();
        // The source gives at most 3 bytes per read and the caller asks for 5. The length bytes,
        // the metadata and the audio therefore fall across read boundaries.
        InputStream threeBytesAtATime = new FilterInputStream(new ByteArrayInputStream(body.toByteArray())) {
            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                return super.read(buffer, offset, Math.min(length, 3));
            }
        };
        IcyInputStream icy = new IcyInputStream(threeBytesAtATime, 8, (title, values) -> titles.add(title));
        ByteArrayOutputStream audio = new ByteArrayOutputStream();
        byte[] buffer = new byte[5];
        for (int read; (read = icy.read(buffer, 0, buffer.length)) != -1; ) {
            audio.write(buffer, 0, read);
        }
        // The output must hold only the audio bytes, and the title must be reported once; the
        // zero-length block reports nothing.
        assertEquals("audio-01audio-02audio-03", audio.toString("US-ASCII"));
        assertEquals(List.of("Saltbush Sisters - Red Dust Road"), titles);
    }

    @Test
    public void songsAreSplitAtTheDelimiterInEitherOrder() {
        // The last argument says whether the artist comes first: "A - B" with true gives artist A,
        // and "B / A" with false gives artist A as well.
        Song artistFirst = Song.createFromMetadata("Billabong Brass - River Song", 1, "Wallaby FM", " - ", true);
        assertEquals("Billabong Brass", artistFirst.getArtistName());
        assertEquals("River Song", artistFirst.getTitle());
        Song titleFirst = Song.createFromMetadata("River Song / Billabong Brass", 1, "Wallaby FM", " / ", false);
        assertEquals("Billabong Brass", titleFirst.getArtistName());
        assertEquals("River Song", titleFirst.getTitle());
        // Without the delimiter, the whole text becomes the title and the artist is the empty
        // string.
        Song noDelimiter = Song.createFromMetadata("Station jingle", 1, "Wallaby FM", " - ", true);
        assertEquals("", noDelimiter.getArtistName());
        assertEquals("Station jingle", noDelimiter.getTitle());
    }

    private void start(MediaServiceController.PlayCommandBuilder command) throws Exception {
        // execute only sends the app's intent; startCommand then delivers it to the service.
        command.execute(_app);
        startCommand();
    }

    /**
     * Gives the service the intent the app sent last, as the system would.
     */
    private void startCommand() throws Exception {
        // This takes the next started-service intent in the order the app sent them. The first one
        // builds and creates the service, and the controller is bound to its session token at that
        // point.
        Intent intent = shadowOf(_app).getNextStartedService();
        if (_service == null) {
            _service = Robolectric.buildService(MediaService.class, intent).create();
            _controller = new MediaServiceController(_app, _service.get().getMediaToken());
        }
        _service.withIntent(intent).startCommand(0, ++_startId);
    }

    private int state() {
        PlaybackStateCompat state = _controller.getPlaybackState();
        // The state is null until the session publishes one, and it is mapped to STATE_NONE so
        // that conditions can compare plain ints.
        return state != null ? state.getState() : PlaybackStateCompat.STATE_NONE;
    }

    private int queuePosition() {
        // The position comes from the state extras. getInt gives 0 when the key is missing, so
        // position 0 and no position look the same here.
        return _controller.getPlaybackState().getExtras().getInt("queuePosition");
    }

    private List<PlaylistItem> history(int streamId) {
        // The service records each stream's history in the app's SongManager under the stream id
        // the command gave.
        return SongManager.getInstance(_app).getPlaylistItems(streamId);
    }

    /**
     * Runs the main looper in steps of 100 ms (the players' clock moves only with it) until the
     * condition holds; fails after 20 s.
     */
    private static void runUntil(BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock time, while the looper moves in simulated 100 ms steps. The
        // 10 ms sleep gives threads outside the looper, such as the server's, time to run.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    /**
     * Robolectric's media session does not reach its controllers: they answer only what is set on
     * their shadows and record their commands. These join them as the system does: controllers
     * read the metadata the session published, their commands and transport controls go to the
     * session's callback on its handler.
     */
    @Implements(MediaSession.class)
    public static class ShadowLinkedSession extends ShadowMediaSession {
        /**
         * These fields are static, so every controller and transport-control shadow reaches the
         * one session. Only metadata is reset between tests, in startServer.
         */
        static MediaMetadata metadata;
        static MediaSession.Callback callback;
        static Handler handler;

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            ShadowLinkedSession.metadata = metadata;
        }

        @Implementation
        protected void setCallback(MediaSession.Callback callback, Handler handler) {
            ShadowLinkedSession.callback = callback;
            ShadowLinkedSession.handler = handler;
        }

        static void post(Consumer<MediaSession.Callback> call) {
            // The callback is captured when the command is posted, so a later setCallback does not
            // redirect a command already in the queue.
            MediaSession.Callback target = callback;
            // Posting instead of calling keeps commands asynchronous, as between real processes,
            // so tests see their effects only after the looper runs.
            handler.post(() -> call.accept(target));
        }
    }

    @Implements(MediaController.class)
    public static class ShadowLinkedController extends ShadowMediaController {
        @Implementation
        @Override
        protected MediaMetadata getMetadata() {
            // Every controller reads whatever the session published last, or null before the first
            // publish.
            return ShadowLinkedSession.metadata;
        }

        @Implementation
        protected void sendCommand(String command, Bundle args, ResultReceiver cb) {
            // The result receiver is passed through unchanged, so the service can answer the
            // command on it.
            ShadowLinkedSession.post(callback -> callback.onCommand(command, args, cb));
        }
    }

    @Implements(MediaController.TransportControls.class)
    public static class ShadowLinkedTransportControls extends ShadowTransportControls {
        @Implementation
        @Override
        protected void play() {
            // Each transport control posts the matching callback method on the session's handler.
            ShadowLinkedSession.post(MediaSession.Callback::onPlay);
        }

        @Implementation
        @Override
        protected void pause() {
            ShadowLinkedSession.post(MediaSession.Callback::onPause);
        }

        @Implementation
        @Override
        protected void stop() {
            ShadowLinkedSession.post(MediaSession.Callback::onStop);
        }

        @Implementation
        @Override
        protected void skipToQueueItem(long id) {
            // The queue item id goes to the callback as it was given.
            ShadowLinkedSession.post(callback -> callback.onSkipToQueueItem(id));
        }

        @Implementation
        protected void playFromMediaId(String mediaId, Bundle extras) {
            ShadowLinkedSession.post(callback -> callback.onPlayFromMediaId(mediaId, extras));
        }

        @Implementation
        protected void playFromSearch(String query, Bundle extras) {
            ShadowLinkedSession.post(callback -> callback.onPlayFromSearch(query, extras));
        }
    }
}
