/*
 * Fetches the posts of each of the feature's Facebook handles, one Graph request per handle. It
 * merges them, sorts them newest first, trims the result to the feature's limit and shows them in
 * a list. Requests start in onActivityCreated, and _pendingRequests counts the answers still
 * outstanding. Each onCompleted adds its page's posts to the shared _posts list, but only the last
 * answer fills the adapter. Standalone, it builds a titled list with an optional post button and
 * shows progress until then. Inside a responsive parent, it creates no view and hands the filled
 * adapter to the ready listener. A tap opens the post link in another app or, through the host, in
 * a WebLinkFragment.
 */
package com.quavaren.wallaby;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.GraphRequest;
import com.facebook.GraphRequestBatch;
import com.facebook.GraphResponse;
import com.quavaren.wallaby.feature.DateAdapterInterface;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FacebookPosts;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.ListFeatureInterface;
import com.talvetix.app.ListWithProgressFragment;
import com.talvetix.util.RichTextUtils;
import com.talvetix.view.AlertDialogFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Lists the latest posts of the feature's Facebook pages, newest first, read with Graph API
 * requests to facebook_graph_posts_url_format. A tap opens the post. In a responsive parent it
 * builds no view and hands its adapter to the ready listener. The host activity must implement
 * FeatureSupportInterface.
 */
public class FacebookPostListFragment extends ListWithProgressFragment implements GraphRequest.Callback, ListFeatureInterface {

    /**
     * Log tag for load and parse errors.
     */
    private static final String TAG = FacebookPostListFragment.class.getSimpleName();

    /**
     * Read from the arguments in onAttach, before any view or request code uses it.
     */
    private FacebookPosts _feature;
    private boolean _inResponsiveParent;
    private FeatureSupportInterface _featureSupport;
    private OnListFeatureReadyListener _readyListener;
    private PostAdapter _adapter;
    private final List<Post> _posts = new ArrayList<>();
    /**
     * Answers still outstanding: set to the handle count before any request is sent, then
     * decremented once for each request that fails to start and once for each callback.
     */
    private int _pendingRequests;

    public static FacebookPostListFragment newInstance(FacebookPosts feature, boolean inResponsiveParent) {
        FacebookPostListFragment fragment = new FacebookPostListFragment();
        Bundle args = new Bundle(2);
        args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        args.putBoolean("com.quavaren.wallaby.IS_IN_SCROLLER", inResponsiveParent);
        fragment.setArguments(args);
        return fragment;
    }

    public FacebookPostListFragment() {
        super(R.layout.fragment_facebook_post_list);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement FeatureSupportInterface, otherwise this cast throws.
        _featureSupport = (FeatureSupportInterface) context;
        _feature = requireArguments().getParcelable("com.quavaren.wallaby.FEATURE");
        _inResponsiveParent = requireArguments().getBoolean("com.quavaren.wallaby.IS_IN_SCROLLER");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // In a responsive parent there is no view of its own; the parent shows the rows from the
        // adapter it is handed on completion.
        if (_inResponsiveParent) {
            return null;
        }
        View view = super.onCreateView(inflater, container, savedInstanceState);
        FeatureColors colors = _feature.getColors();
        view.setBackgroundColor(colors.getBackground());

        TextView title = view.findViewById(R.id.facebookPostsTitle);
        if (_feature.showTitle()) {
            title.setBackgroundColor(colors.getTitleBackground());
            title.setTextColor(colors.getTitleText());
            title.setText(_feature.getName());
            // The title sits at the bottom of its box, aligned to the start or centered as the
            // feature specifies.
            title.setGravity(Gravity.BOTTOM | (_feature.titleAlignStart() ? Gravity.START : Gravity.CENTER_HORIZONTAL));
        } else {
            title.setVisibility(View.GONE);
        }

        // Posting opens the first page, where visitors can post.
        TextView postButton = view.findViewById(R.id.facebookPostsButton);
        if (_feature.hasPosting()) {
            postButton.setTextColor(colors.getForeground());
            // Index 0 is the start (left) compound drawable; mutate keeps the color filter from
            // tinting other users of the same drawable.
            Drawable logo = postButton.getCompoundDrawables()[0];
            if (logo != null) {
                logo.mutate().setColorFilter(_feature.getLogoColor(), PorterDuff.Mode.MULTIPLY);
            }
            // Only the first handle is used, so with posting enabled the handle list must not be
            // empty.
            postButton.setOnClickListener(v -> showWebsite(getString(R.string.facebook_page_url_format, Uri.encode(_feature.getHandles().get(0)))));
        } else {
            postButton.setVisibility(View.GONE);
        }

        ListView list = view.findViewById(android.R.id.list);
        // The divider is drawn in the feature's foreground color, with no image.
        list.setDivider(FeatureColors.createDividerDrawable(getResources(), colors.getForeground(), FeatureColors.ImagePosition.NONE));
        list.setDividerHeight(getResources().getDimensionPixelSize(R.dimen.list_divider_height));
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter exists in both modes; in a responsive parent it is what the ready listener
        // receives.
        _adapter = new PostAdapter();
        setListAdapter(_adapter);
        setEmptyText(RichTextUtils.stringWithColor(getString(R.string.feature_feed_empty), _feature.getColors().getForeground()));
        if (!_inResponsiveParent) {
            // Starts in the loading state, and onCompleted reveals the list.
            setListShownNoAnimation(false);
        }

        // One request per page; the list is shown when the last one has answered.
        _posts.clear();
        // Set before the loop so the count cannot drop to zero while other requests are still
        // being sent. Example: 3 handles, one with a bad link, gives 3, then 2, and the second
        // callback brings it to 0 and fills the list.
        _pendingRequests = _feature.getHandles().size();
        for (String handle : _feature.getHandles()) {
            String url = getString(R.string.facebook_graph_posts_url_format, Uri.encode(handle));
            if (_feature.getLimit() > 0) {
                // The limit applies to each page and again to the merged list; for example, limit
                // 10 with 3 pages fetches up to 30 posts and shows the newest 10.
                url = Uri.parse(url).buildUpon().appendQueryParameter("limit", String.valueOf(_feature.getLimit())).build().toString();
            }
            // The connection is opened here, not by the SDK: the SDK's sets chunked streaming, which
            // a JVM's HttpURLConnection turns into a failing request body on a GET.
            try {
                URL postsUrl = new URL(url);
                GraphRequest request = new GraphRequest(null, postsUrl);
                request.setCallback(this);
                GraphRequest.executeConnectionAsync((HttpURLConnection) postsUrl.openConnection(), new GraphRequestBatch(request));
            } catch (IOException e) {
                Log.e(TAG, "Bad posts link: " + url, e);
                // A request that could not start counts as answered, so the remaining callbacks
                // can still bring the count to zero.
                _pendingRequests--;
            }
        }
    }

