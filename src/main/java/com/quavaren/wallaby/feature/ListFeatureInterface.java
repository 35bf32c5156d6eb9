package com.quavaren.wallaby.feature;

import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;

/**
 * A list fragment that hands its adapter to a scrolling container, which shows the rows itself.
 */
public interface ListFeatureInterface {

    void setOnListFeatureReadyListener(OnListFeatureReadyListener listener);

    /**
     * A tap on one of the rows; the container passes no list view.
     */
    void onListItemClick(ListView listView, View view, int position, long id);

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
