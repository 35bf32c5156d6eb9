// Stand-in for the Google Mobile Ads SDK (play-services-ads 20+), which no registry serves whole:
// the callbacks of a shown full-screen ad (never called, as the stand-in loads no ad).
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {

    public void onAdFailedToShowFullScreenContent(AdError error) {
    }

    public void onAdShowedFullScreenContent() {
    }

    public void onAdDismissedFullScreenContent() {
    }
}
