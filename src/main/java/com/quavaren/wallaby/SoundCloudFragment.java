/*
 * Shows a SoundCloud playlist as a tappable list with an embedded player bar, or, inside a
 * scroller, loads the tracks with no view and hands them to a ready listener. onAttach reads the
 * feature and scroller flag from the arguments, builds the playlist URL, restores any stored
 * authorization token and creates an AudioManager whose callbacks keep the player bar in step with
 * playback. update queues one track-list request, and onResponse or onErrorResponse fills the
 * adapter and then matches the loaded tracks against whatever stream is already playing. Selecting
 * a row makes it the current track and may start playback. Adding a favorite opens an
 * authorization screen when no usable token is stored and resumes in onActivityResult once a token
 * is obtained.
 */
package com.quavaren.wallaby;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.quavaren.view.ColorableImageButton;
import com.quavaren.volley.VolleyErrorWithCachedResponse;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.SoundCloudToken;
import com.quavaren.wallaby.data.SoundCloudTrack;
import com.quavaren.wallaby.feature.AppSettingsCommon;
import com.quavaren.wallaby.feature.AudioRssFeed;
import com.quavaren.wallaby.feature.DateAdapterInterface;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.ListFeatureInterface;
import com.quavaren.wallaby.feature.SoundCloud;
import com.quavaren.wallaby.util.AudioManager;
import com.quavaren.wallaby.util.NowPlayingBroadcast;
import com.quavaren.wallaby.util.SoundCloudUtil;
import com.talvetix.app.ListWithProgressFragment;
import com.talvetix.util.Formats;
import com.talvetix.util.RichTextUtils;
import com.talvetix.view.AlertDialogFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own Volley listener and error listener for the track list, and as the click listener
 * for the buttons in every row. In scroller mode it creates no view, so every method that touches
 * views either checks _isInScroller or runs only from a view callback.
 */
