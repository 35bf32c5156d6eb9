// Stand-in for the Google Mobile Ads SDK (play-services-ads 20+), which no registry serves whole:
// a banner view that stays empty; each load answers no fill through the listener, on the main
// thread, as the SDK does when its server has no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public abstract class BaseAdView extends FrameLayout {

    private final Handler _handler = new Handler(Looper.getMainLooper());
    private AdListener _adListener;
    private boolean _destroyed;

    protected BaseAdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        _adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        _handler.post(() -> {
            if (_adListener != null && !_destroyed) {
                _adListener.onAdFailedToLoad(new LoadAdError(LoadAdError.ERROR_CODE_NO_FILL, "No fill."));
            }
        });
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
        _destroyed = true;
    }
}
