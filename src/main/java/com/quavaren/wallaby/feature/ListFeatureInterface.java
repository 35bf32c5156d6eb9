package com.quavaren.wallaby.feature;

import android.widget.Adapter;

/**
 * A list fragment that hands its adapter to a scrolling container, which shows the rows itself.
 */
public interface ListFeatureInterface {

    void setOnListFeatureReadyListener(OnListFeatureReadyListener listener);

    interface OnListFeatureReadyListener {

        /**
         * The adapter is about to be reloaded.
         */
        void onListFeatureWillReload(ListFeatureInterface listFeature, Feature feature, Adapter adapter);

        /**
         * The adapter holds the loaded rows.
         */
        void onListFeatureReady(ListFeatureInterface listFeature, Feature feature, Adapter adapter);
    }
}
