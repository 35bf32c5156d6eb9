// Stand-in for the Triton Digital ads SDK, which no registry serves: the on-demand ad request the
// player's interstitial asks for. Only the members the app calls; the ads answer no fill.
package com.tritondigital.ads;

import android.content.Context;

public class AdRequestBuilder {

    public AdRequestBuilder(Context context) {
    }

    public void setHost(String host) {
    }

    public void addQueryParameter(String name, String value) {
    }

    public void enableLocationTracking(boolean enable) {
    }
}
