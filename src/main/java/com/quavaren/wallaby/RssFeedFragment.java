/*
 * Shows one RSS feed feature as a list, either full screen with a title header,
 * All/Favorites/Downloads tabs and pull-to-refresh, or inside a scroller with no view of its own,
 * handing its adapter to a ready listener. Data flows from update, which queues a network request
 * for All or reads favorites or downloads locally, into onResponse, which copies the items and
 * fills FeedAdapter. FeedAdapter builds rows and reuses a Holder kept in each row's tag, and row
 * buttons report back through onClick. onStop cancels a pending request and onStart queues it
 * again.
 */
package com.quavaren.wallaby;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.view.ColorableImageButton;
import com.quavaren.view.ProgressRingController;
import com.quavaren.volley.VolleyErrorWithCachedResponse;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.ext.TextViewKt;
import com.quavaren.wallaby.feature.DateAdapterInterface;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.ListFeatureInterface;
import com.quavaren.wallaby.feature.RssFeed;
import com.quavaren.wallaby.feature.XmlTagSettings;
import com.talvetix.app.ListWithProgressFragment;
import com.talvetix.util.RichTextUtils;
import com.talvetix.view.AlertDialogFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class RssFeedFragment extends ListWithProgressFragment
        implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener,
        ProgressRingController.OnClickListener, Response.Listener<List<FeedItem>>,
        Response.ErrorListener, ListFeatureInterface {
    private static final String TAG = RssFeedFragment.class.getSimpleName();

    protected ShareProvider _shareProvider;
    private VolleyProvider _volleyProvider;
    private FeatureSupportInterface _featureSupport;
    protected FavoriteManager _favoriteManager;
    /**
     * The in-flight feed request; update starts a new one only when this is null or its response
     * was already delivered, and onStop and onErrorResponse reset it.
     */
    private Request<?> _feedRequest;
    /**
     * True from queuing a request until onResponse runs; onStart uses it to queue the request
     * again after onStop cancelled it.
     */
    private boolean _isLoading;
    /**
     * Copy of the last list given to onResponse, returned by getItems; starts empty.
     */
    private ArrayList<FeedItem> _items = new ArrayList<>(0);
    private RssFeed _feature;
    private FeedAdapter _adapter;
    /**
     * Set in onAttach when the fragment sits in a scroller and the feature limit is negative; the
     * adapter then shows only the first item and a row click opens the whole feature.
     */
    protected boolean _isSingleViewMode;
    private boolean _isInScroller;
    /**
     * Pixel sizes read once in onAttach; _rowHeight is the feature's row height converted from dp,
     * and 0 or less makes FeedAdapter use its layout's default height.
     */
    private int _gradientMargin;
    private int _titleSize;
    private int _subtitleSize;
    private int _rowHeight;
    private SwipeRefreshLayout _swipeRefreshLayout;
    /**
     * These bound views, with _title and _titleImage, exist only when onCreateView built a view,
     * that is, outside a scroller; in a scroller they stay null, so code reading them first checks
     * _isInScroller.
     */
    @BindView(R.id.rssFeedButtonContainer)
    View _buttonContainer;
    @BindView(R.id.rssFeedAllButton)
    Button _allButton;
    @BindView(R.id.rssFeedButton2)
    Button _button2;
    @BindView(R.id.rssFeedButton3)
    Button _button3;
    /**
     * Points at whichever of _button2 or _button3 acts as the Favorites tab, chosen in
     * onCreateView from the feature's favorite and download options.
     */
    private Button _favoritesButton;
    @BindView(R.id.rssFeedTitle)
    TextView _title;
    @BindView(R.id.rssFeedTitleImage)
    NetworkImageView _titleImage;

    private Unbinder unbinder;

    private ListFeatureInterface.OnListFeatureReadyListener _readyListener;

    /**
     * Redraws the rows when the favorites for this feature change, so each favorite button
     * re-reads isFavorite in getView; registered in onStart only for features with favorites.
     */
    private final BroadcastReceiver _favoritesChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (_adapter != null) {
                _adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Stores the feature and scroller flag in the arguments bundle, which onAttach reads back and
     * requires.
     */
    public static RssFeedFragment newInstance(RssFeed feature, boolean isInScroller) {
        RssFeedFragment fragment = new RssFeedFragment();
        Bundle bundle = new Bundle(2);
        bundle.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        bundle.putBoolean("com.quavaren.wallaby.IS_IN_SCROLLER", isInScroller);
        fragment.setArguments(bundle);
        return fragment;
    }

    public RssFeedFragment() {
        super(R.layout.fragment_rss_feed);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host context must implement all three interfaces; a failed cast is rethrown with a
        // message naming them.
        try {
            _shareProvider = (ShareProvider) context;
            _volleyProvider = (VolleyProvider) context;
            _featureSupport = (FeatureSupportInterface) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement "
                    + ShareProvider.class.getSimpleName() + ", "
                    + VolleyProvider.class.getSimpleName() + ", and "
                    + FeatureSupportInterface.class.getSimpleName());
        }

        Bundle arguments = getArguments();
        if (arguments == null) {
            throw new IllegalArgumentException("missing args");
        }

        _isInScroller = arguments.getBoolean("com.quavaren.wallaby.IS_IN_SCROLLER");

        _feature = arguments.getParcelable("com.quavaren.wallaby.FEATURE");
        if (_feature == null) {
            throw new IllegalStateException("Missing required argument com.quavaren.wallaby.FEATURE");
        }

        _favoriteManager = FavoriteManager.getInstance(context, _feature.getId());

        // Example: a feature with limit -5 in a scroller shows a single row, while update still
        // requests Math.abs(-5) = 5 items.
        _isSingleViewMode = _isInScroller && _feature.getLimit() < 0;
        _gradientMargin = getResources().getDimensionPixelSize(R.dimen.feature_rss_feed_item_gradient_margin);
        _titleSize = getResources().getDimensionPixelSize(R.dimen.feed_list_item_text_title);
        _subtitleSize = getResources().getDimensionPixelSize(R.dimen.feed_list_item_text_subtitle);

        // Converts dp to pixels rounding to nearest: a row height of 81 at density 1.5 gives 121.5
        // + 0.5 = 122 px; a row height of 0 gives 0, so the adapter falls back to its default.
        _rowHeight = (int)(_feature.getRowHeight() * getResources().getDisplayMetrics().density + 0.5);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // In a scroller the fragment has no view; its content reaches the host through the ready
        // listener in onResponse instead.
        if (_isInScroller) {
            return null;
        }

        View listContentView = super.onCreateView(inflater, container, savedInstanceState);

        // tolerate super.onCreateView returning null
        if (listContentView == null) return null;

        // Consume every touch on the list content, turning ACTION_UP into a click.
        listContentView.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                v.performClick();
            }
            return true;
        });

        final FeatureColors colors = _feature.getColors();

        String titleImageLink = _feature.getTitleImage();
        // A title header image needs a non-empty link, a shown title and a list content view that
        // is a ViewGroup, since the header replaces its first child.
        final boolean hasTitleImage = titleImageLink != null && !titleImageLink.isEmpty() && _feature.showTitle() && (listContentView instanceof ViewGroup);

        if (hasTitleImage) {
            ViewGroup listParent = (ViewGroup) listContentView;
            // Centered takes precedence over end, and start is the fallback layout.
            int layoutRes = _feature.isTitleImageCentered() ? R.layout.feed_title_image_center :
                    _feature.isTitleImageAtEnd() ? R.layout.feed_title_image_end : R.layout.feed_title_image_start;
            View header = inflater.inflate(layoutRes, listParent, false);

            if (_feature.isTitleImagePadded()) {
                int margin = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
                int top = getResources().getDimensionPixelSize(R.dimen.feature_rss_feed_image_title_padding);
                header.setPaddingRelative(margin, top, margin, top);
            }

            header.setBackgroundColor(colors.getTitleBackground());

            // Swaps the view at index 0 for the inflated header; this runs before ButterKnife.bind
            // so _title and _titleImage are looked up in the header.
            listParent.removeViewAt(0);
            listParent.addView(header, 0);
        }

        unbinder = ButterKnife.bind(this, listContentView);

        final int colorForeground = _feature.getForegroundColor();
        final int colorBackground = _feature.getBackgroundColor();

        if (_feature.showTitle()) {
            _title.setTextColor(colors.getTitleText());
            _title.setText(_feature.getName());

            // With a header image the title is centered vertically over the image; otherwise it
            // gets the title background itself and sits at the bottom.
            if (hasTitleImage && _titleImage != null) {
                int gravity = (_feature.titleAlignStart() ? Gravity.START : Gravity.CENTER_HORIZONTAL)
                        | Gravity.CENTER_VERTICAL;
                _title.setGravity(gravity);

                _titleImage.setScaleType(_feature.isTitleImageScaleFill() ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
                _titleImage.setImageUrl(titleImageLink, _volleyProvider.getImageLoader());
            } else {
                _title.setBackgroundColor(colors.getTitleBackground());
                int gravity = (_feature.titleAlignStart() ? Gravity.START : Gravity.CENTER_HORIZONTAL)
                        | Gravity.BOTTOM;
                _title.setGravity(gravity);
            }
        } else {
            _title.setVisibility(View.GONE);
        }

        // The All tab starts selected, so the first update requests the network feed.
        _allButton.setSelected(true);

        // With favorites and downloads, _button2 is Favorites and _button3 Downloads; with
        // favorites only, _button2 is hidden and _button3 is Favorites; with downloads only,
        // _button2 is hidden and _button3 is Downloads. Each tab handler ignores a click on the
        // tab already selected.
        if (_feature.hasFavorite()) {
            _allButton.setTextColor(_feature.getInverseColorStateList());
            _allButton.getBackground().setColorFilter(colorForeground, PorterDuff.Mode.MULTIPLY);

            if (_feature.hasDownload()) {
                _favoritesButton = _button2;
                _favoritesButton.setTextColor(_feature.getInverseColorStateList());
                _favoritesButton.getBackground().setColorFilter(colorForeground, PorterDuff.Mode.MULTIPLY);
                _favoritesButton.setText(R.string.feature_feed_favorites);
                _favoritesButton.setOnClickListener(v -> {
                    if (!v.isSelected()) {
                        showFavorites(_button2, _button3);
                    }
                });

                _button3.setTextColor(_feature.getInverseColorStateList());
                _button3.getBackground().setColorFilter(colorForeground, PorterDuff.Mode.MULTIPLY);
                _button3.setText(R.string.feature_feed_downloads);
                _button3.setOnClickListener(v -> {
                    if (!v.isSelected()) {
                        showDownloads(_button2, _button3);
                    }
                });
            } else {
                _button2.setVisibility(View.GONE);
                _favoritesButton = _button3;

                _favoritesButton.setTextColor(_feature.getInverseColorStateList());
                _favoritesButton.getBackground().setColorFilter(colorForeground, PorterDuff.Mode.MULTIPLY);
                _favoritesButton.setText(R.string.feature_feed_favorites);
                _favoritesButton.setOnClickListener(v -> {
                    if (!v.isSelected()) {
                        showFavorites(_button3, _button2);
                    }
                });
            }
        } else if (_feature.hasDownload()) {
            _allButton.setTextColor(_feature.getInverseColorStateList());
            _allButton.getBackground().setColorFilter(colorForeground, PorterDuff.Mode.MULTIPLY);

            _favoritesButton = _button2;
            _favoritesButton.setVisibility(View.GONE);

            _button3.setTextColor(_feature.getInverseColorStateList());
            _button3.getBackground().setColorFilter(colorForeground, PorterDuff.Mode.MULTIPLY);
            _button3.setText(R.string.feature_feed_downloads);
            _button3.setOnClickListener(v -> {
                if (!v.isSelected()) {
                    showDownloads(_button2, _button3);
                }
            });
        } else {
            // only the all button would apply, so hide the button row
            _favoritesButton = _button2; // keeps _favoritesButton non-null
            _buttonContainer.setVisibility(View.GONE);
        }

        // Logs the list content height five seconds after the view is built; it does not change
        // the layout.
        _buttonContainer.postDelayed(
                () -> Log.d("Scroll", "List view is " + listContentView.getHeight() + "px high"), 5000);


        ListView listView = listContentView.findViewById(android.R.id.list);

        // When the list and title backgrounds match, the divider color is derived from the
        // foreground; otherwise it uses the title background color.
        if (_feature.isSeparatorHidden()) {
            listView.setDividerHeight(0);
        } else {
            Resources resources = getResources();
            int color = Objects.equals(colors.getBackground(), colors.getTitleBackground())
                    ? FeatureColors.createDividerColor(colors.getForeground())
                    : colors.getTitleBackground();
            listView.setDivider(new ColorDrawable(color));
            listView.setDividerHeight(resources.getDimensionPixelSize(R.dimen.feature_app_settings_divider_height));
        }

        // Wraps the list content in a swipe-refresh layout that becomes the fragment's root view;
        // its canChildScrollUp looks at the inner ListView.
        _swipeRefreshLayout = new ListFragmentSwipeRefreshLayout(container.getContext());
        _swipeRefreshLayout.addView(listContentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        _swipeRefreshLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        _swipeRefreshLayout.setOnRefreshListener(this);
        _swipeRefreshLayout.setBackgroundColor(colorBackground);
        _swipeRefreshLayout.setColorSchemeColors(_feature.getHeaderColor(),
                _feature.getSelectedButtonBackgroundColor(),
                _feature.getPressedButtonBackgroundColor(),
                colorForeground);

        return _swipeRefreshLayout;
    }

    /**
     * SwipeRefreshLayout checks its direct child to decide whether a pull may refresh; the list
     * sits deeper inside the content view, so this override checks the ListView itself.
     */
    private class ListFragmentSwipeRefreshLayout extends SwipeRefreshLayout {
        public ListFragmentSwipeRefreshLayout(Context context) {
            super(context);
        }

        @Override
        public boolean canChildScrollUp() {
            ListView listView = getListView();
            // A hidden list, as while the progress view shows, never blocks the pull; a visible
            // list blocks it only while it can still scroll toward its top.
            return listView.getVisibility() == View.VISIBLE && canListViewScrollUp(listView);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after the views exist; createAdapter can be overridden to supply another
        // FeedAdapter.
        _adapter = createAdapter();
        setListAdapter(_adapter);
        setEmptyText(RichTextUtils.stringWithColor(getString(R.string.feature_feed_empty), _feature.getForegroundColor()));

        // A cached list is shown at once only in a scroller or on the network-backed All tab;
        // otherwise update loads the data. The short-circuit keeps _allButton, null in a scroller,
        // from being read.
        List<FeedItem> cachedList = _feature.getCachedList(true);

        if (cachedList != null && (_isInScroller || _allButton.isSelected())) {
            onResponse(cachedList);
        } else {
            update(true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (_feature.hasFavorite()) {
            LocalBroadcastManager.getInstance(requireContext())
                    .registerReceiver(_favoritesChangedReceiver,
                            new IntentFilter(FavoriteManager.getIntentActionForId(_feature.getId())));
        }

        // Queues the request again when onStop cancelled one that had not yet answered.
        if (_isLoading) {
            update(true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Cancelling here stops a late response or error from arriving after the fragment has
        // stopped. Clearing the field lets update start a new request, and onStart makes again one
        // that was cancelled before its response.
        if (_feedRequest != null) {
            _feedRequest.cancel();
            _feedRequest = null;
        }

        LocalBroadcastManager.getInstance(requireContext())
                .unregisterReceiver(_favoritesChangedReceiver);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // unbinder is null when no view was bound, as in a scroller.
        if (unbinder != null) unbinder.unbind();
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        // In single view mode any row opens the whole feature instead of one item.
        if (_isSingleViewMode) {
            _feature.onSelected(getActivity(), _featureSupport);
        } else {
            // For a normal row the link may first be rewritten by the registration client, then
            // opens in an outside app, in a content container for the feature when the content tag
            // is shown in content, or in a web link fragment.
            FeedItem item = _adapter.getItem(position);
            if (item == null) {
                return;
            }

            Feature.DetailDisplayType displayType = _feature.getContentDisplayType();
            final RegistrationClient registrationClient = _featureSupport.getRegistrationClient();
            String url = item.getLink();

            if (registrationClient != null) {
                url = registrationClient.processWebLink(url);
            }

            if (displayType == Feature.DetailDisplayType.EXTERNAL) {
                Context context = getContext();

                if (context != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                    try {
                        // When no app can open the link an alert is shown instead.
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        AlertDialogFragment.newInstance(R.string.feature_feed_no_activity, false)
                                .show(getChildFragmentManager(), "alert");
                    }
                }
            } else {
                XmlTagSettings tagSettings = _feature.getContentTag();

                if (tagSettings != null && tagSettings.isInContent) {
                    // Passes the clicked position and whether the Favorites tab is selected.
                    Fragment fragment = RssFeedContainerFragment.newInstance(_feature, position, _favoritesButton != null && _favoritesButton.isSelected());
                    _featureSupport.showFeatureContentFragment(this, _feature, displayType, fragment);
                } else {
                    Fragment fragment = WebLinkFragment.newInstance(url,
                            _feature.getBackgroundColor(), _feature.getForegroundColor());
                    _featureSupport.showFeatureContentFragment(this, _feature, displayType, fragment);
                }
            }
        }
    }

    protected boolean isInScroller() {
        return _isInScroller;
    }

    /**
     * Returns an empty list in this class, so the Downloads tab shows nothing unless overridden;
     * update hands the result to onResponse.
     */
    protected List<FeedItem> getDownloads() {
        return new ArrayList<>(0);
    }

    protected FeedAdapter createAdapter() {
        return new FeedAdapter();
    }

    protected FeedAdapter getAdapter() { return _adapter; }

    protected ArrayList<FeedItem> getItems() { return _items; }

    protected RssFeed getFeature() { return _feature; }

    /**
     * Pull-to-refresh passes false so the list stays shown under the spinner; the tabs pass true,
     * which hides the list first.
     */
    @Override
    public void onRefresh() {
        Log.d(TAG, "onRefresh");
        update(false);
    }

    @Override
    public void onClick(View v) {
        // Row buttons share this listener; the favorite and share buttons carry their FeedItem as
        // tag and the download button its Integer position, all set in getView.
        final int id = v.getId();

        if (id == R.id.feedItemFavoriteButton) {
            toggleFavorite(v);
        } else if (id == R.id.feedItemDownloadButton) {
            onDownloadClick((Integer)v.getTag(), v.isSelected());
        } else if (id == R.id.feedItemShareButton) {
            doShare((FeedItem)v.getTag());
        }
    }

    /**
     * Progress ring clicks, download clicks and per-row download updates do nothing in this class;
     * getView calls updateAdapterViewForDownload only for rows with downloads.
     */
    @Override
    public void onClick(ProgressRingController controller) {

    }

    protected void onDownloadClick(int position, boolean isDownloaded) {

    }

    protected void updateAdapterViewForDownload(int position, Holder holder) {

    }

    /**
     * The button's selected state mirrors the favorite; unfavoriting while the Favorites tab shows
     * also drops the row. The short-circuit keeps _favoritesButton, null in a scroller, from being
     * read.
     */
    private void toggleFavorite(View v) {
        if (v.isSelected()) {
            _favoriteManager.removeFavorite((FeedItem) v.getTag());
            v.setSelected(false);

            if (!_isInScroller && _favoritesButton.isSelected()) {
                _adapter.remove((FeedItem) v.getTag());
            }
        } else {
            _favoriteManager.addFavorite((FeedItem) v.getTag());
            v.setSelected(true);
        }
    }

    private void doShare(FeedItem item) {
        _shareProvider.shareItem(item);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Cleared first so a later update may queue a new request.
        _feedRequest = null;

        // An error carrying a cached response shows that data as if it had loaded; if the cached
        // data is not a FeedItem list, the underlying cause is logged instead.
        if (error instanceof VolleyErrorWithCachedResponse) {
            VolleyErrorWithCachedResponse cachedError = (VolleyErrorWithCachedResponse) error;

            try {
                onResponse((List<FeedItem>) cachedError.response);
                return;
            } catch (ClassCastException e) {
                Log.e(TAG, "Cached data was not of correct type: " + e.getMessage(), e);
                error = (VolleyError) cachedError.getCause();
            }
        }

        if (error != null) {
            Log.e(TAG, "Error loading feed: " + error.getMessage(), error);
        }

        // Any other failure ends loading with an empty list, which shows the empty text.
        onResponse(new ArrayList<>(0));
    }

    @Override
    public void onResponse(List<FeedItem> response) {
        _isLoading = false;
        // Keeps its own copy, so later changes to the response list don't reach getItems.
        _items = new ArrayList<>(response);
        _adapter.setData(response);

        if (!_isInScroller) {
            _swipeRefreshLayout.setRefreshing(false);
            // Refresh is allowed only on the All tab, since favorites and downloads are read
            // locally.
            _swipeRefreshLayout.setEnabled(_allButton.isSelected()); // only allow refresh if showing all

            // Fades the list in when resumed and shows it without animation otherwise.
            if (isResumed()) {
                setListShown(true);
            } else {
                setListShownNoAnimation(true);
            }
        } else if (_readyListener != null) {
            // In a scroller the host learns of the filled adapter through the listener.
            _readyListener.onListFeatureReady(this, _feature, _adapter);
        }
    }

    @Override
    public void setOnListFeatureReadyListener(ListFeatureInterface.OnListFeatureReadyListener listener) {
        _readyListener = listener;
    }

    /**
     * Switches back to All and reloads from the network; a click on the already selected All tab
     * does nothing.
     */
    @OnClick
    public void onShowAllClick() {
        if (!_allButton.isSelected()) {
            _allButton.setSelected(true);
            _button2.setSelected(false);
            _button3.setSelected(false);

            update(true);
        }
    }

    /**
     * Selecting a tab deselects the other two before update, since update reads the selected
     * states to pick the data source.
     */
    private void showDownloads(Button favoritesButton, Button downloadsButton) {
        downloadsButton.setSelected(true);
        favoritesButton.setSelected(false);
        _allButton.setSelected(false);

        update(true);
    }

    private void showFavorites(Button favoritesButton, Button downloadsButton) {
        favoritesButton.setSelected(true);
        downloadsButton.setSelected(false);
        _allButton.setSelected(false);

        update(true);
    }

    /**
     * forceReload hides the list and disables swipe refresh until onResponse; in a scroller there
     * is no list or swipe layout to touch.
     */
    private void update(boolean forceReload) {
        if (!_isInScroller && forceReload) {
            if (isResumed()) {
                setListShown(false);
            } else {
                setListShownNoAnimation(false);
            }

            _swipeRefreshLayout.setEnabled(false);
        }

        if (_isInScroller || _allButton.isSelected()) {
            // A request still waiting for its response is kept rather than queued twice.
            if (_feedRequest == null || _feedRequest.hasHadResponseDelivered()) {
                // A negative limit marks single view mode, so its absolute value is the item count
                // to fetch.
                _feedRequest = _feature.getFeedRequest(Math.abs(_feature.getLimit()), this, this);
                _volleyProvider.getRequestQueue().add(_feedRequest);
                _isLoading = true;
            }
        } else {
            // Local sources answer at once through onResponse, with no request.
            if (_favoritesButton.isSelected()) {
                onResponse(_favoriteManager.getFavorites());
            } else {
                onResponse(getDownloads());
            }
        }
    }

    /**
     * canScrollVertically(-1) is true when the list can still scroll toward its top.
     */
    private static boolean canListViewScrollUp(ListView absListView) {
        return absListView.canScrollVertically(-1);
    }

    /**
     * Builds feed rows from FeedItems; settings read from the feature once in the constructor
     * decide the layout, row height, image loading, date format and which text parts go into the
     * title view.
     */
    protected class FeedAdapter extends ArrayAdapter<FeedItem>
            implements DateAdapterInterface {
        protected final LayoutInflater _inflater;
        protected final int _layoutResourceId;
        protected final boolean _loadImages;
        protected final String _defaultImageLink;
        protected final SimpleDateFormat _dateFormat;
        protected final int _rowHeight;
        protected final boolean _isTitleHtml;
        protected final boolean includeTitle;
        protected final boolean _isSubtitleHtml;
        protected final boolean includeSubtitle;
        protected final boolean _isAuthorHtml;
        protected final boolean includeAuthor;

        public FeedAdapter() {
            // Resource id 0 is passed because getView inflates rows itself.
            super(requireContext(), 0);
            _inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (_feature.getImageType() != 0
                    && _feature.getImageTag() != null
                    && _feature.getImageTag().isInList) {
                // image type 1 uses the small layout, 3 the alternating half-width layout, others the full layout
                switch (_feature.getImageType()) {
                    default:
                        _layoutResourceId = R.layout.feed_image_full_list_item_v5;
                        // Each layout uses the feature's row height when positive, else its own
                        // default dimension; image type 3 shares the full image height.
                        if (RssFeedFragment.this._rowHeight > 0) {
                            _rowHeight = RssFeedFragment.this._rowHeight;
                        } else {
                            _rowHeight = getResources().getDimensionPixelSize(R.dimen.feed_full_image_height);
                        }
                        break;
                    case 1:
                        _layoutResourceId = R.layout.feed_image_small_list_item_v5;
                        if (RssFeedFragment.this._rowHeight > 0) {
                            _rowHeight = RssFeedFragment.this._rowHeight;
                        } else {
                            _rowHeight = getResources().getDimensionPixelSize(R.dimen.feed_small_image_height);
                        }
                        break;
                    case 3:
                        _layoutResourceId = R.layout.feed_image_half_start_list_item_v5;
                        if (RssFeedFragment.this._rowHeight > 0) {
                            _rowHeight = RssFeedFragment.this._rowHeight;
                        } else {
                            _rowHeight = getResources().getDimensionPixelSize(R.dimen.feed_full_image_height);
                        }
                        break;
                }

                // Images load only when the feature has a non-zero image type and its image tag is
                // shown in the list.
                _loadImages = true;
            } else {
                _layoutResourceId = R.layout.feed_list_item_v5;

                if (RssFeedFragment.this._rowHeight > 0) {
                    _rowHeight = RssFeedFragment.this._rowHeight;
                } else {
                    _rowHeight = getResources().getDimensionPixelSize(R.dimen.feed_small_feed_height);
                }

                _loadImages = false;
            }

            _defaultImageLink = _feature.getDefaultImage();

            XmlTagSettings dateTag = _feature.getDateTag();
            if (dateTag != null && dateTag.isInList) {
                // Dates appear only when the date tag is in the list, formatted with its output
                // pattern in the default locale; null turns the date off in getView.
                _dateFormat = new SimpleDateFormat(dateTag.outputFormat, Locale.getDefault());
            } else {
                _dateFormat = null;
            }

            XmlTagSettings titleTag = _feature.getTitleTag();
            if (titleTag != null) {
                _isTitleHtml = titleTag.isHtml;
                includeTitle = titleTag.isInList;
            } else {
                // A missing tag leaves that text part out of the rows.
                _isTitleHtml = includeTitle = false;
            }

            XmlTagSettings subtitleTag = _feature.getSubtitleTag();
            if (subtitleTag != null) {
                _isSubtitleHtml = subtitleTag.isHtml;
                includeSubtitle = subtitleTag.isInList;
            } else {
                _isSubtitleHtml = includeSubtitle = false;
            }

            XmlTagSettings authorTag = _feature.getAuthorTag();
            if (authorTag != null) {
                _isAuthorHtml = authorTag.isHtml;
                includeAuthor = authorTag.isInList;
            } else {
                _isAuthorHtml = includeAuthor = false;
            }
        }

        /**
         * Replaces the contents; null leaves the adapter empty and single view mode keeps just the
         * first item.
         */
        public void setData(List<FeedItem> items) {
            clear();

            if (items != null) {
                if (_isSingleViewMode) {
                    if (items.size() > 0) {
                        add(items.get(0));
                    }
                } else {
                    addAll(items);
                }
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            if (view == null) {
                // The alternating layout uses start for even positions and end for odd; since the
                // layout is chosen only on inflation, getItemViewType keeps recycled views matched
                // to the same parity.
                if (_layoutResourceId == R.layout.feed_image_half_start_list_item_v5) {
                    view = _inflater.inflate(position % 2 == 0 ? R.layout.feed_image_half_start_list_item_v5 : R.layout.feed_image_half_end_list_item_v5, parent, false);
                } else {
                    view = _inflater.inflate(_layoutResourceId, parent, false);
                }

                Log.d(TAG, "row height: " + _rowHeight);
                // The row height is forced only on newly inflated rows; recycled rows already
                // carry it.
                if (_rowHeight > 0) {
                    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                    if (layoutParams == null) {
                        layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, _rowHeight);
                    } else {
                        layoutParams.height = _rowHeight;
                    }

                    view.setLayoutParams(layoutParams);
                }
            }

            // Builds the Holder once per row view and reuses it from the view's tag afterward, so
            // the parity flag only matters on construction.
            Holder holder = Holder.get(view, _feature, _gradientMargin, _isSingleViewMode, position % 2 == 0,
                    RssFeedFragment.this, RssFeedFragment.this);

            FeedItem item = getItem(position);

            if (item != null) {
                if (_loadImages && holder.image != null) {
                    // An item without an image link shows the feature's default image.
                    holder.image.setImageUrl(TextUtils.isEmpty(item.getImageLink()) ? _defaultImageLink : item.getImageLink(), _volleyProvider.getImageLoader());
                }

                // Title, subtitle and author go into one text, each on its own line with its own
                // size span. Example: title Hi and subtitle Yo give Hi, newline, Yo, with the
                // title size on 0 to 2 and the subtitle size on 2 to 5, which covers the newline.
                SpannableStringBuilder text = new SpannableStringBuilder();
                int previousSize = 0;

                String title = item.getTitle();
                if (includeTitle && title != null && !title.isEmpty()) {
                    text.append(_isTitleHtml ? HtmlCompat.fromHtml(title, HtmlCompat.FROM_HTML_MODE_COMPACT) : title);
                    text.setSpan(new AbsoluteSizeSpan(_titleSize), previousSize, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    previousSize = text.length();
                }

                String subtitle = item.getSubtitle();
                if (includeSubtitle && subtitle != null && !subtitle.isEmpty()) {
                    if (previousSize > 0) {
                        text.append('\n');
                    }
                    text.append(_isSubtitleHtml ? HtmlCompat.fromHtml(subtitle, HtmlCompat.FROM_HTML_MODE_COMPACT) : subtitle);
                    text.setSpan(new AbsoluteSizeSpan(_subtitleSize), previousSize, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    previousSize = text.length();
                }

                String author = item.getAuthor();
                if (includeAuthor && author != null && !author.isEmpty()) {
                    if (previousSize > 0) {
                        text.append('\n');
                    }
                    // Author uses the subtitle size; previousSize isn't updated since nothing
                    // follows.
                    text.append(_isAuthorHtml ? HtmlCompat.fromHtml(author, HtmlCompat.FROM_HTML_MODE_COMPACT) : author);
                    text.setSpan(new AbsoluteSizeSpan(_subtitleSize), previousSize, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                holder.title.setText(text);

                if (_dateFormat != null) {
                    holder.date.setText(item.getDateString(_dateFormat));
                }

                // Tags are set only on visible buttons, since onClick reads them from the tapped
                // button.
                if (holder.favoriteButton.getVisibility() == View.VISIBLE) {
                    holder.favoriteButton.setTag(item);
                    holder.favoriteButton.setSelected(_favoriteManager.isFavorite(item));
                }

                // The position tag lets onClick and the download hooks find the row.
                if (holder.hasDownloads) {
                    holder.downloadButton.setTag(position);
                    holder.downloadProgressController.setTag(position);
                    updateAdapterViewForDownload(position, holder);
                }

                if (holder.shareButton.getVisibility() == View.VISIBLE) {
                    holder.shareButton.setTag(item);
                }
            }

            return view;
        }

        @Override
        public int getItemViewType(int position) {
            // Two view types for the alternating layout, 0 for even positions and 1 for odd; every
            // other layout uses one.
            return _layoutResourceId == R.layout.feed_image_half_start_list_item_v5 ? position % 2 : 0;
        }

        @Override
        public int getViewTypeCount() {
            return _layoutResourceId == R.layout.feed_image_half_start_list_item_v5 ? 2 : 1;
        }

        @Nullable
        @Override
        public Date getDateForItem(int position) {
            FeedItem item = getItem(position);
            // A missing item reports the current date.
            return item != null ? item.getDate() : new Date();
        }
    }

    /**
     * Caches a row's views and applies the feature's colors and button setup once per row view;
     * the instance is stored in the row's tag.
     */
    static class Holder {
        @Nullable
        @BindView(R.id.feedItemImage)
        NetworkImageView image;
        @Nullable
        @BindView(R.id.feedItemOverlay)
        ImageView overlay;
        @BindView(R.id.feedItemTitle)
        TextView title;
        @BindView(R.id.feedItemDate)
        TextView date;
        @BindView(R.id.feedItemFeatureTitle)
        TextView featureTitle;
        @BindView(R.id.feedItemFavoriteButton)
        ColorableImageButton favoriteButton;
        @BindView(R.id.feedItemDownloadButton)
        ColorableImageButton downloadButton;
        @BindView(R.id.feedItemShareButton)
        ColorableImageButton shareButton;
        @BindView(R.id.feedItemDownloadProgressContainer)
        View downloadProgressContainer;
        /**
         * Null unless hasDownloads, which holds when the row is not in single view mode and the
         * feature offers downloads.
         */
        public final ProgressRingController downloadProgressController;
        public final boolean hasDownloads;

        /**
         * Returns the holder in the view's tag, or builds one; the constructor stores itself as
         * that tag.
         */
        public static Holder get(View view, RssFeed feature, int gradientMargin, boolean isSingleViewMode,
                                 boolean even,
                                 View.OnClickListener clickListener,
                                 ProgressRingController.OnClickListener progressClickListener) {
            Object tag = view.getTag();

            if (tag instanceof Holder) {
                return (Holder)tag;
            } else {
                return new Holder(view, feature, gradientMargin, isSingleViewMode, even,
                        clickListener, progressClickListener);
            }
        }

        private Holder(View view, RssFeed feature, int gradientMargin, boolean isSingleViewMode, boolean even,
                       View.OnClickListener clickListener, ProgressRingController.OnClickListener progressClickListener) {
            ButterKnife.bind(this, view);

            FeatureColors colors = feature.getColors();
            int colorBackground = colors.getBackground();
            int colorForeground = colors.getForeground();

            // The overlay is tinted with the background color; a gradient overlay also moves down
            // by gradientMargin.
            if (overlay != null) {
                if (feature.isOverlayGradient()) {
                    overlay.setImageResource(R.drawable.background_overlay_gradient);
                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) overlay.getLayoutParams();
                    layoutParams.topMargin = gradientMargin;
                    overlay.setLayoutParams(layoutParams);
                }

                overlay.getDrawable().setColorFilter(colorBackground, PorterDuff.Mode.MULTIPLY);
            }

            // The feature name label shows only in single view mode, where the one row stands for
            // the whole feature.
            if (isSingleViewMode) {
                Drawable titleBackground = featureTitle.getBackground();
                if (titleBackground != null) {
                    titleBackground.setColorFilter(colorBackground, PorterDuff.Mode.MULTIPLY);
                }

                featureTitle.setTextColor(colorForeground);
                featureTitle.setText(feature.getName());
            } else {
                featureTitle.setVisibility(View.GONE);
            }

            XmlTagSettings titleTag = feature.getTitleTag();
            XmlTagSettings subtitleTag = feature.getSubtitleTag();
            XmlTagSettings authorTag = feature.getAuthorTag();

            // The title view is shown when any of title, subtitle or author is in the list, since
            // getView puts all three into it.
            if ((titleTag != null && titleTag.isInList)
                    || (subtitleTag != null && subtitleTag.isInList)
                    || (authorTag != null && authorTag.isInList)) {
                Log.d(TAG, "using title");
                title.setVisibility(View.VISIBLE);
                title.setTextColor(colorForeground);
                TextViewKt.noPartialLines(title);
            } else {
                Log.d(TAG, "not using title");
                title.setVisibility(View.GONE);
            }

            XmlTagSettings dateTag = feature.getDateTag();
            if (dateTag != null && dateTag.isInList) {
                date.setTextColor(colorForeground);
            } else {
                // INVISIBLE keeps the date's space in the layout, unlike GONE.
                date.setVisibility(View.INVISIBLE);
            }

            if (image != null) {
                image.setScaleType(feature.isImageScaleFill() ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);

                // Image type 1 gets a 1.25:1 ratio unless square, and padding adds bottom and
                // start margins; type 3 pads the start on even rows and the end on odd ones,
                // matching the start and end layouts.
                if (feature.getImageType() == 1) {
                    ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams)image.getLayoutParams();
                    if (!feature.isImageSquare()) {
                        layoutParams.dimensionRatio = "1.25:1";
                    }
                    if (feature.isImagePadded()) {
                        layoutParams.bottomMargin = layoutParams.goneTopMargin = view.getContext().getResources().getDimensionPixelSize(R.dimen.feed_list_item_margin_v5);
                        layoutParams.setMarginStart(view.getContext().getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin));
                    }

                    image.setLayoutParams(layoutParams);
                } else if (feature.getImageType() == 3) {
                    ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams)image.getLayoutParams();
                    if (feature.isImagePadded()) {
                        layoutParams.bottomMargin = layoutParams.goneTopMargin = view.getContext().getResources().getDimensionPixelSize(R.dimen.feed_list_item_margin_v5);
                        if (even) {
                            layoutParams.setMarginStart(view.getContext().getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin));
                        } else {
                            layoutParams.setMarginEnd(view.getContext().getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin));
                        }
                    }

                    image.setLayoutParams(layoutParams);
                }
            }

            if (!isSingleViewMode && feature.hasFavorite()) {
                favoriteButton.setColors(colors);
                favoriteButton.setOnClickListener(clickListener);
            } else {
                favoriteButton.setVisibility(View.GONE);
            }

            // Focusable buttons inside a ListView row would keep row clicks from reaching
            // onListItemClick, so each button is made non-focusable whether shown or not.
            favoriteButton.setFocusable(false);
            favoriteButton.setFocusableInTouchMode(false);

            if (!isSingleViewMode && feature.hasDownload()) {
                hasDownloads = true;
                downloadButton.setColors(colors);
                downloadButton.setOnClickListener(clickListener);

                downloadProgressController = new ProgressRingController(downloadProgressContainer,
                        R.id.feedItemDownloadProgress, R.id.feedItemDownloadProgressLabel, true);
                // Progress runs from 0 to 100.
                downloadProgressController.setMax(100);
                downloadProgressController.setTextColor(colorForeground);
                downloadProgressController.setProgressColors(colors.getButtonNormal(), colors.getButtonDisabled());
                downloadProgressController.setOnClickListener(progressClickListener);
            } else {
                hasDownloads = false;
                downloadButton.setVisibility(View.GONE);
                downloadProgressController = null;
            }

            downloadButton.setFocusable(false);
            downloadButton.setFocusableInTouchMode(false);

            if (!isSingleViewMode && feature.hasShare()) {
                shareButton.setColors(colors);
                shareButton.setOnClickListener(clickListener);
            } else {
                shareButton.setVisibility(View.GONE);
            }

            shareButton.setFocusable(false);
            shareButton.setFocusableInTouchMode(false);

            view.setTag(this);
        }
    }
}
