// Stand-in for the Google Mobile Ads SDK (play-services-ads 20+), which no registry serves whole:
// the error of a failed load. The stand-in only ever answers NO_FILL.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {

    /** Error code of a request that got no ad. */
    public static final int ERROR_CODE_NO_FILL = 3;

    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