public class SoundCloudFragment extends ListWithProgressFragment
        implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener,
        SeekBar.OnSeekBarChangeListener,
        Response.Listener<List<SoundCloudTrack>>, Response.ErrorListener,
        ListFeatureInterface {

    private static final String TAG = SoundCloudFragment.class.getSimpleName();
    /**
     * Formats the date of each row as day, abbreviated month and two-digit year, using the default
     * locale captured when the class loads. SimpleDateFormat keeps internal state, and this shared
     * instance is used only from getView.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd MMM yy", Locale.getDefault());

    private SoundCloud _feature;
    private boolean _isInScroller;

    /**
     * The arguments come from makeArguments, so selectTrack can rebuild an identical bundle for
     * the now-playing broadcast.
     */
    public static SoundCloudFragment newInstance(SoundCloud feature, boolean isInScroller) {
        SoundCloudFragment fragment = new SoundCloudFragment();
        Bundle args = makeArguments(feature, isInScroller);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The keys here must match the ones read back in onAttach.
     */
    private static Bundle makeArguments(SoundCloud feature, boolean isInScroller) {
        Bundle args = new Bundle(2);
        args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        args.putBoolean("com.quavaren.wallaby.IS_IN_SCROLLER", isInScroller);
        return args;
    }

    /**
     * True only inside a scroller with a negative feature limit; setData then keeps just the first
     * track.
     */
    private boolean _isSingleViewMode;

    private View _progress;
    private TextView _info;
    private SwipeRefreshLayout _swipeRefreshLayout;

    private OnListFeatureReadyListener _readyListener;
    private TrackAdapter _adapter;
    /**
     * Built once in onAttach from the feature's permalink and client id; each update reuses it.
     */
    private String _trackListUrl;
    /**
     * Latest track-list request; update queues a new one only when this is null or has already
     * delivered a response, so repeated refreshes never stack requests.
     */
    private Request<?> _trackRequest;
    /**
     * Set when a list request is queued and cleared in onResponse; onStart uses it to reissue a
     * load that onStop cancelled.
     */
    private boolean _isLoading;

    private ShareProvider _shareProvider;
    private VolleyProvider _volleyProvider;
    private FeatureSupportInterface _featureSupport;
    /**
     * Either null or a token that passed isValid; an invalid stored token is dropped and removed
     * from preferences.
     */
    private SoundCloudToken _soundCloudToken;
    /**
     * Track waiting to be added as a favorite while the user authorizes; it is dropped when the
     * authorization activity returns without a usable result.
     */
    private SoundCloudTrack _sharingTrack;
    private SharedPreferences _preferences;

    // player related
    private AudioManager audioManager;
    /**
     * Player widgets exist only outside a scroller, after onCreateView.
     */
    private View _playerView;
    private ColorableImageButton _playButton;
    private SeekBar _seekBar;
    private TextView _title;
    private TextView _time;
    private Button _autoplayButton;
    private SoundCloudTrack _track;
    /**
     * Tells whether the audio manager already has the current track loaded, so the play button
     * resumes with play() instead of loading the track again through playSoundCloud.
     */
    private boolean _isMediaInitialized = false;
    /**
     * Seek target applied the first time playing or buffering is reported for the current track,
     * then reset to zero so it is applied once.
     */
    private int _restartPosition = 0;
    /**
     * When set, checkMediaStatus starts the selected track; every path that acts on it clears it
     * first so playback starts only once.
     */
    private boolean _autostart = false;
    /**
     * Mirrors the station-wide autoplay setting; setAutoplay keeps this field, the button, the
     * audio manager and preferences in step.
     */
    private boolean _autoplay;

    // Station settings.
    private SharedPreferences _mainSharedPreferences;

    private final Handler _handler = new Handler();
    /**
     * Refreshes the seek bar and remaining time once a second while playing; showStopped and
     * onStop remove it.
     */
    private final Runnable _playerUpdater = new Runnable() {
        @Override
        public void run() {
            // Removing pending copies first means repeated posts from showPlaying never run two
            // update chains side by side.
            _handler.removeCallbacks(this);
            updateTime();
            _handler.postDelayed(this, 1000);
        }
    };

    public SoundCloudFragment() {
        // Hands the layout to ListWithProgressFragment, which inflates it in super.onCreateView.
        super(R.layout.fragment_soundcloud);
    }

    @Override
    public void onAttach(Context context) {
        // The host must supply sharing, the Volley queue and feature display; the cast fails right
        // away with a message naming all three instead of failing later at first use.
        super.onAttach(context);
        try {
            _shareProvider = (ShareProvider) context;
            _volleyProvider = (VolleyProvider) context;
            _featureSupport = (FeatureSupportInterface) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement " + ShareProvider.class.getSimpleName()
                    + ", " + VolleyProvider.class.getSimpleName()
                    + ", and " + FeatureSupportInterface.class.getSimpleName());
        }

        // Arguments are read here rather than in onCreate because the URL, mode flags and audio
        // manager below all depend on the feature, and onActivityCreated calls update, which uses
        // them.
        Bundle args = getArguments();
        if (args == null) {
            throw new IllegalArgumentException("missing data");
        }
        _isInScroller = args.getBoolean("com.quavaren.wallaby.IS_IN_SCROLLER");
        _feature = args.getParcelable("com.quavaren.wallaby.FEATURE");
        if (_feature == null) {
            throw new RuntimeException("Missing data");
        }
        _trackListUrl = getString(R.string.feature_soundcloud_playlist_uri_format,
                _feature.getPermalink(), _feature.getClientId());

        // Example: inside a scroller a limit of -5 gives single-view mode and one track; outside a
        // scroller the same limit shows five.
        _isSingleViewMode = _isInScroller && _feature.getLimit() < 0;

        // Load SoundCloud token from shared preferences.
        _preferences = context.getSharedPreferences("soundcloudtoken", Activity.MODE_PRIVATE);
        // A stored value that does not parse, or parses to a token that fails isValid, is removed
        // so it is not tried again on the next attach.
        if (_preferences.contains("soundcloudtoken")) {
            try {
                String jsonString = _preferences.getString("soundcloudtoken", null);
                JSONObject jsonObject = new JSONObject(jsonString == null ? "" : jsonString);
                _soundCloudToken = new SoundCloudToken(jsonObject);
            } catch (JSONException e) {
                Log.w(TAG, "Exception parsing SoundCloud token: " + e.getMessage(), e);
            }
            if (_soundCloudToken == null || !_soundCloudToken.isValid()) {
                _soundCloudToken = null;
                _preferences.edit().remove("soundcloudtoken").apply();
            }
        }

        // Obtain settings from main station settings.
        _mainSharedPreferences = context.getSharedPreferences("settings", Activity.MODE_PRIVATE);
        // Read from the shared station settings, so autoplay applies across audio features, not
        // just this one.
        _autoplay = AudioRssFeed.isAudioAutoPlayEnabled(_mainSharedPreferences);

        // Created here so callbacks can arrive as soon as it connects; each callback compares
        // stream URLs so this fragment reacts only to playback of its own current track.
        audioManager = new AudioManager(context, this) {
            @Override
            protected void onConnected() {
                // Sync the player UI with the current playback.
                checkMediaStatus();
            }

            @Override
            protected void onPlaybackStateChanged(@PlaybackStateCompat.State int state) {
                // Any other stream, such as one started by another feature, leaves this player
                // shown as stopped.
                if (_track != null && _track.getStreamUrl(_feature.getClientId()).equals(audioManager.getStreamUrl())) {
                    switch (state) {
                        case PlaybackStateCompat.STATE_NONE:
                        case PlaybackStateCompat.STATE_STOPPED:
                        case PlaybackStateCompat.STATE_PAUSED:
                        case PlaybackStateCompat.STATE_ERROR:
                            showStopped();
                            break;
                        case PlaybackStateCompat.STATE_PLAYING:
                            _isMediaInitialized = true;
                            // The saved position is sought only once the player reports that it is
                            // running, since a seek before then would be lost.
                            if (_restartPosition > 0) {
                                audioManager.seekTo(_restartPosition);
                                _restartPosition = 0;
                            }
                            showPlaying(false);
                            break;
                        // Fast-forward, rewind and buffering count as playing, but
                        // showPlaying(true) shows the spinner instead of starting the time
                        // updater.
                        case PlaybackStateCompat.STATE_FAST_FORWARDING:
                        case PlaybackStateCompat.STATE_REWINDING:
                        case PlaybackStateCompat.STATE_BUFFERING:
                            _isMediaInitialized = true;
                            if (_restartPosition > 0) {
                                audioManager.seekTo(_restartPosition);
                                _restartPosition = 0;
                            }
                            showPlaying(true);
                            break;
                        default:
                            break;
                    }
                } else {
                    showStopped();
                }
            }

            @Override
            protected void onMediaIdChanged(String mediaId) {
                // When the service moves to another item, the row with the same stream URL becomes
                // the current track without restarting playback; if no row matches, the bar shows
                // stopped.
                String streamUrl = audioManager.getStreamUrl();
                if (streamUrl != null && _adapter != null) {
                    String clientId = _feature.getClientId();
                    final int count = _adapter.getCount();
                    for (int i = 0; i < count; i++) {
                        SoundCloudTrack track = _adapter.getItem(i);
                        if (track != null && streamUrl.equals(track.getStreamUrl(clientId))) {
                            selectTrack(i, false);
                            return;
                        }
                    }
                }
                showStopped();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // No view in scroller mode; the list is delivered through the ready listener instead.
        if (_isInScroller) {
            return null;
        }
        ViewGroup main = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
        if (main == null) {
            return null;
        }
        // Returning true keeps touches on empty parts of the layout from reaching views behind it;
        // calling performClick on release keeps the click reported for accessibility.
        main.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                v.performClick();
            }
            return true;
        });

        FeatureColors colors = _feature.getColors();
        @ColorInt int foreground = colors.getForeground();

        Resources resources = getResources();

        ListView list = main.findViewById(android.R.id.list);
        list.setDivider(FeatureColors.createDividerDrawable(resources, foreground, FeatureColors.ImagePosition.NONE));
        list.setDividerHeight(resources.getDimensionPixelSize(R.dimen.list_divider_height));

        TextView title = main.findViewById(R.id.soundCloudTitle);
        _info = main.findViewById(R.id.soundCloudInfo);
        if (_feature.showTitle()) {
            title.setBackgroundColor(colors.getTitleBackground());
            title.setTextColor(colors.getTitleText());
            title.setText(_feature.getName());
            title.setGravity(Gravity.BOTTOM | (_feature.titleAlignStart() ? Gravity.START : Gravity.CENTER_HORIZONTAL));
        } else {
            title.setVisibility(View.GONE);
        }
        if (_feature.hasSetInfo()) {
            _info.setTextColor(foreground);
        } else {
            _info.setVisibility(View.GONE);
        }

        // Player
        _playerView = inflater.inflate(R.layout.soundcloud_player, container, false);
        _playerView.setVisibility(View.GONE);
        _progress = _playerView.findViewById(R.id.soundCloudPlayerProgress);
        _playButton = _playerView.findViewById(R.id.soundCloudPlayerPlayButton);
        _playButton.setOnClickListener(v -> onPlayClick());
        _seekBar = _playerView.findViewById(R.id.soundCloudPlayerSeekBar);
        _title = _playerView.findViewById(R.id.soundCloudPlayerTitle);
        _time = _playerView.findViewById(R.id.soundCloudPlayerTime);
        ImageButton soundcloudButton = _playerView.findViewById(R.id.soundCloudPlayerSoundCloudButton);
        soundcloudButton.setOnClickListener(v -> onSoundCloudClick());
        ColorableImageButton shareButton = _playerView.findViewById(R.id.soundCloudPlayerShareButton);
        shareButton.setOnClickListener(v -> onShareClick());
        _autoplayButton = _playerView.findViewById(R.id.soundCloudPlayerAutoplayButton);
        _autoplayButton.setOnClickListener(v -> onAutoplayClick());
        View topDivider = _playerView.findViewById(R.id.soundCloudPlayerDividerTop);
        View bottomDivider = _playerView.findViewById(R.id.soundCloudPlayerDividerBottom);

        _title.setTextColor(foreground);
        _time.setTextColor(foreground);

        _playButton.setColors(colors);

        soundcloudButton.setColorFilter(_feature.getLogoColor(), PorterDuff.Mode.MULTIPLY);

        if (_feature.hasShare()) {
            shareButton.setColors(colors);
        } else {
            shareButton.setVisibility(View.INVISIBLE);
        }

        _seekBar.setOnSeekBarChangeListener(this);
        // The seek bar runs from 0 to 1000; onProgressChanged and updateTime both scale by the
        // literal 1000, so all three must change together.
        final int resolution = 1000;
        _seekBar.setMax(resolution);
        // Set thumb color.
        // noinspection deprecation
        _seekBar.getThumb().setColorFilter(foreground, PorterDuff.Mode.MULTIPLY);
        // Set other part of seek bar color.
        // noinspection deprecation
        _seekBar.getProgressDrawable().setColorFilter(foreground, PorterDuff.Mode.MULTIPLY);

        @ColorInt int buttonNormal = colors.getButtonNormal();
        topDivider.setBackgroundColor(buttonNormal);
        bottomDivider.setBackgroundColor(buttonNormal);
        _autoplayButton.setTextColor(colors.getButtonText());
        // Applies autoplay now that the button exists, so its selected state shows the stored
        // setting.
        setBackground(_autoplayButton, colors.getButtonBackgroundDrawable());
        setAutoplay(_autoplay);
        // Hide the divider next to the autoplay button.
        View autoplayDivider = ((ViewGroup) _autoplayButton.getParent()).getChildAt(1);
        autoplayDivider.setVisibility(View.GONE);
        // Position player at top or bottom.
        int playerIndex = _feature.getPlayerType() == SoundCloud.PlayerType.BOTTOM ? main.getChildCount() : main.getChildCount() - 1;
        main.addView(_playerView, playerIndex, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Wraps the whole layout so a downward pull triggers onRefresh; the subclass bases the
        // gesture on the list's scroll position.
        _swipeRefreshLayout = new ListFragmentSwipeRefreshLayout(container.getContext());
        _swipeRefreshLayout.addView(main, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        _swipeRefreshLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        _swipeRefreshLayout.setOnRefreshListener(this);
        _swipeRefreshLayout.setBackgroundColor(colors.getBackground());
        _swipeRefreshLayout.setColorSchemeColors(colors.getHeader(), colors.getButtonSelected(), colors.getButtonPressed(), foreground);

        return _swipeRefreshLayout;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Created here, not in onAttach, because the adapter needs a context and the list view;
        // update(true) then shows the progress state until the first response.
        _adapter = new TrackAdapter();
        setListAdapter(_adapter);
        setEmptyText(RichTextUtils.stringWithColor(getString(R.string.feature_feed_empty), _feature.getColors().getForeground()));

        update(true);
    }

    @Override
    public void onStart() {
        super.onStart();

        // onStop cancels an unfinished load, so a fragment coming back while still loading
        // requests the list again.
        if (_isLoading) {
            update(true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Stops the timer and drops pending requests so no callback touches views after the
        // fragment stops. All requests this fragment queues are tagged with it, so cancelAll(this)
        // reaches them too. A track list cancelled before its response is requested again in
        // onStart.
        _handler.removeCallbacks(_playerUpdater);

        if (_trackRequest != null) {
            _trackRequest.cancel();
            _trackRequest = null;
        }
        _volleyProvider.getRequestQueue().cancelAll(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code and extra key match the ones addFavorite uses to start the
        // authorization screen; the returned redirect is parsed for an authorization code, which
        // is exchanged for a token.
        if (requestCode == 7372 && resultCode == Activity.RESULT_OK
                && data != null && data.hasExtra("com.quavaren.wallaby.SOUNDCLOUD_CONNNECT_RESULT")) {
            String result = data.getStringExtra("com.quavaren.wallaby.SOUNDCLOUD_CONNNECT_RESULT");
            String code = SoundCloudUtil.getCodeFromConnectResponse(result);
            if (!TextUtils.isEmpty(code)) {
                // Use code to authenticate SoundCloud.
                Request<SoundCloudToken> request = new SoundCloudToken.SoundCloudTokenRequest(
                        _feature.getClientId(), _feature.getClientSecret(), code,
                        token -> {
                            // Save token in member field and shared preferences
                            _soundCloudToken = token;
                            // Persisted as JSON so onAttach can restore it next time.
                            _preferences.edit().putString("soundcloudtoken", token.getJsonObject().toString()).apply();
                            // If we clicked a track, resume with adding it as a favorite.
                            if (_sharingTrack != null) {
                                addFavorite(_sharingTrack);
                            }
                        },
                        e -> AlertDialogFragment.newInstance(R.string.feature_soundcloud_unable_to_authenticate, false).show(getChildFragmentManager(), "alert"));
                // Tagged with this fragment so cancelAll in onStop drops it.
                request.setTag(this);
                _volleyProvider.getRequestQueue().add(request);
            }
        } else {
            // A cancelled or failed authorization, or any other request code, drops the pending
            // favorite so a later token does not add it unexpectedly.
            _sharingTrack = null;
        }
    }

    @Override
    public void onListItemClick(ListView list, View view, int position, long id) {
        selectTrack(position, true);
    }

    @Override
    public void onRefresh() {
        update(false);
    }

    @Override
    public void onClick(View v) {
        // Each row's buttons carry their track as the view tag; any view other than the SoundCloud
        // button is treated as the share button.
        if (v.getId() == R.id.soundCloudSoundCloudButton) {
            showWebsite(((SoundCloudTrack) v.getTag()).getPermalinkUrl());
        } else {
            doShare((SoundCloudTrack) v.getTag());
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only drags by the user seek; updateTime's own setProgress calls report fromUser false,
        // so they never loop back into a seek.
        if (fromUser && _isMediaInitialized) {
            long duration = audioManager.getDuration();
            // Example: progress 250 on a 200000 duration seeks to 50000. The product is computed
            // as a long, so long tracks do not overflow int before dividing.
            long user = progress * duration / 1000L;
            audioManager.seekTo((int) user);
            updateTime();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // do nothing
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // do nothing
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // When the request layer returns stale cached data with the error, the cached list is
        // shown as if it were fresh; a cached value that is not a list falls back to the
        // underlying error.
        if (error instanceof VolleyErrorWithCachedResponse) {
            VolleyErrorWithCachedResponse cachedError = (VolleyErrorWithCachedResponse) error;
            try {
                //noinspection unchecked
                onResponse((List<SoundCloudTrack>) cachedError.response);
                return;
            } catch (ClassCastException e) {
                Log.e(TAG, "Cached data was not of correct type: " + e.getMessage(), e);
                //noinspection ThrowableResultOfMethodCallIgnored
                error = (VolleyError) cachedError.getCause();
            }
        }
        if (error != null) {
            Log.e(TAG, "Error loading tracks: " + error.getMessage(), error);
        }
        // Any failure ends loading with an empty list, so the progress state clears and the empty
        // text appears.
        onResponse(new ArrayList<>(0));
    }

    @Override
    public void onResponse(List<SoundCloudTrack> items) {
        _isLoading = false;
        _adapter.setData(items);
        if (!_isInScroller) {
            _swipeRefreshLayout.setRefreshing(false);
            _swipeRefreshLayout.setEnabled(true);
            if (isResumed()) {
                setListShown(true);
            } else {
                setListShownNoAnimation(true);
            }

            // Update summary with number of tracks and duration.
            if (_feature.hasSetInfo()) {
                // Example: tracks summing to 5400000 ms show as three tracks and "1h 30m".
                long duration = 0;
                for (SoundCloudTrack track : items) {
                    duration += track.getDuration();
                }
                _info.setText(getString(R.string.feature_soundcloud_info_format, items.size(), formatInfoTime(duration)));
            }

            // Posted rather than called directly, so the list is updated before the current stream
            // is matched against the new rows.
            _handler.post(this::checkMediaStatus);
        } else if (_readyListener != null) {
            _readyListener.onListFeatureReady(this, _feature, _adapter);
        }
    }

    @Override
    public void setOnListFeatureReadyListener(OnListFeatureReadyListener listener) {
        _readyListener = listener;
    }

    /**
     * The button's selected state means playing, so a tap stops if selected and otherwise plays;
     * the first play of a track loads it together with the adapter's tracks.
     */
    public void onPlayClick() {
        if (_track == null) {
            return;
        }
        if (_playButton.isSelected()) {
            audioManager.stop();
        } else {
            if (!_isMediaInitialized) {
                _isMediaInitialized = true;
                audioManager.playSoundCloud(_feature, _track, _adapter);
            } else {
                audioManager.play();
            }
        }
    }

    /**
     * The new value is also broadcast as a setting change so other parts of the app can react to
     * the toggle.
     */
    public void onAutoplayClick() {
        setAutoplay(!_autoplay);
        AppSettingsCommon.broadcastSettingChange(getActivity(),
                AppSettingsCommon.SettingType.AUTOPLAY_AUDIO, _autoplay);
    }

    public void onSoundCloudClick() {
        if (_track != null) {
            showWebsite(_track.getPermalinkUrl());
        }
    }

    public void onShareClick() {
        if (_track != null) {
            doShare(_track);
        }
    }

    private void doShare(SoundCloudTrack track) {
        _shareProvider.shareItem(track);
    }

    /**
     * Three paths: an expired token is refreshed and the call repeats; a current token sends the
     * favorite request; no token opens authorization. Each failure clears the token before calling
     * again, so the repeat call always takes the authorization path and the calls end.
     */
    private void addFavorite(SoundCloudTrack track) {
        if (_soundCloudToken != null && _soundCloudToken.isValid()) {
            if (_soundCloudToken.isExpired()) {
                // Refresh token and then resume with putting track as favorite.
                Request<SoundCloudToken> request = new SoundCloudToken.SoundCloudTokenRequest(
                        _feature.getClientId(), _feature.getClientSecret(), _soundCloudToken,
                        token -> {
                            _soundCloudToken = token;
                            // Save token in shared preferences.
                            _preferences.edit().putString("soundcloudtoken", token.getJsonObject().toString()).apply();
                            // Continue to add favorite.
                            addFavorite(track);
                        },
                        e -> {
                            Log.e(TAG, "Error while refreshing SoundCloud token: " + e.getMessage(), e);
                            // Pretend we don't have a token to trigger a re-authentication.
                            clearSoundCloudToken();
                            // Continue to add favorite.
                            addFavorite(track);
                        });
                request.setTag(this);
                _volleyProvider.getRequestQueue().add(request);
            } else {
                Request<String> request = new SoundCloudUtil.SoundCloudAddFavoriteRequest(
                                _soundCloudToken, track.getId(),
                                response -> Toast.makeText(getActivity(), R.string.feature_soundcloud_favorite_added, Toast.LENGTH_LONG).show(),
                                error -> {
                                    // A 401 means the server rejected the token, so the user is
                                    // sent through authorization again instead of being shown an
                                    // error.
                                    if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
                                        Log.w(TAG, "Unexpected authorization error while adding favorite to SoundCloud: " + error.getMessage(), error);
                                        // Pretend we don't have a token to trigger a re-authentication.
                                        clearSoundCloudToken();
                                        // Continue to add favorite.
                                        addFavorite(track);
                                    } else {
                                        Log.e(TAG, "Error adding favorite to SoundCloud: " + error.getMessage(), error);
                                        AlertDialogFragment.newInstance(R.string.feature_soundcloud_unable_to_favorite, false).show(getChildFragmentManager(), "alert");
                                    }
                                });
                request.setTag(this);
                _volleyProvider.getRequestQueue().add(request);
            }
        } else {
            // Remembered so onActivityResult can finish adding the favorite once a token is
            // obtained.
            _sharingTrack = track;
            String url = SoundCloudUtil.getConnectUrl(_feature.getClientId());
            FeatureColors colors = _feature.getColors();
            Bundle args = WebLinkFragment.createArguments(url, colors.getBackground(), colors.getForeground(),
                    "quavaren://oauth/soundcloud", "com.quavaren.wallaby.SOUNDCLOUD_CONNNECT_RESULT");
            // When nested, the activity is started through the parent fragment so the result is
            // delivered to the parent's onActivityResult.
            Fragment parent = getParentFragment();
            if (parent != null) {
                parent.startActivityForResult(FragmentContainerActivity.createIntent(getActivity(),
                        WebLinkFragment.class.getName(), args), 7372);
            } else {
                startActivityForResult(FragmentContainerActivity.createIntent(getActivity(),
                        WebLinkFragment.class.getName(), args), 7372);
            }
        }
    }

    /**
     * Clears both the field and the stored copy, so a restart does not restore the rejected token.
     */
    private void clearSoundCloudToken() {
        _soundCloudToken = null;
        _preferences.edit().remove("soundcloudtoken").apply();
    }

    private void showWebsite(String url) {
        // The EXTERNAL display type opens a browser intent, with an alert if no app can handle it;
        // any other type shows an in-app web page through the feature support host.
        Feature.DetailDisplayType displayType = _feature.getContentDisplayType();
        if (displayType == Feature.DetailDisplayType.EXTERNAL) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                AlertDialogFragment.newInstance(R.string.feature_feed_no_activity, false).show(getChildFragmentManager(), "alert");
            }
        } else {
            FeatureColors colors = _feature.getColors();
            _featureSupport.showFeatureContentFragment(this, _feature, displayType,
                    WebLinkFragment.newInstance(url, colors.getBackground(), colors.getForeground()));
        }
    }

    @SuppressWarnings("deprecation")
    private void update(boolean forceProgress) {
        if (!_isInScroller && forceProgress) {
            if (isResumed()) {
                setListShown(false);
            } else {
                setListShownNoAnimation(false);
            }
            _swipeRefreshLayout.setEnabled(false);
        }

        if (_trackRequest == null || _trackRequest.hasHadResponseDelivered()) {
            // The absolute limit is passed because a negative limit only marks single-view mode.
            _trackRequest = new SoundCloudTrack.SoundCloudTrackListRequest(_trackListUrl, Math.abs(_feature.getLimit()), this, this);
            _volleyProvider.getRequestQueue().add(_trackRequest);
            _isLoading = true;
        }
    }

    /**
     * Makes a row the current track, shows it in the player bar and sends a now-playing broadcast
     * with this class name and matching arguments. Example: position 7 with 5 rows falls back to
     * row 0; an empty list does nothing.
     */
    private void selectTrack(int position, boolean autostart) {
        final int count = _adapter.getCount();
        if (count == 0) {
            return;
        }
        if (position >= count || position < 0) {
            position = 0;
        }

        _track = _adapter.getItem(position);
        if (_track == null) {
            return;
        }

        // The player view is null in scroller mode, so only the broadcast and playback happen
        // there.
        if (_playerView != null) {
            _playerView.setVisibility(View.VISIBLE);
            _title.setText(_track.getTitle());
            _time.setText(R.string.video_default_time);
            _seekBar.setProgress(0);
        }

        Bundle args = makeArguments(_feature, _isInScroller);
        NowPlayingBroadcast.sendNowPlayingBroadcast(getActivity(), _feature, SoundCloudFragment.class.getName(), args,
                _track.getTitle(), _track.getTitle(), null);

        // A tap on a row starts playback at once; callers passing false only re-sync the display
        // to a stream that is already playing.
        if (autostart) {
            _autostart = false;
            _isMediaInitialized = true;
            audioManager.playSoundCloud(_feature, _track, _adapter);
        }
    }

    /**
     * Reconciles the player bar with the audio service after it connects and after each list load.
     * If the current track is the playing stream, the bar shows its state and a pending autostart
     * resumes or loads it; otherwise a pending autostart starts the selected track, or the row
     * matching the playing stream becomes the current track.
     */
    private void checkMediaStatus() {
        int mediaSource = audioManager.getMediaSource();
        // Only SoundCloud playback (media source 3) is handled here.
        if (mediaSource != 3) {
            return;
        }
        String streamUrl = audioManager.getStreamUrl();
        if (_track != null && _track.getStreamUrl(_feature.getClientId()).equals(streamUrl)) {
            if (audioManager.isPlaying()) {
                _autostart = false;
                _isMediaInitialized = true;
                showPlaying(audioManager.isBuffering());
            } else {
                // A paused track is still loaded, so its position is shown and a later play
                // resumes it instead of reloading.
                _isMediaInitialized = audioManager.isPaused();
                showStopped();
                if (_isMediaInitialized) {
                    updateTime();
                    if (_autostart) {
                        _autostart = false;
                        audioManager.play();
                    }
                } else {
                    if (_autostart) {
                        _autostart = false;
                        _isMediaInitialized = true;
                        audioManager.playSoundCloud(_feature, _track, _adapter);
                    }
                }
            }
        } else {
            if (_track != null && _autostart) {
                _autostart = false;
                _isMediaInitialized = true;
                audioManager.playSoundCloud(_feature, _track, _adapter);
            } else {
                if (_adapter == null) {
                    return;
                }
                String clientId = _feature.getClientId();
                for (int i = 0; i < _adapter.getCount(); i++) {
                    if (streamUrl.equals(_adapter.getItem(i).getStreamUrl(clientId))) {
                        selectTrack(i, false);
                        break;
                    }
                }
            }
        }
    }

    /**
     * While buffering, only the spinner shows; once playing, the time updater starts.
     */
    private void showPlaying(boolean isBuffering) {
        if (_isInScroller) {
            return;
        }
        _playButton.setSelected(true);
        if (isBuffering) {
            _progress.setVisibility(View.VISIBLE);
        } else {
            _handler.post(_playerUpdater);
            _progress.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Stopping the updater here also covers pause, error and a switch to another stream.
     */
    private void showStopped() {
        if (_isInScroller) {
            return;
        }
        _handler.removeCallbacks(_playerUpdater);
        _playButton.setSelected(false);
        _progress.setVisibility(View.INVISIBLE);
    }

    /**
     * Example: position 30000 of duration 120000 sets progress 250 and shows 90000 remaining. A
     * duration of zero or less is skipped, which avoids dividing by zero before the duration is
     * known.
     */
    private void updateTime() {
        if (_isInScroller) {
            return;
        }
        if (_seekBar == null) {
            return;
        }
        long position = audioManager.getPosition();
        long duration = audioManager.getDuration();
        if (duration > 0) {
            // Scaled by 1000L to match the seek bar maximum set in onCreateView.
            long pos = 1000L * position / duration;
            _seekBar.setProgress((int) pos);
            _time.setText(Formats.formatTime(Math.max(duration - position, 0)));
        }
    }

    /**
     * The audio manager is always updated, but preferences are written only when the value
     * changes, so the call from onCreateView with the stored value writes nothing.
     */
    private void setAutoplay(boolean on) {
        if (_autoplayButton != null) {
            _autoplayButton.setSelected(on);
        }
        audioManager.setAutoPlay(on);
        if (on != _autoplay) {
            _autoplay = on;
            if (_mainSharedPreferences != null) {
                AudioRssFeed.setAudioAutoPlayEnabled(_mainSharedPreferences, on);
            }
        }
    }

    /**
     * Example: 5400000 ms gives 1 hour and 90 - 60 = 30 minutes, so "1h 30m"; 2700000 ms gives
     * "45m". Leftover seconds are truncated.
     */
    private static String formatInfoTime(long totalTime) {
        TimeUnit timeUnit = TimeUnit.MILLISECONDS;
        long hours = timeUnit.toHours(totalTime);
        long minutes = timeUnit.toMinutes(totalTime) - TimeUnit.HOURS.toMinutes(hours);
        if (hours > 0) {
            return String.format(Locale.US, "%dh %dm", hours, minutes);
        }
        return String.valueOf(minutes) + "m";
    }

    private static boolean canListViewScrollUp(ListView listView) {
        // A negative direction asks whether content lies above the current scroll position.
        return listView.canScrollVertically(-1);
    }

    private static void setBackground(View view, Drawable background) {
        view.setBackground(background);
    }

    /**
     * View holder cached in each row's tag; listeners, colors and visibility are set once when a
     * row is first inflated, and getView only fills in track data.
     */
    private static class Holder {

        ImageButton soundCloudButton;
        TextView title;
        TextView time;
        TextView plays;
        TextView favorites;
        TextView date;
        ColorableImageButton shareButton;

        public static Holder get(View row, SoundCloud feature, View.OnClickListener listener) {
            // Recycled rows reuse their holder; only new rows pay for the view lookups and
            // coloring.
            if (row.getTag() instanceof Holder) {
                return (Holder) row.getTag();
            } else {
                return new Holder(row, feature, listener);
            }
        }

        private Holder(View row, SoundCloud feature, View.OnClickListener listener) {
            soundCloudButton = row.findViewById(R.id.soundCloudSoundCloudButton);
            soundCloudButton.setFocusable(false);
            soundCloudButton.setOnClickListener(listener);
            title = row.findViewById(R.id.soundCloudTrackTitle);
            time = row.findViewById(R.id.soundCloudTime);
            plays = row.findViewById(R.id.soundCloudPlays);
            favorites = row.findViewById(R.id.soundCloudFavorites);
            date = row.findViewById(R.id.soundCloudDate);
            shareButton = row.findViewById(R.id.soundCloudShare);
            shareButton.setFocusable(false);
            shareButton.setOnClickListener(listener);

            FeatureColors colors = feature.getColors();
            @ColorInt int foreground = colors.getForeground();

            soundCloudButton.setColorFilter(feature.getLogoColor(), PorterDuff.Mode.MULTIPLY);

            title.setTextColor(foreground);
            time.setTextColor(foreground);
            if (feature.hasDate()) {
                date.setTextColor(foreground);
            } else {
                // INVISIBLE rather than GONE keeps the row layout the same whether or not dates
                // are shown.
                date.setVisibility(View.INVISIBLE);
            }
            if (feature.hasShare()) {
                shareButton.setColors(colors);
            } else {
                shareButton.setVisibility(View.INVISIBLE);
            }

            setTextAndDrawablesColor(plays, foreground);
            setTextAndDrawablesColor(favorites, foreground);

            row.setTag(this);
        }

        private static void setTextAndDrawablesColor(TextView text, @ColorInt int color) {
            text.setTextColor(color);
            for (Drawable d : text.getCompoundDrawables()) {
                if (d != null) {
                    // Drawables loaded from the same resource share state, so mutate keeps this
                    // tint from changing the same icon in other views.
                    d.mutate();
                    d.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                }
            }
        }
    }

    /**
     * Inner class, so it reads the fragment's feature and single-view flag whenever data is set.
     */
    private class TrackAdapter extends ArrayAdapter<SoundCloudTrack> implements DateAdapterInterface {

        private final LayoutInflater _inflater;
        private final String _timeFormat;

        TrackAdapter() {
            super(SoundCloudFragment.this.getContext(), 0);
            _inflater = LayoutInflater.from(getContext());
            _timeFormat = SoundCloudFragment.this.getString(R.string.feature_soundcloud_time_format);
        }

        /**
         * Example: single-view mode keeps 1 track, a limit of 0 keeps all, and a limit of 5 or -5
         * keeps the first 5. Null input leaves the adapter empty.
         */
        public void setData(List<SoundCloudTrack> items) {
            clear();

            if (items != null) {
                int limit = _isSingleViewMode ? 1 : Math.abs(_feature.getLimit());
                if (limit == 0) {
                    addAll(items);
                } else {
                    for (int i = 0; i < items.size() && i < limit; i++) {
                        add(items.get(i));
                    }
                }
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = _inflater.inflate(R.layout.soundcloud_list_item, parent, false);
            }
            // The fragment is the shared click listener; the track stored in each button's tag
            // tells onClick which item was tapped.
            Holder holder = Holder.get(convertView, _feature, SoundCloudFragment.this);

            SoundCloudTrack item = getItem(position);
            if (item != null) {
                holder.title.setText(item.getTitle());
                holder.time.setText(String.format(Locale.US, _timeFormat, Formats.formatTime(item.getDuration())));
                holder.plays.setText(String.valueOf(item.getPlaybackCount()));
                holder.favorites.setText(String.valueOf(item.getFavoriteCount()));
                holder.date.setText(DATE_FORMAT.format(item.getDate()));
                holder.soundCloudButton.setTag(item);
                // A hidden share button gets no tag, since it cannot be tapped.
                if (holder.shareButton.getVisibility() == View.VISIBLE) {
                    holder.shareButton.setTag(item);
                }
            }

            return convertView;
        }

        @Override
        public Date getDateForItem(int position) {
            return getItem(position).getDate();
        }
    }

    /**
     * The swipe layout's direct child is the whole fragment layout, not the list, so the pull
     * gesture is decided by the list's own scroll position.
     */
    private class ListFragmentSwipeRefreshLayout extends SwipeRefreshLayout {

        public ListFragmentSwipeRefreshLayout(Context context) {
            super(context);
        }

        @Override
        public boolean canChildScrollUp() {
            ListView listView = getListView();
            // A hidden list, such as while the progress view shows, counts as not scrolled, so a
            // pull can start a refresh.
            return listView.getVisibility() == View.VISIBLE && canListViewScrollUp(listView);
        }
    }
}
