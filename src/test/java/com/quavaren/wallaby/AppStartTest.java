/*
 * Each test starts a stub server on port 8089 before it runs and stops it afterwards, then
 * launches the main activity and checks how the app gets its config from that server. The tests
 * cover the drawer menu and toolbar, features surviving a Parcel round trip, the fallback to a
 * cached config, a toast when no config can be had, a 401 for a wrong auth secret, and the
 * defaults of missing settings. configUrl rebuilds the config endpoint so a test can reach that
 * request's cache entry or send its own request.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Parcel;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.quavaren.stubs.StubServer;
import com.quavaren.volley.AuthRequest;
import com.quavaren.wallaby.data.AppConfig;
import com.quavaren.wallaby.feature.Feature;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Recreated for every test by startServer; stopServer stops it, and some tests stop it earlier
     * to cut the app off.
     */
    private StubServer _server;

    @Before
    public void startServer() throws IOException {
        _server = StubServer.start(8089);
    }

    @After
    public void stopServer() {
        _server.stop();
    }

    @Test
    public void startsWithTheSampleConfigAndOpensAMenuFeature() {
        try (ActivityController<MainCommonActivity> controller = AppRun.startMain()) {
            MainCommonActivity activity = controller.get();
            AppConfig config = ((WallabyCommonApplication) activity.getApplication()).getAppConfig();
            List<Feature> menu = config.getFeaturesWithParent(0);
            ListView menuView = activity.findViewById(R.id.leftDrawer);
            // The drawer has one row per top-level feature (parent id 0), and at start the toolbar
            // shows the first of them.
            assertEquals(menu.size(), menuView.getAdapter().getCount());
            assertEquals(menu.get(0).getName(), activity._toolbar.getTitle().toString());

            // The title changes only after queued main-looper work runs, so the test waits for it
            // instead of asserting at once.
            shadowOf(menuView).performItemClick(1);
            AppRun.waitFor(() -> menu.get(1).getName().contentEquals(activity._toolbar.getTitle()));
            TextView name = activity.findViewById(R.id.emptyFeatureName);
            assertEquals(menu.get(1).getName(), name.getText().toString());
        }
    }

    @Test
    public void featuresComeBackFromAParcelAsTheirType() {
        try (ActivityController<MainCommonActivity> controller = AppRun.startMain()) {
            AppConfig config = ((WallabyCommonApplication) controller.get().getApplication()).getAppConfig();
            for (Feature feature : config.getFeaturesWithParent(0)) {
                Parcel parcel = Parcel.obtain();
                parcel.writeParcelable(feature, 0);
                // Rewinds to the start so the read sees what was just written; the class loader
                // lets the parcel rebuild the concrete Feature subclass, which the first assertion
                // checks.
                parcel.setDataPosition(0);
                Feature copy = parcel.readParcelable(Feature.class.getClassLoader());
                parcel.recycle();
                assertEquals(feature.getClass(), copy.getClass());
                assertEquals(feature.getName(), copy.getName());
                assertEquals(feature.getId(), copy.getId());
                assertEquals(feature.getDetailDisplayType(), copy.getDetailDisplayType());
            }
        }
    }

    @Test
    public void aCachedConfigIsUsedWhenTheServerIsDown() throws Exception {
        try (ActivityController<MainCommonActivity> first = AppRun.startMain()) {
            // the cached config expires, so the next start asks the server, which is gone
            first.get().getRequestQueue().getCache().invalidate(configUrl(first.get()), true);
        }
        // Stopped only after the first activity is closed, so the second start can reach the
        // server only if it ignores the expired cache entry.
        _server.stop();
        try (ActivityController<MainCommonActivity> second = AppRun.startMain()) {
            // "Welcome" is the title the cached config gives the first menu entry, so it proves
            // the cached copy was used.
            assertEquals("Welcome", second.get()._toolbar.getTitle().toString());
        }
    }

    @Test
    public void aConfigThatFailsWithNoCacheIsReported() {
        _server.stop();
        // Built directly instead of through AppRun.startMain, which waits for a filled menu that
        // never comes here.
        try (ActivityController<MainCommonActivity> controller = org.robolectric.Robolectric.buildActivity(MainCommonActivity.class).setup()) {
            AppRun.waitFor(() -> ShadowToast.getLatestToast() != null);
            assertEquals(controller.get().getString(R.string.app_config_error), ShadowToast.getTextOfLatestToast());
            assertEquals(0, controller.get()._menuListView.getAdapter().getCount());
        }
    }

    @Test
    public void theConfigServerChecksTheAuthInfoSignature() throws Exception {
        try (ActivityController<MainCommonActivity> controller = AppRun.startMain()) {
            MainCommonActivity activity = controller.get();
            VolleyError[] error = new VolleyError[1];
            // Uses the app's real key with a wrong secret, so the server's rejection can only come
            // from the signature check.
            AuthRequest.AuthInfo wrongSecret = new AuthRequest.AuthInfo(activity.getString(R.string.wallaby_key), "not-the-secret",
                    "installation", "app", "1.0", "library", "1");
            AppConfig.AppConfigRequest request = new AppConfig.AppConfigRequest(configUrl(activity), wrongSecret, config -> { }, e -> error[0] = e);
            // With caching off, the response is not stored, and the test's request does not
            // disturb the app's cached config.
            request.setShouldCache(false);
            activity.getRequestQueue().add(request);
            AppRun.waitFor(() -> error[0] != null);
            assertEquals(401, error[0].networkResponse.statusCode);
        }
    }

    @Test
    public void missingSettingsGiveTheDefaults() {
        try (ActivityController<MainCommonActivity> controller = AppRun.startMain()) {
            Feature feature = controller.get().getFeaturesWithParent(0).get(0);
            // A missing key gives 0, null or false, or the default the caller passes (true, 7).
            assertEquals(0, feature.getSettingInt("missing"));
            assertNull(feature.getSettingString("missing"));
            assertFalse(feature.getSettingBoolean("missing"));
            assertTrue(feature.getSettingBoolean("missing", true));
            assertNull(feature.getSettingObject("missing"));
            assertEquals(7, feature.getSettingColor("missing", 7));
            assertTrue(feature.showTitle());
        }
    }

    private static String configUrl(MainCommonActivity activity) throws Exception {
        PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        // The endpoint format takes the server, API version, package name and version code, in
        // that order.
        return activity.getString(R.string.wallaby_appconfig_endpoint_format, activity.getString(R.string.wallaby_server),
                activity.getString(R.string.wallaby_api_version), activity.getPackageName(), info.versionCode);
    }
}
