// Stand-in for the Google Mobile Ads SDK (play-services-ads 20+), which no registry serves whole:
// only the members the app calls. A request carries nothing; every load answers no fill.
package com.google.android.gms.ads;

public class AdRequest {

    protected AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
