package com.quavaren.wallaby;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Holds the device's advertising id once it has been fetched.
 */
public interface AdvertisingIdInterface {

    void setAdvertisingIdInfo(AdvertisingIdClient.Info info);

    /**
     * The advertising id, or null when unknown or when respectLimitAdTracking is set and the user
     * limits ad tracking.
     */
    String getAdvertisingId(boolean respectLimitAdTracking);
}
