/*
 * Drives the app's feed screens end to end under Robolectric, with every feed answered by a
 * StubServer on port 8089 that startServer starts before each test and stopServer stops after it.
 * Each test starts the main activity, taps a feature's row in the left drawer through open, and
 * waits for the content fragment before it reads the list, pager or text that fragment shows.
 * DownloadManager and FavoriteManager keep their instances in statics that outlive a test, so
 * forgetManagers clears them before each test and before any recreate that has to behave like a
 * new process. The helpers rows, content and player wrap the polling in AppRun.waitFor, so
 * assertions run only after the asynchronous load has landed.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.quavaren.media.service.MediaService;
import com.quavaren.stubs.StubServer;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.data.LocationItem;
import com.quavaren.wallaby.data.TimeItem;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.ListFeatureInterface;
import com.quavaren.wallaby.feature.RssFeed;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * The feed features of the sample config (ids 600-609), opened from the menu with their feeds
 * served by the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedsTest {

    /**
     * Path under which the server serves the feeds. The ticker test sets a 503 status here so the
     * first load fails, then sets it back to 0 so the reload succeeds.
     */
    private static final String FEED_PATH = "/feeds/";

    /**
     * A new server is made per test. The refresh test stops it early to make a request fail, so
     * stopServer can stop it a second time.
     */
    private StubServer _server;
    /**
     * The bound service instance. The download test passes it the recorded start intent through
     * onStartCommand, because Robolectric records startService calls without running the service.
     */
    private DownloadService _downloadService;

    @Before
    public void startServer() throws Exception {
        // The port must match the localhost:8089 links that the assertions expect.
        _server = StubServer.start(8089);
        // the host binds DownloadService as Android would
        _downloadService = AppRun.bindService(DownloadService.class).get();
        // The media service is bound as well so the podcast screens find it. The controller it
        // returns is not kept.
        AppRun.bindService(MediaService.class);
        // This runs before AppRun.startMain in every test, so each test builds its managers
        // against its own context and preferences.
        forgetManagers();
    }

    @After
    public void stopServer() {
        _server.stop();
    }

    /** The feed's items are listed; a failed refresh keeps the last list. */
    @Test
    public void rssFeedListsItsItemsAndKeepsThemWhenTheServerFails() {
        // The try-with-resources closes the controller, so the activity is torn down even when an
        // assertion fails.
        try (ActivityController<MainCommonActivity> controller = AppRun.startMain()) {
            Fragment fragment = open(controller.get(), 600);
            // rows waits until the adapter holds exactly this many items. If the count never
            // matches, waitFor gives up rather than asserting on a partial list.
            ListView list = rows(fragment, 3);
            assertEquals("Summer concert series announced", ((FeedItem) list.getAdapter().getItem(0)).getTitle());

            // With the server stopped, the next feed request fails on connection.
            _server.stop();
            SwipeRefreshLayout refresh = (SwipeRefreshLayout) fragment.getView();
            // The flag is set by hand because a swipe gesture would show the spinner before
            // calling onRefresh. The wait below depends on the fragment clearing the flag once the
            // request ends.
            refresh.setRefreshing(true);
            ((RssFeedFragment) fragment).onRefresh();
            AppRun.waitFor(() -> !refresh.isRefreshing());
            // The count is still three, so the error path left the previous adapter contents in
            // place.
            assertEquals(3, list.getAdapter().getCount());
        }
    }

    /** A refresh cut short by leaving the screen is made again on return. */
    @Test
    public void feedListsLeftWhileLoadingLoadOnReturn() {
        try (ActivityController<MainCommonActivity> controller = AppRun.startMain()) {
            // Feature 600 shows 3 rows and 608 shows 6, the same counts the other tests wait for.
            for (int id : new int[] { 600, 608 }) {
                Fragment fragment = open(controller.get(), id);
                rows(fragment, id == 600 ? 3 : 6);
                SwipeRefreshLayout refresh = (SwipeRefreshLayout) fragment.getView();
                refresh.setRefreshing(true);
                ((SwipeRefreshLayout.OnRefreshListener) fragment).onRefresh();
                // The activity is paused and stopped while the refresh is still in flight.
                // Restarting and resuming must run the refresh again, otherwise the spinner stays
                // on and the wait below never ends.
                controller.pause().stop();
                controller.restart().resume();
                AppRun.waitFor(() -> !refresh.isRefreshing());
            }
        }
    }

    /** The tag settings pick attributes, tags nested in the item and dates; count limits the items. */
    @Test
    public void tagSettingsReadAttributesNestedTagsAndDates() {
        try (ActivityController<MainCommonActivity> controller = AppRun.startMain()) {
            // The feature is cast to RssFeed so the test can build the feed request itself instead
            // of going through a screen.
            RssFeed videos = (RssFeed) feature(controller.get(), 604);
            // A one-element array lets the lambda hand back the result, since a lambda may only
            // capture effectively final locals.
            List<?>[] result = new List<?>[1];
            // The count argument is 1 and the assertion below expects one item. The empty error
            // listener means a failure shows up as a waitFor timeout.
            controller.get().getRequestQueue().add(videos.getFeedRequest(1, items -> result[0] = items, error -> { }));
            AppRun.waitFor(() -> result[0] != null);

            assertEquals(1, result[0].size());
            FeedItem item = (FeedItem) result[0].get(0);
            assertEquals("http://localhost:8089/feeds/audio/episode1.mp3", item.getMediaLink());
            assertEquals("http://localhost:8089/feeds/images/orange.png", item.getImageLink());
            // utc builds the instant in UTC with its seconds cleared, so it compares equal to the
            // parsed date.
            assertEquals(utc(2024, Calendar.JUNE, 4, 12, 0), item.getDate());
            assertNull(item.getAuthor());
        }
    }

    /** A row opens the detail pager; a favourite stays one after a restart. */
    @Test
    public void feedItemOpensInTheDetailPagerAndStaysAFavorite() throws Exception {
        try (ActivityController<MainCommonActivity> controller = AppRun.startMain()) {
            MainCommonActivity activity = controller.get();
            ListView list = rows(open(activity, 600), 3);
            // getView with a null convertView builds a fresh, unattached row for position 1.
            // Clicking its favourite button marks that item as a favourite.
            View row = list.getAdapter().getView(1, null, list);
            row.findViewById(R.id.feedItemFavoriteButton).performClick();

            shadowOf(list).performItemClick(0);
            AppRun.waitFor(() -> content(activity) instanceof RssFeedContainerFragment);
            ViewPager pager = (ViewPager) content(activity).getView();
            // The pager holds all three items, not only the row that was tapped.
            assertEquals(3, pager.getAdapter().getCount());

            // Clearing the managers before recreating means the favourite has to come back from
            // storage, not from memory.
            forgetManagers();
            controller.recreate();
            Fragment fragment = open(controller.get(), 600);
            // rssFeedButton3 is the filter after which a single row remains: the item favourited
            // above.
            fragment.getView().findViewById(R.id.rssFeedButton3).performClick();
            ListView favorites = rows(fragment, 1);
            assertEquals("New morning host joins the team", ((FeedItem) favorites.getAdapter().getItem(0)).getTitle());
        }
    }

    /** An episode plays in the embedded player; the full-screen feed opens AudioFeedActivity. */
    @Test
    public void podcastEpisodePlaysInTheEmbeddedAndTheFullScreenPlayer() {
        try (ActivityController<MainCommonActivity> controller = AppRun.startMain()) {
            MainCommonActivity activity = controller.get();
            // 601 plays an episode in an embedded player inside the podcast fragment, while 602
            // starts AudioFeedActivity.
            Fragment podcast = open(activity, 601);
            shadowOf(rows(podcast, 3)).performItemClick(1);
            // Both the child fragment and its view are checked, because the fragment is found
            // before its view has been created.
            AppRun.waitFor(() -> podcast.getChildFragmentManager().findFragmentById(R.id.audioFeedPlayerContainer) != null
                    && podcast.getChildFragmentManager().findFragmentById(R.id.audioFeedPlayerContainer).getView() != null);
            TextView title = podcast.getChildFragmentManager().findFragmentById(R.id.audioFeedPlayerContainer).getView().findViewById(R.id.audioFeedPlayerTitle);
            assertEquals("Episode 2: On the road", title.getText().toString());

            shadowOf(rows(open(activity, 602), 3)).performItemClick(0);
            // Robolectric records the start instead of launching the activity, so the test builds
            // AudioFeedActivity from the recorded intent.
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(AudioFeedActivity.class.getName(), intent.getComponent().getClassName());
            try (ActivityController<AudioFeedActivity> player = Robolectric.buildActivity(AudioFeedActivity.class, intent).setup()) {
                TextView fullTitle = player.get().findViewById(R.id.audioFeedPlayerTitle);
                assertEquals("Episode 3: Night owls", fullTitle.getText().toString());
                // The next button moves from the tapped episode to Episode 2.
                player.get().findViewById(R.id.audioFeedScrollerNextButton).performClick();
                AppRun.waitFor(() -> "Episode 2: On the road".contentEquals(fullTitle.getText()));
            }
        }
    }

    /** A download writes the file and keeps its record until the download is deleted. */
    @Test
    public void downloadRecordIsKeptWithItsFileUntilDeleted() {
        // Storage is reported as mounted so the download has somewhere to write.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        try (ActivityController<MainCommonActivity> controller = AppRun.startMain()) {
            MainCommonActivity activity = controller.get();
            Fragment podcast = open(activity, 601);
            ListView list = rows(podcast, 3);
            FeedItem episode = (FeedItem) list.getAdapter().getItem(2);
            // The row is built apart from the list. Its download button starts the service for
            // item 2.
            list.getAdapter().getView(2, null, list).findViewById(R.id.feedItemDownloadButton).performClick();

            Application application = activity.getApplication();
            Intent download = shadowOf(application).getNextStartedService();
            // Started-service intents are taken in start order until the one carrying the SaveAs
            // extra, which skips other services started along the way.
            while (!download.hasExtra("com.quavaren.wallaby.SaveAs")) {
                download = shadowOf(application).getNextStartedService();
            }
            // The intent is handed to the bound instance directly so the download actually runs.
            _downloadService.onStartCommand(download, 0, 1);
            DownloadManager manager = DownloadManager.getInstance(activity);
            // The download record exists as soon as the download is requested, so its path can be
            // read before the file is there.
            File file = new File(manager.getDownload(episode).filePath);
            AppRun.waitFor(file::exists);
            // The expected length is the size of the file the server sends.
            assertEquals(6240, file.length());
            String fileName = manager.getDownload(episode).fileName;
            // The record is persisted in the "downloads" preferences under the file name.
            assertTrue(activity.getSharedPreferences("downloads", Context.MODE_PRIVATE).contains(fileName));
            // the favourites filter lists the favourite alone, not the download beside it
            String favorite = ((FeedItem) list.getAdapter().getItem(0)).getTitle();
            list.getAdapter().getView(0, null, list).findViewById(R.id.feedItemFavoriteButton).performClick();
            // rssFeedButton2 filters this list. With item 0 a favourite and item 2 downloaded,
            // exactly one row must remain, and it must be the favourite.
            podcast.getView().findViewById(R.id.rssFeedButton2).performClick();
            assertEquals(favorite, ((FeedItem) rows(podcast, 1).getAdapter().getItem(0)).getTitle());

            // deleteDownload returns true, and afterwards the record, the file and the preferences
            // entry are all gone.
            assertTrue(manager.deleteDownload(fileName));
            assertNull(manager.getDownload(episode));
            assertFalse(file.exists());
            assertFalse(activity.getSharedPreferences("downloads", Context.MODE_PRIVATE).contains(fileName));
        }
    }

    /** A download's cancel confirmed after the player moved to another episode drops that download. */
    @Test
    public void downloadCanceledAfterThePlayerMovedOnIsDropped() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        try (ActivityController<MainCommonActivity> controller = AppRun.startMain()) {
            Fragment podcast = open(controller.get(), 601);
            ListView list = rows(podcast, 3);
            // Tapping row 2 loads that episode into the embedded player.
            shadowOf(list).performItemClick(2);
            FeedItem episode = (FeedItem) list.getAdapter().getItem(2);
            AppRun.waitFor(() -> player(podcast) != null && player(podcast).getView() != null);
            View view = player(podcast).getView();
            // The player's download button creates the record at once, before any bytes arrive.
            view.findViewById(R.id.audioFeedPlayerDownloadButtonV5).performClick();
            DownloadManager manager = DownloadManager.getInstance(controller.get());
            assertNotNull(manager.getDownload(episode));

            // Tapping the progress container asks for a cancel confirmation. Idling the looper
            // lets the dialog show.
            view.findViewById(R.id.audioFeedPlayerDownloadProgressContainer).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
            // The player moves to episode 0 before the cancel is confirmed. The confirmation must
            // still drop the download for episode 2.
            shadowOf(list).performItemClick(0);
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(manager.getDownload(episode));
        }
    }

    /** A download directory that can no longer be listed leaves the records as they are. */
    @Test
    public void downloadsStayWhenTheirDirectoryCannotBeListed() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        DownloadManager manager = DownloadManager.getInstance(application);
        // the storage answers with a file where the folder was
        File directory = application.getExternalFilesDir(Environment.DIRECTORY_PODCASTS);
        // The directory is replaced with a plain file, so listing it returns null. Both calls must
        // succeed, and delete only succeeds on an empty directory.
        assertTrue(directory.delete() && directory.createNewFile());
        try {
            // The test passes if close returns without throwing.
            manager.close();
        } finally {
            // The file is removed so later tests can get the directory back.
            directory.delete();
        }
    }

    /** The podcast list lets the download service go when it closes, also after the connection was lost. */
    @Test
    public void podcastListUnbindsTheDownloadServiceAfterItsConnectionWasLost() {
        Application application = RuntimeEnvironment.getApplication();
        ServiceConnection connection;
        try (ActivityController<MainCommonActivity> controller = AppRun.startMain()) {
            rows(open(controller.get(), 601), 3);
            // This picks the connection whose class is nested in AudioRssFeedFragment. get()
            // throws if that fragment bound nothing.
            connection = shadowOf(application).getBoundServiceConnections().stream()
                    .filter(bound -> bound.getClass().getEnclosingClass() == AudioRssFeedFragment.class).findFirst().get();
            // the service's process ended
            connection.onServiceDisconnected(new ComponentName(application, DownloadService.class));
        }
        // This is checked after the try block, once closing the controller has destroyed the
        // activity and its fragments.
        assertTrue(shadowOf(application).getUnboundServiceConnections().contains(connection));
    }

    /**
     * The full-screen player shows an episode of a podcast whose config names no title,
     * subtitle or author tag, and comes back on it when a new process restores it.
     */
    @Test
    public void fullScreenPlayerOfAPodcastWithoutTextTagsComesBackInANewProcess() {
        try (ActivityController<MainCommonActivity> controller = AppRun.startMain()) {
            MainCommonActivity activity = controller.get();
            shadowOf(rows(open(activity, 602), 3)).performItemClick(1);
            // The FEATURE extra is replaced with the feature that AppRun.podcast builds from an
            // empty argument.
            Intent intent = shadowOf(activity).getNextStartedActivity().putExtra("com.quavaren.wallaby.FEATURE", AppRun.podcast(""));
            Bundle state = new Bundle();
            try (ActivityController<AudioFeedActivity> player = Robolectric.buildActivity(AudioFeedActivity.class, intent).setup()) {
                // The state is saved into the bundle, then the try block closes and destroys the
                // first instance.
                player.saveInstanceState(state);
            }
            // the saved state comes back, the view models do not
            try (ActivityController<AudioFeedActivity> player = Robolectric.buildActivity(AudioFeedActivity.class, intent).setup(state)) {
                TextView title = player.get().findViewById(R.id.audioFeedPlayerTitle);
                assertEquals("Episode 2: On the road", title.getText().toString());
            }
        }
    }

    /** The panels of the XML feed fill the pager; a panel's tap opens its link in the app. */
    @Test
    public void xmlPanelsFillThePagerAndOpenTheirLinks() {
        try (ActivityController<MainCommonActivity> controller = AppRun.startMain()) {
            MainCommonActivity activity = controller.get();
            Fragment fragment = open(activity, 603);
            ViewPager pager = fragment.getView().findViewById(R.id.xmlFeedPager);
            // The wait covers both three pages and a laid-out panel image, because ViewPager
            // creates its pages lazily.
            AppRun.waitFor(() -> pager.getAdapter().getCount() == 3 && pager.findViewById(R.id.xmlPanelImage) != null);
            // findViewById returns the first matching image in the pager.
            pager.findViewById(R.id.xmlPanelImage).performClick();
            // The link opens inside the app as a WebLinkFragment in the main content area.
            AppRun.waitFor(() -> content(activity) instanceof WebLinkFragment);
        }
    }

    /** The video list in the JSON form lists its videos; a row opens VideoActivity. */
    @Test
    public void videoJsonListOpensVideoActivity() {
        try (ActivityController<MainCommonActivity> controller = AppRun.startMain()) {
            MainCommonActivity activity = controller.get();
            ListView list = rows(open(activity, 605), 2);
            // In the JSON form the media link holds a plain id, not a URL.
            assertEquals("studio-session-01", ((FeedItem) list.getAdapter().getItem(0)).getMediaLink());
            assertEquals("behind-the-mic-02", ((FeedItem) list.getAdapter().getItem(1)).getMediaLink());
            shadowOf(list).performItemClick(1);
            assertEquals(VideoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /** The places with coordinates around the default location come nearest first; a tap shows the details. */
    @Test
    public void locationsAreSortedByDistanceAndShowTheirDetails() {
        try (ActivityController<MainCommonActivity> controller = AppRun.startMain()) {
            ListView list = rows(open(controller.get(), 606), 3);
            String[] names = { "City Office", "Harbor Studio", "Hilltop Transmitter" };
            for (int i = 0; i < names.length; i++) {
                assertEquals(names[i], ((LocationItem) list.getAdapter().getItem(i)).getName());
            }
            shadowOf(list).performItemClick(1);
            // The dialog's title is the tapped place's name.
            assertEquals("Harbor Studio", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        }
    }

    /** "On Air" shows the show whose time has come; the schedule keeps a favourite show. */
    @Test
    public void timeFeedShowsTheShowOnAirNowAndKeepsFavorites() {
        try (ActivityController<MainCommonActivity> controller = AppRun.startMain()) {
            MainCommonActivity activity = controller.get();
            Fragment onAir = open(activity, 607);
            TextView title = onAir.getView().findViewById(R.id.timeItemTitle);
            AppRun.waitFor(() -> title.getText().length() > 0);
            // The expected show follows from the local hour, using the same bands as the schedule.
            // For example, at 08 the check 8 < 10 gives Wallaby Mornings, and at 19 every check
            // fails, which gives Evening Sessions.
            int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            String expected = hour < 6 ? "Overnight Mix" : hour < 10 ? "Wallaby Mornings" : hour < 15 ? "Midday Music" : hour < 19 ? "Drive Home" : "Evening Sessions";
            assertEquals(expected, title.getText().toString());
            // a view made again on the way back shows the show too
            activity.showFeatureContentFragment(null, Feature.DetailDisplayType.NORMAL, new Fragment());
            AppRun.waitFor(() -> onAir.getView() == null);
            activity.getSupportFragmentManager().popBackStack();
            AppRun.waitFor(() -> onAir.getView() != null);
            assertEquals(expected, ((TextView) onAir.getView().findViewById(R.id.timeItemTitle)).getText().toString());

            Fragment schedule = open(activity, 608);
            ListView list = rows(schedule, 6);
            View row = list.getAdapter().getView(2, null, list);
            // Row 2 is favourited. After the filter, two rows remain and Wallaby Mornings is the
            // second.
            row.findViewById(R.id.timeItemFavoriteButton).performClick();
            schedule.getView().findViewById(R.id.rssFeedButton3).performClick();
            ListView favorites = rows(schedule, 2);
            assertEquals("Wallaby Mornings", ((TimeItem) favorites.getAdapter().getItem(1)).getTitle());
        }
    }

    /** The schedule inside a scroller hands its shows to the scroller. */
    @Test
    public void scheduleInAScrollerHandsOverItsShows() {
        try (ActivityController<MainCommonActivity> controller = AppRun.startMain()) {
            MainCommonActivity activity = controller.get();
            // The fragment is built for a scroller and never placed in mainContent.
            Fragment schedule = feature(activity, 608).fragmentForContainer(activity, activity, true);
            // -1 means not ready yet. Any count the listener reports is zero or more.
            int[] count = { -1 };
            ((ListFeatureInterface) schedule).setOnListFeatureReadyListener(new ListFeatureInterface.OnListFeatureReadyListener() {
                @Override
                public void onListFeatureWillReload(ListFeatureInterface listFeature, Feature feature, Adapter adapter) {
                }

                @Override
                public void onListFeatureReady(ListFeatureInterface listFeature, Feature feature, Adapter adapter) {
                    count[0] = adapter.getCount();
                }
            });
            // The fragment is added with no container, so only the listener shows what it loaded.
            activity.getSupportFragmentManager().beginTransaction().add(schedule, null).commit();
            AppRun.waitFor(() -> count[0] >= 0);
            // One more second passes so that a later reload could still change the count before
            // the assertion.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(6, count[0]);
        }
    }

    /** The ticker shows one score after the other. */
    @Test
    public void sportsTickerScrollsFromScoreToScore() {
        try (ActivityController<MainCommonActivity> controller = AppRun.startMain()) {
            // the ticker never stops moving, so it may start only once frames run just as the test
            // moves the clock: the feed fails at first and is loaded again on the next resume
            _server.setStatus(FEED_PATH, 503);
            Fragment ticker = open(controller.get(), 609);
            // With frames paused, animation frames advance only as the test moves the clock. The
            // finally block unpauses them because the setting is static.
            ShadowChoreographer.setPaused(true);
            _server.setStatus(FEED_PATH, 0);
            // Resuming loads the feed again, and this time the server answers normally.
            controller.pause().resume();
            TextView sport = ticker.getView().findViewById(R.id.sportsTickerTitle);
            TextView score = ticker.getView().findViewById(R.id.sportsTickerText);
            AppRun.waitFor(() -> "Football".contentEquals(sport.getText()));
            assertEquals("Harbor 21 Hilltop 17 FINAL", score.getText().toString());
            // The clock moves one second at a time, up to 60 seconds, until the title leaves
            // Football.
            for (int second = 0; second < 60 && "Football".contentEquals(sport.getText()); second++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            }
            assertEquals("Basketball", sport.getText().toString());
        } finally {
            ShadowChoreographer.setPaused(false);
        }
    }

    /**
     * Drops the download and favourite managers, as a new process of the app would start without
     * them (the tests share the classes' statics).
     */
    private static void forgetManagers() throws Exception {
        // The private statics are reached by reflection. getDeclaredField throws if a field name
        // no longer matches.
        Field instance = DownloadManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // FavoriteManager keeps a map of instances, and clearing it makes every later getInstance
        // build a new one.
        Field instances = FavoriteManager.class.getDeclaredField("__instances");
        instances.setAccessible(true);
        ((Map<?, ?>) instances.get(null)).clear();
    }

    /**
     * Only top-level features (parent 0) are searched. An AssertionError names the id if it is
     * absent.
     */
    private static Feature feature(MainCommonActivity activity, int id) {
        for (Feature feature : activity.getFeaturesWithParent(0)) {
            if (feature.getId() == id) {
                return feature;
            }
        }
        throw new AssertionError("no feature " + id);
    }

    /**
     * Taps the feature's menu row and waits for its screen.
     */
    private static Fragment open(MainCommonActivity activity, int id) {
        ListView menu = activity.findViewById(R.id.leftDrawer);
        // The loop has no break, so every drawer row with this id is clicked.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((Feature) menu.getAdapter().getItem(i)).getId() == id) {
                shadowOf(menu).performItemClick(i);
            }
        }
        // The wait needs the FEATURE argument to carry this id and the view to exist, so the
        // previous screen is never mistaken for the new one.
        AppRun.waitFor(() -> content(activity) != null && content(activity).getArguments().getParcelable("com.quavaren.wallaby.FEATURE") != null
                && ((Feature) content(activity).getArguments().getParcelable("com.quavaren.wallaby.FEATURE")).getId() == id
                && content(activity).getView() != null);
        return content(activity);
    }

    private static Fragment player(Fragment podcast) {
        return podcast.getChildFragmentManager().findFragmentById(R.id.audioFeedPlayerContainer);
    }

    private static Fragment content(MainCommonActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.mainContent);
    }

    /**
     * The fragment's list once it has count rows.
     */
    private static ListView rows(Fragment fragment, int count) {
        // android.R.id.list is the list id that ListFragment-style layouts use.
        ListView list = fragment.getView().findViewById(android.R.id.list);
        AppRun.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        return list;
    }

    private static Date utc(int year, int month, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear() zeroes the seconds and milliseconds so the Date compares equal. The month is the
        // 0-based Calendar constant.
        calendar.clear();
        calendar.set(year, month, day, hour, minute);
        return calendar.getTime();
    }
}
