/*
 * The host activity, cast in onAttach, provides the request queue, image loader and content
 * navigation, and the feature comes from the arguments. onActivityCreated either feeds a cached
 * list straight to onResponse or queues a request whose answer, or error, lands in onResponse;
 * onResponse refills the adapter and filters by distance. _location is set only for feeds that
 * need a position, and it alone switches on distance filtering, distance text and the per-row
 * distance. The pending request is cancelled in onStop.
 */
package com.quavaren.wallaby;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.google.android.gms.maps.model.LatLng;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.LocationItem;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.LocationDirectory;
import com.quavaren.wallaby.feature.XmlTagSettings;
import com.talvetix.app.ListWithProgressFragment;
import com.talvetix.view.AlertDialogFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The places of a location directory under its title. A feed that needs a position is asked for
 * the places around the feature's default location, nearest first and within the maximum
 * distance; the others come from the feed (or its cache of the last 3 minutes). Rows show the
 * values whose tags are marked for the list; a tap shows the values marked for the content, with
 * buttons to call, open the website and show the place on a map.
 */
public class LocationDirectoryFragment extends ListWithProgressFragment implements Response.Listener<List<LocationItem>>, Response.ErrorListener {

    private static final String TAG = LocationDirectoryFragment.class.getSimpleName();
    /**
     * International mile, so 3218.688 m gives 2 miles.
     */
    private static final float METERS_PER_MILE = 1609.344f;

    private LocationDirectory _feature;
    private VolleyProvider _volleyProvider;
    private FeatureSupportInterface _featureSupport;
    private LocationAdapter _adapter;
    /**
     * Stays null when the cached list was used, hence the null check in onStop.
     */
    private Request<?> _request;
    /**
     * Null for feeds that do not need a position; then every item is listed and no distance is
     * shown.
     */
    private LatLng _location;

    public static Fragment newInstance(LocationDirectory feature) {
        LocationDirectoryFragment fragment = new LocationDirectoryFragment();
        Bundle args = new Bundle(1);
        // The same key onAttach reads back.
        args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        fragment.setArguments(args);
        return fragment;
    }

    public LocationDirectoryFragment() {
        super(R.layout.fragment_location_directory);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host activity must implement both interfaces, or these casts throw;
        // MainCommonActivity does.
        _volleyProvider = (VolleyProvider) context;
        _featureSupport = (FeatureSupportInterface) context;
        // Read here, before onCreateView and onActivityCreated use it.
        _feature = requireArguments().getParcelable("com.quavaren.wallaby.FEATURE");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // White is the default passed in for the background, used when the feature gives no color.
        view.setBackgroundColor(FeatureColors.getColorOrDefault(_feature.getColors().getBackground(), Color.WHITE));

        TextView title = view.findViewById(R.id.locationDirectoryTitle);
        String titleText = _feature.getTitleText();
        // Only a null title text falls back to the feature name; an empty one shows an empty
        // title.
        title.setText(titleText != null ? titleText : _feature.getName());
        title.setTextColor(_feature.getTitleColor());
        title.setBackgroundColor(_feature.getTitleBackgroundColor());

        NetworkImageView titleImage = view.findViewById(R.id.locationDirectoryTitleImage);
        // A null or empty link hides the image view instead of loading nothing.
        if (TextUtils.isEmpty(_feature.getTitleImageLink())) {
            titleImage.setVisibility(View.GONE);
        } else {
            titleImage.setBackgroundColor(_feature.getTitleBackgroundColor());
            titleImage.setImageUrl(_feature.getTitleImageLink(), _volleyProvider.getImageLoader());
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        _adapter = new LocationAdapter();
        setListAdapter(_adapter);
        // The list stays hidden until onResponse calls setListShown(true).
        setListShownNoAnimation(false);

        if (_feature.requiresLocation()) {
            // Positioned feeds always use the feature's default location and never the cache.
            _location = _feature.getDefaultLocation();
            _request = _feature.getRequest(_location, this, this);
        } else {
            List<LocationItem> cached = _feature.getCachedList(true);
            if (cached != null) {
                // The cached list goes through the same filtering path as a network answer, and
                // returning here skips the queue.
                onResponse(cached);
                return;
            }
            _request = _feature.getRequest(this, this);
        }
        _volleyProvider.getRequestQueue().add(_request);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (_request != null) {
            // A cancelled Volley request delivers neither onResponse nor onErrorResponse.
            _request.cancel();
        }
    }

    @Override
    public void onResponse(List<LocationItem> response) {
        _adapter.clear();
        for (LocationItem item : response) {
            // An item is kept when there is no position, when the maximum distance is 0 or less,
            // or when its distance in the feature's units is within it: with miles and a maximum
            // of 5, 8000 m (4.97 miles) stays and 8100 m (5.03 miles) is dropped.
            if (_location == null || _feature.getMaxDistance() <= 0 || toUnits(item.getDistance()) <= _feature.getMaxDistance()) {
                _adapter.add(item);
            }
        }
        setListShown(true);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Log.e(TAG, "Error loading locations: " + error.getMessage(), error);
        // An empty list replaces the progress view, so a failed load shows no places rather than
        // waiting forever.
        onResponse(new ArrayList<>(0));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        LocationItem item = _adapter.getItem(position);
        StringBuilder message = new StringBuilder();
        // The dialog uses the isInContent flags, the rows the isInList flags; each value ends with
        // a newline that trim removes at the end.
        appendValue(message, item.getSubtitle(), _feature.getSubtitleTag(), true);
        appendValue(message, item.getDescription(), _feature.getDescriptionTag(), true);
        appendValue(message, item.getAddress(), _feature.getAddressTag(), true);
        appendValue(message, item.getPhone(), _feature.getPhoneTag(), true);
        if (_location != null) {
            // The distance, when any, always comes last.
            message.append(formatDistance(item));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setTitle(item.getName())
                .setMessage(message.toString().trim())
                .setNegativeButton(R.string.feature_location_map, (dialog, which) -> openExternal(String.format(Locale.US, "geo:%1$f,%2$f?q=%1$f,%2$f(%3$s)",
                        item.getPoint().latitude, item.getPoint().longitude, Uri.encode(item.getName()))));
        if (!TextUtils.isEmpty(item.getPhone())) {
            // The call button exists only for a non-empty phone number.
            builder.setNeutralButton(R.string.feature_location_call, (dialog, which) -> openExternal("tel:" + item.getPhone()));
        }
        if (!TextUtils.isEmpty(item.getLink())) {
            // Passing this as the source lets MainCommonActivity put the page inside an enclosing
            // FeatureContainerFragment when there is one.
            builder.setPositiveButton(R.string.feature_location_web, (dialog, which) -> _featureSupport.showFeatureContentFragment(this, _feature,
                    _feature.getDetailDisplayType(), WebLinkFragment.newInstance(item.getLink(), _feature.getColors().getBackground(), _feature.getColors().getForeground())));
        }
        builder.show();
    }

    private void openExternal(String uri) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        } catch (ActivityNotFoundException e) {
            // Shown when no installed app handles the geo: or tel: uri.
            AlertDialogFragment.newInstance(R.string.feature_feed_no_activity, false).show(getChildFragmentManager(), "alert");
        }
    }

