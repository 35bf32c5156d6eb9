/*
 * Hosts the full-screen podcast player and acts as the host activity for the fragments it holds,
 * covering sharing, analytics, Volley, feature navigation and push settings. createIntent leaves
 * the episode list in the application and passes only the feature and start index as extras. On a
 * first creation, onCreate reads them back and adds the player and scroller fragments. Volley,
 * advertising id and push calls are forwarded to the application, which must implement
 * VolleyProvider, AdvertisingIdInterface and PushManagerInterface. Each feature-content request
 * replaces the player container and is put on the back stack, so back returns to the player.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.api.Api;
import com.quavaren.wallaby.api.ApiType;
import com.quavaren.wallaby.data.AppConfig;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.data.Shareable;
import com.quavaren.wallaby.feature.AudioRssFeed;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.MenuChangeListener;
import com.quavaren.wallaby.util.AnalyticsUtil;
import com.quavaren.wallaby.util.ShareUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The full-screen podcast player: the episode scroller over an AudioFeedPlayerFragment that starts
 * playing the chosen episode. Content the player opens replaces it, with back returning to it.
 */
public class AudioFeedActivity extends AppCompatActivity implements ShareProvider, VolleyProvider, EventTrackerInterface, FeatureSupportInterface {

    /**
     * Keys set by createIntent and read back in onCreate; the feature key is the same string the
     * scroller fragment uses for its own argument bundle.
     */
    private static final String EXTRA_FEATURE = "com.quavaren.wallaby.FEATURE";
    private static final String EXTRA_INDEX = "com.quavaren.wallaby.SELECTED_INDEX";

    /**
     * Set in onCreate from the application; getStoreUrl allows it to be null, while the other
     * methods that read it assume onCreate has run.
     */
    private AppConfig _appConfig;
    private AnalyticsUtil _analyticsUtil;
    /**
     * Created on the first share and reused afterwards.
     */
    private ShareUtil _shareUtil;

    /**
     * The items may be too many for an intent, so they wait in the application until the activity
     * starts.
     */
    public static Intent createIntent(Context context, AudioRssFeed feature, ArrayList<FeedItem> items, int index) {
        ((WallabyCommonApplication) context.getApplicationContext()).setAudioRssFeedItems(items);
        // onCreate falls back to index 0 when this extra is absent.
        return new Intent(context, AudioFeedActivity.class)
                .putExtra(EXTRA_FEATURE, feature)
                .putExtra(EXTRA_INDEX, index);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_feed);

        // A missing extra leaves feature null, and the getName call below then fails.
        AudioRssFeed feature = getIntent().getParcelableExtra(EXTRA_FEATURE);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because setSupportActionBar has just installed the
        // toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setTitle(feature.getName());
        // Up acts like back, so it first pops any content fragment that has replaced the player,
        // and only then leaves the activity.
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        WallabyCommonApplication application = (WallabyCommonApplication) getApplication();
        _appConfig = application.getAppConfig();
        // AnalyticsUtil must exist before onResume, which calls into it.
        _analyticsUtil = new AnalyticsUtil(this, _appConfig);

        // On a re-creation the fragment manager has restored both fragments already.
        if (savedInstanceState == null) {
            // The player goes into audioFeedActivityPlayer, which is where the scroller looks it
            // up by id. It is added before the scroller, and its items come from the application,
            // where createIntent left them.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.audioFeedActivityPlayer, AudioFeedPlayerFragment.newInstance(feature, application.getAudioRssFeedItems(),
                            getIntent().getIntExtra(EXTRA_INDEX, 0), true, true))
                    .add(R.id.audioFeedActivityScroller, AudioFeedScrollerFragment.newInstance(feature))
                    .commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The analytics settings are read from the private "settings" preferences on each resume.
        _analyticsUtil.onResume(getSharedPreferences("settings", MODE_PRIVATE));
    }

    @Override
    protected void onStop() {
        super.onStop();
        _analyticsUtil.onStop();
    }

    @Override
    public void shareItem(Shareable item) {
        if (_shareUtil == null) {
            _shareUtil = new ShareUtil(this);
        }
        _shareUtil.shareItem(item);
    }

    @Override
    public String getStoreUrl() {
        // Null until onCreate has loaded the config.
        return _appConfig != null ? _appConfig.getSettings().storeUrl : null;
    }

    @Override
    public void logEvent(EventType type, String... params) {
        _analyticsUtil.logEvent(type, params);
    }

    @Override
    public RequestQueue getRequestQueue() {
        // Delegates to the application, so this activity shares the app-wide queue and image
        // loader.
        return ((VolleyProvider) getApplication()).getRequestQueue();
    }

    @Override
    public ImageLoader getImageLoader() {
        return ((VolleyProvider) getApplication()).getImageLoader();
    }

    @Override
    public void showFeatureFragment(Feature feature, Fragment fragment) {
        // Passes the feature's own display type, which the method below does not use.
        showFeatureContentFragment(feature, feature.getDetailDisplayType(), fragment);
    }

    @Override
    public void showFeatureContentFragment(Feature feature, Feature.DetailDisplayType detailDisplayType, Fragment fragment) {
        // Whatever the display type, content replaces the player container and the scroller stays
        // in place; addToBackStack lets back bring the player back.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.audioFeedActivityPlayer, fragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void showFeatureContentFragment(Fragment source, Feature feature, Feature.DetailDisplayType detailDisplayType, Fragment fragment) {
        // The source fragment is not used here.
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
        // The player container's height, which is 0 before the first layout.
        return findViewById(R.id.audioFeedActivityPlayer).getHeight();
    }

    /**
     * There is no menu here.
     */
    @Override
    public void registerMenuChangeListener(MenuChangeListener listener) {
    }

    @Override
    public void unregisterMenuChangeListener(MenuChangeListener listener) {
    }

    @Override
    public RegistrationClient getRegistrationClient() {
        // No registration client is available in this activity.
        return null;
    }

    @Override
    public Api getApiOfType(ApiType type) {
        // Looks up APIs from the config, with the application acting as the push manager.
        return ApiType.getApiOfType(type, _appConfig, (PushManagerInterface) getApplication());
    }

    @Override
    public String getAdvertisingId(boolean respectLimitAdTracking) {
        return ((AdvertisingIdInterface) getApplication()).getAdvertisingId(respectLimitAdTracking);
    }

    @Override
    public boolean isSplashAdComplete(Runnable onComplete) {
        // There is no splash ad here, so this reports complete at once and never runs onComplete.
        return true;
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
        // The default unit comes from a boolean resource rather than from a stored setting.
        return getResources().getBoolean(R.bool.settings_default_unit_celsius);
    }
}
