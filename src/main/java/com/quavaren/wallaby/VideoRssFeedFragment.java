/*
 * A video feed list whose row taps open the feed's videos in VideoActivity at the tapped row,
 * except in single view mode.
 */
package com.quavaren.wallaby;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.quavaren.wallaby.feature.VideoRssFeed;

/**
 * The list of a video feed; a row opens the videos in VideoActivity at that row.
 */
public class VideoRssFeedFragment extends RssFeedFragment {

    public static VideoRssFeedFragment newInstance(VideoRssFeed feature, boolean isInScroller) {
        VideoRssFeedFragment fragment = new VideoRssFeedFragment();
        // Capacity 2 matches the two arguments stored.
        Bundle bundle = new Bundle(2);
        bundle.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        bundle.putBoolean("com.quavaren.wallaby.IS_IN_SCROLLER", isInScroller);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        // In single view mode the base class handles the tap.
        if (_isSingleViewMode) {
            super.onListItemClick(listView, view, position, id);
        } else {
            // Passes every loaded item along with the tapped position.
            startActivity(VideoActivity.createIntent(requireContext(), (VideoRssFeed) getFeature(), getItems(), position));
        }
    }
}
