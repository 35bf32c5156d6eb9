// Stand-in for the Google Mobile Ads SDK (play-services-ads 20+), which no registry serves whole:
// the banner callbacks the app overrides. BaseAdView calls onAdFailedToLoad (no fill).
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }

    public void onAdOpened() {
    }
}
