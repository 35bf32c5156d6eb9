/*
 * Shows a feature's feed as a horizontally paged set of panels with a line indicator, loaded
 * through a Volley request and advanced on a timer. onAttach reads the arguments set by
 * newInstance and casts the host to the request-queue provider. onCreateView lays out the pager
 * and indicator from the feature's settings and builds the adapter, and onActivityCreated issues
 * the first request. Success and failure both end in onResponse, which gives the list to the
 * adapter and clears the loading flag. A handler posts the switcher after each page selection, and
 * onPause clears it.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.quavaren.volley.VolleyErrorWithCachedResponse;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.FeedPanel;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureContainerFragment;
import com.quavaren.wallaby.feature.XmlFeed;
import com.viewpagerindicator.LinePageIndicator;
import com.viewpagerindicator.PageIndicator;

import java.util.ArrayList;
import java.util.List;

public class XmlFeedFragment extends Fragment implements ViewPager.OnPageChangeListener,
        Response.Listener<List<FeedPanel>>, Response.ErrorListener {
    private static final String TAG = XmlFeedFragment.class.getSimpleName();

    /**
     * Host activity cast in onAttach; it supplies the queue that each feed request is added to.
     */
    private VolleyProvider _volleyProvider;

    private XmlFeed _feature;
    /**
     * Request in flight; null before the first update and after onStop cancels it.
     */
    private Request<?> _feedRequest;
    /**
     * True from issuing a request until onResponse runs, so onStart can tell that a request
     * cancelled by onStop never answered.
     */
    private boolean _isLoading;

    private ViewPager _pager;
    private PageIndicator _pageIndicator;
    private FeedPanelPagerAdapter _adapter;

    /**
     * Pixel height used when the feature size is 3; it starts as the argument and is replaced by
     * the parent container's content height when nested in one.
     */
    private int _fullHeight;

    public static XmlFeedFragment newInstance(XmlFeed feature, int fullHeight) {
        XmlFeedFragment fragment = new XmlFeedFragment();

        // Capacity 2 matches the two entries put below; the keys must match the ones read in
        // onAttach.
        Bundle args = new Bundle(2);
        args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        args.putInt("com.quavaren.wallaby.FULL_HEIGHT", fullHeight);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The host activity must provide the request queue; the rethrown exception names the
            // interface it lacks.
            _volleyProvider = (VolleyProvider) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement " + VolleyProvider.class.getSimpleName());
        }

        Bundle args = getArguments();
        if (args == null) {
            // A fragment built without newInstance has no arguments and fails here at attach time.
            throw new IllegalArgumentException("missing args");
        }
        _feature = args.getParcelable("com.quavaren.wallaby.FEATURE");
        _fullHeight = args.getInt("com.quavaren.wallaby.FULL_HEIGHT");

        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof FeatureContainerFragment) {
            FeatureContainerFragment containerFragment = (FeatureContainerFragment) parentFragment;

            // use the container's measured content height
            _fullHeight = containerFragment.getContentAreaHeight();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_xml_feed, container, false);

        // Consuming every touch keeps events from reaching views underneath, and performClick on
        // release keeps click and accessibility handling for the consumed gesture.
        view.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                v.performClick();
            }
            return true;
        });

        _pager = view.findViewById(R.id.xmlFeedPager);
        LinePageIndicator indicator = view.findViewById(R.id.xmlFeedPageIndicator);
        _pageIndicator = indicator;
        RelativeLayout.LayoutParams pagerParams = (RelativeLayout.LayoutParams) _pager.getLayoutParams();
        RelativeLayout.LayoutParams indicatorParams = (RelativeLayout.LayoutParams) indicator.getLayoutParams();

        // arrange pager and indicator
        switch (_feature.getDotLocation()) {
            // ABOVE and BELOW stack the indicator over or under the pager, BOTTOM and TOP overlay
            // it on the pager's bottom or top edge, and HIDDEN makes it INVISIBLE.
            case ABOVE:
                indicatorParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                pagerParams.addRule(RelativeLayout.BELOW, R.id.xmlFeedPageIndicator);
                break;
            case BELOW:
                pagerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                indicatorParams.addRule(RelativeLayout.BELOW, R.id.xmlFeedPager);
                break;
            case BOTTOM:
                pagerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                indicatorParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.xmlFeedPager);
                break;
            case HIDDEN:
                pagerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                indicator.setVisibility(View.INVISIBLE);
                break;
            case TOP:
                pagerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                indicatorParams.addRule(RelativeLayout.ALIGN_TOP, R.id.xmlFeedPager);
                break;
        }

        // resize pager to preferred dimensions
        int size = _feature.getSize();
        // Size 3 fills the measured height; 1 maps to the small dimension, 4 to the in-between
        // one, and any other value, such as 2 or 0, to medium.
        if (size == 3) {
            pagerParams.height = _fullHeight;
        } else {
            int height;
            switch (size) {
                case 1:
                    height = R.dimen.feature_xml_feed_size_small;
                    break;
                case 4:
                    height = R.dimen.feature_xml_feed_size_between;
                    break;
                default:
                    height = R.dimen.feature_xml_feed_size_medium;
                    break;
            }
            pagerParams.height = getResources().getDimensionPixelSize(height);
        }
        // Setting the params again makes both views request layout with the new rules and height.
        _pager.setLayoutParams(pagerParams);
        indicator.setLayoutParams(indicatorParams);

        FeatureColors colors = _feature.getColors();
        view.setBackgroundColor(colors.getBackground());
        // The selected line takes the normal button color and the other lines the foreground
        // color.
        indicator.setSelectedColor(colors.getButtonNormal());
        indicator.setUnselectedColor(colors.getForeground());

        // Panel fragments are children of this fragment, so its child fragment manager owns them
        // and they go away with it.
        _adapter = new FeedPanelPagerAdapter(getChildFragmentManager(),
                _feature.getLimit(), _feature.getName());

        // Keeps two pages on each side of the current one alive, so up to five panel fragments
        // exist at once.
        _pager.setOffscreenPageLimit(2);
        _pager.setAdapter(_adapter);
        _pageIndicator.setViewPager(_pager);

        // The indicator installs itself as the pager's listener and forwards page events, so the
        // listener goes on the indicator and onPageSelected still runs for each page change.
        _pageIndicator.setOnPageChangeListener(this);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The feed is requested once the activity exists; a request that onStop cancels before
        // its response is made again in onStart.
        update();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (_isLoading) {
            update();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts the switch timer as if page 0 were selected, since no selection callback fires
        // for the page already showing; the current item is not changed.
        onPageSelected(0);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops automatic switching while the fragment is not in the foreground; onResume starts
        // it again.
        _handler.removeCallbacks(_panelSwitcher);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Volley delivers neither response nor error for a cancelled request, so _isLoading stays
        // true and onStart requests the feed again.
        if (_feedRequest != null) {
            _feedRequest.cancel();
            _feedRequest = null;
        }
    }

    /**
     * Bound to the looper of the thread that constructs the fragment; the switcher touches views,
     * so this must be the main thread.
     */
    private final Handler _handler = new Handler();
    /**
     * Advances one page and wraps after the last, e.g. with 3 panels the order is 0, 1, 2, 0. The
     * new selection's onPageSelected posts the next run. With one panel the target equals the
     * current page, no selection fires, and the cycle stops.
     */
    private final Runnable _panelSwitcher = new Runnable() {
        @Override
        public void run() {
            _handler.removeCallbacks(this);
            int count = _adapter.getCount();
            if (count > 0) {
                int next = _pager.getCurrentItem() + 1;
                if (next >= count) {
                    next = 0;
                }
                _pager.setCurrentItem(next, true);
            }
        }
    };

    // ViewPager.OnPageChangeListener
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // we'll do our timing when the page is selected, this is just to fill out the interface
    }

    // ViewPager.OnPageChangeListener
    @Override
    public void onPageSelected(int position) {
        // start timer
        long duration = _feature.getSwitchDuration();
        // Durations are in milliseconds, and zero or less disables switching. Otherwise the
        // pending switch is replaced, so each manual or automatic selection restarts the full
        // delay.
        if (duration > 0) {
            _handler.removeCallbacks(_panelSwitcher);
            _handler.postDelayed(_panelSwitcher, duration);
        }
    }

    // ViewPager.OnPageChangeListener
    @Override
    public void onPageScrollStateChanged(int state) {
        // we'll do our timing when the page is selected, this is just to fill out the interface
    }

    // Response.ErrorListener
    @Override
    public void onErrorResponse(VolleyError error) {
        // A failure carrying a cached response is shown as a success with that data; the cast
        // checks only that it is a List, not the element type.
        if (error instanceof VolleyErrorWithCachedResponse) {
            VolleyErrorWithCachedResponse recoveredError = (VolleyErrorWithCachedResponse) error;
            try {
                // Re-route a failed network response to onResponse as a success with cached data
                List<FeedPanel> cachedData = (List<FeedPanel>) recoveredError.response;
                onResponse(cachedData);
                return;
            } catch (ClassCastException e) {
                Log.e(TAG, "Cached data was not of correct type: " + e.getMessage());
                // Falls back to the wrapped cause for the log line below.
                error = (VolleyError) recoveredError.getCause();
            }
        }
        Log.e(TAG, "Error loading feed: " + (error != null ? error.getMessage() : "null"), error);
        // An empty list clears the pager and ends loading, so a failed load is not retried on the
        // next onStart.
        onResponse(new ArrayList<>(0));
    }

    // Response.Listener
    @Override
    public void onResponse(List<FeedPanel> response) {
        // Volley calls this, and onErrorResponse calls it directly, so every delivered outcome
        // ends here.
        _isLoading = false;
        _adapter.setData(response);
        // The indicator must be told separately so it redraws one line per page for the new count.
        _pageIndicator.notifyDataSetChanged();
    }

    private void update() {
        // prevent multiple simultaneous updates
        if (_feedRequest == null || _feedRequest.hasHadResponseDelivered()) {
            // A pending request is kept, so a second call while loading adds nothing; the same
            // object listens for both success and error.
            _feedRequest = _feature.getFeedRequest(this, this);
            _volleyProvider.getRequestQueue().add(_feedRequest);
            _isLoading = true;
        }
    }

    /**
     * FragmentStatePagerAdapter saves and destroys panel fragments that leave the offscreen window
     * rather than keeping them all.
     */
    public static class FeedPanelPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * The adapter's own copy, which setData refills in place; the caller's list is never kept.
         */
        private final List<FeedPanel> _panels = new ArrayList<>();
        /**
         * Maximum number of panels shown; 0 means no limit.
         */
        private final int _limit;
        private final String _featureTitle;

        public FeedPanelPagerAdapter(FragmentManager fm, int limit, String featureTitle) {
            super(fm);
            _limit = limit;
            _featureTitle = featureTitle;
        }

        /**
         * Keeps at most _limit leading panels, e.g. limit 5 with 8 panels keeps the first 5 and
         * limit 0 keeps all 8; a null list leaves the adapter empty.
         */
        public void setData(List<FeedPanel> panels) {
            _panels.clear();
            if (panels != null) {
                if (_limit == 0) {
                    _panels.addAll(panels);
                } else {
                   for (int i = 0, n = panels.size(); i < n && i < _limit; ++i) {
                        _panels.add(panels.get(i));
                   }
                }
            }

            // Must follow every change to _panels, or the pager throws when its cached count
            // differs from getCount.
            notifyDataSetChanged();
        }

        @Override
        public Fragment getItem(int position) {
            // Builds a new panel fragment whenever the pager needs one; position runs from 0 to
            // getCount minus 1.
            return XmlPanelFragment.newInstance(_panels.get(position), _featureTitle);
        }

        @Override
        public int getCount() {
            return _panels.size();
        }
    }
}
