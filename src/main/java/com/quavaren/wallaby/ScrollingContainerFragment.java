/*
 * Hosts a screen of nested features: banner fragments in frame containers around a scroll view,
 * and content features whose fragments or adapter rows are laid into that scroll view's linear
 * layout. After the first layout pass, addContentFeatures sorts the feature list from the
 * arguments by display type and order, then adds every child fragment in one transaction. List
 * children are added without a view and call back through onListFeatureReady, which inflates their
 * adapter rows straight into the scroll contents at positions summed from _scrollingFeatures.
 * By-date rows, counted by _dateItemSize, sit right after the top contents and are merged
 * newest-first by loadFromDateAdapters once each by-date feature has reported ready.
 * ListFeatureObserver rebinds rows when an adapter changes, and onDestroyView unregisters every
 * observer and drops pending loads, since the rows belong to the view.
 */
package com.quavaren.wallaby;

import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.quavaren.wallaby.feature.DateAdapterInterface;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureContainerFragment;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.FeatureWithNav;
import com.quavaren.wallaby.feature.ListFeatureInterface;
import com.quavaren.wallaby.feature.ScrollingContainer;
import com.talvetix.util.ViewUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A scrolling container supporting banners, content features,
 * and inline features.
 */
public class ScrollingContainerFragment extends FeatureContainerFragment implements ListFeatureInterface.OnListFeatureReadyListener {
    /**
     * Vertical list inside the scroller; list rows are inserted here at positions computed from
     * the wrapper sizes, and non-list fragments are added into it by id.
     */
    @BindView(R.id.scrollingContainerScrollContainer)
    LinearLayout _scrollContents;
    @BindView(R.id.scrollingContainerScroller)
    ScrollView _scroller;

    /**
     * Read from the arguments in onCreateView and kept on the instance across view re-creation.
     */
    private ScrollingContainer _feature;

    /**
     * Banner feature id to its container's view id, in insertion order; it outlives the view so
     * onCreateView can rebuild containers with the same ids for addBannerFeature to reuse.
     */
    private LinkedHashMap<Integer, BannerViewTracker> _bannerContainerViews;
    /**
     * Outer item layout that holds the banner containers.
     */
    private LinearLayout _mainContents;
    /**
     * Next insertion index for top banners in _mainContents, so they keep their order at the front
     * while bottom banners are appended.
     */
    private int _bannerIndex = 0;
    /**
     * Count of top-content wrappers, which is the index in _scrollingFeatures before which the
     * by-date rows sit.
     */
    private int _mainScrollWrapperIndex = 0;
    /**
     * Number of by-date rows currently in _scrollContents; added into a position sum when a walk
     * reaches _mainScrollWrapperIndex.
     */
    private int _dateItemSize = 0;
    /**
     * Top, by-position then bottom wrappers, in the same order as their rows; each wrapper's size
     * is its child count.
     */
    private List<FeatureWrapper> _scrollingFeatures;
    private List<FeatureWrapper> _dateFeatures;
    /**
     * Holds at most one observer per by-date wrapper, because a new one replaces any earlier one.
     */
    private List<ListFeatureObserver> _dateObservers;
    /**
     * Every observer registered with an adapter during the current view, including ones later
     * replaced, so onDestroyView can unregister them all.
     */
    private final List<ListFeatureObserver> _registeredObservers = new ArrayList<>();
    /**
     * Bound to the looper of the thread that constructs the fragment; runs the by-date load after
     * the current message.
     */
    private final Handler _handler = new Handler();

    private final Runnable loadFromDateAdaptersRunnable = new Runnable() {
        @Override
        public void run() {
            // Loads only once every by-date feature has an observer; e.g. with two by-date
            // features the first ready call posts this but 1 != 2 does nothing, and the second
            // call's post loads both.
            if (_dateObservers.size() == _dateFeatures.size()) {
                Log.d("ScrollingContainer", "all observers added");
                loadFromDateAdapters();
            }
        }
    };

