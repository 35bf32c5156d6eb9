package com.quavaren.volley;

import com.android.volley.VolleyError;

/**
 * A failed request that still has a parsed result from the cache. The listener may show the
 * cached response; getCause() is the original error.
 */
public class VolleyErrorWithCachedResponse extends VolleyError {

    public final Object response;

    public VolleyErrorWithCachedResponse(VolleyError cause, Object response) {
        super(cause);
        this.response = response;
    }
}
