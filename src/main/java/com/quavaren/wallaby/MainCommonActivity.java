/*
 * onCreate loads the app config on every creation, from the request cache when it holds a usable
 * one and otherwise from the server, and onResponse then styles the toolbar, may start the splash
 * ad, starts the loyalty session, fills the drawer menu and, if nothing is shown yet, selects the
 * first feature. Features return their fragments through FeatureSupportInterface:
 * showFeatureFragment clears the back stack for a top-level feature, while content fragments stack
 * on it or go to an enclosing FeatureContainerFragment. A now-playing broadcast creates the
 * AudioManager on first use and drives the drawer's now-playing panel, refreshed each minute while
 * the drawer is open. The back button goes to the last interceptor, then the loyalty client, then
 * the drawer.
 */
package com.quavaren.wallaby;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.quavaren.push.Jacapush;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.registration.RegistrationFeatureProvider;
import com.quavaren.registration.TritonClient;
import com.quavaren.view.ColorableImageButton;
import com.quavaren.volley.AuthRequest;
import com.quavaren.volley.VolleyErrorWithCachedResponse;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.api.Api;
import com.quavaren.wallaby.api.ApiType;
import com.quavaren.wallaby.api.TritonLoyalty;
import com.quavaren.wallaby.data.AppConfig;
import com.quavaren.wallaby.data.Shareable;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureContainerFragment;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.FeatureWithNav;
import com.quavaren.wallaby.feature.MenuChangeListener;
import com.quavaren.wallaby.feature.Registration;
import com.quavaren.wallaby.feature.SleepTimer;
import com.quavaren.wallaby.util.ActionBarConfigurator;
import com.quavaren.wallaby.util.AnalyticsUtil;
import com.quavaren.wallaby.util.AudioManager;
import com.quavaren.wallaby.util.Installation;
import com.quavaren.wallaby.util.NowPlayingBroadcast;
import com.quavaren.wallaby.util.ShareUtil;
import com.talvetix.view.AlertDialogFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The launcher: loads the app config from the maker's server (or its cache), lists the config's
 * top-level features in the drawer menu and shows the selected feature in the content area.
 * Hosted fragments reach it through the interfaces it implements.
 */