    /**
     * Stores the feature and its child features as parcelables in the arguments, which
     * onCreateView and addContentFeatures read back.
     */
    public static ScrollingContainerFragment newInstance(ScrollingContainer feature, ArrayList<Feature> contents) {
        ScrollingContainerFragment fragment = new ScrollingContainerFragment();
        Bundle args = new Bundle(2);
        args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        args.putParcelableArrayList("com.quavaren.wallaby.CONTENTS", contents);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Unbound in onDestroyView, which nulls _scroller and _scrollContents; the layout listener
     * checks for that.
     */
    private Unbinder unbinder;

    /**
     * Inflates the layout, binds views, defers feature loading until after the first layout, and
     * on a re-created view rebuilds empty banner containers with their saved ids so
     * addBannerFeature can add banner fragments into them.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Read the feature from the arguments on first creation
        if (_feature == null) {
            _feature = getArguments().getParcelable("com.quavaren.wallaby.FEATURE");
        }

        Log.d(ScrollingContainerFragment.class.getSimpleName(), "onCreateView " + (savedInstanceState == null ? "no state" : "yes state") + " - " + _feature.getName());

        View view = inflater.inflate(R.layout.fragment_scrolling_container, container, false);

        view.setBackgroundColor(_feature.getColors().getBackground());

        _mainContents = view.findViewById(R.id.scrollingContainerItems);

        // Consumes every touch that reaches the root so it goes no further, and calls performClick
        // on release so click handling still fires.
        view.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                v.performClick();
            }
            return true;
        });

        unbinder = ButterKnife.bind(this, view);

        // Deferring until after the first layout means getContentAreaHeight reports the scroller's
        // laid-out height rather than 0 when features are created.
        _scroller.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (_scroller == null) {
                    return; // views are already unbound
                }
                final ViewTreeObserver observer = _scroller.getViewTreeObserver();
                // Removed on its first call so features are added once per view.
                observer.removeOnGlobalLayoutListener(this);
                // add the content features after the first layout pass
                _scroller.post(() -> {
                    // Skipped if the fragment is no longer resumed by the time the posted action
                    // runs.
                    if (isResumed()) {
                        addContentFeatures();
                    }
                });
            }
        });

        // Non-null only when this view is a re-creation: containers are rebuilt in the map's
        // insertion order, top banners from index 0 again and bottom ones appended.
        if (_bannerContainerViews != null) {
            _bannerIndex = 0;
            for (BannerViewTracker tracker : _bannerContainerViews.values()) {
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                FrameLayout bannerContainer = new FrameLayout(getActivity());
                bannerContainer.setId(tracker.viewId);
                if (tracker.isTopBanner) {
                    _mainContents.addView(bannerContainer, _bannerIndex++, params);
                } else {
                    _mainContents.addView(bannerContainer, params);
                }
            }
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(ScrollingContainerFragment.class.getSimpleName(), "onSaveInstanceState");
    }

    @Override
    public void onDestroyView() {
        Log.d(ScrollingContainerFragment.class.getSimpleName(), "onDestroyView " + (_feature == null ? "no name" : _feature.getName()));
        super.onDestroyView();

        // The rows go with the view: nothing may still rebuild them, and a new view starts with
        // no date rows.
        _handler.removeCallbacks(loadFromDateAdaptersRunnable);
        // Covers list and by-date observers alike, since every ListFeatureObserver adds itself to
        // _registeredObservers when constructed.
        for (ListFeatureObserver o : _registeredObservers) {
            try {
                o._adapter.unregisterDataSetObserver(o);
            } catch (IllegalStateException e) {
                // already unregistered when it was replaced
            }
        }
        _registeredObservers.clear();
        _dateItemSize = 0;
        // Runs last; afterwards the bound views are null.
        unbinder.unbind();
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // When nested, the request is issued through the parent fragment; otherwise this fragment
        // starts it itself.
        Fragment parent = getParentFragment();
        if (parent != null) {
            parent.startActivityForResult(intent, requestCode);
        } else {
            super.startActivityForResult(intent, requestCode);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every non-null child fragment receives the result, whichever one started the request.
        for (Fragment frag : getChildFragmentManager().getFragments()) {
            if (frag != null) {
                frag.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void showFeatureContentFragment(final Fragment fragment, Feature.DetailDisplayType displayType) {
        int containerId;

        // Once a full-screen item is showing, further items are shown full-screen too
        Feature.DetailDisplayType detailDisplayType = peekDisplayType();
        // E.g. a NORMAL request while FULLSCREEN is on top pushes FULLSCREEN again and uses
        // scrollingContainerFull.
        if ((detailDisplayType == Feature.DetailDisplayType.FULLSCREEN) || (displayType == Feature.DetailDisplayType.FULLSCREEN)) {
            pushDisplayType(Feature.DetailDisplayType.FULLSCREEN);
            containerId = R.id.scrollingContainerFull;
        } else {
            pushDisplayType(Feature.DetailDisplayType.NORMAL);
            containerId = R.id.scrollingContainerMain;
        }

        // Each detail replaces what was in its container and is put on the back stack, so popping
        // it restores the previous content.
        FragmentTransaction trans = getChildFragmentManager().beginTransaction();
        trans.addToBackStack(null);
        trans.replace(containerId, fragment);

        // Pass it along
        if (fragment instanceof FeatureWithNav) {
            // As primary navigation fragment it gets first say over back-stack pops in this
            // fragment's child manager.
            trans.setPrimaryNavigationFragment(fragment);
        }

        trans.commit();
    }

    @Override
    public int getContentAreaHeight() {
        // 0 before the view exists or after it is unbound.
        return (_scroller == null ? 0 : _scroller.getHeight());
    }

    @Override
    public void onListFeatureWillReload(ListFeatureInterface listFeature, Feature feature, Adapter adapter) {
        // Only by-date lists backed by a DateAdapterInterface are tracked here; other lists are
        // rebuilt by their own observer's onChanged.
        if (feature.getDisplayType() != Feature.DisplayType.INLINE_BY_DATE) {
            return;
        } else if (!(adapter instanceof DateAdapterInterface)) {
            return;
        }

        FeatureWrapper wrapper = null;
        for (FeatureWrapper f : _dateFeatures) {
            if (feature.getId() == f.feature.getId()) {
                wrapper = f;
                break;
            }
        }

        // Dropping the observer leaves _dateObservers one short of _dateFeatures, so a pending
        // load does nothing until this feature reports ready again.
        if (wrapper != null) {
            Log.d("ScrollingContainer", "onListFeatureWillReload: " + feature.getName());
            Iterator<ListFeatureObserver> i = _dateObservers.iterator();
            while (i.hasNext()) {
                ListFeatureObserver o = i.next();
                if (o.getFeatureWrapper() == wrapper) {
                    i.remove();
                    try {
                        adapter.unregisterDataSetObserver(o);
                    } catch (IllegalStateException e) {
                        // in case the frag that owns it unregistered it first
                    }
                    break;
                }
            }
        }
    }

    /**
     * Called once a headless list fragment's adapter has data: by-date lists get an observer and a
     * debounced load, while other lists have their rows inflated straight into _scrollContents.
     */
    @Override
    public void onListFeatureReady(ListFeatureInterface listFeature, Feature feature, Adapter adapter) {
        int size = 0;
        if ((feature.getDisplayType() == Feature.DisplayType.INLINE_BY_DATE) && (adapter instanceof DateAdapterInterface)) {
            // special case for by-date lists
            FeatureWrapper wrapper = null;
            for (FeatureWrapper f : _dateFeatures) {
                if (feature.getId() == f.feature.getId()) {
                    wrapper = f;
                    break;
                }
            }

            if (wrapper == null) {
                return;
            }

            // Replacing any earlier observer for this wrapper keeps one entry per by-date feature,
            // which the count check in loadFromDateAdaptersRunnable relies on.
            Iterator<ListFeatureObserver> i = _dateObservers.iterator();
            while (i.hasNext()) {
                ListFeatureObserver o = i.next();
                if (o.getFeatureWrapper() == wrapper) {
                    i.remove();
                    try {
                        adapter.unregisterDataSetObserver(o);
                    } catch (IllegalStateException e) {
                        // in case the frag that owns it unregistered it first
                    }
                    break;
                }
            }
            _dateObservers.add(new ListFeatureObserver(adapter, wrapper, listFeature));
            Log.d("ScrollingContainer", "onListFeatureReady posting load runnable");
            // Removing before posting collapses several ready calls in one pass into a single
            // load.
            _handler.removeCallbacks(loadFromDateAdaptersRunnable);
            _handler.post(loadFromDateAdaptersRunnable);
            return;
        }

        FeatureWrapper wrapper = null;
        int position = 0;

        size = adapter.getCount();
        // The insertion point is the sum of the sizes before this wrapper, plus the by-date rows
        // when the walk reaches _mainScrollWrapperIndex; e.g. top contents of sizes 1 and 3, 5
        // by-date rows, and this feature at index 2 gives 1 + 3 + 5 = 9.
        for (int index = 0; index < _scrollingFeatures.size(); index++) {
            if (index == _mainScrollWrapperIndex) {
                position += _dateItemSize;
            }
            FeatureWrapper f = _scrollingFeatures.get(index);
            if (feature.getId() == f.feature.getId()) {
                wrapper = f;
                // Recorded before rows are added so later position sums include them.
                wrapper.size = size;
                break;
            } else {
                position += f.size;
            }
        }

        if (wrapper == null) {
            return;
        }

        int color = FeatureColors.getColorOrDefault(feature.getColors().getBackground(), Color.WHITE);

        for (int i = 0; i < size; i++) {
            // No convertView: these rows are new, and their view types are not recorded, so the
            // first onChanged rebuilds them instead of reusing them.
            View row = adapter.getView(i, null, _scrollContents);
            row.setBackgroundColor(color);
            final int index = i;
            // The index is captured per row; the item id is read from the adapter at click time.
            row.setOnClickListener(v -> listFeature.onListItemClick(null, v, index, adapter.getItemId(index)));
            _scrollContents.addView(row, position++);
        }

        // The constructor registers it with the adapter, and that registration keeps it alive and
        // receiving onChanged calls until onDestroyView.
        new ListFeatureObserver(adapter, wrapper, listFeature);
    }

    /**
     * Runs after each view's first layout, so on a re-created view it rebuilds the wrapper lists
     * and adds a fresh set of child fragments.
     */
    private void addContentFeatures() {
        List<Feature> contents = getArguments().getParcelableArrayList("com.quavaren.wallaby.CONTENTS");
        if (contents == null) {
            return; // something has gone wrong
        }

        int size = contents.size();

        List<Feature> banners = new ArrayList<>(size);
        List<FeatureWrapper> topContents = new ArrayList<>(size);
        List<FeatureWrapper> bottomContents = new ArrayList<>(size);
        _dateFeatures = new ArrayList<>(size);
        List<FeatureWrapper> contentByPosition = new ArrayList<>(size);

        // Map out the features
        Feature.DisplayType displayType;
        // Any display type not named in the switch adds nothing.
        for (Feature f : contents) {
            displayType = f.getDisplayType();
            switch (displayType) {
                case TOP_BANNER:
                case BOTTOM_BANNER:
                    banners.add(f);
                    break;
                case TOP_CONTENT:
                    topContents.add(new FeatureWrapper(f));
                    break;
                case BOTTOM_CONTENT:
                    bottomContents.add(new FeatureWrapper(f));
                    break;
                case INLINE_BY_DATE:
                    _dateFeatures.add(new FeatureWrapper(f));
                    break;
                case INLINE_BY_POSITION:
                    contentByPosition.add(new FeatureWrapper(f));
                    break;
            }
        }

        // Sort
        Collections.sort(banners);
        // Ordered by Feature's own ordering, which FeatureWrapper delegates to.
        Collections.sort(topContents);
        Collections.sort(bottomContents);
        Collections.sort(contentByPosition);

        // Merge lists
        _mainScrollWrapperIndex = topContents.size();
        // This merged order is the row order in _scrollContents, with the by-date block inserted
        // at _mainScrollWrapperIndex.
        _scrollingFeatures = new ArrayList<>(_mainScrollWrapperIndex + bottomContents.size() + contentByPosition.size());
        _scrollingFeatures.addAll(topContents);
        _scrollingFeatures.addAll(contentByPosition);
        _scrollingFeatures.addAll(bottomContents);
        // Starts empty so loading waits for every by-date feature to report ready again.
        _dateObservers = new ArrayList<>(_dateFeatures.size());

        // True only on the first call for this fragment instance; afterwards containers rebuilt in
        // onCreateView are reused by id.
        boolean created = (_bannerContainerViews == null);

        if (created) {
            _bannerContainerViews = new LinkedHashMap<>(banners.size());
        }

        FragmentTransaction trans = getChildFragmentManager().beginTransaction();
        // The children restored with this fragment give way to the fresh set, so each shows once.
        for (Fragment restored : getChildFragmentManager().getFragments()) {
            trans.remove(restored);
        }

        for (Feature banner : banners) {
            addBannerFeature(trans, banner, created);
        }

        // If there is only one piece of scrolling content, let it fill the screen
        if ((_scrollingFeatures.size() == 1) && (_dateFeatures.size() == 0)) {
            // Added straight into scrollingContainerMain rather than the scroller, with no ready
            // listener set.
            addScrollingFeature(trans, _scrollingFeatures.get(0), true);
        } else {
            // place the content features in the scroller
            for (FeatureWrapper feature : _scrollingFeatures) {
                addScrollingFeature(trans, feature, false);
            }
            // add any by-date features that are present
            for (FeatureWrapper feature : _dateFeatures) {
                addDateFeature(trans, feature);
            }
        }

        trans.commit();
    }

    /**
     * Adds a banner fragment into its container, creating the container when the map is new or
     * lacks the id; top containers go at _bannerIndex, bottom ones at the end.
     */
    private void addBannerFeature(FragmentTransaction trans, Feature feature, boolean first) {
        Integer id = feature.getId();

        int vId;
        if (first || !_bannerContainerViews.containsKey(id)) {
            vId = ViewUtils.generateViewId();
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            FrameLayout container = new FrameLayout(getActivity());
            container.setId(vId);

            if (feature.getDisplayType() == Feature.DisplayType.TOP_BANNER) {
                _mainContents.addView(container, _bannerIndex++, params);
                _bannerContainerViews.put(id, new BannerViewTracker(vId, true));
            } else {
                _mainContents.addView(container, params);
                _bannerContainerViews.put(id, new BannerViewTracker(vId, false));
            }
        } else {
            BannerViewTracker tracker = _bannerContainerViews.get(id);
            // -1 marks a missing tracker, and then no fragment is added.
            vId = (tracker == null ? -1 : tracker.viewId);
        }

        if (vId != -1) {
            trans.add(vId, feature.fragmentForContainer(getActivity(), (FeatureSupportInterface) getActivity(), false));
        }
    }

    /**
     * Non-fullscreen list features are added without a container at size 0 and get rows via
     * onListFeatureReady; other fragments go into _scrollContents as one child, matching the
     * default wrapper size of 1.
     */
    private void addScrollingFeature(FragmentTransaction trans, FeatureWrapper feature, boolean fullscreen) {
        if (fullscreen) {
            trans.add(R.id.scrollingContainerMain, feature.feature.fragmentForContainer(getActivity(), (FeatureSupportInterface) getActivity(), false));
        } else {
            Fragment frag = feature.feature.fragmentForContainer(getActivity(), (FeatureSupportInterface) getActivity(), true);
            if (frag instanceof ListFeatureInterface) {
                // Zero until rows exist, so position sums for other features skip it.
                feature.size = 0;
                ((ListFeatureInterface) frag).setOnListFeatureReadyListener(this);
                // the fragment will be added but with a callback that
                // will create the actual rows and add them when
                // the fragment makes it callback
                trans.add(frag, null);
            } else {
                trans.add(R.id.scrollingContainerScrollContainer, frag);
            }
        }
    }

    /**
     * A by-date feature is shown only when its fragment is a list; otherwise nothing is added.
     */
    private void addDateFeature(FragmentTransaction trans, FeatureWrapper wrapper) {
        Fragment frag = wrapper.feature.fragmentForContainer(getActivity(), (FeatureSupportInterface) getActivity(), true);
        if (frag instanceof ListFeatureInterface) {
            wrapper.size = 0;
            ((ListFeatureInterface) frag).setOnListFeatureReadyListener(this);
            // the fragment will be added but with a callback that
            // will create the actual rows and add them when
            // the fragment makes it callback
            trans.add(frag, null);
        }
    }

    /**
     * Rebuilds all by-date rows: removes the old block right after the top contents, then merges
     * the adapters' items newest date first.
     */
    private void loadFromDateAdapters() {
        int position = 0;

        // Captured before _dateItemSize is overwritten, since it is the number of rows to remove.
        final int oldSizeTotal = _dateItemSize;
        int sizeTotal = 0;
        HashMap<ListFeatureObserver, Integer> adapterState = new HashMap<>(_dateObservers.size());

        for (ListFeatureObserver observer : _dateObservers) {
            sizeTotal += observer._adapter.getCount();
            adapterState.put(observer, 0);
        }

        Log.d("ScrollingContainer", "loadFromDateAdapters oldSize = " + oldSizeTotal + ", newSize = " + sizeTotal + ", num adapters = " + adapterState.size());

        // By-date rows start right after the top contents, so only those sizes are summed.
        for (int i = 0; i < _mainScrollWrapperIndex; i++) {
            position += _scrollingFeatures.get(i).size;
        }

        _dateItemSize = sizeTotal;

        if (_scrollContents.getChildCount() > 0) {
            // Remove all the date-seeded views
            _scrollContents.removeViews(position, oldSizeTotal);
        }

        // Each pass picks the adapter whose next item has the latest date, adds that row and
        // advances its cursor; exhausted adapters leave the map. E.g. cursors over times 9, 4 and
        // 7 add rows in the order 9, 7, 4.
        while (adapterState.size() > 0) {
            // Find the most recent one
            Date compare = null;
            ListFeatureObserver nextAdapter = null;

            Iterator<ListFeatureObserver> iterator = adapterState.keySet().iterator();
            while (iterator.hasNext()) {
                ListFeatureObserver observer = iterator.next();
                Integer pos = adapterState.get(observer);

                if (pos == null) {
                    continue;
                } else if (pos >= observer._adapter.getCount()) {
                    // this adapter has no more items
                    iterator.remove();
                    continue;
                }

                if (nextAdapter == null) {
                    nextAdapter = observer;
                    compare = ((DateAdapterInterface) observer._adapter).getDateForItem(pos);
                } else {
                    Date _compare = ((DateAdapterInterface) observer._adapter).getDateForItem(pos);
                    // Strictly later wins, so on equal dates the adapter met first in the map's
                    // iteration keeps the row.
                    if (_compare.after(compare)) {
                        compare = _compare;
                        nextAdapter = observer;
                    }
                }
            }

            if (nextAdapter == null) {
                break;
            }

            Integer pos = adapterState.get(nextAdapter);

            if (pos == null) {
                continue;
            }

            final long id = nextAdapter._adapter.getItemId(pos);
            final ListFeatureInterface listFeature = nextAdapter._fragment;

            // The cursor advances before the row is built, so the loop ends once every adapter has
            // passed its count.
            adapterState.put(nextAdapter, pos + 1);

            int color = FeatureColors.getColorOrDefault(nextAdapter._wrapper.feature.getColors().getBackground(), Color.WHITE);
            View row = nextAdapter._adapter.getView(pos, null, _scrollContents);
            row.setBackgroundColor(color);
            // pos is this row's index in its own adapter, not in _scrollContents.
            row.setOnClickListener(v -> listFeature.onListItemClick(null, v, pos, id));
            _scrollContents.addView(row, position++);
        }
    }

    /**
     * Pairs a feature with the number of child views it occupies in _scrollContents: 1 for a
     * single fragment view, 0 for a list awaiting rows, then the adapter count.
     */
    private static class FeatureWrapper implements Comparable<FeatureWrapper> {
        public final Feature feature;
        public int size;

        FeatureWrapper(Feature feature) {
            this.feature = feature;
            this.size = 1;
        }

        @Override
        public int compareTo(FeatureWrapper another) {
            return feature.compareTo(another.feature);
        }
    }

    /**
     * Watches one adapter; on change it rebinds that feature's rows in place, reusing views of the
     * same type and caching others by type, or for a by-date feature triggers a full by-date
     * reload.
     */
    private class ListFeatureObserver extends DataSetObserver {
        private FeatureWrapper _wrapper;
        private Adapter _adapter;
        private ListFeatureInterface _fragment;

        private SparseArray<Deque<View>> _viewCaches; // <viewType, cache>
        private SparseIntArray _viewTypeMap; // <position, viewType>

        /**
         * Registration happens here, and the instance is tracked in _registeredObservers for
         * onDestroyView.
         */
        ListFeatureObserver(Adapter adapter, FeatureWrapper feature, ListFeatureInterface fragment) {
            this._wrapper = feature;
            this._adapter = adapter;
            this._fragment = fragment;
            adapter.registerDataSetObserver(this);
            _registeredObservers.add(this);
            _viewCaches = new SparseArray<>(adapter.getViewTypeCount());
            _viewTypeMap = new SparseIntArray();
        }

        FeatureWrapper getFeatureWrapper() {
            return _wrapper;
        }

        @Override
        public void onChanged() {
            if (_wrapper.feature.getDisplayType() != Feature.DisplayType.INLINE_BY_DATE) {
                final int oldSize = _wrapper.size;
                int size = (_adapter.getCount());
                int position = 0;

                // Same position walk as onListFeatureReady; the new size is stored so later walks
                // see it.
                for (int i = 0; i < _scrollingFeatures.size(); i++) {
                    if (i == _mainScrollWrapperIndex) {
                        position += _dateItemSize;
                    }
                    FeatureWrapper f = _scrollingFeatures.get(i);
                    if (_wrapper == f) {
                        _wrapper.size = size;
                        break;
                    } else {
                        position += f.size;
                    }
                }

                // Surplus trailing rows are removed and cached by their recorded type; e.g.
                // oldSize 5 and size 3 removes the two views after the first three.
                if (size < oldSize) {
                    View child;
                    int cacheType;
                    for (int i = size; i < oldSize; i++) {
                        // each removal shifts the following rows down into this slot
                        child = _scrollContents.getChildAt(position + size);
                        if (child == null) {
                            continue;
                        }

                        _scrollContents.removeViewAt(position + size);

                        // Only rows whose type was recorded by an earlier pass are cached;
                        // MIN_VALUE marks no record.
                        cacheType = _viewTypeMap.get(i, Integer.MIN_VALUE);

                        if (cacheType > Integer.MIN_VALUE) {
                            Deque<View> cache = _viewCaches.get(cacheType);
                            if (cache == null) {
                                cache = new ArrayDeque<>();
                                _viewCaches.put(cacheType, cache);
                            }

                            Log.d("ScrollingContainer", "view added to cache for type " + cacheType);
                            cache.add(child);
                        }
                    }
                }

                int color = FeatureColors.getColorOrDefault(_wrapper.feature.getColors().getBackground(), Color.WHITE);

                View old, row;
                // Each surviving row is taken out and reinserted at the same spot after rebinding,
                // and new rows are inserted after them.
                for (int i = 0; i < size; i++) {
                    row = null;
                    if (i < oldSize) {
                        old = _scrollContents.getChildAt(position);
                        _scrollContents.removeViewAt(position);
                    } else {
                        old = null;
                    }

                    int cacheType = _viewTypeMap.get(i, Integer.MIN_VALUE);
                    int newCacheType = _adapter.getItemViewType(i);
                    _viewTypeMap.put(i, newCacheType);

                    // Rows never recorded, such as those built in onListFeatureReady, have
                    // MIN_VALUE here and so are neither reused nor cached.
                    if ((old != null) && (cacheType != newCacheType)) {
                        // a different view type now occupies this spot

                        // add the old view to the cache for its type
                        if (cacheType > Integer.MIN_VALUE) {
                            Deque<View> cache = _viewCaches.get(cacheType);
                            if (cache == null) {
                                cache = new ArrayDeque<>();
                                _viewCaches.put(cacheType, cache);
                            }

                            Log.d("ScrollingContainer", "view added to cache for type " + cacheType);
                            cache.add(old);
                        }
                    } else {
                        // recycle the view here and re-bind it
                        row = old;
                    }

                    // row will be null unless the above code decided to recycle
                    // the same view in the same spot

                    // instead of trying to find the first unused view from the cache,
                    // just take the oldest from the appropriate cache
                    if (row == null) {
                        // The oldest cached view of the new type is reused; with none, getView
                        // receives null.
                        Deque<View> cache = _viewCaches.get(newCacheType);
                        if (cache != null) {
                            row = cache.poll();
                        }

                        Log.d("ScrollingContainer", ((row != null) ? "view retrieved from cache for type " : "no view in cache for type ") + newCacheType);
                    }

                    row = _adapter.getView(i, row, _scrollContents);
                    row.setBackgroundColor(color);
                    final int index = i;
                    row.setOnClickListener(v -> _fragment.onListItemClick(null, v, index, _adapter.getItemId(index)));
                    _scrollContents.addView(row, position++);
                }
            } else {
                Log.d("ScrollingContainer", "onChanged from " + _wrapper.feature.getName());
                // Any by-date change rebuilds every by-date row, since their interleaving depends
                // on all the adapters.
                loadFromDateAdapters();
            }
        }
    }

    /**
     * Kept across view re-creation so onCreateView can rebuild each banner container with its id
     * and side.
     */
    private static class BannerViewTracker {
        final int viewId;
        final boolean isTopBanner;

        BannerViewTracker(int viewId, boolean isTopBanner) {
            this.viewId = viewId;
            this.isTopBanner = isTopBanner;
        }
    }

}
