// Stand-in for the Google Mobile Ads SDK (play-services-ads 20+), which no registry serves whole:
// the AdMob banner view (see BaseAdView: loads answer no fill).
package com.google.android.gms.ads;

import android.content.Context;

public final class AdView extends BaseAdView {

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
    }
}