public class MainCommonActivity extends AppCompatActivity implements FeatureSupportInterface, EventTrackerInterface,
        VolleyProvider, BackButtonInterceptorInterface, ShareProvider, Response.Listener<AppConfig>, Response.ErrorListener, RegistrationFeatureProvider,
        Jacapush.PushLinkHandler, PlayServicesSupportProvider, SleepTimerDialogFragment.SleepTimerDialogCloseListener {

    /**
     * These views are used only after ButterKnife.bind in onCreate, and _unbinder.unbind runs last
     * in onDestroy.
     */
    Toolbar _toolbar;
    DrawerLayout _drawerLayout;
    View _menuContainer;
    ListView _menuListView;
    View _nowPlayingContainer;
    ImageView _nowPlayingDivider;
    ColorableImageButton _nowPlayingPlayButton;
    TextView _nowPlayingTitle;
    TextView _nowPlayingDescription;
    NetworkImageView _nowPlayingImage;
    TextView _nowPlayingSleepTimer;

    private Unbinder _unbinder;
    /**
     * Null until onResponse; getFeaturesWithParent and getApiOfType dereference it, so callers
     * must wait for the config, while getStoreUrl returns null before it.
     */
    private AppConfig _appConfig;
    private MenuItemAdapter _menuAdapter;
    /**
     * Iterated over a copy in onMenuItemClick, so a listener may unregister itself while being
     * notified.
     */
    private final List<MenuChangeListener> _menuChangeListeners = new ArrayList<>();
    /**
     * Used as a stack: only the last registered interceptor receives a back press.
     */
    private final List<OnBackButtonInterceptedInterface> _backButtonInterceptors = new ArrayList<>();
    private SplashAdManager _splashAdManager;
    private AnalyticsUtil _analyticsUtil;
    /**
     * Created at most once, in startRegistration, and ended in onDestroy.
     */
    private TritonClient _registrationClient;
    /**
     * Null until the first now-playing broadcast; toggleNowPlaying and updateNowPlaying
     * dereference it, so they rely on a broadcast having arrived.
     */
    private AudioManager _audioManager;
    /**
     * The last NowPlayingBroadcast of a player screen: what the now-playing panel shows and opens.
     */
    private Intent _nowPlaying;
    /**
     * Registered in onCreate and unregistered in onDestroy, so broadcasts arrive while the
     * activity is stopped as well.
     */
    private final BroadcastReceiver _nowPlayingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            _nowPlaying = intent;
            // The service is followed from the first player screen on: before, there is nothing to
            // show.
            if (_audioManager == null) {
                // Each playback state change of the service refreshes the panel.
                _audioManager = new AudioManager(MainCommonActivity.this, MainCommonActivity.this) {
                    @Override
                    protected void onPlaybackStateChanged(int state) {
                        updateNowPlaying();
                    }
                };
            }
            updateNowPlaying();
        }
    };

    /**
     * Keeps the sleep-timer text current while the drawer is open: now, then each minute.
     */
    private final Handler _handler = new Handler();
    private final Runnable _updateSleepTimerRunnable = new Runnable() {
        @Override
        public void run() {
            if (_nowPlaying != null) {
                updateNowPlaying();
            }
            // Reposts itself every 60 000 ms until onDrawerClosed or onDestroy removes it.
            _handler.postDelayed(this, 60 * 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flag picks the layout and is passed on to the weather fragment and the menu adapter.
        boolean fullMenu = getResources().getBoolean(R.bool.settings_full_menu);
        setContentView(fullMenu ? R.layout.activity_main_full_menu : R.layout.activity_main);
        _unbinder = ButterKnife.bind(this);

        setSupportActionBar(_toolbar);
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, _drawerLayout, _toolbar, R.string.menu_open, R.string.menu_close);
        _drawerLayout.addDrawerListener(drawerToggle);
        // syncState makes the toolbar's drawer icon match the drawer's current state.
        drawerToggle.syncState();
        // The weather panel in the drawer updates while the drawer is open.
        if (savedInstanceState == null) {
            // On a re-creation the fragment manager restores the weather fragment, so it is added
            // only on a first creation.
            getSupportFragmentManager().beginTransaction().add(R.id.weatherContainer,
                    WeatherFragment.newInstance(ContextCompat.getColor(this, R.color.menuText), isDefaultWeatherUnitCelcius(), fullMenu)).commit();
        }
        _drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                ((WeatherFragment) getSupportFragmentManager().findFragmentById(R.id.weatherContainer)).onOpened();
                // run() refreshes the panel at once and schedules the minute updates.
                _updateSleepTimerRunnable.run();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                ((WeatherFragment) getSupportFragmentManager().findFragmentById(R.id.weatherContainer)).onClosed();
                _handler.removeCallbacks(_updateSleepTimerRunnable);
            }
        });

        _menuAdapter = new MenuItemAdapter(this, ContextCompat.getColor(this, R.color.menuText), fullMenu);
        _menuListView.setAdapter(_menuAdapter);
        _splashAdManager = new SplashAdManager(this);
        _analyticsUtil = new AnalyticsUtil(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(_nowPlayingReceiver, new IntentFilter(NowPlayingBroadcast.ACTION_NOW_PLAYING));

        // A usable cached config answers synchronously, so onResponse can run inside onCreate.
        loadAppConfig();
        // A re-created activity has opened its push link already.
        if (savedInstanceState == null) {
            handlePushIntent(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handlePushIntent(intent);
    }

    /**
     * A tapped push notification starts this activity with its message, whose link is opened.
     */
    private void handlePushIntent(Intent intent) {
        // Only Jacapush push messages are handled here.
        if (((PushManagerInterface) getApplication()).getPushMessagingProvider() == PushProvider.JACAPUSH) {
            Jacapush.getInstance().handleIntent(intent, this);
        }
    }

    @Override
    public void openPushLink(String link) {
        // No colors are passed, so the page uses WebLinkFragment's defaults.
        startActivity(FragmentContainerActivity.createIntent(this, WebLinkFragment.class.getName(),
                WebLinkFragment.createArguments(link, null, null)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        _analyticsUtil.onResume(getSharedPreferences("settings", MODE_PRIVATE));
    }

    @Override
    protected void onStop() {
        _analyticsUtil.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Matches the tag set on the config request in loadAppConfig, so a pending config answer
        // is dropped.
        getRequestQueue().cancelAll(this);
        _handler.removeCallbacks(_updateSleepTimerRunnable);
        if (_registrationClient != null) {
            _registrationClient.endSession();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(_nowPlayingReceiver);
        super.onDestroy();
        _unbinder.unbind();
    }

    /**
     * As WallabyMediaBrowserService does: a config cached and not expired is used at once, else it
     * is requested from the config server.
     */
    private void loadAppConfig() {
        PackageInfo packageInfo;
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // Only thrown if the app's own package is not found.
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

        // The resource format gets four values in order: server, API version, package name and
        // version code.
        String endpoint = getString(R.string.wallaby_appconfig_endpoint_format,
                getString(R.string.wallaby_server),
                getString(R.string.wallaby_api_version),
                packageInfo.packageName,
                packageInfo.versionCode
        );

        AppConfig.AppConfigRequest appConfigRequest = new AppConfig.AppConfigRequest(endpoint, authInfo, this, this);
        // Null when there is no usable cached config.
        AppConfig cache = appConfigRequest.loadFromCache(getRequestQueue().getCache());
        if (cache == null) {
            // The tag lets onDestroy cancel this request.
            appConfigRequest.setTag(this);
            getRequestQueue().add(appConfigRequest);
        } else {
            onResponse(cache);
        }
    }

    @Override
    public void onResponse(AppConfig appConfig) {
        _appConfig = appConfig;
        ((WallabyCommonApplication) getApplication()).setAppConfig(appConfig);
        _analyticsUtil.setAppConfig(appConfig);
        _analyticsUtil.initialize(getSharedPreferences("settings", MODE_PRIVATE), true);
        configureToolbar(appConfig.getSettings());
        // Before the first feature is shown, so that what it starts waits for the ad.
        if (((WallabyCommonApplication) getApplication()).isFreshLaunch()) {
            _splashAdManager.showSplashAd(appConfig.getSettings(), true);
        }
        // Safe to call on every config answer; a second call finds the client already set and does
        // nothing.
        startRegistration(appConfig);

        // Parent id 0 selects the top-level features.
        List<Feature> menu = appConfig.getFeaturesWithParent(0);
        _menuAdapter.setData(menu);
        // A recreated activity keeps the feature it showed.
        if (getSupportFragmentManager().findFragmentById(R.id.mainContent) == null && !menu.isEmpty()) {
            menu.get(0).onSelected(this, this);
        }
    }

    /**
     * Styles the toolbar from the config and keeps that look in the "settings" preferences, where
     * ActionBarConfigurator finds it for screens started without the config.
     */
    private void configureToolbar(AppConfig.Settings settings) {
        // White text and black header are used when a color cannot be parsed; values parsed before
        // a failure stay, so with a valid main text and a bad header both header colors stay
        // black.
        int mainText = Color.WHITE;
        int header = Color.BLACK;
        int headerSecond = Color.BLACK;
        try {
            mainText = Color.parseColor("#" + settings.mainText);
            header = Color.parseColor("#" + settings.header);
            // An empty second header color repeats the first.
            headerSecond = TextUtils.isEmpty(settings.headerSecond) ? header : Color.parseColor("#" + settings.headerSecond);
        } catch (IllegalArgumentException ignored) {
        }
        // ActionBarConfigurator reads these keys for screens started without a config, so the
        // names must not change.
        getSharedPreferences("settings", MODE_PRIVATE).edit()
                .putInt("main_text", mainText)
                .putInt("header", header)
                .putInt("header_secont", headerSecond)
                .putString("logo", settings.logo)
                .putBoolean("tall_header", settings.tallHeader)
                .apply();
        ActionBarConfigurator.configureToolbar(this, _toolbar, settings.tallHeader, true, getImageLoader(),
                mainText, header, headerSecond, settings.logo, null);
    }

    /**
     * A failed load falls back to the cached config when there is one, else says so.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        // The cached config carried by the error is used as if it were the answer.
        if (error instanceof VolleyErrorWithCachedResponse) {
            onResponse((AppConfig) ((VolleyErrorWithCachedResponse) error).response);
        } else {
            // Without a config the menu stays empty and no feature is shown.
            Toast.makeText(this, R.string.app_config_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * With a Registration feature and the Triton loyalty api in the config, the loyalty client
     * starts its session; the welcome (login offer) is shown over the whole screen.
     */
    private void startRegistration(AppConfig appConfig) {
        List<Feature> registrations = appConfig.getFeaturesOfType(Feature.FeatureType.REGISTRATION);
        TritonLoyalty tritonLoyalty = (TritonLoyalty) appConfig.getApiOfType(ApiType.TRITON_LOYALTY);
        // All three are needed: no client yet, a Registration feature and the loyalty API; only
        // the first Registration feature is used.
        if (_registrationClient == null && !registrations.isEmpty() && tritonLoyalty != null) {
            _registrationClient = new TritonClient(this, this, (Registration) registrations.get(0), tritonLoyalty.getPartnerName(),
                    tritonLoyalty.getSiteId(), tritonLoyalty.getSecret(), tritonLoyalty.shouldShowOnLaunch());
            _registrationClient.startSession(android.R.id.content);
        }
    }

    @Override
    public void onSessionStarted(boolean shouldPromptUser) {
        if (shouldPromptUser) {
            // The welcome appears only when the session start asks for it.
            _registrationClient.showWelcome(android.R.id.content);
        }
    }

    @Override
    public void onSessionError(String message) {
        AlertDialogFragment.newInstance(message, false).show(getSupportFragmentManager(), "alert");
    }

    @Override
    public void loginStarted() {
        _drawerLayout.closeDrawer(_menuContainer);
    }

    @Override
    public void loginFinished(boolean isLoggedIn) {
    }

    @Override
    public void showWebsite(String url, int foregroundColor, int backgroundColor) {
        // createArguments takes the background before the foreground, as in
        // LocationDirectoryFragment.
        startActivity(FragmentContainerActivity.createIntent(this, WebLinkFragment.class.getName(),
                WebLinkFragment.createArguments(url, backgroundColor, foregroundColor)));
    }

    /**
     * Facebook's login answers here, for the loyalty client, and the splash ad's video.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The splash ad always sees the result; the loyalty client only once it exists.
        _splashAdManager.onActivityResult(requestCode, resultCode);
        if (_registrationClient != null) {
            _registrationClient.onActivityResult(requestCode, resultCode, data);
        }
    }

    void onMenuItemClick(int position) {
        Feature feature = _menuAdapter.getItem(position);
        // The click is logged and listeners learn of the change before the feature shows itself.
        logEvent(EventType.MENU_CLICK, feature.getName());
        for (MenuChangeListener listener : new ArrayList<>(_menuChangeListeners)) {
            listener.onMenuChange(feature);
        }
        feature.onSelected(this, this);
        _drawerLayout.closeDrawer(_menuContainer);
    }

    void toggleNowPlaying() {
        // Playing stops; stopped plays.
        if (_audioManager.isPlaying()) {
            _audioManager.stop();
        } else {
            _audioManager.play();
        }
    }

    /**
     * Opens the player screen that sent the last now-playing broadcast again.
     */
    void showNowPlaying() {
        // The fragment is rebuilt from the class name and arguments in the broadcast, and
        // showFeatureFragment clears the back stack first.
        Feature feature = _nowPlaying.getParcelableExtra(NowPlayingBroadcast.EXTRA_FEATURE);
        Fragment fragment = getSupportFragmentManager().getFragmentFactory()
                .instantiate(getClassLoader(), _nowPlaying.getStringExtra(NowPlayingBroadcast.EXTRA_FRAGMENT_CLASS));
        fragment.setArguments(_nowPlaying.getBundleExtra(NowPlayingBroadcast.EXTRA_FRAGMENT_ARGUMENTS));
        showFeatureFragment(feature, fragment);
        _drawerLayout.closeDrawer(_menuContainer);
    }

    /**
     * The panel shows once a player screen has told what it plays and the service plays it or has it
     * to play again: the feature's name, its playing or stopped text and image, stop or play.
     */
    private void updateNowPlaying() {
        boolean isPlaying = _audioManager.isPlaying();
        // The panel is visible while playing or while the service has something it can play.
        _nowPlayingContainer.setVisibility(isPlaying || _audioManager.isPlayable() ? View.VISIBLE : View.GONE);
        Feature feature = _nowPlaying.getParcelableExtra(NowPlayingBroadcast.EXTRA_FEATURE);
        _nowPlayingTitle.setText(feature.getName());
        _nowPlayingDescription.setText(_nowPlaying.getStringExtra(isPlaying ? NowPlayingBroadcast.EXTRA_PLAYING_TEXT : NowPlayingBroadcast.EXTRA_STOPPED_TEXT));
        _nowPlayingImage.setImageUrl(_nowPlaying.getStringExtra(NowPlayingBroadcast.EXTRA_IMAGE_URL), getImageLoader());
        _nowPlayingPlayButton.setImageResource(isPlaying ? R.drawable.ic_mediaservice_action_stop : R.drawable.ic_now_playing_play);
        // Zero seconds shows nothing, under 60 shows the less-than-one text, else whole minutes:
        // 125 seconds shows 2.
        int remaining = SleepTimer.getSecondsRemaining(this, getSharedPreferences("settings", MODE_PRIVATE));
        _nowPlayingSleepTimer.setText(remaining == 0 ? "" : remaining < 60 ? getString(R.string.feature_sleep_timer_remaining_less_than_one)
                : String.format(Locale.US, getString(R.string.feature_sleep_timer_remaining_format), remaining / 60));
    }

    void onSleepTimerClick() {
        SleepTimerDialogFragment dialog = new SleepTimerDialogFragment();
        // Closing the dialog refreshes the panel so the sleep-timer text follows the new setting.
        dialog.setCloseListener(this);
        dialog.show(getSupportFragmentManager(), "sleepTimer");
    }

    @Override
    public void onSleepTimerDialogClose(SleepTimerDialogFragment f) {
        updateNowPlaying();
    }

    /**
     * Called by SplashAdManager when its ad has ended; what waited for the ad runs from
     * isSplashAdComplete's queue.
     */
    void onSplashAdComplete() {
    }

    @Override
    public void addBackButtonInterceptor(OnBackButtonInterceptedInterface interceptor) {
        // The same interceptor added twice needs two removals, as remove takes out only the first
        // match.
        _backButtonInterceptors.add(interceptor);
    }

    @Override
    public void removeBackButtonInterceptor(OnBackButtonInterceptedInterface interceptor) {
        _backButtonInterceptors.remove(interceptor);
    }

    /**
     * The interceptor registered last, if any, takes the back button.
     */
    @Override
    public void onBackPressed() {
        // Order: last interceptor, then the loyalty client if it consumes the press, then closing
        // the drawer, and only then the default handling.
        if (!_backButtonInterceptors.isEmpty()) {
            _backButtonInterceptors.get(_backButtonInterceptors.size() - 1).onBackButtonIntercepted();
            return;
        }
        if (_registrationClient != null && _registrationClient.onBackPressed()) {
            return;
        }
        if (_drawerLayout.isDrawerOpen(_menuContainer)) {
            _drawerLayout.closeDrawer(_menuContainer);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void showFeatureFragment(Feature feature, Fragment fragment) {
        _toolbar.setTitle(feature.getName());
        // A top-level feature starts from an empty back stack, dropping every content screen of
        // the previous one.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.mainContent, fragment);
        if (fragment instanceof FeatureWithNav || fragment instanceof FeatureContainerFragment) {
            // As primary navigation fragment, its child fragment manager is popped first by the
            // default back handling.
            transaction.setPrimaryNavigationFragment(fragment);
        }
        transaction.commit();
    }

    @Override
    public void showFeatureContentFragment(Feature feature, Feature.DetailDisplayType detailDisplayType, Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Content screens stack, so back returns to the feature's previous screen.
        transaction.addToBackStack(null);
        transaction.replace(R.id.mainContent, fragment);
        transaction.commit();
    }

    @Override
    public void showFeatureContentFragment(Fragment source, Feature feature, Feature.DetailDisplayType detailDisplayType, Fragment fragment) {
        // The nearest enclosing FeatureContainerFragment hosts the content; without one, it
        // replaces the main content.
        for (Fragment parent = source.getParentFragment(); parent != null; parent = parent.getParentFragment()) {
            if (parent instanceof FeatureContainerFragment) {
                ((FeatureContainerFragment) parent).showFeatureContentFragment(fragment, detailDisplayType);
                return;
            }
        }
        showFeatureContentFragment(feature, detailDisplayType, fragment);
    }

    @Override
    public void showFeatureDialogFragment(Feature feature, DialogFragment dialogFragment) {
        // The feature name serves as the dialog's fragment tag.
        dialogFragment.show(getSupportFragmentManager(), feature.getName());
    }

    @Override
    public List<Feature> getFeaturesWithParent(int parentId) {
        return _appConfig.getFeaturesWithParent(parentId);
    }

    @Override
    public int getContentAreaHeight() {
        // Zero before the content area has been laid out.
        return findViewById(R.id.mainContent).getHeight();
    }

    @Override
    public void registerMenuChangeListener(MenuChangeListener listener) {
        _menuChangeListeners.add(listener);
    }

    @Override
    public void unregisterMenuChangeListener(MenuChangeListener listener) {
        _menuChangeListeners.remove(listener);
    }

    @Override
    public RegistrationClient getRegistrationClient() {
        return _registrationClient;
    }

    @Override
    public Api getApiOfType(ApiType type) {
        return ApiType.getApiOfType(type, _appConfig, (PushManagerInterface) getApplication());
    }

    @Override
    public String getAdvertisingId(boolean respectLimitAdTracking) {
        return ((AdvertisingIdInterface) getApplication()).getAdvertisingId(respectLimitAdTracking);
    }

    @Override
    public boolean isSplashAdComplete(Runnable onComplete) {
        // An active ad means not complete; onComplete is passed to the ad manager.
        return !_splashAdManager.isActive(onComplete);
    }

    @Override
    public boolean isPushMessagingEnabled() {
        return ((PushManagerInterface) getApplication()).isPushMessagingEnabled();
    }

    @Override
    public void setPushMessagingEnabled(boolean enabled) {
        ((PushManagerInterface) getApplication()).setPushMessagingEnabled(enabled);
    }

    @Override
    public boolean isDefaultWeatherUnitCelcius() {
        return getResources().getBoolean(R.bool.settings_default_unit_celsius);
    }

    @Override
    public void startResolutionForResult(Fragment fragment, ConnectionResult connectionResult, int requestCode) throws IntentSender.SendIntentException {
        // The resolution's result returns to the fragment's onActivityResult with requestCode; the
        // two overloads below do the same for a Status and a ResolvableApiException.
        fragment.startIntentSenderForResult(connectionResult.getResolution().getIntentSender(), requestCode, null, 0, 0, 0, null);
    }

    @Override
    public void startResolutionForResult(Fragment fragment, Status status, int requestCode) throws IntentSender.SendIntentException {
        fragment.startIntentSenderForResult(status.getResolution().getIntentSender(), requestCode, null, 0, 0, 0, null);
    }

    @Override
    public void startResolutionForResult(Fragment fragment, ResolvableApiException exception, int requestCode) throws IntentSender.SendIntentException {
        fragment.startIntentSenderForResult(exception.getResolution().getIntentSender(), requestCode, null, 0, 0, 0, null);
    }

    @Override
    public void logEvent(EventType type, String... params) {
        _analyticsUtil.logEvent(type, params);
    }

    @Override
    public void shareItem(Shareable item) {
        new ShareUtil(this).shareItem(item);
    }

    @Override
    public String getStoreUrl() {
        return _appConfig != null ? _appConfig.getSettings().storeUrl : null;
    }

    @Override
    public RequestQueue getRequestQueue() {
        // The request queue and image loader belong to the application, so all screens share one.
        return ((VolleyProvider) getApplication()).getRequestQueue();
    }

    @Override
    public ImageLoader getImageLoader() {
        return ((VolleyProvider) getApplication()).getImageLoader();
    }
}
