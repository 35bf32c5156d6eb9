/*
 * Holds app-wide state: the chosen push provider, advertising-id info, a lazily created Volley
 * request queue and image loader, cached audio feed items and the app config. onCreate reads the
 * stored push flag and passes it to the subclass through initializePush. It integrates Localytics
 * only when that app-key resource exists. The push flag lives in the "settings" preferences and
 * defaults to true.
 */
package com.quavaren.wallaby;

import android.content.Context;

import androidx.multidex.MultiDexApplication;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.quavaren.volley.CacheImageLoader;
import com.quavaren.volley.QuavaRenVolley;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.AppConfig;
import com.quavaren.wallaby.data.FeedItem;
import com.localytics.android.Localytics;

import java.util.ArrayList;

public abstract class WallabyCommonApplication extends MultiDexApplication implements PushManagerInterface, AdvertisingIdInterface, VolleyProvider {

    /**
     * Stays NONE until onCreate stores the subclass's choice.
     */
    private PushProvider _pushProvider = PushProvider.NONE;
    private AdvertisingIdClient.Info _advertisingIdInfo;
    private RequestQueue _requestQueue;
    private ImageLoader _imageLoader;

    private boolean _freshLaunch = true;

    private ArrayList<FeedItem> _audioRssFeedItems;
    private AppConfig appConfig;

    @Override
    public void onCreate() {
        super.onCreate();
        // Read before initializePush so the provider starts in the user's last chosen state, which
        // is true if the flag was never set.
        boolean pushEnabled = getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("com.quavaren.wallaby.PUSH_MESSAGING_ENABLED", true);
        int localyticsKey = getResources().getIdentifier("settings_localytics_app_key", "string", getPackageName());
        _pushProvider = initializePush(pushEnabled);
        if (localyticsKey != 0) {
            Localytics.integrate(this);
        }
    }

    @Override
    public PushProvider getPushMessagingProvider() {
        return _pushProvider;
    }

    @Override
    public boolean isPushMessagingEnabled() {
        return getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("com.quavaren.wallaby.PUSH_MESSAGING_ENABLED", true);
    }

    @Override
    public void setPushMessagingEnabled(boolean enabled) {
        // apply writes to disk later, but the in-memory preferences hold the new value at once, so
        // isPushMessagingEnabled reflects it immediately.
        getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("com.quavaren.wallaby.PUSH_MESSAGING_ENABLED", enabled).apply();
    }


    @Override
    public void setAdvertisingIdInfo(AdvertisingIdClient.Info info) {
        _advertisingIdInfo = info;
    }

    @Override
    public String getAdvertisingId(boolean respectLimitAdTracking) {
        // Returns null when no info has been set, or when the caller respects the limit flag and
        // the user has turned it on. With respectLimitAdTracking false, the id is returned even if
        // tracking is limited.
        if (_advertisingIdInfo == null || respectLimitAdTracking && _advertisingIdInfo.isLimitAdTrackingEnabled()) {
            return null;
        }
        return _advertisingIdInfo.getId();
    }

    @Override
    public RequestQueue getRequestQueue() {
        // Created on first use and then reused. getImageLoader calls this, so the image loader
        // shares the same queue.
        if (_requestQueue == null) {
            _requestQueue = QuavaRenVolley.newOkHttpRequestQueue(this);
        }
        return _requestQueue;
    }

    @Override
    public ImageLoader getImageLoader() {
        if (_imageLoader == null) {
            _imageLoader = new CacheImageLoader(getRequestQueue(), QuavaRenVolley.getSharedImageCache());
        }
        return _imageLoader;
    }

    public ArrayList<FeedItem> getAudioRssFeedItems() {
        return _audioRssFeedItems;
    }

    public void setAudioRssFeedItems(ArrayList<FeedItem> audioRssFeedItems) {
        _audioRssFeedItems = audioRssFeedItems;
    }

    /**
     * Returns true on the first call and false on every later call, so only one caller sees the
     * first launch.
     */
    boolean isFreshLaunch() {
        if (_freshLaunch) {
            _freshLaunch = false;
            return true;
        } else {
            return false;
        }
    }

    public AppConfig getAppConfig() {
        return appConfig;
    }

    public void setAppConfig(AppConfig appConfig) {
        this.appConfig = appConfig;
    }

    /**
     * Called from onCreate; the provider it returns is what getPushMessagingProvider reports.
     */
    protected abstract PushProvider initializePush(boolean enabled);

}
