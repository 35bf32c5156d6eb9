package com.quavaren.volley;

import com.android.volley.DefaultRetryPolicy;

/**
 * The retry policy of the app's feed requests: feeds can be slow, so a 10 s timeout, and one
 * retry with the timeout doubled.
 */
public class QuavaRenRetryPolicy extends DefaultRetryPolicy {

    public QuavaRenRetryPolicy() {
        super(10000, 1, 1f);
    }
}
