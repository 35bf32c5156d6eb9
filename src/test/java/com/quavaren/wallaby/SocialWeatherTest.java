/*
 * Runs the app's main activity under Robolectric against a local stub server and checks four
 * features: the tweet list with its links, the SoundCloud playlist and player, the weather panel
 * in the drawer, and the Facebook posts. Before each test, start() launches the server and binds
 * MediaService; after it, stop() tears both down in reverse order. Each list test goes through
 * open(), which clicks the named menu row and waits for the feature's list. The two shadows
 * registered in @Config replace GoogleApiAvailability and LocationServices, and LocationHost reads
 * the static LOCATION on every last-location request, so a test can move the device by assigning
 * it.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Tasks;
import com.quavaren.media.service.MediaService;
import com.quavaren.stubs.StubServer;
import com.quavaren.wallaby.feature.AppSettingsCommon;
import com.quavaren.wallaby.feature.SoundCloud;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * Twitter posts, SoundCloud, the weather panel and Facebook posts against the stand-in server.
 * Google Play services cannot run here, so the run gives the app its location as the device would:
 * through the Play services location entry points, answered with the location set in LOCATION.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SocialWeatherTest.PlayServicesHost.class, SocialWeatherTest.LocationHost.class})
public class SocialWeatherTest {

    // Stays null unless a test assigns it, so only the weather test gets a real fix; it is not
    // reset in stop().
    static Location LOCATION;

    private StubServer _server;
    private ServiceController<MediaService> _mediaService;

    @Before
    public void start() throws IOException {
        _server = StubServer.start(8089);
        // the host binds the app's media service as Android would
        _mediaService = AppRun.bindService(MediaService.class);
    }

    @After
    public void stop() {
        _mediaService.destroy();
        _server.stop();
    }

    /** An account's tweets and a hashtag's, text linked; retweet opens the intent link. */
    @Test
    public void tweetsOfTheAccountAndTheSearchHaveLinkedText() {
        try (ActivityController<MainCommonActivity> controller = AppRun.startMain()) {
            // open() waits for exactly 3 rows, so this also checks that the reply was left out and
            // the shared tweet was shown once.
            ListView list = open(controller.get(), "Tweets", 3);
            // newest first, the account's reply left out, a tweet of both handles once
            View row = list.getAdapter().getView(2, null, list);
            // With newest first, index 2 is the oldest of the three rows.
            TextView status = row.findViewById(R.id.twitterItemStatus);
            assertEquals("Morning show starts now with @djkoala! Listen at wallaby.example/live #wallaby", status.getText().toString());
            // Maps each linked piece of text to its target URL, read from the URLSpans; if two
            // spans covered the same text, only the last would remain.
            Map<String, String> links = new HashMap<>();
            Spanned text = (Spanned) status.getText();
            for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
                links.put(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString(), span.getURL());
            }
            assertEquals("https://twitter.com/djkoala", links.get("@djkoala"));
            // The shown text and its target differ: the visible short form links to the t.co
            // address.
            assertEquals("https://t.co/live1", links.get("wallaby.example/live"));
            assertEquals("https://twitter.com/hashtag/wallaby", links.get("#wallaby"));

            row.findViewById(R.id.twitterItemRetweetButton).performClick();
            // Pops the intent Robolectric recorded when the retweet button started an activity;
            // tweet id 1001 is the tweet in row 2.
            Intent intent = shadowOf(controller.get()).getNextStartedActivity();
            assertEquals("https://twitter.com/intent/retweet?tweet_id=1001", intent.getDataString());
        }
    }

    /** The playlist of the feature's permalink and client id; a tapped track plays; a cut-short refresh runs again. */
    @Test
    public void soundCloudListsThePlaylistOfTheFeatureAndPlaysATrack() {
        try (ActivityController<MainCommonActivity> controller = AppRun.startMain()) {
            MainCommonActivity activity = controller.get();
            ListView list = open(activity, "SoundCloud", 3);
            // Takes the first SoundCloud among the top-level features; get() throws
            // NoSuchElementException if there is none.
            SoundCloud feature = (SoundCloud) activity.getFeaturesWithParent(0).stream().filter(f -> f instanceof SoundCloud).findFirst().get();
            assertEquals("http://localhost:8089/soundcloud/playlists/wallaby-radio/sets/best-of/tracks?client_id=wallaby-soundcloud-client",
                    activity.getString(R.string.feature_soundcloud_playlist_uri_format, feature.getPermalink(), feature.getClientId()));
            // The track count here agrees with the 3 rows open() waited for.
            assertEquals("3 tracks, 1h 45m", ((TextView) activity.findViewById(R.id.soundCloudInfo)).getText().toString());

            // Position 1 is the second track.
            shadowOf(list).performItemClick(1);
            assertEquals("Interview: The Koalas", ((TextView) activity.findViewById(R.id.soundCloudPlayerTitle)).getText().toString());
            // A tapped track must start MediaService, the service bound in start().
            Intent start = shadowOf(activity.getApplication()).getNextStartedService();
            assertEquals(MediaService.class.getName(), start.getComponent().getClassName());

            // a refresh cut short by leaving the screen is made again on return
            SoundCloudFragment soundCloud = (SoundCloudFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mainContent);
            // The cast assumes the fragment's root view is its SwipeRefreshLayout.
            SwipeRefreshLayout refresh = (SwipeRefreshLayout) soundCloud.getView();
            refresh.setRefreshing(true);
            soundCloud.onRefresh();
            // Pausing and stopping mid-refresh cuts the request short; the wait below ends only
            // once the refresh started again on resume clears the indicator.
            controller.pause().stop();
            controller.start().resume();
            AppRun.waitFor(() -> !refresh.isRefreshing());
        }
    }

    /** The weather of the location in the drawer, with its icon, in °C then °F, refreshed after 15 minutes. */
    @Test
    public void theDrawerShowsTheWeatherOfTheLocationInEitherUnitAndRefreshes() {
        // Granted before the activity starts, so the location request is not held up by a
        // permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Set before startMain so the first getLastLocation answers Melbourne.
        LOCATION = location(-37.81, 144.96);
        try (ActivityController<MainCommonActivity> controller = AppRun.startMain()) {
            MainCommonActivity activity = controller.get();
            // false opens the drawer without animation.
            activity._drawerLayout.openDrawer(activity._menuContainer, false);
            // Advances the main looper by one second of virtual time so the work queued by opening
            // the drawer runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            TextView temperature = activity.findViewById(R.id.weatherTemperature);
            TextView city = activity.findViewById(R.id.weatherStatus);
            ImageView icon = activity.findViewById(R.id.weatherImage);
            AppRun.waitFor(() -> "MELBOURNE".contentEquals(city.getText()));
            // the image loader hands out its answers in batches, 100 ms apart
            AppRun.waitFor(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return icon.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) icon.getDrawable()).getBitmap() != null;
            });
            assertEquals("12°C", temperature.getText().toString());
            // The icon must be the bitmap the server sent, 16 px wide, not a placeholder drawable.
            assertEquals(16, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());

            // false switches the unit to °F; 12°C becomes 12 × 9/5 + 32 = 53.6, shown rounded as
            // 54°F.
            AppSettingsCommon.broadcastSettingChange(activity, AppSettingsCommon.SettingType.WEATHER_UNIT, false);
            // Runs the queued broadcast so the panel redraws before the check.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("54°F", temperature.getText().toString());

            // The proxy reads LOCATION on each call, so this new fix is picked up when the panel
            // refreshes after 15 minutes of virtual time.
            LOCATION = location(51.5, -0.12);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
            AppRun.waitFor(() -> "LONDON".contentEquals(city.getText()));
            // The unit set above is still °F, so London's temperature shows in Fahrenheit.
            assertEquals("45°F", temperature.getText().toString());
        }
    }

    /** The page's posts. */
    @Test
    public void facebookListsThePagePostsNewestFirst() {
        try (ActivityController<MainCommonActivity> controller = AppRun.startMain()) {
            ListView list = open(controller.get(), "Facebook", 3);
            // Row 0 is the newest post.
            View row = list.getAdapter().getView(0, null, list);
            assertEquals("Our summer concert line-up is out! Tickets on sale Friday.",
                    ((TextView) row.findViewById(R.id.facebookItemMessage)).getText().toString());
        }
    }

    /**
     * Picks the menu entry of that name and waits for its list to hold the count of rows.
     */
    private static ListView open(MainCommonActivity activity, String name, int count) {
        ListView menu = activity.findViewById(R.id.leftDrawer);
        // Relies on the menu rows and getFeaturesWithParent(0) sharing the same order; if no name
        // matches, nothing is clicked and the wait below cannot be met.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (name.equals(activity.getFeaturesWithParent(0).get(i).getName())) {
                shadowOf(menu).performItemClick(i);
            }
        }
        // A one-element array lets the lambda hand the found view back out.
        ListView[] list = new ListView[1];
        AppRun.waitFor(() -> {
            // Looked up anew on each poll, because the feature's list only appears after the click
            // has been handled.
            list[0] = activity.findViewById(android.R.id.list);
            return list[0] != null && list[0].getAdapter() != null && list[0].getAdapter().getCount() == count;
        });
        return list[0];
    }

    // Builds a fix from the "fused" provider, timestamped now on both the wall clock and
    // Robolectric's elapsed-realtime clock.
    private static Location location(double latitude, double longitude) {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /**
     * The device has Google Play services.
     */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServicesHost {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            // Every context is told Play services are available, so the app goes on to the
            // location calls below.
            return ConnectionResult.SUCCESS;
        }
    }

    /**
     * Play services location: the settings are satisfied and LOCATION is the last fix.
     */
    @Implements(LocationServices.class)
    public static class LocationHost {
        @Implementation
        protected static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
            // The dynamic proxy answers every method with a completed Task: getLastLocation gives
            // the current LOCATION, and any other call, location updates included, gives null.
            return (FusedLocationProviderClient) Proxy.newProxyInstance(FusedLocationProviderClient.class.getClassLoader(),
                    new Class<?>[]{FusedLocationProviderClient.class},
                    (proxy, method, args) -> Tasks.forResult(method.getName().equals("getLastLocation") ? LOCATION : null));
        }

        @Implementation
        protected static SettingsClient getSettingsClient(Activity activity) {
            // Every SettingsClient call succeeds at once with a RESULT_SUCCESS status, so the app
            // never asks to change the location settings.
            return (SettingsClient) Proxy.newProxyInstance(SettingsClient.class.getClassLoader(), new Class<?>[]{SettingsClient.class},
                    (proxy, method, args) -> Tasks.forResult(new LocationSettingsResponse(new LocationSettingsResult(Status.RESULT_SUCCESS, null))));
        }
    }
}