    /**
     * Adds the value on a line of its own when the tag marks it for the list (or, with inContent,
     * for the content).
     */
    private static void appendValue(StringBuilder text, String value, XmlTagSettings tag, boolean inContent) {
        // A null tag hides the value as does an empty value; inContent picks which of the tag's
        // two flags applies.
        if (tag != null && (inContent ? tag.isInContent : tag.isInList) && !TextUtils.isEmpty(value)) {
            text.append(value).append('\n');
        }
    }

    private float toUnits(float meters) {
        // 2500 m gives 2.5 in kilometres or about 1.553 in miles.
        return _feature.isMiles() ? meters / METERS_PER_MILE : meters / 1000f;
    }

    private String formatDistance(LocationItem item) {
        // The distance string resource receives the converted float as its one argument.
        return getString(_feature.isMiles() ? R.string.feature_location_distance_miles : R.string.feature_location_distance_km, toUnits(item.getDistance()));
    }

    private class LocationAdapter extends ArrayAdapter<LocationItem> {

        /**
         * Initialised when the adapter is constructed in onActivityCreated, after onAttach has set
         * _feature.
         */
        private final boolean _useImage = _feature.useImage(false);
        private final int _foreground = FeatureColors.getColorOrDefault(_feature.getColors().getForeground(), Color.BLACK);

        LocationAdapter() {
            // Resource 0 because getView inflates its own row layout.
            super(requireContext(), 0);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // A recycled row is reused as it is; every value set below is set again, so no text
            // from an earlier item remains.
            View view = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.location_list_item, parent, false);
            LocationItem item = getItem(position);
            NetworkImageView image = view.findViewById(R.id.locationItemImage);
            if (_useImage) {
                image.setImageUrl(item.getImageLink(), _volleyProvider.getImageLoader());
            } else {
                // _useImage is fixed for the adapter, so a hidden image never needs to be shown
                // again on a recycled row.
                image.setVisibility(View.GONE);
            }

            TextView name = view.findViewById(R.id.locationItemName);
            name.setText(item.getName());
            name.setTextColor(_foreground);

            StringBuilder text = new StringBuilder();
            appendValue(text, item.getSubtitle(), _feature.getSubtitleTag(), false);
            appendValue(text, item.getDescription(), _feature.getDescriptionTag(), false);
            appendValue(text, item.getAddress(), _feature.getAddressTag(), false);
            appendValue(text, item.getPhone(), _feature.getPhoneTag(), false);
            TextView details = view.findViewById(R.id.locationItemText);
            details.setText(text.toString().trim());
            details.setTextColor(_foreground);

            TextView distance = view.findViewById(R.id.locationItemDistance);
            // Null clears the text on feeds without a position.
            distance.setText(_location != null ? formatDistance(item) : null);
            distance.setTextColor(_foreground);
            return view;
        }
    }
}
