/*
 * Shows whichever item of a time-based feed is current right now. It appears either as the
 * fragment's own view or, inside a scroller, as the single row of an adapter handed to a ready
 * listener. updateDisplay scans the delivered items by start time and binds the item whose start
 * has most recently passed. It then posts a timer for the next item's start, or for a reload once
 * a daily or weekly list has run out. Lifecycle methods keep things paired: the favorites receiver
 * is registered in onStart and removed in onStop, the timer is removed in onPause, and the feed
 * request is cancelled in onStop.
 */
package com.quavaren.wallaby;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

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
import com.talvetix.util.RichTextUtils;
import com.talvetix.view.AlertDialogFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TimeFeedCurrentFragment
    extends Fragment
    implements View.OnClickListener, Response.Listener<List<TimeItem>>, Response.ErrorListener,
        ListFeatureInterface {
    private static final String TAG = TimeFeedCurrentFragment.class.getSimpleName();

    private FavoriteManager _favoriteManager;
    private ShareProvider _shareProvider;
    private VolleyProvider _volleyProvider;
    private FeatureSupportInterface _featureSupport;
    private TimeFeed _feature;
    private Request<?> _feedRequest;
    /**
     * Feed items, scanned by updateDisplay in list order by start time; null until the first
     * response and replaced by each response.
     */
    private List<TimeItem> _items;
    /**
     * The item now on screen; updateDisplay rebinds views only when a different object becomes
     * current, and the favorite, share and click handlers act on it.
     */
    private TimeItem _currentItem;
    /**
     * When true, onCreateView gives its view to the adapter and returns null, and onResponse
     * notifies the ready listener.
     */
    private boolean _isInScroller;
    /**
     * Notified at most once per listener set, because onResponse clears it after the first call.
     */
    private OnListFeatureReadyListener _readyListener;
    private SimpleDateFormat _startTimeFormat;
    private SimpleDateFormat _stopTimeFormat;
    private SimpleDateFormat _dayFormat;
    private String _dateStringFormat;
    private TimeFeedSingleAdapter _adapter;
    private final Handler _handler = new Handler();
    /**
     * Set by updateDisplay when a daily or weekly list has run past its last item, so the next
     * timer tick reloads the feed instead of only redrawing; loadFeed clears it.
     */
    private boolean _reloadOnNextUpdate = false;
    private Unbinder unbinder;

    @BindView(R.id.timeItemFavoriteButton)
    ColorableImageButton _favoriteButton;

    @BindView(R.id.timeItemShareButton)
    ColorableImageButton _shareButton;

    @BindView(R.id.timeItemTitle)
    TextView _title;

    @BindView(R.id.timeItemSubtitle)
    TextView _subtitle;

    @BindView(R.id.timeItemDate)
    TextView _date;

    @BindView(R.id.timeItemImage)
    NetworkImageView _image;


    public static TimeFeedCurrentFragment newInstance(TimeFeed feature,
        boolean isInScroller) {
        TimeFeedCurrentFragment f = new TimeFeedCurrentFragment();
        Bundle args = new Bundle(2);
        args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        args.putBoolean("com.quavaren.wallaby.IS_IN_SCROLLER", isInScroller);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The attaching context is cast to three interfaces, so it has to implement ShareProvider,
        // VolleyProvider and FeatureSupportInterface or a ClassCastException is thrown.
        _shareProvider = (ShareProvider) context;
        _volleyProvider = (VolleyProvider) context;
        _featureSupport = (FeatureSupportInterface) context;

        Bundle args = getArguments();
        if (args == null) {
            throw new IllegalArgumentException("missing args");
        }

        _isInScroller = args.getBoolean("com.quavaren.wallaby.IS_IN_SCROLLER");

        _feature = args.getParcelable("com.quavaren.wallaby.FEATURE");
        if (_feature == null) {
            throw new IllegalStateException(
                "Missing required argument com.quavaren.wallaby.FEATURE");
        }
        // Favorites are tracked per feature id, and the same id forms the broadcast action
        // registered in onStart.
        _favoriteManager = FavoriteManager.getInstance(context, _feature.getId(), true);
        
        // The date formats depend only on the feature's tags, so they are built once here, before
        // any item is displayed.
        initializeDateFormats();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        View view;

        // Image type 0 or a missing image tag selects the layout without an image, type 1 selects
        // the left-image layout, and every other type selects the full-image layout.
        if (_feature.getImageType() == 0 ||
            _feature.getImageTag() == null) {
            view = inflater.inflate(R.layout.time_no_image_list_item, container, false);
        } else if (_feature.getImageType() == 1) {
            view = inflater.inflate(
                R.layout.time_left_image_list_item, container, false);
        } else {
            view = inflater.inflate(
                R.layout.time_full_image_list_item, container, false);
        }
        unbinder = ButterKnife.bind(this, view);

        FeatureColors colors = _feature.getColors();
        int foreground = colors.getForeground();
        view.setBackgroundColor(colors.getBackground());

        // Colorify our views. Depending on which layout was used some of these might
        // be null.
        if (_title != null) {
            _title.setTextColor(foreground);
        }

        if (_subtitle != null) {
            _subtitle.setTextColor(foreground);
        }

        if (_date != null) {
            _date.setTextColor(foreground);
        }

        if (_image != null) {
            _image.setScaleType(
                _feature.isImageScaleFill() ?
                ImageView.ScaleType.CENTER_CROP :
                ImageView.ScaleType.FIT_CENTER);
        }

        // Both buttons are used without null checks, so each of the three layouts has to contain
        // them; INVISIBLE keeps their space in the layout.
        if (_feature.hasFavorite()) {
            _favoriteButton.setColors(colors);
            _favoriteButton.setOnClickListener(this);
        } else {
            _favoriteButton.setVisibility(View.INVISIBLE);
        }

        if (_feature.hasShare()) {
            _shareButton.setColors(colors);
            _shareButton.setOnClickListener(this);
        } else {
            _shareButton.setVisibility(View.INVISIBLE);
        }

        if (_isInScroller) {
            // Inside a scroller the inflated view goes to a one-row adapter, and returning null
            // leaves the fragment without a view of its own.
            _adapter = new TimeFeedSingleAdapter(view);
            return null;
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (_feature.hasFavorite()) {
            LocalBroadcastManager.getInstance(requireContext())
                .registerReceiver(_favoritesChangedReceiver,
                        new IntentFilter(FavoriteManager.getIntentActionForId(
                            _feature.getId())));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // With items already held, resume only recomputes the current item and restarts the timer
        // that onPause removed.
        if (_items == null || _items.size() == 0) {
            loadFeed();
        } else {
            updateDisplay();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        _handler.removeCallbacks(_updateRunnable);
    }

    @Override
    public void onStop() {
        super.onStop();

        if (_feedRequest != null) {
            _feedRequest.cancel();
            _feedRequest = null;
        }

        if (_feature.hasFavorite()) {
            LocalBroadcastManager.getInstance(requireContext())
                .unregisterReceiver(_favoritesChangedReceiver);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
        // A new view is filled again by the next updateDisplay.
        _currentItem = null;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.timeItemFavoriteButton) {
            toggleFavorite(v);
        } else if (id == R.id.timeItemShareButton) {
            doShare();
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        _feedRequest = null;
        if (error instanceof VolleyErrorWithCachedResponse) {
            // A failed request that carries a cached response is handled as a success using the
            // cached list.
            VolleyErrorWithCachedResponse ce = (VolleyErrorWithCachedResponse) error;
            try {
                @SuppressWarnings("unchecked")
                List<TimeItem> data = (List<TimeItem>) ce.response;
                onResponse(data);
                return;
            } catch (ClassCastException ex) {
                Log.e(TAG, "Cached data was not of the correct type: " + ex.getMessage(),
                    ex);
                error = (VolleyError) ce.getCause(); // original cause
            }
        }

        // The cause taken from a cached-response error can be null, so logging is skipped then.
        // The empty list passed on afterwards still runs onResponse, which notifies a waiting
        // ready listener with an adapter whose count is 0.
        if (error != null) {
            Log.e(TAG, "Error loading feed: " + error.getMessage(), error);
        }

        // no items
        onResponse(new ArrayList<TimeItem>(0));
    }

    @Override
    public void onResponse(List<TimeItem> items) {
        _items = items;

        updateDisplay();

        // The ready listener gets the adapter built in onCreateView, after the first display.
        if (_isInScroller && _readyListener != null) {
            _readyListener.onListFeatureReady(this, _feature, _adapter);
            _readyListener = null;
        }
    }

    @Override
    public void setOnListFeatureReadyListener(OnListFeatureReadyListener listener) {
        _readyListener = listener;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Items without a link ignore clicks.
        if (TextUtils.isEmpty(_currentItem.getLink())) {
            return;
        }

        Feature.DetailDisplayType displayType = _feature.getContentDisplayType();
        
        String url;
        RegistrationClient registrationClient = _featureSupport.getRegistrationClient();
        // When a registration client is available, it rewrites the link before the link is opened.
        if (registrationClient != null) {
            url = registrationClient.processWebLink(_currentItem.getLink());
        } else {
            url = _currentItem.getLink();
        }

        // EXTERNAL hands the URL to another app through an ACTION_VIEW intent and shows an alert
        // if no app can handle it. Any other display type opens a WebLinkFragment in the feature's
        // colors through the host.
        if (displayType == Feature.DetailDisplayType.EXTERNAL) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                AlertDialogFragment
                    .newInstance(R.string.feature_feed_no_activity, false)
                    .show(getChildFragmentManager(), "alert");
            }
        } else {
            FeatureColors colors = _feature.getColors();
            WebLinkFragment fragment = WebLinkFragment.newInstance(
                url, colors.getBackground(), colors.getForeground());
            _featureSupport.showFeatureContentFragment(
                this, _feature, displayType, fragment);
        }
    }

    private final BroadcastReceiver _favoritesChangedReceiver =
        new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Re-reads the current item's favorite state whenever this feature's favorites
                // broadcast arrives; nothing happens while no item or button is bound.
                if (_currentItem != null &&
                    _favoriteButton != null &&
                    _favoriteManager != null) {
                    _favoriteButton.setSelected(_favoriteManager.isFavorite(_currentItem));
                }
            }
        };

    /**
     * Posted by updateDisplay to run just after the next start time. It either reloads the feed,
     * whose response calls updateDisplay, or redraws directly.
     */
    private final Runnable _updateRunnable = () -> {
        if (_reloadOnNextUpdate) {
            loadFeed();
        } else {
            updateDisplay();
        }
    };

    private void updateDisplay() {
        // Any pending timer is removed first, so only the one posted at the end of this call is
        // live.
        _handler.removeCallbacks(_updateRunnable);

        int count = (_items != null) ? _items.size() : 0;
        if (count == 0) {
            // No events at the moment.
            return;
        }

        Date now = new Date();
        int index = 0;
        // Items are scanned in order until one starts after now, and the one before it is current.
        // With starts at 9:00, 10:00 and 11:00 and now at 10:30, the loop stops at 2 and index
        // becomes 1. Before 9:00 the loop stops at 0 and item 0 is shown; after 11:00 index
        // reaches 3 and drops to 2.
        while (index < count && !now.before(_items.get(index).getStartTime())) {
            index++;
        }

        if (index > 0) {
            index--; // idx of current event
        }

        TimeItem item = _items.get(index);
        // Comparing by reference skips rebinding the views and reloading the image while the same
        // item stays current.
        if (_currentItem != item) {
            _currentItem = item;
            if (_image != null) {
                _image.setImageUrl(
                    TextUtils.isEmpty(_currentItem.getImageLink()) ?
                        _feature.getDefaultImage() :
                        _currentItem.getImageLink(),
                    _volleyProvider.getImageLoader());
            }

            if (_title != null) {
                CharSequence title = _feature.getTitleTag().isHtml ?
                    Html.fromHtml(item.getTitle()) :
                    item.getTitle();
                _title.setText(title);
            }

            if (_subtitle != null) {
                CharSequence subtitle = _feature.getSubtitleTag().isHtml ?
                    RichTextUtils.trim(Html.fromHtml(item.getSubtitle())) :
                    item.getSubtitle();
                _subtitle.setText(subtitle);
            }

            if (_date != null) {
                // The date text takes one of four shapes set up by initializeDateFormats: day,
                // start and stop; day and start; start and stop; or start alone, which is the only
                // shape that uses no format string.
                Date startDate = item.getStartTime();
                if (_dayFormat != null) {
                    if (_stopTimeFormat != null) {
                        _date.setText(
                                String.format(
                                Locale.US,
                                _dateStringFormat,
                                _dayFormat.format(startDate),
                                _startTimeFormat.format(startDate),
                                _stopTimeFormat.format(item.getStopTime())));
                    }
                    else {
                        _date.setText(
                                String.format(
                                Locale.US,
                                _dateStringFormat,
                                _dayFormat.format(startDate),
                                _startTimeFormat.format(startDate)));
                    }
                }
                else {
                    if (_stopTimeFormat != null) {
                        _date.setText(
                                String.format(
                                Locale.US,
                                _dateStringFormat,
                                _startTimeFormat.format(startDate),
                                _stopTimeFormat.format(item.getStopTime())));
                    }
                    else {
                        _date.setText(
                                _startTimeFormat.format(startDate));
                    }
                }
            }

            if (_feature.hasFavorite()) {
                _favoriteButton.setSelected(_favoriteManager.isFavorite(item));
            }

            // In the scroller the adapter's view has already been updated; the notification lets
            // the host list redraw its one row.
            if (_adapter != null) {
                _adapter.notifyDataSetChanged();
            }
        }

        long delay = 0;
        int nextIndex = index + 1;
        if (nextIndex < count) {
            // With starts at 9:00, 10:00 and 11:00 and now at 10:30, the next item starts at
            // 11:00, so the delay is 30 minutes.
            delay = _items.get(nextIndex).getStartTime().getTime() - now.getTime();
        } else if (_feature.isDaily()) {
            // daily feature and we're at end of list.  Reload once the first
            // item starts again the next day.
            Calendar time = Calendar.getInstance();
            // The delay is measured from the first item's start plus one day or seven days. If
            // that moment has already passed, the delay is not positive and nothing is posted.
            time.setTime(_items.get(0).getStartTime());
            time.add(Calendar.DAY_OF_MONTH, 1);
            delay = time.getTimeInMillis() - now.getTime();
            _reloadOnNextUpdate = true;
        } else if (_feature.isWeekly()) {
            // weekly feature and we're at end of list.  Reload once the first
            // item starts again the next week.
            Calendar time = Calendar.getInstance();
            time.setTime(_items.get(0).getStartTime());
            time.add(Calendar.DAY_OF_MONTH, 7);
            delay = time.getTimeInMillis() - now.getTime();
            _reloadOnNextUpdate = true;
        }

        // A list that is neither daily nor weekly leaves the delay at 0 on its last item, so
        // nothing is posted and that item stays shown.
        if (delay > 0) {
            // fire one millisecond after the next start time
            _handler.postDelayed(_updateRunnable, delay + 1L);
        }
    }

    private void toggleFavorite(View view) {
        // The button's selected state decides whether the current item is removed or added, and
        // the state is flipped right after.
        if (view.isSelected()) {
            _favoriteManager.removeFavorite(_currentItem);
            view.setSelected(false);
        } else {
            _favoriteManager.addFavorite(_currentItem);
            view.setSelected(true);
        }
    }

    private void doShare() {
        _shareProvider.shareItem(_currentItem);
    }

    private void loadFeed() {
        _reloadOnNextUpdate = false;
        // A request is queued only when none is pending. A request that has delivered its response
        // counts as finished, since onResponse does not clear the field.
        if (_feedRequest == null || _feedRequest.hasHadResponseDelivered()) {
            _feedRequest = _feature.getFeedRequest(this, this);
            _volleyProvider.getRequestQueue().add(_feedRequest);
        }
    }

    private void initializeDateFormats() {
        _startTimeFormat = new SimpleDateFormat(_feature.getStartTag().outputFormat,
            Locale.getDefault());
        // Day and stop tags are optional; a null or empty tag leaves its format null, and
        // updateDisplay uses that to pick the date shape.
        if (_feature.getDayTag() != null && ! _feature.getDayTag().isEmpty()) {
            _dayFormat = new SimpleDateFormat(_feature.getDayTag().outputFormat,
                    Locale.getDefault());
            if (_feature.getStopTag() != null && ! _feature.getStopTag().isEmpty()) {
                Log.d(TAG, "has dayTag - stopTag = " + _feature.getStopTag());
                _stopTimeFormat = new SimpleDateFormat(_feature.getStopTag().outputFormat,
                        Locale.getDefault());
                _dateStringFormat = getString(
                    R.string.feature_time_feed_date_with_day_format);
            }
            else {
                _stopTimeFormat = null;
                _dateStringFormat = getString(
                    R.string.feature_time_feed_date_with_day_no_stop_format);
            }
        }
        else {
            _dayFormat = null;
            if (_feature.getStopTag() != null && ! _feature.getStopTag().isEmpty()) {
                Log.d(TAG, "stopTag = " + _feature.getStopTag());
                _stopTimeFormat = new SimpleDateFormat(_feature.getStopTag().outputFormat,
                        Locale.getDefault());
                _dateStringFormat = getString(R.string.feature_time_feed_date_no_day_format);
            }
            else {
                _stopTimeFormat = null;
                // Without a day or stop tag there is no template, and updateDisplay formats the
                // start time alone.
                _dateStringFormat = null;
            }
        }
    }

    /**
     * Presents this fragment as a single list row while items exist, returning the view inflated
     * in onCreateView and the current item for any position.
     */
    private class TimeFeedSingleAdapter extends BaseAdapter implements DateAdapterInterface {
        private final View _view;

        public TimeFeedSingleAdapter(View view) {
            _view = view;
        }

        @Override
        public int getCount() {
            return (_items != null && _items.size() > 0) ? 1 : 0;
        }

        @Override
        public Object getItem(int position) {
            return _currentItem;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return _view;
        }

        @Override
        public Date getDateForItem(int position) {
            // Reports the current item's start time for any position.
            return (_currentItem != null) ?
				_currentItem.getStartTime() :
				new Date(0); // epoch when there is no current item
        }
    }
}
