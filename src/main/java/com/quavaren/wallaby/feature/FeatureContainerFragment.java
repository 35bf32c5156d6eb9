package com.quavaren.wallaby.feature;

import androidx.fragment.app.Fragment;

/**
 * A fragment that shows other features' content inside itself instead of the host doing so.
 */
public abstract class FeatureContainerFragment extends Fragment {

    public abstract void showFeatureContentFragment(Fragment fragment, Feature.DetailDisplayType detailDisplayType);

    /**
     * Height in pixels of the area the contained features are shown in.
     */
    public abstract int getContentAreaHeight();
}
