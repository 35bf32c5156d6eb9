package com.quavaren.wallaby.feature;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * A fragment that shows other features' content inside itself instead of the host doing so.
 */
public abstract class FeatureContainerFragment extends Fragment {

    /**
     * The display types of the details on the child back stack, the latest first.
     */
    private final Deque<Feature.DetailDisplayType> _displayTypes = new ArrayDeque<>();

    public abstract void showFeatureContentFragment(Fragment fragment, Feature.DetailDisplayType detailDisplayType);

    /**
     * Height in pixels of the area the contained features are shown in.
     */
    public abstract int getContentAreaHeight();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // a detail taken off the child back stack takes its display type with it
        getChildFragmentManager().addOnBackStackChangedListener(() -> {
            while (_displayTypes.size() > getChildFragmentManager().getBackStackEntryCount()) {
                _displayTypes.pop();
            }
        });
    }

    /**
     * The display type of the detail shown last, null when none is shown.
     */
    protected Feature.DetailDisplayType peekDisplayType() {
        return _displayTypes.peek();
    }

    /**
     * Records the display type of a detail that is put on the child back stack.
     */
    protected void pushDisplayType(Feature.DetailDisplayType detailDisplayType) {
        _displayTypes.push(detailDisplayType);
    }
}
