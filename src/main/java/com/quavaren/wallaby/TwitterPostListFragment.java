/*
 * Shows recent tweets for the handles and hashtags of a parcelled feature, in one of two modes. As
 * a standalone list, the list is wrapped in pull-to-refresh; when built for a scroller, the
 * fragment has no view of its own and hands its adapter to a listener. onAttach reads the
 * arguments and casts the host to its support and image-loader interfaces. onActivityCreated
 * attaches the adapter and starts loader 0, and onLoadFinished fills the adapter, then reveals the
 * list or notifies the listener. Rows turn mentions, hashtags, media and URLs into tappable spans,
 * and taps on links and buttons end in showWebsite, which picks an in-app page or an outside app.
 */
package com.quavaren.wallaby;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.loader.TweetLoader;
import com.quavaren.view.ColorableImageButton;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.api.ApiType;
import com.quavaren.wallaby.api.Twitter;
import com.quavaren.wallaby.feature.DateAdapterInterface;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.ListFeatureInterface;
import com.quavaren.wallaby.feature.TwitterPosts;
import com.talvetix.app.ListWithProgressFragment;
import com.talvetix.util.RichTextUtils;
import com.talvetix.view.AlertDialogFragment;
import com.talvetix.view.ListDialogFragment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import twitter4j.HashtagEntity;
import twitter4j.MediaEntity;
import twitter4j.Status;
import twitter4j.URLEntity;
import twitter4j.User;
import twitter4j.UserMentionEntity;

