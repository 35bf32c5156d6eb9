package com.quavaren.wallaby;

import com.quavaren.wallaby.data.Shareable;

/**
 * Sharing through the host activity.
 */
public interface ShareProvider {

    void shareItem(Shareable item);

    /**
     * The app's store page, the link shared when an item has none of its own; null before the
     * app config is loaded.
     */
    String getStoreUrl();
}
