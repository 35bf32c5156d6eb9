package com.quavaren.wallaby.auto;

import android.os.Bundle;
import android.text.TextUtils;

/**
 * A play-from-search request of a voice assistant: an empty query ("play music") plays anything.
 */
public class VoiceSearchParams {

    public final String query;
    public final boolean isAny;

    /**
     * @param extras the search's media focus and fields, not used to narrow the search
     */
    public VoiceSearchParams(String query, Bundle extras) {
        this.query = query;
        isAny = TextUtils.isEmpty(query);
    }

    @Override
    public String toString() {
        return "query=" + query + " isAny=" + isAny;
    }
}
