/*
 * Shows a full-screen placeholder for a feature that has no content of its own: its name, in the
 * feature's colors. The feature arrives as a Parcelable argument created by newInstance, and the
 * host activity must implement FeatureSupportInterface and EventTrackerInterface, checked when the
 * fragment attaches. Tapping the name logs a button click with the feature's name and then calls
 * the feature's onSelected with the activity and the support interface.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;

public class EmptyFeatureFragment extends Fragment {
    private FeatureSupportInterface _featureSupport;
    private EventTrackerInterface _eventTracker;

    private Unbinder unbinder;
    @BindView(R.id.emptyFeatureName) TextView _name;

    public static EmptyFeatureFragment newInstance(Feature feature) {
        EmptyFeatureFragment fragment = new EmptyFeatureFragment();
        Bundle args = new Bundle(1);
        args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Both casts must succeed, so a host missing either interface fails at attach time
            // with a message naming the interfaces.
            _featureSupport = (FeatureSupportInterface) context;
            _eventTracker = (EventTrackerInterface) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement "
                    + FeatureSupportInterface.class.getSimpleName() + " and "
                    + EventTrackerInterface.class.getSimpleName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_empty_feature, container, false);

        // Returning true consumes every touch on the root so nothing beneath the fragment receives
        // it, while performClick on ACTION_UP keeps the view's click handling.
        view.setOnTouchListener((touched, motionEvent) -> {
            if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP) {
                touched.performClick();
            }
            return true;
        });

        unbinder = ButterKnife.bind(this, view);

        Feature feature = null;
        if (getArguments() != null) {
            feature = getArguments().getParcelable("com.quavaren.wallaby.FEATURE");
        }

        if (feature == null) {
            // Without a feature argument there is nothing to show, so creating the view fails
            // outright.
            throw new RuntimeException("Missing data");
        }

        FeatureColors colors = feature.getColors();

        // Colors the feature does not define fall back to a white background and black text.
        view.setBackgroundColor(FeatureColors.getColorOrDefault(colors.getBackground(), Color.WHITE));

        _name.setText(feature.getName());
        _name.setTextColor(FeatureColors.getColorOrDefault(colors.getForeground(), Color.BLACK));

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the bound name view and its click listener when the view is destroyed.
        unbinder.unbind();
    }

    @OnClick(R.id.emptyFeatureName)
    public void onButtonClick() {
        // The feature is read again from the arguments, so a click does nothing if they are
        // missing.
        Feature feature = null;
        if (getArguments() != null) {
            feature = getArguments().getParcelable("com.quavaren.wallaby.FEATURE");
        }
        if (feature != null) {
            _eventTracker.logEvent(EventTrackerInterface.EventType.BUTTON_CLICK, feature.getName());
            feature.onSelected(getActivity(), _featureSupport);
        }
    }
}