    @Override
    public void onCompleted(GraphResponse response) {
        JSONObject json = response.getJSONObject();
        // A response without a data array, such as an error, adds nothing but still counts as one
        // answer.
        JSONArray data = json != null ? json.optJSONArray("data") : null;
        if (data == null) {
            Log.e(TAG, "Error loading posts: " + response.getError());
        } else {
            for (int i = 0; i < data.length(); i++) {
                try {
                    // A post whose created_time is missing or in another format throws here and is
                    // skipped, while the others are kept.
                    _posts.add(new Post(data.getJSONObject(i)));
                } catch (JSONException | ParseException e) {
                    Log.w(TAG, "Skipping post: " + e.getMessage());
                }
            }
        }
        // Returns until the last answer has arrived, and also when the fragment is no longer
        // added, since the adapter and list belong to its UI.
        if (--_pendingRequests > 0 || !isAdded()) {
            return;
        }
        // Comparing b to a reverses the natural order, putting the newest posts first.
        Collections.sort(_posts, (a, b) -> b.date.compareTo(a.date));
        _adapter.clear();
        int limit = _feature.getLimit();
        // Example: with limit 10 and 25 merged posts, the first 10 are added; with limit 0, all of
        // them are.
        _adapter.addAll(limit > 0 && _posts.size() > limit ? _posts.subList(0, limit) : _posts);
        if (!_inResponsiveParent) {
            if (getListView() != null) {
                setListShown(true);
            }
        } else if (_readyListener != null) {
            _readyListener.onListFeatureReady(this, _feature, _adapter);
        }
    }

    @Override
    public void setOnListFeatureReadyListener(OnListFeatureReadyListener listener) {
        _readyListener = listener;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Opens the permalink of the tapped post.
        showWebsite(_adapter.getItem(position).link);
    }

    private void showWebsite(String url) {
        // EXTERNAL hands the URL to another app, and any other display type opens it inside the
        // host in a WebLinkFragment colored like the feature.
        Feature.DetailDisplayType displayType = _feature.getContentDisplayType();
        if (displayType == Feature.DetailDisplayType.EXTERNAL) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                // Shown when no installed app can open the link.
                AlertDialogFragment.newInstance(R.string.feature_feed_no_activity, false).show(getChildFragmentManager(), "alert");
            }
        } else {
            FeatureColors colors = _feature.getColors();
            _featureSupport.showFeatureContentFragment(this, _feature, displayType,
                    WebLinkFragment.newInstance(url, colors.getBackground(), colors.getForeground()));
        }
    }

    /**
     * A post of the Graph API: message, created_time and permalink_url.
     */
    private static class Post {
        /**
         * optString turns a missing message or permalink_url into an empty string.
         */
        final String message;
        final Date date;
        final String link;

        Post(JSONObject json) throws ParseException {
            message = json.optString("message");
            // Locale.US makes the parse independent of the device language, and Z reads a numeric
            // offset such as +0000.
            date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(json.optString("created_time"));
            link = json.optString("permalink_url");
        }
    }

    private class PostAdapter extends ArrayAdapter<Post> implements DateAdapterInterface {

        PostAdapter() {
            super(requireContext(), R.layout.facebook_post_list_item);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a row only when there is no recycled view to reuse.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.facebook_post_list_item, parent, false);
            }
            Post post = getItem(position);
            int foreground = _feature.getColors().getForeground();
            TextView date = convertView.findViewById(R.id.facebookItemDate);
            // The date uses the logo color and the message uses the foreground color.
            date.setTextColor(_feature.getLogoColor());
            // The date is formatted in the device's locale and time zone: medium date, short time.
            date.setText(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(post.date));
            TextView message = convertView.findViewById(R.id.facebookItemMessage);
            message.setTextColor(foreground);
            message.setText(post.message);
            return convertView;
        }

        @Override
        public Date getDateForItem(int position) {
            // The date of the post at that position, for users of DateAdapterInterface.
            return getItem(position).date;
        }
    }
}
