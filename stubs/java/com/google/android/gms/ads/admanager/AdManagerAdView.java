// Stand-in for the Google Mobile Ads SDK (play-services-ads 20+), which no registry serves whole:
// the Ad Manager banner view (see BaseAdView: loads answer no fill).
package com.google.android.gms.ads.admanager;

import android.content.Context;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.BaseAdView;

public final class AdManagerAdView extends BaseAdView {

    public AdManagerAdView(Context context) {
        super(context);
    }

    public void setAdSizes(AdSize... adSizes) {
    }
}
