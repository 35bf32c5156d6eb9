// Stand-in for the Google Mobile Ads SDK (play-services-ads 20+), which no registry serves whole:
// an Ad Manager request; its targeting goes nowhere, as every load answers no fill.
package com.google.android.gms.ads.admanager;

import com.google.android.gms.ads.AdRequest;

public final class AdManagerAdRequest extends AdRequest {

    private AdManagerAdRequest() {
    }

    public static final class Builder {
        public Builder addCustomTargeting(String key, String value) {
            return this;
        }

        public AdManagerAdRequest build() {
            return new AdManagerAdRequest();
        }
    }
}
