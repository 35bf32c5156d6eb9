package com.quavaren.wallaby.feature;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.quavaren.registration.RegistrationClient;
import com.quavaren.wallaby.api.Api;
import com.quavaren.wallaby.api.ApiType;

import java.util.List;

/**
 * What features and their fragments need from the host activity.
 */
public interface FeatureSupportInterface {

    /**
     * Shows a feature's fragment as the main content.
     */
    void showFeatureFragment(Feature feature, Fragment fragment);

    /**
     * Shows content of a feature (a detail, a link) the way the display type asks.
     */
    void showFeatureContentFragment(Feature feature, Feature.DetailDisplayType detailDisplayType, Fragment fragment);

    /**
     * As above, from a fragment that may sit in a FeatureContainerFragment, which then shows the
     * content itself.
     */
    void showFeatureContentFragment(Fragment source, Feature feature, Feature.DetailDisplayType detailDisplayType, Fragment fragment);

    void showFeatureDialogFragment(Feature feature, DialogFragment dialogFragment);

    /**
     * The config's features in the given container, in sort order.
     */
    List<Feature> getFeaturesWithParent(int parentId);

    /**
     * Height in pixels of the area features are shown in.
     */
    int getContentAreaHeight();

    void registerMenuChangeListener(MenuChangeListener listener);

    void unregisterMenuChangeListener(MenuChangeListener listener);

    /**
     * Null when the config sets up no registration.
     */
    RegistrationClient getRegistrationClient();

    Api getApiOfType(ApiType type);

    String getAdvertisingId(boolean respectLimitAdTracking);

    /**
     * True when no splash ad is showing; otherwise onComplete runs once it has finished.
     */
    boolean isSplashAdComplete(Runnable onComplete);

    boolean isPushMessagingEnabled();

    void setPushMessagingEnabled(boolean enabled);

    boolean isDefaultWeatherUnitCelcius();
}
