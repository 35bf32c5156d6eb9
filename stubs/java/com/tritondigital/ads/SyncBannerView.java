// Stand-in for the Triton Digital ads SDK, which no registry serves: the banner synchronised with a
// stream's ad cue point. Only the members the app calls; the ads answer no fill.
package com.tritondigital.ads;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;

public class SyncBannerView extends BannerView {

    public SyncBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadCuePoint(Bundle cuePoint) {
        loadBanner();
    }
}
