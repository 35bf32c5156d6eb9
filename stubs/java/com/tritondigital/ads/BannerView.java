// Stand-in for the Triton Digital ads SDK, which no registry serves: a banner slot that loads the
// banner of a stream's ad cue point. Only the members the app calls; the ads answer no fill.
package com.tritondigital.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class BannerView extends FrameLayout {

    /** The only error the stand-in reports: no banner for the cue point. */
    public static final int ERROR_NO_INVENTORY = 1;

    public interface BannerListener {
        void onBannerLoaded(BannerView bannerView);

        void onBannerCleared(BannerView bannerView);

        void onBannerError(BannerView bannerView, int errorCode);
    }

    private BannerListener _listener;

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static String debugErrorToStr(int errorCode) {
        return errorCode == ERROR_NO_INVENTORY ? "No inventory" : "Unknown error";
    }

    public void setListener(BannerListener listener) {
        _listener = listener;
    }

    /** Sizes in dp: the banner asked for and the one accepted instead. */
    public void setBannerSize(int width, int height, int fallbackWidth, int fallbackHeight) {
    }

    /** Answers no fill. */
    void loadBanner() {
        if (_listener != null) {
            _listener.onBannerError(this, ERROR_NO_INVENTORY);
        }
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void release() {
    }
}
