/*
 * Drives the audio screens of the sample config under Robolectric. Before each test, start runs
 * the stub server on port 8089, reports a connected Wi-Fi network, and binds MediaService and
 * DownloadService by class so the app's binds reach them. Tests open a screen with open, tap play
 * with play, and read what the app asked to play from the ACTION_VIEW service starts that nextPlay
 * pulls from the application's started-service queue. idle runs only tasks that are already due,
 * while runUntil and ShadowLooper.idleMainLooper move the looper's clock so delayed work such as
 * the splash ad, preroll timeouts and countdowns can fire.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.media.BrowserResults;

import com.google.gson.JsonParser;
import com.quavaren.media.PlaybackEngineTest;
import com.quavaren.media.Song;
import com.quavaren.media.service.MediaService;
import com.quavaren.stubs.StubServer;
import com.quavaren.wallaby.auto.WallabyMediaBrowserService;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.data.Stream;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.SleepTimer;
import com.talvetix.view.AlertDialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The audio screens of the sample config (ids 500-504) with the stand-in server's radio and ads,
 * the playback service bound as Android binds it; what the screens play is read from the service's
 * start intents.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioScreensTest {

    /**
     * Prefix of the stream links the stub server serves; the file extension (.mp3, .m3u8, .pls)
     * tells which stream of the list was played.
     */
    private static final String RADIO = "http://localhost:8089/radio/";
    /**
     * Key of the bundle extra in a play intent, which carries the stream's "mediaId" and "id".
     */
    private static final String STREAM_INFO = "com.quavaren.media.AUDIO_STREAM_INFO";

    private StubServer _server;
    private Application _app;
    /**
     * Kept so tests can feed it play intents through startCommand and get its session token, and
     * so stop can destroy it.
     */
    private ServiceController<MediaService> _mediaService;

    @Before
    public void start() throws Exception {
        _server = StubServer.start(8089);
        _app = RuntimeEnvironment.getApplication();
        // on Wi-Fi, so the players pick the high-quality stream
        shadowOf(_app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Bound before any activity starts, so the app's bind by class already gets this
        // instance's binder.
        _mediaService = AppRun.bindService(MediaService.class);
        AppRun.bindService(DownloadService.class);
    }

    @After
    public void stop() {
        _mediaService.destroy();
        _server.stop();
    }

    /** The player plays its stream; the stream picked is the feature's when it opens again. */
    @Test
    public void playerPlaysItsStreamAndRemembersThePickedOne() {
        try (ActivityController<MainCommonActivity> controller = startApp()) {
            MainCommonActivity activity = controller.get();
            AudioPlayerFragment player = open(activity, 500, AudioPlayerFragment.class);
            assertEquals("Wallaby FM: tap play", text(player, R.id.audioPlayerTextView));
            ArrayList<View> voice = new ArrayList<>();
            // The voice-commands control has no text to match, only a content description;
            // clicking it shows the dialog of phrases read below.
            player.getView().findViewsWithText(voice, "Voice commands", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            voice.get(0).performClick();
            TextView phrases = ShadowDialog.getLatestDialog().findViewById(R.id.text_actions_dialog_phrases);
            assertTrue(phrases.getText().toString().startsWith("Hey Google, play Wallaby FM on "));

            play(player);
            Intent start = nextPlay();
            assertEquals(RADIO + "wallaby.mp3", start.getDataString());
            // The media id has the form wallaby.stream.<feature>.<stream>, here feature 500 and
            // stream 1, the same ids the Auto browser lists.
            assertEquals("wallaby.stream.500.1", start.getBundleExtra(STREAM_INFO).getString("mediaId"));

            // Position 1 is the second stream; opening feature 502 and then 500 again shows it is
            // still picked, so the choice is kept per feature.
            player.onListItemSelected(null, 1);
            assertEquals("Wallaby FM Plus: tap play", text(player, R.id.audioPlayerTextView));
            open(activity, 502, RecentlyPlayedFragment.class);
            player = open(activity, 500, AudioPlayerFragment.class);
            assertEquals("Wallaby FM Plus: tap play", text(player, R.id.audioPlayerTextView));
        }
    }

    /** A stream's optional texts given as JSON null take their defaults. */
    @Test
    public void aStreamWithNullImageAndShareLinkHasNeither() {
        Stream stream = new Stream(JsonParser.parseString("{\"id\": 7, \"name\": \"Wallaby FM\", \"image\": null, \"share_link\": null}").getAsJsonObject());
        assertEquals("Wallaby FM", stream.getName());
        assertNull(stream.getImageLink());
        assertNull(stream.getAlternateShareLink());
    }

    /** A play waits for the splash ad; the play limit counts a play once, also with a voice ad first. */
    @Test
    public void playWaitsForTheSplashAdAndThePlayLimitCountsEachPlayOnce() {
        // Uses AppRun.startMain rather than startApp so the splash ad has not ended yet when play
        // is tapped.
        try (ActivityController<MainCommonActivity> controller = AppRun.startMain()) {
            AudioPlayerFragment player = open(controller.get(), 500, AudioPlayerFragment.class);
            player.getView().findViewById(R.id.audioPlayerPlayButton).performClick();
            idle();
            // No prompt yet, because the play is held back while the splash ad runs.
            assertNull(prompt(player));

            // Six seconds of looper time end the splash ad, the same wait startApp uses; the held
            // play then shows the play-limit prompt, which is declined.
            ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
            idle();
            AlertDialog prompt = prompt(player);
            prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            idle();
            assertEquals(RADIO + "wallaby.mp3", nextPlay().getDataString());
            assertEquals(1, plays());

            player.onListItemSelected(null, 3);
            play(player);
            assertEquals(RADIO + "wallaby.m3u8", nextPlay().getDataString());
            // The second play, of the stream at position 3, raises the count from 1 to 2, so each
            // play adds exactly one.
            assertEquals(2, plays());
        }
    }

    /** A VAST preroll plays its audio with its companion image, then the stream. */
    @Test
    public void aVastPrerollPlaysItsAudioAndCompanionBeforeTheStream() {
        try (ActivityController<MainCommonActivity> controller = startApp()) {
            AudioPlayerFragment player = open(controller.get(), 500, AudioPlayerFragment.class);
            player.onListItemSelected(null, 1);
            play(player);
            // Position 1 has a VAST preroll; its fragment is added after the ad is fetched, so the
            // test waits for the tag before checking that the ad's audio was started first.
            AppRun.waitFor(() -> player.getChildFragmentManager().findFragmentByTag("preroll") != null);
            assertEquals("http://localhost:8089/preroll/ad.mp3", nextPlay().getDataString());
            PrerollDialogFragment companion = (PrerollDialogFragment) player.getChildFragmentManager().findFragmentByTag("preroll");
            assertEquals("http://localhost:8089/ads/splash.png", companion.requireArguments().getString("com.quavaren.wallaby.LINK"));
            assertTrue(companion.requireArguments().getBoolean("com.quavaren.wallaby.IS_IMAGE"));

            // Dismissing the companion lets the held stream start.
            companion.dismiss();
            idle();
            assertEquals(RADIO + "wallaby.pls", nextPlay().getDataString());
        }
    }

    /** A preroll's notice without audio goes after 15 s, also when the app was left meanwhile. */
    @Test
    public void aPrerollNoticeGoesAfterItsTimeAlsoWhileTheAppIsAway() {
        try (ActivityController<MainCommonActivity> controller = startApp()) {
            AudioPlayerFragment player = open(controller.get(), 500, AudioPlayerFragment.class);
            // Called directly with an empty audio link, so only the text notice is shown.
            player.playAudioPreroll("", "Brought to you by the Wombat Bakery", null, true);
            idle();
            assertNotNull(player.getChildFragmentManager().findFragmentByTag("preroll"));
            // The activity is paused and stopped while 15 s of looper time pass, then it comes
            // back; the notice must be gone on return.
            controller.pause().stop();
            ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
            controller.start().resume();
            idle();
            assertNull(player.getChildFragmentManager().findFragmentByTag("preroll"));
        }
    }

    /** The full-screen player's Triton and Ad Manager slots; ads answering no fill leave the art shown. */
    @Test
    public void aTritonStationPlaysAndItsAdsThatAnswerNoFillLeaveTheArtShown() {
        try (ActivityController<MainCommonActivity> controller = startApp()) {
            AudioPlayerFragment player = open(controller.get(), 500, AudioPlayerFragment.class);
            player.onListItemSelected(null, 2);
            play(player);
            Intent start = nextPlay();
            // Position 2 is the Triton station, whose play intent uses the x-triton scheme rather
            // than an HTTP link.
            assertEquals("x-triton", start.getData().getScheme());

            // Handed to the service so playback and its ad requests really run; the wait ends once
            // the button shows playing and the playlist holds an item that is not a Song.
            _mediaService.withIntent(start).startCommand(0, 1);
            View playButton = player.getView().findViewById(R.id.audioPlayerPlayButton);
            runUntil(() -> playButton.isSelected() && SongManager.getInstance(_app).getPlaylistItems(3).stream().anyMatch(item -> !(item instanceof Song)));
            // With every ad slot answering no fill, the art stays visible and both ad containers
            // stay hidden.
            assertEquals(View.VISIBLE, player.getView().findViewById(R.id.audioPlayer100Image).getVisibility());
            assertEquals(View.GONE, player.getView().findViewById(R.id.audioPlayerBannerEmbededAd).getVisibility());
            assertEquals(View.GONE, player.getView().findViewById(R.id.audioPlayerDfpAdContainer).getVisibility());
        }
    }

    /** The drawer's panel shows the player's feature while its stream plays, and stops it. */
    @Test
    @Config(shadows = {PlaybackEngineTest.ShadowLinkedSession.class, PlaybackEngineTest.ShadowLinkedController.class,
            PlaybackEngineTest.ShadowLinkedTransportControls.class})
    public void theDrawerPanelShowsThePlayingFeatureAndStopsIt() {
        try (ActivityController<MainCommonActivity> controller = startApp()) {
            MainCommonActivity activity = controller.get();
            AudioPlayerFragment player = open(activity, 500, AudioPlayerFragment.class);
            play(player);
            _mediaService.withIntent(nextPlay()).startCommand(0, 1);
            View playButton = player.getView().findViewById(R.id.audioPlayerPlayButton);
            // the stream ends at once here (no MP3 decoder), and the panel stays to play it again
            runUntil(() -> activity.findViewById(R.id.menuPlayerContainer).getVisibility() == View.VISIBLE);
            // The panel shows the name of the feature whose stream plays.
            assertEquals("Listen Live", ((TextView) activity.findViewById(R.id.nowPlayingTitle)).getText().toString());
            TextView sleepTimer = activity.findViewById(R.id.nowPlayingSleepTimer);
            // Empty while no sleep timer is set.
            assertEquals("", sleepTimer.getText().toString());
            sleepTimer.performClick();
            idle();
            SleepTimerDialogFragment dialog = (SleepTimerDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("sleepTimer");
            // Row 1 of the dialog makes the panel read 14 minutes.
            shadowOf((ListView) dialog.requireDialog().findViewById(R.id.sleepTimerList)).performItemClick(1);
            idle();
            assertEquals("14 minutes remaining", sleepTimer.getText().toString());
            // a timer from the menu's feature shows once the drawer opens, and counts down while it stays open
            SharedPreferences settings = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);
            // A timer set with setting 2 outside the panel shows only after the drawer opens; it
            // reads 29 minutes.
            SleepTimer.setSleepTimer(activity, settings, 2);
            activity._drawerLayout.openDrawer(activity._menuContainer, false);
            idle();
            assertEquals("29 minutes remaining", sleepTimer.getText().toString());
            // a minute goes by (the app's wall clock is the machine's)
            String end = "com.quavaren.wallaby.SLEEP_TIMER_END";
            // The stored end is in wall-clock milliseconds, so moving it back 60000 is a minute
            // passing; the 60 s of looper time then let the open drawer refresh, from 29 to 28.
            settings.edit().putLong(end, settings.getLong(end, 0) - 60000).commit();
            ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
            assertEquals("28 minutes remaining", sleepTimer.getText().toString());

            // The panel's button stops the stream, seen in the player's own button losing its
            // selected state.
            activity.findViewById(R.id.nowPlayingPlayButton).performClick();
            runUntil(() -> !playButton.isSelected());
        }
    }

    /** The panel's sleep-timer dialog is back after the phone turns, and the app goes on. */
    @Test
    @Config(shadows = {PlaybackEngineTest.ShadowLinkedSession.class, PlaybackEngineTest.ShadowLinkedController.class,
            PlaybackEngineTest.ShadowLinkedTransportControls.class})
    public void theSleepTimerDialogOutlivesATurn() {
        try (ActivityController<MainCommonActivity> controller = startApp()) {
            AudioPlayerFragment player = open(controller.get(), 500, AudioPlayerFragment.class);
            play(player);
            _mediaService.withIntent(nextPlay()).startCommand(0, 1);
            runUntil(() -> controller.get().findViewById(R.id.menuPlayerContainer).getVisibility() == View.VISIBLE);
            controller.get().findViewById(R.id.nowPlayingSleepTimer).performClick();
            idle();
            // Rebuilds the activity as on a turn; the dialog comes back under the same tag and
            // must still show.
            controller.recreate();
            idle();
            SleepTimerDialogFragment dialog = (SleepTimerDialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("sleepTimer");
            assertTrue(dialog.requireDialog().isShowing());
        }
    }

    /** An episode picked while another plays starts, with the podcast's once-only voice ad heard before. */
    @Test
    @Config(shadows = {PlaybackEngineTest.ShadowLinkedSession.class, PlaybackEngineTest.ShadowLinkedController.class,
            PlaybackEngineTest.ShadowLinkedTransportControls.class})
    public void anEpisodePickedWhileAnotherPlaysStartsAfterTheVoiceAd() {
        try (ActivityController<MainCommonActivity> controller = startApp()) {
            MainCommonActivity activity = controller.get();
            ListView episodes = open(activity, 602, AudioRssFeedFragment.class).getView().findViewById(android.R.id.list);
            // The feed loads from the server, so the test waits until all three episodes are
            // listed and then keeps the media link of the second one.
            AppRun.waitFor(() -> episodes.getAdapter() != null && episodes.getAdapter().getCount() == 3);
            String next = ((FeedItem) episodes.getAdapter().getItem(1)).getMediaLink();
            shadowOf(episodes).performItemClick(0);
            // The row click only records the start of the player activity, so the test takes that
            // intent, adds a podcast feature whose voice-ad settings use limit -1, and builds the
            // activity from it itself.
            Intent intent = shadowOf(activity).getNextStartedActivity().putExtra("com.quavaren.wallaby.FEATURE",
                    AppRun.podcast(", \"instreamatic\": {\"site_id\": \"1\", \"player_id\": \"2\", \"limit\": -1}"));
            try (ActivityController<AudioFeedActivity> player = Robolectric.buildActivity(AudioFeedActivity.class, intent).setup()) {
                View playButton = player.get().findViewById(R.id.audioFeedPlayerPlayButton);
                // The first episode plays before Next is tapped, so Next is a pick made while
                // another episode plays.
                runUntil(playButton::isSelected);
                player.get().findViewById(R.id.audioFeedPlayerNextButton).performClick();
                MediaControllerCompat session = new MediaControllerCompat(_app, _mediaService.get().getMediaToken());
                // The session's media id must end with the second episode's link while the button
                // shows playing again, so the new episode started after the voice ad.
                runUntil(() -> session.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID).endsWith(next) && playButton.isSelected());
            }
        }
    }

    /** Recently played lists the stream's songs, and shares one with the stream's name. */
    @Test
    public void recentlyPlayedListsTheSongsAndSharesOne() {
        // Added before the app starts, with the stream name that the share text must include.
        SongManager.getInstance(_app).add(new Song("Saltbush Sisters", "Red Dust Road", null, null, 1, "Wallaby FM"));
        try (ActivityController<MainCommonActivity> controller = startApp()) {
            RecentlyPlayedFragment recent = open(controller.get(), 502, RecentlyPlayedFragment.class);
            ListView list = recent.getView().findViewById(android.R.id.list);
            AppRun.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
            // Builds the first row directly from the adapter, so no layout pass is needed.
            View row = list.getAdapter().getView(0, null, list);
            assertEquals("Saltbush Sisters", ((TextView) row.findViewById(R.id.recentlyPlayedItemArtist)).getText().toString());
            assertEquals("Red Dust Road", ((TextView) row.findViewById(R.id.recentlyPlayedItemTitle)).getText().toString());

            row.findViewById(R.id.recentlyPlayedItemShareButton).performClick();
            // The share click starts an activity whose EXTRA_INTENT holds the send intent with the
            // text.
            Intent send = shadowOf(controller.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Listening to Saltbush Sisters - Red Dust Road on Wallaby FM"));
        }
    }

    /** Auto browses streams, podcasts and episodes, and plays by id and by voice. */
    @Test
    @Config(shadows = {PlaybackEngineTest.ShadowLinkedSession.class, PlaybackEngineTest.ShadowLinkedController.class,
            PlaybackEngineTest.ShadowLinkedTransportControls.class})
    public void autoBrowsesStreamsPodcastsAndEpisodesAndPlaysByIdAndByVoice() {
        ServiceController<WallabyMediaBrowserService> auto = Robolectric.buildService(WallabyMediaBrowserService.class).create();
        // The browse tree goes from root to the stream and podcast menus, then to the streams of
        // feature 500 or to each podcast and its episodes.
        assertEquals(Arrays.asList("wallaby.menu.stream", "wallaby.menu.podcast"), children(auto.get(), "wallaby.root"));
        assertEquals(Arrays.asList("wallaby.stream.500.1", "wallaby.stream.500.2", "wallaby.stream.500.3"), children(auto.get(), "wallaby.menu.stream"));
        String podcast = children(auto.get(), "wallaby.menu.podcast").get(0);
        assertTrue(podcast.startsWith("wallaby.podcast."));
        String episode = children(auto.get(), podcast).get(0);
        // An episode id joins the podcast's own id and the episode's link on the stub server.
        assertTrue(episode.startsWith("wallaby.episode." + podcast.substring("wallaby.podcast.".length()) + ".http://localhost:8089/"));

        // Goes through the media service's session, as Auto does, not through any screen.
        MediaControllerCompat.TransportControls controls = new MediaControllerCompat(_app, _mediaService.get().getMediaToken()).getTransportControls();
        controls.playFromMediaId("wallaby.stream.500.1", null);
        idle();
        assertEquals(RADIO + "wallaby.mp3", nextPlay().getDataString());
        // The voice query names the Triton stream, and its play intent uses the x-triton scheme.
        controls.playFromSearch("wallaby triton on wallaby radio", null);
        idle();
        assertEquals("x-triton", nextPlay().getData().getScheme());
        auto.destroy();
    }

    /** The alarm screen sets time, days and sound; the alarm plays the stream, opens the app and is set again. */
    @Test
    public void alarmIsSetFiresItsStreamAndIsSetAgain() {
        try (ActivityController<MainCommonActivity> controller = startApp()) {
            AlarmFragment alarm = open(controller.get(), 503, AlarmFragment.class);
            // Days are numbered from Sunday as 0, so 1, 3 and 5 read as Mon, Wed, Fri.
            alarm.onTimeSet(7, 30);
            alarm.onListItemsSelected(null, Arrays.asList(1, 3, 5));
            alarm.getView().findViewById(R.id.alarmToggleButton).performClick();
            assertEquals("7:30 am", text(alarm, R.id.alarmTimeValue));
            assertEquals("Mon, Wed, Fri", text(alarm, R.id.alarmRepeatValue));
            assertEquals("Wallaby FM", text(alarm, R.id.alarmSoundValue));

            ShadowAlarmManager alarms = shadowOf((android.app.AlarmManager) _app.getSystemService(Context.ALARM_SERVICE));
            // getNextScheduledAlarm removes the alarm from the shadow's list, so the peek after
            // firing can only see an alarm set again.
            ShadowAlarmManager.ScheduledAlarm scheduled = alarms.getNextScheduledAlarm();
            // The app's own AlarmManager, not android.app.AlarmManager, computes the time the
            // system alarm must trigger at.
            assertEquals(new AlarmManager(_app).getNextAlarm().getTimeInMillis(), scheduled.triggerAtTime);

            // Fires the alarm by handing the receiver the intent saved in the scheduled
            // PendingIntent: it plays stream 1, opens the main activity and schedules the next
            // alarm, which has the same trigger time.
            new AlarmReceiver().onReceive(_app, shadowOf(scheduled.operation).getSavedIntent());
            Intent start = nextPlay();
            assertEquals(RADIO + "wallaby.mp3", start.getDataString());
            assertEquals(1, start.getBundleExtra(STREAM_INFO).getInt("id"));
            assertEquals(MainCommonActivity.class.getName(), shadowOf(_app).getNextStartedActivity().getComponent().getClassName());
            assertEquals(scheduled.triggerAtTime, alarms.peekNextScheduledAlarm().triggerAtTime);
        }
    }

    /** The next alarm: the next active day, also across the week's end; with no day today or tomorrow. */
    @Test
    public void nextAlarmIsOnTheNextActiveDayAcrossTheWeek() {
        AlarmManager alarm = new AlarmManager(_app);
        Calendar now = Calendar.getInstance();
        // Day index with Sunday as 0, the numbering the alarm's active days use.
        int today = now.get(Calendar.DAY_OF_WEEK) - 1;
        // the time of this minute has passed for today
        alarm.setAlarmTime(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
        // Example for a Wednesday (index 3): Thursday (4) is 1 day ahead, Tuesday ((3+6)%7 = 2) is
        // 6 days ahead, and Wednesday itself, whose time has passed, is 7 days ahead; with no
        // active days the next alarm is tomorrow.
        alarm.setAlarmActiveDays(Collections.singletonList((today + 1) % 7));
        assertEquals(1, daysAhead(alarm.getNextAlarm(), now));
        alarm.setAlarmActiveDays(Collections.singletonList((today + 6) % 7));
        assertEquals(6, daysAhead(alarm.getNextAlarm(), now));
        alarm.setAlarmActiveDays(Collections.singletonList(today));
        assertEquals(7, daysAhead(alarm.getNextAlarm(), now));
        alarm.setAlarmActiveDays(Collections.emptyList());
        assertEquals(1, daysAhead(alarm.getNextAlarm(), now));
    }

    /** A picked duration shows the countdown; at its end playback stops; Cancel ends the timer. */
    @Test
    public void sleepTimerCountsDownStopsPlaybackAtItsEndAndCancels() {
        try (ActivityController<MainCommonActivity> controller = startApp()) {
            MainCommonActivity activity = controller.get();
            ListView menu = activity.findViewById(R.id.leftDrawer);
            for (int i = 0; i < menu.getAdapter().getCount(); i++) {
                if (((Feature) menu.getAdapter().getItem(i)).getId() == 504) {
                    // The loop does not break, so a feature listed twice would be clicked twice.
                    shadowOf(menu).performItemClick(i);
                }
            }
            idle();
            // Opened from the menu, the dialog uses the tag "Sleep Timer", not the panel's
            // "sleepTimer".
            SleepTimerDialogFragment dialog = (SleepTimerDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Sleep Timer");
            ListView options = dialog.requireDialog().findViewById(R.id.sleepTimerList);
            shadowOf(options).performItemClick(1);
            // The pick sends a broadcast to SleepTimerReceiver; the test delivers it by calling
            // onReceive itself.
            assertEquals(new ComponentName(_app, SleepTimerReceiver.class), lastBroadcast().getComponent());
            new SleepTimerReceiver().onReceive(_app, lastBroadcast());
            assertEquals("Playback stops in 14 minutes", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            ShadowAlarmManager alarms = shadowOf((android.app.AlarmManager) _app.getSystemService(Context.ALARM_SERVICE));
            // The next countdown update is scheduled at most a minute ahead.
            assertTrue(alarms.peekNextScheduledAlarm().triggerAtTime <= System.currentTimeMillis() + 60000);

            // the timer's end comes
            SharedPreferences settings = _app.getSharedPreferences("settings", Context.MODE_PRIVATE);
            // Setting the stored end to now makes the next receive end the timer: it sends
            // ACTION_STOP to the media service, removes notification 932 and resets the setting to
            // 0.
            settings.edit().putLong("com.quavaren.wallaby.SLEEP_TIMER_END", System.currentTimeMillis()).commit();
            new SleepTimerReceiver().onReceive(_app, new Intent(_app, SleepTimerReceiver.class));
            assertEquals("com.quavaren.media.service.ACTION_STOP", shadowOf(_app).getNextStartedService().getAction());
            assertNull(notification());
            assertEquals(0, SleepTimer.getSetting(settings));

            SleepTimer.setSleepTimer(_app, settings, 2);
            new SleepTimerReceiver().onReceive(_app, lastBroadcast());
            // The notification's first action is cancel; its saved intent clears the setting, the
            // notification and every scheduled alarm.
            new SleepTimerReceiver().onReceive(_app, shadowOf(notification().actions[0].actionIntent).getSavedIntent());
            assertEquals(0, SleepTimer.getSetting(settings));
            assertNull(notification());
            assertTrue(alarms.getScheduledAlarms().isEmpty());
        }
    }

    /**
     * Starts the app and lets its splash ad end.
     */
    private static ActivityController<MainCommonActivity> startApp() {
        ActivityController<MainCommonActivity> controller = AppRun.startMain();
        // Six seconds of looper time let the splash ad end before a test plays anything.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        return controller;
    }

    /**
     * Taps the feature's menu row and waits for its screen.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T open(MainCommonActivity activity, int id, Class<T> type) {
        ListView menu = activity.findViewById(R.id.leftDrawer);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((Feature) menu.getAdapter().getItem(i)).getId() == id) {
                // An id not in the menu clicks nothing, and the wait below then times out after 15
                // s.
                shadowOf(menu).performItemClick(i);
            }
        }
        // The fragment is swapped in by queued work and its view is made later, so both must hold
        // before it is returned.
        AppRun.waitFor(() -> type.isInstance(content(activity)) && content(activity).getView() != null);
        return (T) content(activity);
    }

    private static Fragment content(MainCommonActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.mainContent);
    }

    /**
     * Taps play and skips the play limit's sign-up when it asks.
     */
    private static void play(AudioPlayerFragment player) {
        player.getView().findViewById(R.id.audioPlayerPlayButton).performClick();
        idle();
        AlertDialog prompt = prompt(player);
        // Null when no prompt shows, for instance once the play limit no longer asks.
        if (prompt != null) {
            prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            idle();
        }
    }

    private static AlertDialog prompt(AudioPlayerFragment player) {
        AlertDialogFragment prompt = (AlertDialogFragment) player.getChildFragmentManager().findFragmentByTag("alert");
        // Null unless the "alert" fragment exists and its dialog is showing.
        return prompt != null && prompt.getDialog() != null && prompt.getDialog().isShowing() ? (AlertDialog) prompt.getDialog() : null;
    }

    /**
     * The stream plays counted against the registration's play limit.
     */
    private int plays() {
        // 0 before any play has been counted.
        return _app.getSharedPreferences("RegistrationPlays", Context.MODE_PRIVATE).getInt("StreamPlays", 0);
    }

    /**
     * The next start of the playback service that plays something.
     */
    private Intent nextPlay() {
        // Each call consumes started services, including the ones skipped here that are not
        // ACTION_VIEW, so a later call sees only later starts; an empty queue fails the test.
        for (Intent intent; (intent = shadowOf(_app).getNextStartedService()) != null; ) {
            if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                return intent;
            }
        }
        throw new AssertionError("nothing played");
    }

    private Intent lastBroadcast() {
        List<Intent> broadcasts = shadowOf(_app).getBroadcastIntents();
        // Fails with an index error if nothing was broadcast.
        return broadcasts.get(broadcasts.size() - 1);
    }

    private Notification notification() {
        // The sleep timer's notification id, read from the shadow NotificationManager; null once
        // it is cancelled.
        return shadowOf((NotificationManager) _app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(932);
    }

    private static String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    /**
     * The media ids of a browser node's children, as a media client receives them.
     */
    private static List<String> children(WallabyMediaBrowserService service, String parentId) {
        List<List<MediaBrowserCompat.MediaItem>> sent = new ArrayList<>();
        // The result callback stores each list sent; the wait covers results that arrive later,
        // and only the first list is read.
        service.onLoadChildren(parentId, BrowserResults.to(sent::add));
        AppRun.waitFor(() -> !sent.isEmpty());
        List<String> ids = new ArrayList<>();
        for (MediaBrowserCompat.MediaItem item : sent.get(0)) {
            ids.add(item.getMediaId());
        }
        return ids;
    }

    private static int daysAhead(Calendar next, Calendar now) {
        assertEquals(now.get(Calendar.HOUR_OF_DAY), next.get(Calendar.HOUR_OF_DAY));
        assertEquals(now.get(Calendar.MINUTE), next.get(Calendar.MINUTE));
        // Calendar months start at 0 and LocalDate months at 1; since hour and minute match, the
        // day count between the two dates is the whole difference.
        return (int) ChronoUnit.DAYS.between(LocalDate.of(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH)),
                LocalDate.of(next.get(Calendar.YEAR), next.get(Calendar.MONTH) + 1, next.get(Calendar.DAY_OF_MONTH)));
    }

    private static void idle() {
        // Runs only the tasks already due; the looper's clock does not move.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper in steps of 100 ms (the players' clock moves with it) until the
     * condition holds; fails after 20 s.
     */
    private static void runUntil(java.util.function.BooleanSupplier condition) {
        // The time limit is wall-clock time, but each step moves the looper's clock 100 ms, so
        // delayed tasks come due without real sleeping.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }
}
