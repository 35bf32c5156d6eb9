// Stand-in for the Google Mobile Ads SDK (play-services-ads 20+), which no registry serves whole:
// the ad sizes the app asks for (nothing is drawn, as every load answers no fill).
package com.google.android.gms.ads;

public final class AdSize {

    public static final AdSize BANNER = new AdSize();
    public static final AdSize LARGE_BANNER = new AdSize();
    public static final AdSize MEDIUM_RECTANGLE = new AdSize();
    public static final AdSize FLUID = new AdSize();

    private AdSize() {
    }
}
