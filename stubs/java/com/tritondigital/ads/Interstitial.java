// Stand-in for the Triton Digital ads SDK, which no registry serves: the full-screen on-demand ad
// played before a stream. Only the members the app calls; the ads answer no fill.
package com.tritondigital.ads;

import android.content.Context;

public class Interstitial {

    /** The only error the stand-in reports: no ad for the request. */
    public static final int ERROR_NO_INVENTORY = 1;

    public interface InterstitialListener {
        void onInterstitialClosed(Interstitial interstitial);

        void onInterstitialError(Interstitial interstitial, int errorCode);

        void onInterstitialFinished(Interstitial interstitial);

        void onInterstitialStarted(Interstitial interstitial);
    }

    private InterstitialListener _listener;

    public Interstitial(Context context) {
    }

    public static String debugErrorToStr(int errorCode) {
        return errorCode == ERROR_NO_INVENTORY ? "No inventory" : "Unknown error";
    }

    public void setListener(InterstitialListener listener) {
        _listener = listener;
    }

    /** Answers no fill. */
    public void showAd(AdRequestBuilder request) {
        if (_listener != null) {
            _listener.onInterstitialError(this, ERROR_NO_INVENTORY);
        }
    }

    public void release() {
    }
}