public class TwitterPostListFragment extends ListWithProgressFragment
        implements LoaderManager.LoaderCallbacks<List<Status>>,
        SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, RichTextUtils.CustomUrlSpan.OnCustomUrlSpanClickListener, ListFeatureInterface {

    private static final String TAG = TwitterPostListFragment.class.getSimpleName();

    /**
     * Per-load retweet overrides, keyed by tweet id. A row's retweet button is selected when its
     * id is here or when the tweet reports itself as retweeted. The set is emptied on every load.
     */
    private final HashSet<Long> _retweets = new HashSet<>();
    /**
     * Per-load favorite overrides, keyed by tweet id. When an id is present, its value wins over
     * the tweet's own favorited flag, and a null value counts as not favorited. The map is emptied
     * on every load.
     */
    private final HashMap<Long, Boolean> _favorites = new HashMap<>();

    private Unbinder unbinder;

    private SwipeRefreshLayout _swipeRefreshLayout;
    private TweetAdapter _adapter;
    private TwitterPosts _feature;
    private FeatureSupportInterface _featureSupport;
    private Twitter _twitter;
    private VolleyProvider _volleyProvider;
    /**
     * True when built for a scroller. In that mode no view is created, so each use of the swipe
     * layout or the list-shown state is guarded by this flag.
     */
    private boolean _isInScroller;

    private OnListFeatureReadyListener _readyListener;

    /**
     * Packs the feature and the scroller flag into the arguments that onAttach requires. A
     * fragment created without them fails there.
     */
    public static TwitterPostListFragment newIntance(TwitterPosts twitterPostFeature, boolean inScroller) {
        TwitterPostListFragment f = new TwitterPostListFragment();
        Bundle args = new Bundle(2);
        args.putParcelable("com.quavaren.wallaby.FEATURE", twitterPostFeature);
        args.putBoolean("com.quavaren.wallaby.IS_IN_SCROLLER", inScroller);
        f.setArguments(args);
        return f;
    }

    @BindView(R.id.twitterPostsTitle) TextView _title;
    @BindView(R.id.twitterPostsButton) TextView _postButton;

    /**
     * Link opened by each row's bird button. onAttach builds it from the mention format with an
     * empty name.
     */
    private String _twitterLink;

    /**
     * Labels for the post-handle chooser, one per handle and in the same order as the feature's
     * list, so a chosen index also indexes getHandles.
     */
    private String[] _handleChoices;

    public TwitterPostListFragment() {
        super(R.layout.fragment_twitter_post_list);
    }

    /**
     * Runs before any view work, so the casts, arguments and handle labels are ready when views
     * and the loader are created. A host lacking either interface gets a ClassCastException that
     * names both.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            _featureSupport = (FeatureSupportInterface) context;
            _volleyProvider = (VolleyProvider) context;
        } catch (ClassCastException exc) {
            throw new ClassCastException(context.toString() + " must implement " +
                    FeatureSupportInterface.class.getSimpleName() + " and " + VolleyProvider.class.getSimpleName());
        }
        // onActivityCreated checks this for null, and in that case starts no load.
        _twitter = (Twitter) _featureSupport.getApiOfType(ApiType.TWITTER);
        Bundle args = getArguments();
        if (args == null) {
            throw new IllegalArgumentException("missing args");
        }
        _isInScroller = args.getBoolean("com.quavaren.wallaby.IS_IN_SCROLLER");
        _feature = args.getParcelable("com.quavaren.wallaby.FEATURE");
        _twitterLink = getString(R.string.twitter_mention_url_format, "");
        List<String> handles = _feature.getHandles();
        _handleChoices = new String[handles.size()];
        for (int i = 0; i < _handleChoices.length; i++) {
            String handle = handles.get(i);
            // Hashtags keep their '#' and plain names gain '@': for handles news and #tag, the
            // choices are @news and #tag.
            if (handle.startsWith("#")) {
                _handleChoices[i] = handle;
            } else {
                _handleChoices[i] = "@" + handle;
            }
        }
    }

    @Override
    public android.view.View onCreateView(android.view.LayoutInflater inflater,
                                          android.view.ViewGroup container,
                                          android.os.Bundle savedInstanceState) {
        // In scroller mode no view is returned and nothing is bound, so _swipeRefreshLayout,
        // _title and _postButton stay null.
        if (_isInScroller) {
            return null;
        }
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view == null) {
            return null;
        }

        // consume all touches on the list area, turning a lift into a click
        view.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                v.performClick();
            }
            return true;
        });

        // Bound before the title and post button are used below. The Unbinder is released in
        // onDestroyView.
        unbinder = ButterKnife.bind(this, view);

        final FeatureColors colors = _feature.getColors();
        final int headerColor = colors.getHeader();
        final int foreground = colors.getForeground();
        final int background = colors.getBackground();
        if (_feature.showTitle()) {
            _title.setBackgroundColor(colors.getTitleBackground());
            _title.setTextColor(colors.getTitleText());
            _title.setText(_feature.getName());
            // The title sits at the bottom, at either the start or the centre: BOTTOM|START or
            // BOTTOM|CENTER_HORIZONTAL.
            int gravity = Gravity.BOTTOM;
            if (_feature.titleAlignStart()) {
                gravity |= Gravity.START;
            } else {
                gravity |= Gravity.CENTER_HORIZONTAL;
            }
            _title.setGravity(gravity);
        } else {
            _title.setVisibility(View.GONE);
        }

        if (_feature.hasPosting()) {
            _postButton.setTextColor(foreground);
            // Index 0 of the compound drawables is the left drawable. When present, it is
            // multiplied by the bird colour; a button without one only gets the text colour.
            Drawable[] drawables = _postButton.getCompoundDrawables();
            Drawable first = drawables[0];
            if (first != null) {
                first.setColorFilter(_feature.getBirdColor(), PorterDuff.Mode.MULTIPLY);
            }
        } else {
            _postButton.setVisibility(View.GONE);
        }

        Resources res = getResources();
        ListView list = view.findViewById(android.R.id.list);
        list.setDivider(FeatureColors.createDividerDrawable(res, foreground, FeatureColors.ImagePosition.NONE));
        list.setDividerHeight(res.getDimensionPixelSize(R.dimen.list_divider_height));

        // The list view becomes the only child of a refresh layout sized to fill its parent, and
        // that layout is returned as the fragment's root. The four colours cycle in the refresh
        // spinner.
        _swipeRefreshLayout = new ListFragmentSwipeRefreshLayout(container.getContext());
        _swipeRefreshLayout.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        _swipeRefreshLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        _swipeRefreshLayout.setOnRefreshListener(this);
        _swipeRefreshLayout.setBackgroundColor(background);
        _swipeRefreshLayout.setColorSchemeColors(
                headerColor,
                colors.getButtonSelected(),
                colors.getButtonPressed(),
                foreground);

        return _swipeRefreshLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter is attached in both modes, so the scroller can read it through the listener
        // callbacks.
        _adapter = new TweetAdapter();
        setListAdapter(_adapter);

        if (_twitter != null) {
            // Hides the list and blocks pull-to-refresh until the first load ends. In scroller
            // mode there is no layout to change.
            if (!_isInScroller) {
                setListShown(false);
                _swipeRefreshLayout.setEnabled(false);
            }

            // initLoader reuses an existing loader 0 and its last result, while update uses
            // restartLoader to force a new fetch.
            LoaderManager.getInstance(this).initLoader(0, null, this);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (unbinder != null) {
            unbinder.unbind();
        }
    }

    /**
     * Passes the handles, the API key pair, the reply setting and the limit to the loader.
     * _twitter must be non-null when this runs.
     */
    @Override
    public Loader<List<Status>> onCreateLoader(int id, Bundle args) {
        return new TweetLoader(getActivity(), _feature.getHandles(),
                _twitter.getConsumerKey(),
                _twitter.getConsumerSecret(), _feature.showReplies(), _feature.getLimit());
    }

    @Override
    public void onLoadFinished(Loader<List<Status>> loader, List<Status> data) {
        // In scroller mode, the listener hears of the reload before the adapter changes and is
        // told the feature is ready afterwards.
        if (_isInScroller && _readyListener != null) {
            _readyListener.onListFeatureWillReload(this, _feature, _adapter);
        }
        // The overrides belong to the previous data, so they are dropped before the new statuses
        // are shown.
        _retweets.clear();
        _favorites.clear();
        _adapter.setData(data);

        // Ends the refresh spinner and re-enables the pull-to-refresh that onActivityCreated or
        // update turned off.
        if (!_isInScroller) {
            _swipeRefreshLayout.setRefreshing(false);
            _swipeRefreshLayout.setEnabled(true);

            // The list should now be shown.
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
    public void onLoaderReset(Loader<List<Status>> loader) {
    }

    @Override
    public void onRefresh() {
        // Passes false because the pull gesture already shows the refresh spinner, so the list
        // stays visible while it reloads.
        update(false);
    }

    /**
     * Ids are matched first: the twitter button opens _twitterLink, and the reply, retweet and
     * favorite buttons carry the row's Status as their tag. After that, views with a String tag,
     * such as the avatar, names and date, open that link. A view matching neither does nothing.
     */
    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.twitterItemTwitterButton) {
            showWebsite(_twitterLink);
        } else if (id == R.id.twitterItemReplyButton) {
            doReply((Status) v.getTag());
        } else if (id == R.id.twitterItemRetweetButton) {
            doRetweet(((Status) v.getTag()).getId());
        } else if (id == R.id.twitterItemFavoriteButton) {
            doFavorite(((Status) v.getTag()).getId());
        } else if (v.getTag() instanceof String) {
            showWebsite((String) v.getTag());
        }
    }

    /**
     * Called from the spans in each tweet's text, with the span's link.
     */
    @Override
    public void onClick(View widget, String url) {
        showWebsite(url);
    }

    @Override
    public void setOnListFeatureReadyListener(OnListFeatureReadyListener listener) {
        _readyListener = listener;
    }

    @OnClick() public void onPostButtonClick() {
        // With several handles, the user picks one from a dialog; with one, it is used directly.
        // The dialog's index maps straight into getHandles because _handleChoices shares its
        // order.
        if (_handleChoices.length > 1) {
            ListDialogFragment dialogFragment = ListDialogFragment.newInstance(R.string.twitter_choose_handle, _handleChoices, true);
            dialogFragment.setListDialogFragmentListener((dialog, which) -> {
                String handle = _feature.getHandles().get(which);
                doPost(handle);
            });
            dialogFragment.show(getChildFragmentManager(), "list");
        } else {
            String handle = _feature.getHandles().get(0);
            doPost(handle);
        }
    }

    /**
     * Opens the tweet composer pre-filled for the handle. #news becomes hashtags=news without the
     * '#', and alice becomes text=%40alice, since Uri.encode escapes the '@'.
     */
    private void doPost(String handle) {
        if (handle.startsWith("#")) {
            String hash = handle.substring(1);
            showWebsite("https://twitter.com/intent/tweet?hashtags=" + Uri.encode(hash));
        } else {
            showWebsite("https://twitter.com/intent/tweet?text=" + Uri.encode("@" + handle));
        }
    }

    /**
     * A true showSpinner hides the list behind the progress view and blocks pull-to-refresh until
     * onLoadFinished restores both. restartLoader drops the current result and fetches again.
     */
    private void update(boolean showSpinner) {
        // If we're in a scroller, the scroller will maintain the UI.
        // Otherwise we need to do so.
        if (!_isInScroller && showSpinner) {
            if (isResumed()) {
                setListShown(false);
            } else {
                setListShownNoAnimation(false);
            }
            _swipeRefreshLayout.setEnabled(false);
        }

        LoaderManager.getInstance(this).restartLoader(0, null, this);
    }

    /**
     * Links open in an in-app page unless the feature's display type is EXTERNAL or the link is on
     * the Twitter site. Those go to an outside app through ACTION_VIEW, which includes the reply,
     * retweet, like and post links built here. When no app can handle the link, an alert is shown
     * instead.
     */
    private void showWebsite(String url) {
        final Feature.DetailDisplayType displayType = _feature.getContentDisplayType();

        // twitter.com links always open externally
        if (displayType != Feature.DetailDisplayType.EXTERNAL && (url == null || !(url.startsWith("https://twitter.com/") || url.startsWith("http://twitter.com/")))) {
            // The in-app page gets the feature's colours and is shown by the host through
            // FeatureSupportInterface.
            final FeatureColors colors = _feature.getColors();
            _featureSupport.showFeatureContentFragment(this, _feature, displayType,
                    WebLinkFragment.newInstance(url, colors.getBackground(), colors.getForeground()));
        } else {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                AlertDialogFragment.newInstance(R.string.feature_feed_no_activity, false).show(getChildFragmentManager(), "alert");
            }
        }
    }

    /**
     * The reply, retweet and like actions only open the matching Twitter page for the tweet id.
     * Nothing is sent from the app itself.
     */
    private void doReply(Status status) {
        String url = "https://twitter.com/intent/tweet?in_reply_to=" + status.getId();
        showWebsite(url);
    }

    private void doRetweet(long id) {
        String url = "https://twitter.com/intent/retweet?tweet_id=" + id;
        showWebsite(url);
    }

    private void doFavorite(long id) {
        String url = "https://twitter.com/intent/like?tweet_id=" + id;
        showWebsite(url);
    }

    /**
     * Only lets a pull-to-refresh start when the visible list is scrolled to the top.
     */
    private class ListFragmentSwipeRefreshLayout extends SwipeRefreshLayout {

        public ListFragmentSwipeRefreshLayout(Context context) {
            super(context);
        }

        /**
         * Lets the refresh gesture start only when the list is at its top. A hidden list returns
         * false, so it never blocks the pull.
         */
        @Override
        public boolean canChildScrollUp() {
            final ListView listView = getListView();
            return listView.getVisibility() == View.VISIBLE && canListViewScrollUp(listView);
        }
    }

    /**
     * A negative direction checks upward scrolling: true while rows sit above the top edge, false
     * once the first row is fully in view.
     */
    private static boolean canListViewScrollUp(ListView listView) {
        return listView.canScrollVertically(-1);
    }

    /**
     * Caches a row's views in the row's tag, so each inflated row is bound and styled once, and
     * recycled rows skip straight to filling in data.
     */
    static class Holder {
        @BindView(R.id.twitterItemTwitterButton) ColorableImageButton twitterButton;
        @BindView(R.id.twitterItemImage) NetworkImageView image;
        @BindView(R.id.twitterItemFullName) TextView fullName;
        @BindView(R.id.twitterItemScreenName) TextView screenName;
        @BindView(R.id.twitterItemDate) TextView date;
        @BindView(R.id.twitterItemStatus) TextView status;
        @BindView(R.id.twitterItemReplyButton) ColorableImageButton replyButton;
        @BindView(R.id.twitterItemRetweetButton) ColorableImageButton retweetButton;
        @BindView(R.id.twitterItemFavoriteButton) ColorableImageButton favoriteButton;

        /**
         * Returns the holder already stored on a recycled row, or builds one for a fresh row.
         */
        public static Holder get(View view, TwitterPosts feature, View.OnClickListener listener) {
            if (view.getTag() instanceof Holder) {
                return (Holder) view.getTag();
            }
            return new Holder(view, feature, listener);
        }

        /**
         * Colours and click listeners depend only on the feature, not on the tweet, so they are
         * set once here. getView sets the per-tweet tags that onClick reads.
         */
        private Holder(View view, TwitterPosts feature, View.OnClickListener listener) {
            ButterKnife.bind(this, view);

            FeatureColors colors = feature.getColors();
            int foreground = colors.getForeground();
            twitterButton.setColorFilter(feature.getBirdColor(), PorterDuff.Mode.MULTIPLY);

            twitterButton.setOnClickListener(listener);
            image.setOnClickListener(listener);
            fullName.setTextColor(foreground);
            fullName.setOnClickListener(listener);
            screenName.setTextColor(foreground);
            screenName.setOnClickListener(listener);
            date.setTextColor(foreground);
            date.setOnClickListener(listener);
            status.setTextColor(foreground);
            status.setLinkTextColor(feature.getLinkColor());
            // Makes the spans inside the status text respond to taps.
            status.setMovementMethod(LinkMovementMethod.getInstance());
            replyButton.setColors(colors);
            replyButton.setOnClickListener(listener);
            retweetButton.setColors(colors);
            retweetButton.setOnClickListener(listener);
            favoriteButton.setColors(colors);
            favoriteButton.setOnClickListener(listener);

            view.setTag(this);
        }
    }

    /**
     * Displays tweets, with linked mentions, hashtags, media and URLs,
     * and the age of each tweet.
     */
    private class TweetAdapter extends ArrayAdapter<Status> implements DateAdapterInterface {

        private final LayoutInflater _inflater;

        /**
         * Formats read once per adapter. The mention and hashtag formats take one encoded name,
         * and the tweet format takes the screen name and the tweet id.
         */
        private final String _mentionUrlFormat;
        private final String _hashtagUrlFormat;
        private final String _tweetUrlFormat;

        public TweetAdapter() {
            super(requireContext(), 0);
            _inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            _mentionUrlFormat = getString(R.string.twitter_mention_url_format);
            _hashtagUrlFormat = getString(R.string.twitter_hashtag_url_format);
            _tweetUrlFormat = getString(R.string.twitter_tweet_url_format);
        }

        /**
         * Replaces all rows. A limit of 0 keeps every status; otherwise only the first limit are
         * kept, so a limit of 3 with 10 statuses gives 3 rows. A null list leaves the adapter
         * empty.
         */
        public void setData(List<Status> data) {
            clear();
            if (data != null) {
                int limit = _feature.getLimit();
                if (limit == 0) {
                    addAll(data);
                } else {
                    for (int i = 0; i < data.size() && i < limit; i++) {
                        add(data.get(i));
                    }
                }
            }
        }

        @Override
        @SuppressLint("SetTextI18n")
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view;

            // Inflates only when there is no recycled row to reuse.
            if (convertView == null) {
                view = _inflater.inflate(R.layout.twitter_status_list_item, parent, false);
            } else {
                view = convertView;
            }

            Status item = getItem(position);
            Holder holder = Holder.get(view, _feature, TwitterPostListFragment.this);
            // For a retweet, the original tweet is shown, so the author, text, id and buttons all
            // refer to the original.
            if (item.isRetweet()) {
                item = item.getRetweetedStatus();
            }
            final User user = item.getUser();
            // The avatar and both names open the author's profile, and the date opens the tweet.
            // onClick reads these String tags.
            final String userLink = String.format(Locale.US, _mentionUrlFormat, Uri.encode(user.getScreenName()));
            final String tweetLink = String.format(Locale.US, _tweetUrlFormat, Uri.encode(user.getScreenName()), item.getId());
            String url = user.getMiniProfileImageURL();

            holder.image.setImageUrl(url, _volleyProvider.getImageLoader());
            holder.image.setTag(userLink);
            holder.fullName.setText(user.getName());
            holder.fullName.setTag(userLink);
            holder.screenName.setText('@' + user.getScreenName());
            holder.screenName.setTag(userLink);
            holder.date.setText(getAgeString(item.getCreatedAt()));
            holder.date.setTag(tweetLink);
            // Spans are set on the raw tweet text. Each entity's end is clamped to the text length
            // because setSpan throws when an end runs past it.
            SpannableStringBuilder text = new SpannableStringBuilder(item.getText());
            int textLength = text.length();
            for (UserMentionEntity entity : item.getUserMentionEntities()) {
                String link = String.format(Locale.US, _mentionUrlFormat, Uri.encode(entity.getScreenName()));
                RichTextUtils.CustomUrlSpan span = new RichTextUtils.CustomUrlSpan(link, TwitterPostListFragment.this);
                text.setSpan(span, entity.getStart(), Math.min(textLength, entity.getEnd()), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }
            for (HashtagEntity entity : item.getHashtagEntities()) {
                String link = String.format(Locale.US, _hashtagUrlFormat, Uri.encode(entity.getText()));
                RichTextUtils.CustomUrlSpan span = new RichTextUtils.CustomUrlSpan(link, TwitterPostListFragment.this);
                text.setSpan(span, entity.getStart(), Math.min(textLength, entity.getEnd()), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }
            // Media entities link to the media file itself.
            for (MediaEntity entity : item.getMediaEntities()) {
                String link = entity.getMediaURL();
                RichTextUtils.CustomUrlSpan span = new RichTextUtils.CustomUrlSpan(link, TwitterPostListFragment.this);
                text.setSpan(span, entity.getStart(), Math.min(textLength, entity.getEnd()), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }
            // ascending start order, work backwards to avoid altering subsequent positions
            URLEntity[] urlEntities = item.getURLEntities();
            // Each URL range is linked to the full URL, and then its text is replaced by the
            // display form.
            for (int i = urlEntities.length - 1; i >= 0; i--) {
                URLEntity entity = urlEntities[i];
                int end = Math.min(textLength, entity.getEnd());
                // Logs only when the entity ends beyond the text; for example, an entity ending at
                // 105 in 100 characters is clamped to 100.
                if (end < entity.getEnd()) {
                    Log.d(TAG, "url entity from "+entity.getStart()+" to "+entity.getEnd()+" / "+textLength);
                    Log.d(TAG, "replacing \"" + text.subSequence(entity.getStart(), end) + "\"  with \"" + entity.getDisplayURL() + "\"");
                    Log.d(TAG, "original text: " + item.getText());
                }
                RichTextUtils.CustomUrlSpan span = new RichTextUtils.CustomUrlSpan(entity.getURL(), TwitterPostListFragment.this);
                // The span is set before the replacement and is inclusive at both ends, so it
                // stretches over the display text put in the range's place. Spans after the range
                // shift along with the text.
                text.setSpan(span, entity.getStart(), end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                text.replace(entity.getStart(), end, entity.getDisplayURL());
                // Refreshed because the replacement changed the length that the next, earlier
                // entity is clamped against.
                textLength = text.length();
            }
            holder.status.setText(text);

            long id = item.getId();
            holder.replyButton.setTag(item);
            // An id recorded in _retweets also selects the button, even when the tweet itself says
            // it is not retweeted.
            holder.retweetButton.setSelected(item.isRetweeted() || _retweets.contains(id));
            holder.retweetButton.setTag(item);
            boolean favorite = false;
            if (_favorites.containsKey(id)) {
                Boolean value = _favorites.get(id);
                favorite = Boolean.TRUE.equals(value);
            } else {
                favorite = item.isFavorited();
            }
            holder.favoriteButton.setSelected(favorite);
            holder.favoriteButton.setTag(item);

            return view;
        }

        @Override
        public Date getDateForItem(int position) {
            Status item = getItem(position);
            // A missing item reports the current time.
            return item != null ? item.getCreatedAt() : new Date();
        }
    }

    /**
     * Return a string representing the age.
     * Use seconds for the first minute
     * Use minutes for the first hour
     * Use hours for the first day
     * Otherwise use a day and month, plus the year if it isn't the current one
     */
    private static String getAgeString(Date dateCreated) {
        // At 45 seconds old the result is 45s; at 90 seconds it is 1m, since 90000/60000 rounds
        // down; at 5 hours it is 5h. A day or older gives a day and short month name, with the
        // two-digit year appended when it differs from the current year's two digits.
        String rval = null;

        long now = System.currentTimeMillis();
        // A creation time in the future gives a negative diff, which falls into the first branch
        // and prints a negative seconds count.
        long diff = now - dateCreated.getTime();
        long diffFragment = 0;

        if (diff < DateUtils.MINUTE_IN_MILLIS) {
            // Less than one minute
            diffFragment = diff / DateUtils.SECOND_IN_MILLIS;
            rval = String.format(Locale.getDefault(), "%ds", diffFragment);
        } else if (diff < DateUtils.HOUR_IN_MILLIS) {
            // Less than one hour
            diffFragment = diff / DateUtils.MINUTE_IN_MILLIS;
            rval = String.format(Locale.getDefault(), "%dm", diffFragment);
        } else if (diff < DateUtils.DAY_IN_MILLIS) {
            // Less than one day
            diffFragment = diff / DateUtils.HOUR_IN_MILLIS;
            rval = String.format(Locale.getDefault(), "%dh", diffFragment);
        } else {
            // Display a date
            SimpleDateFormat fmtYear = new SimpleDateFormat("yy", Locale.getDefault());
            String year = fmtYear.format(dateCreated);
            SimpleDateFormat fmtMonth = new SimpleDateFormat("d MMM", Locale.getDefault());
            rval = fmtMonth.format(dateCreated);
            SimpleDateFormat currentYear = new SimpleDateFormat("yy", Locale.getDefault());
            String cYear = currentYear.format(new Date());
            if (!year.equals(cYear)) {
                rval = rval + " " + year;
            }
        }

        return rval;
    }

}
