/*
 * Runs the app's main activity under Robolectric and checks what the app builds from its config:
 * toolbar styling, splash ads, pre-roll and banner ads, analytics events, sharing, favourites, web
 * screens and custom fonts. Every test is bracketed by a StubServer on port 8089, which all the
 * localhost:8089 links in the config and in the tests reach. Most tests start the main activity
 * through AppRun.startMain() in try-with-resources, so it is shut down even when an assertion
 * fails. Where work finishes later, the tests either wait with AppRun.waitFor or advance the main
 * looper's clock.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.google.gson.GsonBuilder;
import com.quavaren.stubs.StubServer;
import com.quavaren.view.CustomFontTextView;
import com.quavaren.wallaby.data.AppConfig;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.data.SimpleShareable;
import com.quavaren.wallaby.feature.BannerAd;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.util.ActionBarConfigurator;
import com.quavaren.wallaby.util.ActionsExtractor;
import com.quavaren.wallaby.volley.BenNamingStrategy;
import com.talvetix.activity.VideoPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;

/**
 * The app shell on the running app with the sample config.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    /**
     * Created fresh before each test and stopped after it, so no test sees another's server state.
     */
    private StubServer _server;

    @Before
    public void startServer() throws IOException {
        // The port must match the localhost:8089 URLs used throughout; if it is already taken,
        // start throws IOException and the test errors before it runs.
        _server = StubServer.start(8089);
    }

    @After
    public void stopServer() {
        _server.stop();
    }

    /**
     * Searches only the top-level menu features, those returned by getFeaturesWithParent(0),
     * matching by exact name.
     */
    private static Feature menuFeature(MainCommonActivity activity, String name) {
        for (Feature feature : activity.getFeaturesWithParent(0)) {
            if (feature.getName().equals(name)) {
                return feature;
            }
        }
        // A name missing from the menu fails the test with that name as the message, rather than
        // returning null for the caller to trip over.
        throw new AssertionError(name);
    }

    private static void openMenu(MainCommonActivity activity, String name) {
        ListView menu = activity.findViewById(R.id.leftDrawer);
        // The click position is the feature's index in getFeaturesWithParent(0), so this relies on
        // the drawer listing those features in that same order.
        shadowOf(menu).performItemClick(activity.getFeaturesWithParent(0).indexOf(menuFeature(activity, name)));
        // The click takes effect asynchronously, so this waits until the toolbar title shows the
        // chosen feature; contentEquals is used because getTitle returns a CharSequence.
        AppRun.waitFor(() -> name.contentEquals(activity._toolbar.getTitle()));
    }

    @Test
    public void toolbarIsStyledFromTheConfigAndItsSettingsKept() {
        try (ActivityController<MainCommonActivity> controller = AppRun.startMain()) {
            MainCommonActivity activity = controller.get();
            SharedPreferences settings = activity.getSharedPreferences("settings", 0);
            // A missing key would read as the default 0, and none of the expected colours is 0
            // (#FFFFFF parses to -1), so each check also proves the key was written.
            assertEquals(Color.parseColor("#FFFFFF"), settings.getInt("main_text", 0));
            assertEquals(Color.parseColor("#1E5AA8"), settings.getInt("header", 0));
            assertEquals(Color.parseColor("#123C73"), settings.getInt("header_secont", 0));
            // The default is true, so reading false shows the config explicitly stored tall_header
            // as false.
            assertFalse(settings.getBoolean("tall_header", true));

            // the tall header adds its extra height to the toolbar
            int height = activity._toolbar.getLayoutParams().height;
            // commit writes synchronously, so configureToolbar below reads the new value.
            settings.edit().putBoolean("tall_header", true).commit();
            // Re-running the configurator with tall_header set must grow the same toolbar by
            // exactly tall_toolbar_extra_height over the height recorded above.
            ActionBarConfigurator.configureToolbar(activity, activity._toolbar, activity.getImageLoader(), settings);
            assertEquals(height + activity.getResources().getDimensionPixelSize(R.dimen.tall_toolbar_extra_height),
                    activity._toolbar.getLayoutParams().height);
        }
    }

    @Test
    public void splashImageShowsOnAFreshLaunchAndWaitingActionsRunWhenItEnds() {
        try (ActivityController<MainCommonActivity> controller = AppRun.startMain()) {
            MainCommonActivity activity = controller.get();
            // The splash is a dialog fragment found under the tag "splash ad"; a fresh launch must
            // have added it.
            DialogFragment splash = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("splash ad");
            assertNotNull(splash);
            boolean[] ran = {false};
            // While the splash shows, the check returns false and keeps the action to run once the
            // splash ends.
            assertFalse(activity.isSplashAdComplete(() -> ran[0] = true));

            // Advancing the main looper's clock by six seconds is enough for the splash to time
            // out and be dismissed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            assertNull(activity.getSupportFragmentManager().findFragmentByTag("splash ad"));
            assertTrue(ran[0]);
            // Once the splash has ended, the check returns true straight away.
            assertTrue(activity.isSplashAdComplete(() -> { }));
        }
    }

    @Test
    public void splashAdTypesChooseTheirPlayer() {
        try (ActivityController<MainCommonActivity> controller = AppRun.startMain()) {
            MainCommonActivity activity = controller.get();
            ShadowActivity shadow = shadowOf(activity);
            // A separate manager, so each case below can drive it directly with its own settings.
            SplashAdManager manager = new SplashAdManager(activity);

            // DFP video: the video ad player
            assertTrue(manager.showSplashAd(settings("{\"type\": 3, \"link\": \"http://localhost:8089/ads/vast\"}"), true));
            // getNextStartedActivityForResult removes the entry it returns, so each later check
            // sees only what the next showSplashAd started.
            assertEquals(VideoPlayerActivity.class.getName(), shadow.getNextStartedActivityForResult().intent.getComponent().getClassName());

            // own video with a web-link button; the button's result opens the link
            assertTrue(manager.showSplashAd(settings("{\"type\": 1, \"video_link\": \"http://localhost:8089/ads/ad.mp4\","
                    + " \"web_link\": \"http://localhost:8089/ads/landing.html\", \"web_link_text\": \"Visit\"}"), true));
            Intent video = shadow.getNextStartedActivityForResult().intent;
            assertEquals("Visit", video.getStringExtra("com.talvetix.BUTTON_TEXT"));
            boolean[] ran = {false};
            assertTrue(manager.isActive(() -> ran[0] = true));
            // Answering with RESULT_FIRST_USER, as the player does for its button, makes the
            // manager open the web link and then run the action registered through isActive.
            manager.onActivityResult(2455, android.app.Activity.RESULT_FIRST_USER);
            assertEquals("http://localhost:8089/ads/landing.html", shadow.getNextStartedActivity().getDataString());
            assertTrue(ran[0]);

            // button text but no web link: the video plays without a button
            assertTrue(manager.showSplashAd(settings("{\"type\": 1, \"video_link\": \"http://localhost:8089/ads/ad.mp4\", \"web_link_text\": \"Visit\"}"), true));
            assertNull(shadow.getNextStartedActivityForResult().intent.getStringExtra("com.talvetix.BUTTON_TEXT"));
            // A RESULT_OK answer ends this ad; no opened page is checked for it.
            manager.onActivityResult(2455, android.app.Activity.RESULT_OK);

            // a web link without a file extension opens as a page
            assertTrue(manager.showSplashAd(settings("{\"type\": 1, \"video_link\": \"http://localhost:8089/ads/ad.mp4\","
                    + " \"web_link\": \"http://localhost:8089/ads/landing\", \"web_link_text\": \"Visit\"}"), true));
            // Discards the player start so that the next started activity is the link opened after
            // the result.
            shadow.getNextStartedActivityForResult();
            manager.onActivityResult(2455, android.app.Activity.RESULT_FIRST_USER);
            assertEquals("http://localhost:8089/ads/landing", shadow.getNextStartedActivity().getDataString());

            // neither video nor image: the ad ends at once
            assertTrue(manager.showSplashAd(settings("{\"type\": 1}"), true));
            // With nothing to play, the manager is already inactive right after showSplashAd
            // returned true.
            assertFalse(manager.isActive(() -> { }));

            // an interstitial that gets no fill completes at once; a config without one shows nothing
            assertTrue(manager.showSplashAd(settings("{\"type\": 2, \"ad_unit\": \"unit\"}"), true));
            // The no-fill result arrives asynchronously, so the test waits for the manager to go
            // inactive.
            AppRun.waitFor(() -> !manager.isActive(() -> { }));
            // This JSON has no splash_ad key, so showSplashAd returns false and nothing starts.
            assertFalse(manager.showSplashAd(new GsonBuilder().create().fromJson("{\"main_color\": \"1E5AA8\"}", AppConfig.Settings.class), true));
        }
    }

    /**
     * Parses through BenNamingStrategy so the JSON keys map onto Settings fields; colours stay
     * fixed and only splash_ad varies, e.g. settings("{\"type\": 1}") gives a splash ad with
     * neither video nor image.
     */
    private static AppConfig.Settings settings(String splashAd) {
        return new GsonBuilder().setFieldNamingStrategy(new BenNamingStrategy()).create()
                .fromJson("{\"main_color\": \"1E5AA8\", \"main_text\": \"FFFFFF\", \"splash_ad\": " + splashAd + "}", AppConfig.Settings.class);
    }

    @Test
    public void preRollDialogShowsAWebPageAndTellsItsListenerOnClose() {
        try (ActivityController<MainCommonActivity> controller = AppRun.startMain()) {
            MainCommonActivity activity = controller.get();
            PrerollDialogFragment dialog = PrerollDialogFragment.newInstance("http://localhost:8089/ads/landing.html", false, Color.BLACK, Color.WHITE);
            boolean[] closed = {false};
            dialog.setListener(() -> closed[0] = true);
            dialog.show(activity.getSupportFragmentManager(), "preroll");
            // show commits the fragment asynchronously, so the dialog and its WebView exist only
            // after this wait.
            AppRun.waitFor(() -> dialog.getDialog() != null);
            WebView page = dialog.getDialog().findViewById(R.id.playerAdWebView);
            assertEquals("http://localhost:8089/ads/landing.html", shadowOf(page).getLastLoadedUrl());

            // back goes to the dialog first
            activity.onBackPressed();
            // The back press closes the dialog, which calls the listener; the wait fails the test
            // if it never does.
            AppRun.waitFor(() -> closed[0]);
        }
    }

    @Test
    public void bannerFeatureShowsTheLive247AdWithItsTemplateFilled() {
        try (ActivityController<MainCommonActivity> controller = AppRun.startMain()) {
            MainCommonActivity activity = controller.get();
            BannerAd banner = (BannerAd) menuFeature(activity, "Sponsor");
            assertEquals("http://localhost:8089/ads/live247?rnd=7&ip=10.0.0.2&platform=Android", banner.getLink("7", "10.0.0.2"));

            openMenu(activity, "Sponsor");
            WebView ad = findWebView(activity.findViewById(R.id.mainContent));
            // The ad HTML comes from the stub server and loads through loadDataWithBaseURL only
            // after the request completes.
            AppRun.waitFor(() -> shadowOf(ad).getLastLoadDataWithBaseURL() != null);
            assertTrue(shadowOf(ad).getLastLoadDataWithBaseURL().data.contains("ads/landing.html"));
        }
    }

    @Test
    public void aRefreshingBannerAnsweredWhilePausedReloadsOnlyAfterResuming() {
        try (ActivityController<MainCommonActivity> controller = AppRun.startMain()) {
            MainCommonActivity activity = controller.get();
            // A banner built here rather than taken from the config, with a refresh_rate and a
            // full_link template pointing at the stub server.
            BannerAd banner = new BannerAd(951, "Refreshing", Feature.DisplayType.NORMAL, null, new java.util.ArrayList<>(), null, 0,
                    Feature.DetailDisplayType.NORMAL, 951, com.google.gson.JsonParser.parseString("{\"content_display_type\": 1, \"provider\": 3,"
                    + " \"refresh_rate\": 30, \"height\": 50, \"provider_settings\": {\"full_link\":"
                    + " \"http://localhost:8089/ads/live247?rnd=[randomNo]&ip=[ipaddress]&platform=[simpleplatform]\"}}").getAsJsonObject());
            BannerAdFragment fragment = BannerAdFragment.newInstance(banner);
            activity.showFeatureFragment(banner, fragment);
            // Runs the fragment's first load before the listener is attached, so that load is not
            // counted.
            shadowOf(Looper.getMainLooper()).idle();
            int[] requests = {0};
            activity.getRequestQueue().addRequestEventListener((request, event) -> {
                // Counts only queued requests tagged with this fragment, so other app traffic on
                // the shared queue does not affect the count.
                if (request.getTag() == fragment && event == com.android.volley.RequestQueue.RequestEvent.REQUEST_QUEUED) {
                    requests[0]++;
                }
            });

            // an answer that comes in while paused shows, and no reload follows until resumed
            controller.pause();
            // Delivers an answer directly while paused, as a request finishing during the pause
            // would.
            fragment.onResponse("<p>ad</p>");
            // Thirty-one seconds of looper time pass with the activity paused, yet no request may
            // be queued.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
            assertEquals(0, requests[0]);
            controller.resume();
            shadowOf(Looper.getMainLooper()).idle();
            // Resuming must queue exactly one reload, not one per refresh period missed while
            // paused.
            assertEquals(1, requests[0]);
        }
    }

    /**
     * Depth-first search that returns the first WebView found, visiting children in index order,
     * or null when the tree holds none.
     */
    private static WebView findWebView(android.view.View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void placeholderTileOpensItsFeatureAndEventsReachTheTrackers() {
        try (ActivityController<MainCommonActivity> controller = AppRun.startMain()) {
            MainCommonActivity activity = controller.get();
            openMenu(activity, "Contact");
            // The empty-feature placeholder shows the feature's name; clicking it opens that
            // feature.
            activity.findViewById(R.id.emptyFeatureName).performClick();
            shadowOf(Looper.getMainLooper()).idle();

            assertTrue(com.localytics.android.Localytics.isIntegrated());
            // A tagged Localytics event whose name ends in the feature name shows the click
            // reached that tracker.
            assertTrue(com.localytics.android.Localytics.getTaggedEvents().stream().anyMatch(e -> e.name.endsWith("Contact")));
            // The tracker with the configured ID must have sent at least two hits, for instance
            // the screen view from opening the menu and the placeholder click.
            assertTrue(com.google.android.gms.analytics.GoogleAnalytics.getInstance(activity).getTrackers().stream()
                    .anyMatch(t -> "UA-000000-1".equals(t.getTrackingId()) && t.getSentHits().size() >= 2));
        }
    }

    @Test
    public void sharedItemCarriesTheStoreLinkAndFavouritesAreStored() {
        try (ActivityController<MainCommonActivity> controller = AppRun.startMain()) {
            MainCommonActivity activity = controller.get();
            activity.shareItem(new SimpleShareable("Now on Wallaby Radio", activity.getStoreUrl(), false));
            // shareItem starts a chooser whose EXTRA_INTENT is the actual share intent carrying
            // the text.
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("http://localhost:8089/store"));
            assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Now on Wallaby Radio"));

            FeedItem item = new FeedItem("Title", null, null, "http://localhost:8089/item", null, null, null, new Date(0));
            // The same item instance is added, checked in the stored preferences, removed and then
            // looked up again.
            FavoriteManager.getInstance(activity, 2).addFavorite(item);
            // Matching on the preferences' string form only shows the title was stored somewhere
            // in the "favorites" file.
            assertTrue(activity.getSharedPreferences("favorites", 0).getAll().toString().contains("Title"));
            FavoriteManager.getInstance(activity, 2).removeFavorite(item);
            assertFalse(FavoriteManager.getInstance(activity, 2).isFavorite(item));
        }
    }

    @Test
    public void webLinkOpensInItsOwnScreen() {
        // The intent names the fragment class and its arguments for FragmentContainerActivity to
        // host.
        Intent intent = FragmentContainerActivity.createIntent(org.robolectric.RuntimeEnvironment.getApplication(), WebLinkFragment.class.getName(),
                WebLinkFragment.createArguments("http://localhost:8089/ads/landing.html", Color.WHITE, Color.BLACK));
        // setup() runs the activity through create, start and resume, so the fragment's WebView
        // has already been told to load.
        try (ActivityController<FragmentContainerActivity> controller = Robolectric.buildActivity(FragmentContainerActivity.class, intent).setup()) {
            WebView page = findWebView(controller.get().getWindow().getDecorView());
            assertEquals("http://localhost:8089/ads/landing.html", shadowOf(page).getLastLoadedUrl());
        }
    }

    @Test
    public void customFontViewsUseTheirFontAndActionsAreExtracted() {
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        // An anonymous subclass supplies the font path, so the constructor loads that asset font.
        CustomFontTextView view = new CustomFontTextView(context) {
            @Override
            protected String getFontPathName() {
                return "fonts/DejaVuSans.ttf";
            }
        };
        assertNotNull(view.getTypeface());
        // Reference inequality with Typeface.DEFAULT shows the asset font was applied.
        assertTrue(view.getTypeface() != Typeface.DEFAULT);

        // The action names come out in config order, so reordering them in the config breaks this
        // check.
        assertEquals(Arrays.asList("Welcome", "Station News", "Contact"), new ActionsExtractor(context).getActions());
    }
}
