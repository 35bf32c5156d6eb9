/*
 * Shows a time feed as rows with optional images, titles, subtitles, times and day headers, either
 * as a full-screen list or, in scroller mode, as a data source with no views of its own. update()
 * either queues a network request for the whole feed through the host's Volley queue or reads
 * stored favorites, and both paths end in onResponse. onResponse fills TimeFeedAdapter and then
 * shows the list or notifies the ready listener. The selected states of the All and Favorites
 * buttons hold the current mode. Row buttons report back through onClick, and a local broadcast
 * keeps favorite marks current while the fragment is started.
 */
package com.quavaren.wallaby;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.view.ColorableImageButton;
import com.quavaren.volley.VolleyErrorWithCachedResponse;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.TimeItem;
import com.quavaren.wallaby.feature.DateAdapterInterface;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.ListFeatureInterface;
import com.quavaren.wallaby.feature.TimeFeed;
import com.talvetix.app.ListWithProgressFragment;
import com.talvetix.util.RichTextUtils;
import com.talvetix.view.AlertDialogFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

/**
 * Acts as its own refresh, click, Volley response and error listener, so request results and row
 * button taps all arrive on this instance.
 */
public class TimeFeedListFragment extends ListWithProgressFragment implements
        SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener,
        Response.Listener<List<TimeItem>>,
        Response.ErrorListener,
        ListFeatureInterface {

    private static final String TAG = TimeFeedListFragment.class.getSimpleName();

    private static final String ARG_FEATURE = "com.quavaren.wallaby.FEATURE";
    private static final String ARG_IS_IN_SCROLLER = "com.quavaren.wallaby.IS_IN_SCROLLER";

    /**
     * Used only to post the one-time scroll to the current item after setData fills the list.
     */
    private final Handler _handler = new Handler();

    private FeatureSupportInterface _featureSupport;
    private ShareProvider _shareProvider;
    private VolleyProvider _volleyProvider;

    private TimeFeed _feature;
    private TimeFeedAdapter _adapter;
    private FavoriteManager _favoriteManager;
    private boolean _isInScroller;
    private SwipeRefreshLayout _swipeRefreshLayout;

    private Button _allButton;
    private Button _favoritesButton;
    /**
     * The feed request in flight, or null; cleared when an error is delivered and in onStop, and
     * checked by update() before queuing another.
     */
    private Request<?> _feedRequest;
    /**
     * True from queuing a feed request until a response is delivered; onStart uses it to issue the
     * request again after onStop cancelled it.
     */
    private boolean _isLoading;
    private boolean _didShowNow;

    /**
     * Called only in scroller mode, after each response, with the filled adapter.
     */
    private OnListFeatureReadyListener _readyListener;

    /**
     * The feature and mode go into the arguments Bundle so they survive the fragment being
     * recreated; onAttach reads them back.
     */
    public static TimeFeedListFragment newInstance(TimeFeed feature, boolean isInScroller) {
        TimeFeedListFragment fragment = new TimeFeedListFragment();

        Bundle args = new Bundle(2);
        args.putParcelable(ARG_FEATURE, feature);
        args.putBoolean(ARG_IS_IN_SCROLLER, isInScroller);
        fragment.setArguments(args);

        return fragment;
    }

    public TimeFeedListFragment() {
        super(R.layout.fragment_rss_feed);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host context must implement all three interfaces, otherwise these casts throw
        // ClassCastException.
        _shareProvider = (ShareProvider)context;
        _volleyProvider = (VolleyProvider)context;
        _featureSupport = (FeatureSupportInterface)context;

        Bundle args = getArguments();
        if (args == null) {
            throw new IllegalArgumentException("missing args");
        }

        _isInScroller = args.getBoolean(ARG_IS_IN_SCROLLER);
        _feature = args.getParcelable(ARG_FEATURE);
        if (_feature == null) {
            throw new IllegalStateException("Missing required argument " + ARG_FEATURE);
        }

        _favoriteManager = FavoriteManager.getInstance(context, _feature.getId(),
                true);
        // The scroll to the current item in setData runs only while _didShowNow is false, so it
        // happens once and only when the schedule display type is 2 outside a scroller, which has
        // no list view of its own. Every other type starts as already shown.
        _didShowNow = _feature.getScheduleDisplayType() != 2;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // In a scroller no views are created, yet the data is still loaded and passed to the ready
        // listener; _allButton, _favoritesButton and _swipeRefreshLayout stay null, which the
        // _isInScroller checks elsewhere depend on.
        if (_isInScroller) {
            return null;
        }

        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view == null) {
            return null;
        }

        TextView titleText = view.findViewById(R.id.rssFeedTitle);
        View buttonContainer = view.findViewById(R.id.rssFeedButtonContainer);

        _allButton = view.findViewById(R.id.rssFeedAllButton);
        Button favoritesShareButton = view.findViewById(R.id.rssFeedButton2);
        Button favoritesButton = view.findViewById(R.id.rssFeedButton3);

        FeatureColors colors = _feature.getColors();
        @ColorInt int foreground = colors.getForeground();
        @ColorInt int background = colors.getBackground();

        if (_feature.showTitle()) {
            titleText.setBackgroundColor(colors.getTitleBackground());
            titleText.setTextColor(colors.getTitleText());
            titleText.setText(_feature.getName());
            titleText.setGravity((_feature.titleAlignStart() ? Gravity.START : Gravity.CENTER_HORIZONTAL) | Gravity.BOTTOM);
        } else {
            titleText.setVisibility(View.GONE);
        }

        // All starts selected, so the first update() loads the network feed; the selected states
        // of the two buttons are the only record of the current mode.
        _allButton.setSelected(true);
        // With favorites the second button is hidden and the third acts as Favorites. Without them
        // the whole button bar is hidden and _favoritesButton stays null, which is harmless
        // because _allButton is then never deselected.
        if (_feature.hasFavorite()) {
            ColorStateList colorStateList = FeatureColors.createColorStateList(foreground, foreground,
                    background, background);
            _allButton.setTextColor(colorStateList);
            _allButton.getBackground().setColorFilter(foreground, PorterDuff.Mode.MULTIPLY);
            _allButton.setOnClickListener((v) -> onShowAllClick());
            favoritesShareButton.setVisibility(View.GONE);
            _favoritesButton = favoritesButton;
            _favoritesButton.setTextColor(colorStateList);
            _favoritesButton.getBackground().setColorFilter(foreground, PorterDuff.Mode.MULTIPLY);
            _favoritesButton.setText(R.string.feature_feed_favorites);
            // Tapping an already selected Favorites button does nothing, so the stored list is not
            // reloaded.
            _favoritesButton.setOnClickListener((v) -> { if (!v.isSelected()) showFavorites(); });
        } else {
            buttonContainer.setVisibility(View.GONE);
        }

        ListView listView = view.findViewById(android.R.id.list);

        // Type 2 uses no divider. Other types get a divider in the foreground colour, offset to
        // the left when rows show images (a non-zero type and an image tag that is in the list),
        // the same test the adapter uses to pick its layout.
        int imageType = _feature.getImageType();
        if (imageType == 2) {
            // Don't use divider
            listView.setDividerHeight(0);
        } else {
            FeatureColors.ImagePosition dividerImagePosition =
                    (imageType != 0 && _feature.getImageTag() != null
                            && _feature.getImageTag().isInList) ?
                            FeatureColors.ImagePosition.LEFT : FeatureColors.ImagePosition.NONE;

            Resources res = getResources();
            listView.setDivider(FeatureColors.createDividerDrawable(res, foreground, dividerImagePosition));
            listView.setDividerHeight(res.getDimensionPixelSize(R.dimen.list_divider_height));
        }

        // Wrap view in a SwipeRefreshLayout
        _swipeRefreshLayout = new ListFragmentSwipeRefreshLayout(container.getContext());
        _swipeRefreshLayout.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        _swipeRefreshLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The refresh layout becomes the fragment's root view, so a pull anywhere over the content
        // calls onRefresh.
        _swipeRefreshLayout.setOnRefreshListener(this);
        _swipeRefreshLayout.setBackgroundColor(background);
        _swipeRefreshLayout.setColorSchemeColors(colors.getHeader(), colors.getButtonSelected(),
                colors.getButtonPressed(), foreground);
        return _swipeRefreshLayout;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter is built here, after onAttach has set _feature, because its constructor
        // reads the feature's tags and the context; update(true) then starts the first load with
        // the progress view showing.
        _adapter = new TimeFeedAdapter();
        setListAdapter(_adapter);
        setEmptyText(RichTextUtils.stringWithColor(getString(R.string.feature_feed_empty),
                _feature.getColors().getForeground()));
        update(true);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The action string comes from the feature id, so only changes to this feature's favorites
        // reach the receiver.
        if (_feature.hasFavorite()) {
            // Start listening for changes in favorites
            LocalBroadcastManager.getInstance(requireContext()).registerReceiver(_favoritesChangedReceiver,
                    new IntentFilter(FavoriteManager.getIntentActionForId(_feature.getId())));
        }

        // A request cancelled in onStop leaves _isLoading true, so it is issued again here; a
        // finished load is not repeated.
        if (_isLoading) {
            update(true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (_feedRequest != null) {
            // A pending feed request is cancelled so no response arrives after the fragment has
            // stopped; onStart makes it again.
            _feedRequest.cancel();
            _feedRequest = null;
        }
        // Stop listening for changes in favorites
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(_favoritesChangedReceiver);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Header positions hold the first item of their day, so tapping a header acts on that
        // item; items with a null or empty link ignore taps.
        TimeItem item = _adapter.getItem(position);
        if (item == null || TextUtils.isEmpty(item.getLink())) {
            return;
        }
        String link = item.getLink();

        Feature.DetailDisplayType displayType = _feature.getContentDisplayType();

        // Let the registration client process the link
        RegistrationClient client = _featureSupport.getRegistrationClient();
        if (client != null) {
            // Both display paths below use the link as rewritten here.
            link = client.processWebLink(link);
        }

        if (displayType == Feature.DetailDisplayType.EXTERNAL) {
            // Use ACTION_VIEW and handle ActivityNotFoundException
            Intent intent = new Intent (Intent.ACTION_VIEW, Uri.parse(link));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                AlertDialogFragment dialogFragment = AlertDialogFragment.newInstance(R.string.feature_feed_no_activity, false);
                dialogFragment.show(getChildFragmentManager(), "alert");
            }
        } else {
            // Any other display type opens the link in a WebLinkFragment coloured like the
            // feature, which the host shows through showFeatureContentFragment.
            FeatureColors colors = _feature.getColors();
            _featureSupport.showFeatureContentFragment(this, _feature, displayType,
                    WebLinkFragment.newInstance(link, colors.getBackground(), colors.getForeground()));
        }
    }

    @Override
    public void onRefresh() {
        // A pull to refresh keeps the current rows on screen while the new request runs.
        update(false);
    }

    @Override
    public void onClick(View view) {
        // The fragment is the listener for both row buttons, and each button's tag, set in
        // getView, is the item it acts on.
        if (view.getId() == R.id.timeItemFavoriteButton) {
            toggleFavorite(view);
        } else if (view.getId() == R.id.timeItemShareButton) {
            doShare((TimeItem)view.getTag());
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        _feedRequest = null;
        // A cached copy of the feed attached to the error is shown as a normal response. If the
        // cast or the handling of that data throws ClassCastException, the cause of the error is
        // logged instead and an empty list follows.
        if (error instanceof VolleyErrorWithCachedResponse) {
            try {
                VolleyErrorWithCachedResponse cachedError = (VolleyErrorWithCachedResponse)error;
                onResponse((List<TimeItem>)cachedError.response);
                return;
            } catch (ClassCastException e) {
                Log.e(TAG, "Cached data was not of the correct type: " + e.getMessage(), e);
                error = (VolleyError)error.getCause();
            }
        }

        if (error != null) {
            Log.e(TAG, "Error loading feed: " + error.getMessage(), error);
        }
        // Every failure ends in an empty list, so loading stops, the progress view goes away and
        // the empty text appears.
        onResponse(new ArrayList<>(0));
    }

    @Override
    public void onResponse(List<TimeItem> response) {
        // Cleared before anything else so that onStart does not request again once any response,
        // even an empty one, has arrived.
        _isLoading = false;
        if (_isInScroller) {
            // The scroller shows the items in reverse order
            Collections.sort(response, Collections.reverseOrder());
        }
        // setData replaces all rows and header positions.
        _adapter.setData(response);
        if (!_isInScroller) {
            _swipeRefreshLayout.setRefreshing(false);
            // Only enable swipe refresh for all feed; favorites feed is local only
            _swipeRefreshLayout.setEnabled(_allButton.isSelected());
            // Animates only when the fragment is resumed; during start-up the list appears without
            // animation.
            if (isResumed()) {
                setListShown(true);
            } else {
                setListShownNoAnimation(true);
            }
        } else if (_readyListener != null) {
            _readyListener.onListFeatureReady(this, _feature, _adapter);
        }
    }

    @Override
    public void setOnListFeatureReadyListener(OnListFeatureReadyListener listener) {
        _readyListener = listener;
    }

    /**
     * Switches back to the full feed only when Favorites was selected, which clears the rows and
     * queues a network load.
     */
    public void onShowAllClick() {
        if (!_allButton.isSelected()) {
            _allButton.setSelected(true);
            _favoritesButton.setSelected(false);
            update(true);
        }
    }

    private void toggleFavorite(View button) {
        // The button's selected state mirrors whether its tagged item is a favorite, and getView
        // sets it again on every bind.
        if (button.isSelected()) {
            // Remove the item from the favorites
            _favoriteManager.removeFavorite((TimeItem)button.getTag());
            button.setSelected(false);
            // In scroller mode _favoritesButton is null, so the scroller check has to come first.
            if (!_isInScroller && _favoritesButton.isSelected()) {
                // We're in favorites - remove the item from the view
                _adapter.remove((TimeItem)button.getTag());
            }
        } else {
            // Add the item to the favorites
            _favoriteManager.addFavorite((TimeItem)button.getTag());
            button.setSelected(true);
        }
    }

    private void doShare(TimeItem item) {
        _shareProvider.shareItem(item);
    }

    /**
     * Reached only from the Favorites button while it is not selected.
     */
    private void showFavorites() {
        _favoritesButton.setSelected(true);
        _allButton.setSelected(false);
        update(true);
    }

    /**
     * With removeCurrentData true, the list is hidden behind the progress view and swiping is off
     * until onResponse runs; false leaves the rows visible, as for pull to refresh.
     */
    private void update(boolean removeCurrentData) {
        if (!_isInScroller && removeCurrentData) {
            if (isResumed()) {
                setListShown(false);
            } else {
                setListShownNoAnimation(false);
            }
            _swipeRefreshLayout.setEnabled(false);
        }

        // _isInScroller is tested first because _allButton is null in scroller mode.
        if (_isInScroller || _allButton.isSelected()) {
            // We need to load the entire feed if this is in a scroller or we're not using favorites
            if (_feedRequest == null || _feedRequest.hasHadResponseDelivered()) {
                // Reached only when no request is pending or the previous one has delivered its
                // response, so repeated refreshes do not queue duplicates.
                _feedRequest = _feature.getFeedRequest(this, this);
                _volleyProvider.getRequestQueue().add(_feedRequest);
                _isLoading = true;
            }
        } else if (_favoritesButton.isSelected()) {
            // Just load from local storage
            onResponse(_favoriteManager.getTimeFavorites());
        }
    }

    /**
     * The refresh layout wraps the whole fragment view rather than the list, so it cannot see how
     * far the list has scrolled; this subclass asks the list directly.
     */
    private class ListFragmentSwipeRefreshLayout extends SwipeRefreshLayout {
        public ListFragmentSwipeRefreshLayout (Context context) {
            super(context);
        }

        @Override
        public boolean canChildScrollUp() {
            ListView lv = getListView();
            // A hidden list counts as unable to scroll, so a pull is taken as a refresh gesture.
            return (lv.getVisibility() == View.VISIBLE && TimeFeedListFragment.canListViewScrollUp(lv));
        }
    }

    private static boolean canListViewScrollUp(ListView listView) {
        // A negative direction asks whether the list can still scroll toward its top.
        return listView.canScrollVertically(-1);
    }

    /**
     * Caches one row's views in the row's tag so recycled rows are bound without new lookups;
     * styling that depends only on the feature is applied once, when the row is first inflated.
     */
    static class Holder {
        @BindView(R.id.timeItemImage) @Nullable NetworkImageView image;
        @BindView(R.id.timeItemTitle) @Nullable TextView title;
        @BindView(R.id.timeItemSubtitle) @Nullable TextView subtitle;
        @BindView(R.id.timeItemDate) @Nullable TextView date;
        @BindView(R.id.timeItemFavoriteButton) ColorableImageButton favoriteButton;
        @BindView(R.id.timeItemShareButton) ColorableImageButton shareButton;

        /**
         * A recycled row already carries its holder, so the feature, width and listener are only
         * read for newly inflated rows.
         */
        public static Holder get(View view, TimeFeed feature, int rectImageWidth, View.OnClickListener favoriteClickListener) {

            if (view.getTag() instanceof Holder) {
                return (Holder)view.getTag();
            } else {
                return new Holder(view, feature, rectImageWidth, favoriteClickListener);
            }
        }

        private Holder(View view, TimeFeed feature, int rectImageWidth, View.OnClickListener clickListener) {
            // Views missing from the layout the adapter chose stay null, which is why the text and
            // image fields are checked below.
            ButterKnife.bind(this, view);

            FeatureColors colors = feature.getColors();
            @ColorInt int foreground = colors.getForeground();
            if (title != null) {
                title.setTextColor(foreground);
            }
            if (subtitle != null) {
                subtitle.setTextColor(foreground);
            }
            if (date != null) {
                date.setTextColor(foreground);
            }
            if (image != null) {
                image.setScaleType(feature.isImageScaleFill() ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
                if (!feature.isImageSquare()) {
                    // Rectangular image in the list; need to set a specific width.
                    ViewGroup.LayoutParams imageParams = image.getLayoutParams();
                    imageParams.width = rectImageWidth;
                    image.setLayoutParams(imageParams);
                }
            }
            if (feature.hasFavorite()) {
                favoriteButton.setColors(colors);
                favoriteButton.setOnClickListener(clickListener);
            } else {
                // INVISIBLE rather than GONE keeps the button's space in the row, and getView
                // skips tagging buttons that are not visible.
                favoriteButton.setVisibility(View.INVISIBLE);
            }
            // Keep the list row itself clickable.
            favoriteButton.setFocusable(false);
            favoriteButton.setFocusableInTouchMode(false);

            if (feature.hasShare()) {
                shareButton.setColors(colors);
                shareButton.setOnClickListener(clickListener);
            } else {
                shareButton.setVisibility(View.INVISIBLE);
            }
            // Keep the list row itself clickable.
            shareButton.setFocusable(false);
            shareButton.setFocusableInTouchMode(false);

            // Storing the holder in the tag is what lets get() reuse it.
            view.setTag(this);
        }
    }

    /**
     * When day headers are on, an extra entry comes before each day's first item. That entry is
     * the same TimeItem, and its position is kept in _headers.
     */
    private class TimeFeedAdapter extends ArrayAdapter<TimeItem> implements DateAdapterInterface {
        private final int _layoutResourceId;
        private final boolean _loadImages;
        /**
         * Adapter positions of header entries, rebuilt by each setData.
         */
        private final TreeSet<Integer> _headers;
        private final LayoutInflater _inflater;
        private final int _rectImageWidth;
        private final String _defaultImageLink;
        private final SimpleDateFormat _startTimeFormat;
        private final SimpleDateFormat _dayHeaderFormat;
        private final SimpleDateFormat _dayFormat;
        private final SimpleDateFormat _stopTimeFormat;
        private final String _dateStringFormat;
        private final boolean _isTitleHtml;
        private final boolean _isSubtitleHtml;
        private final boolean _showDayHeaders;

        public TimeFeedAdapter() {
            super(TimeFeedListFragment.this.requireContext(), 0);

            _headers = new TreeSet<>();
            _inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            int imageType = _feature.getImageType();
            // Rows show images only for a non-zero image type with an image tag that is in the
            // list. Type 1 uses the left-image layout and any other such type the full-image
            // layout; otherwise the no-image layout is used.
            if (imageType != 0 && _feature.getImageTag() != null && _feature.getImageTag().isInList) {
                // Load images based on image type, but only if we know where to get them.
                if (_feature.getImageType() == 1) {
                    _layoutResourceId = R.layout.time_left_image_list_item;
                } else {
                    _layoutResourceId = R.layout.time_full_image_list_item;
                }
                _loadImages = true;
                _rectImageWidth = getResources().getDimensionPixelSize(R.dimen.feature_time_feed_image_rect_width);
            } else {
                // We aren't supposed to show images - don't load the default image.
                _layoutResourceId = R.layout.time_no_image_list_item;
                _loadImages = false;
                _rectImageWidth = 0;
            }

            _defaultImageLink = _feature.getDefaultImage();
            _startTimeFormat = new SimpleDateFormat(_feature.getStartTag().outputFormat, Locale.getDefault());
            // With day headers the day appears only in the header; without them but with a day
            // tag, the day is formatted into every row's date.
            boolean showDayHeaders = _feature.showDays();
            _showDayHeaders = showDayHeaders;
            if (showDayHeaders && _feature.getDayTag() != null) {
                _dayHeaderFormat = new SimpleDateFormat(_feature.getDayTag().outputFormat, Locale.getDefault());
            } else {
                _dayHeaderFormat = null;
            }

            // The date template matches the parts present. Day, start and stop take three values;
            // day and start, or start and stop, take two. With neither day nor stop there is no
            // template, and getView prints the start time alone.
            if (!showDayHeaders && _feature.getDayTag() != null) {
                _dayFormat = new SimpleDateFormat(_feature.getDayTag().outputFormat, Locale.getDefault());
                if (_feature.getStopTag() != null) {
                    _stopTimeFormat = new SimpleDateFormat(_feature.getStopTag().outputFormat, Locale.getDefault());
                    _dateStringFormat = getString(R.string.feature_time_feed_date_with_day_format);
                } else {
                    _stopTimeFormat = null;
                    _dateStringFormat = getString(R.string.feature_time_feed_date_with_day_no_stop_format);
                }
            } else if (_feature.getStopTag() != null) {
                _dayFormat = null;
                _stopTimeFormat = new SimpleDateFormat(_feature.getStopTag().outputFormat, Locale.getDefault());
                _dateStringFormat = getString(R.string.feature_time_feed_date_no_day_format);
            } else {
                _dayFormat = null;
                _stopTimeFormat = null;
                _dateStringFormat = null;
            }

            // These flags decide in getView whether title and subtitle text is parsed as HTML.
            _isTitleHtml = _feature.getTitleTag().isHtml;
            _isSubtitleHtml = _feature.getSubtitleTag().isHtml;
        }

        public void setData(List<TimeItem> data) {
            // Rows and header positions both start empty again, so headers from an earlier list
            // never mark new positions.
            clear();
            _headers.clear();
            if (data == null) {
                // No data: nothing to do
                return;
            }
            int index = 0;
            Date currentDate = new Date();
            Date lastStopDate = null;
            // A header entry is added whenever an item's formatted day differs from the one before
            // it, and each header moves later rows down one position. For A and B on one day and C
            // on the next, the positions are header 0 (A), A 1, B 2, header 3 (C), C 4, and
            // _headers holds 0 and 3.
            if (_showDayHeaders) {
                String currentDay = "";
                int highlightIndex = 0;
                int headerCount = 0;
                for (TimeItem item : data) {
                    String itemDay = _dayHeaderFormat.format(item.getStartTime());
                    if (!currentDay.equals(itemDay)) {
                        _headers.add(index + headerCount);
                        currentDay = itemDay;
                        ++headerCount;
                        add(item);
                    }
                    // The highlight ends on the last item that has started or whose predecessor
                    // has stopped. At 10:30 with 9:00-10:00, 10:00-11:00 and 11:00-12:00, it lands
                    // on the second item. At 10:45 with 9:00-10:00 and 11:00-12:00, it lands on
                    // the upcoming second item because the first has ended. Positions here count
                    // headers.
                    if (!currentDate.before(item.getStartTime()) || (lastStopDate != null && !currentDate.before(lastStopDate))) {
                        // This item has already started or the previous one has ended:
                        // move the highlight forward to it.
                        highlightIndex = index + headerCount;
                    }
                    lastStopDate = item.getStopTime();
                    add(item);
                    ++index;
                }
                // Scroll to the current item
                index = highlightIndex;
            } else if (_didShowNow) {
                // Schedule should have already been scrolled
                addAll(data);
            } else {
                int highlightIndex = 0;
                for (TimeItem item : data) {
                    // Same rule as above without header offsets, so the highlight is a plain list
                    // index.
                    if (!currentDate.before(item.getStartTime()) || (lastStopDate != null && !currentDate.before(lastStopDate))) {
                        // This item has already started or the previous one has ended:
                        // move the highlight forward to it.
                        highlightIndex = index;
                    }
                    lastStopDate = item.getStopTime();
                    add(item);
                    ++index;
                }
                index = highlightIndex;
            }
            // The highlighted position is scrolled to the top of the list once; _didShowNow is set
            // before posting, so a later setData only replaces the rows.
            if (!_didShowNow && !_isInScroller) {
                final int position = index;
                _didShowNow = true;
                // Posted with a short delay rather than run in place, so the scroll happens after
                // setData returns and the list has taken the new rows.
                _handler.postDelayed(() -> getListView().smoothScrollToPositionFromTop(position, 0), 10L);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Header positions use view type 1 and item rows type 0, so a recycled header TextView
            // is never handed to an item row.
            return _headers.contains(position) ? 1 : 0;
        }

        @Override
        public int getViewTypeCount() {
            // Without headers only type 0 exists.
            return _showDayHeaders ? 2 : 1;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A header shows its item's start time in the day header format.
            if (_showDayHeaders && getItemViewType(position) == 1) {
                TextView v = (TextView) convertView;
                if (v == null) {
                    v = (TextView) _inflater.inflate(R.layout.time_header_list_item, parent, false);
                    v.setTextColor(_feature.getColors().getForeground());
                }
                TimeItem item = getItem(position);
                if (item != null) {
                    v.setText(_dayHeaderFormat.format(item.getStartTime()));
                }
                return v;
            }
            if (convertView == null) {
                convertView = _inflater.inflate(_layoutResourceId, parent, false);
            }
            // The fragment is passed as the click listener for the favorite and share buttons.
            Holder holder = Holder.get(convertView, _feature, _rectImageWidth,
                    TimeFeedListFragment.this);

            TimeItem item = getItem(position);
            if (item != null) {
                if (_loadImages && holder.image != null) {
                    String imageUrl = item.getImageLink();
                    // Items without an image link fall back to the feature's default image.
                    if (TextUtils.isEmpty(imageUrl)) {
                        imageUrl = _defaultImageLink;
                    }
                    holder.image.setImageUrl(imageUrl, _volleyProvider.getImageLoader());
                }
                if (holder.title != null) {
                    holder.title.setText(_isTitleHtml ? Html.fromHtml(item.getTitle()) : item.getTitle());
                }
                if (holder.subtitle != null) {
                    holder.subtitle.setText(_isSubtitleHtml ? Html.fromHtml(item.getSubtitle()) : item.getSubtitle());
                }
                if (holder.date != null) {
                    Date date = item.getStartTime();
                    // The constructor fixed which branch runs: _dayFormat is set only without day
                    // headers, and the template's argument count matches. Only the template uses
                    // Locale.US; the date parts are already text from default-locale formatters.
                    if (_dayFormat != null) {
                        // We want the day
                        if (_stopTimeFormat != null) {
                            // With start and stop times
                            holder.date.setText(String.format(Locale.US, _dateStringFormat,
                                    _dayFormat.format(date), _startTimeFormat.format(date),
                                    _stopTimeFormat.format(item.getStopTime())));
                        } else {
                            // With start time, but no stop time
                            holder.date.setText(String.format(Locale.US, _dateStringFormat,
                                    _dayFormat.format(date), _startTimeFormat.format(date)));
                        }
                    } else if (_stopTimeFormat != null) {
                        // Start and stop times, but no day
                        holder.date.setText(String.format(Locale.US, _dateStringFormat, _startTimeFormat.format(date),
                                _stopTimeFormat.format(item.getStopTime())));
                    } else {
                        // Only a start time
                        holder.date.setText(_startTimeFormat.format(date));
                    }
                }
                // Rows are recycled, so the tag and selected state are reset on every bind; the
                // tag is how onClick finds the item, and the selected state is read from the
                // favorite manager each time.
                if (holder.favoriteButton.getVisibility() == View.VISIBLE) {
                    holder.favoriteButton.setTag(item);
                    holder.favoriteButton.setSelected(_favoriteManager.isFavorite(item));
                }
                if (holder.shareButton.getVisibility() == View.VISIBLE) {
                    holder.shareButton.setTag(item);
                }
            }

            return convertView;
        }

        @Override
        public Date getDateForItem(int position) {
            TimeItem item = getItem(position);
            // A null item yields the current time.
            return item != null ? item.getStartTime() : new Date();
        }
    }
    
    /**
     * Registered in onStart only when the feature has favorites and unregistered in onStop;
     * rebinding the rows makes each favorite button read its state again in getView.
     */
    private final BroadcastReceiver _favoritesChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // _adapter is null until onActivityCreated.
            if (_adapter != null) {
                // The list might have changed
                _adapter.notifyDataSetChanged();
            }
        }
    };
}
