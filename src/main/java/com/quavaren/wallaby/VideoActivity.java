/*
 * Plays feed videos full-screen with its own overlaid controls, using either a MediaPlayer that
 * draws on a SurfaceView (NORMAL file type) or an embedded YTPlayerView (the YouTube file types).
 * onCreate reads a feature and either an item list with a selected index or a single item in media
 * mode, styles the views with the feature's colors and calls selectItem. For NORMAL files the
 * player is built and prepared in surfaceCreated and started in onPrepared; YouTube items are
 * loaded at once and started from onReady. The fields _wasPlaying, _wasRestarted and _lastPosition
 * are shared by lifecycle callbacks, audio focus changes and saved state, and decide whether
 * playback resumes and where it seeks to. A main-looper MessageHandler drives auto-hiding of the
 * controls, the per-second progress refresh and resizing of the surface.
 */
package com.quavaren.wallaby;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Setter;
import butterknife.ViewCollections;

import com.android.volley.RequestQueue;
import com.quavaren.view.ColorableImageButton;
import com.quavaren.view.YTPlayerView;
import com.quavaren.volley.CacheImageLoader;
import com.quavaren.volley.QuavaRenVolley;
import com.quavaren.wallaby.data.AppConfig;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.data.Shareable;
import com.quavaren.wallaby.feature.AppSettingsCommon;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.RssFeed;
import com.quavaren.wallaby.feature.VideoRssFeed;
import com.quavaren.wallaby.feature.XmlTagSettings;
import com.quavaren.wallaby.util.ActionBarConfigurator;
import com.quavaren.wallaby.util.ShareUtil;
import com.talvetix.util.Formats;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class VideoActivity extends AppCompatActivity implements AudioManager.OnAudioFocusChangeListener,
        SurfaceHolder.Callback, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        SeekBar.OnSeekBarChangeListener, YTPlayerView.YTPlayerViewListener, ShareProvider {

    private static final String TAG = VideoActivity.class.getSimpleName();

    /**
     * Player parameters passed unchanged to every loadVideoWithId and loadVideoWithUrl call in
     * selectItem. They are filled once in the static block below and not changed afterwards.
     */
    private static final Map<String, String> YT_PLAYER_VARS = new HashMap<>(5);

    static {
        YT_PLAYER_VARS.put("playsinline", "1");
        YT_PLAYER_VARS.put("controls", "0");
        YT_PLAYER_VARS.put("autohide", "1");
        YT_PLAYER_VARS.put("showinfo", "0");
        YT_PLAYER_VARS.put("rel", "0");
    }

    /**
     * This key is used twice: for the nested Bundle extra on the Intent, and inside that Bundle
     * for the item list (list mode) or the single item (media mode).
     */
    private static final String ARG_ITEMS = "com.quavaren.wallaby.Items";
    private static final String ARG_FEATURE = "com.quavaren.wallaby.Feature";
    private static final String ARG_SELECTED_INDEX = "com.quavaren.wallaby.SelectedIndex";
    /**
     * Saved-instance-state keys. onSaveInstanceState writes them and onCreate reads them back;
     * onCreate reads ARG_SELECTED_INDEX from both the intent args and the saved state.
     */
    private static final String ARG_WAS_PLAYING = "com.quavaren.wallaby.WAS_PLAYING";
    private static final String ARG_LAST_POSITION = "com.quavaren.wallaby.LAST_POSITION";
    private static final String ARG_MEDIA_MODE = "com.quavaren.wallaby.MEDIA_MODE";

    /**
     * Key in the private "settings" preferences file. onCreate reads it and setAutoPlay writes it
     * back.
     */
    private static final String PREF_AUTO_PLAY = "com.quavaren.wallaby.VideoActivity.AUTO_PLAY";

    /**
     * The MESSAGE_ codes are the only `what` values MessageHandler acts on: hide the controls,
     * refresh the progress display, and refit the surface to the view.
     */
    private static final int MESSAGE_HIDE = 1;
    private static final int MESSAGE_SHOW_PROGRESS = 2;
    private static final int MESSAGE_UPDATE_VIDEO_SIZE = 3;

    /**
     * The progress refresh is aligned to whole seconds of playback. At position 12340 ms the next
     * refresh comes 1000 - 340 = 660 ms later.
     */
    private static final int SHOW_PROGRESS_INTERVAL = 1000;

    private static final int AUTOHIDE_TIMEOUT = 5000;
    /**
     * One hour. It is used while the seek bar is being dragged so the controls stay up, and
     * onStopTrackingTouch puts the normal timeout back.
     */
    private static final int AUTOHIDE_TIMEOUT_FOREVER = 3600 * 1000;

    /**
     * Applied through ViewCollections to both control containers. false or null gives INVISIBLE
     * rather than GONE, so the hidden controls still take up their layout space.
     */
    static final Setter<View, Boolean> SHOWN = (view, value, index) ->
            view.setVisibility(Boolean.TRUE.equals(value) ? View.VISIBLE : View.INVISIBLE);

    /**
     * The feature, list and index all travel inside one nested Bundle under ARG_ITEMS, which
     * onCreate reads with getBundleExtra. onCreate clamps an index past the end, and selectItem
     * maps a negative index to 0.
     */
    public static Intent createIntent(Context context, VideoRssFeed feature, ArrayList<FeedItem> items, int index) {
        Intent intent = new Intent(context, VideoActivity.class);
        Bundle args = new Bundle(3);
        args.putParcelable(ARG_FEATURE, feature);
        args.putParcelableArrayList(ARG_ITEMS, items);
        args.putInt(ARG_SELECTED_INDEX, index);
        intent.putExtra(ARG_ITEMS, args);
        return intent;
    }

    /**
     * Stores the item as a single Parcelable under ARG_ITEMS instead of a list. ARG_MEDIA_MODE
     * makes onCreate read it that way, and playback starts at index 0.
     */
    public static Intent createMediaModeIntent(Context context, RssFeed feature, FeedItem item) {
        Intent intent = new Intent(context, VideoActivity.class);
        Bundle args = new Bundle(3);
        args.putParcelable(ARG_FEATURE, feature);
        args.putParcelable(ARG_ITEMS, item);
        args.putBoolean(ARG_MEDIA_MODE, true);
        intent.putExtra(ARG_ITEMS, args);
        return intent;
    }

    @BindView(R.id.toolbar)
    Toolbar _toolbar;

    @BindView(R.id.videoTitle)
    TextView _title;

    @BindView(R.id.videoSubtitle)
    TextView _subtitle;

    @BindView(R.id.videoTime)
    TextView _time;

    @BindView(R.id.videoTimeRemaining)
    TextView _timeRemaining;

    @BindView(R.id.videoDate)
    TextView _date;

    @BindView(R.id.videoAuthor)
    TextView _author;

    @BindView(R.id.videoSeekBar)
    SeekBar _seekBar;

    @BindView(R.id.videoAutoPlay)
    TextView _autoPlayButton;

    @BindView(R.id.videoPrevButton)
    ColorableImageButton _previousButton;

    @BindView(R.id.videoPlayButton)
    ColorableImageButton _playButton;

    @BindView(R.id.videoNextButton)
    ColorableImageButton _nextButton;

    @BindView(R.id.videoFavoriteButton)
    ColorableImageButton _favoriteButton;

    @BindView(R.id.videoShareButton)
    ColorableImageButton _shareButton;

    @BindView(R.id.videoTopOverlay)
    ImageView _topOverlay;

    @BindView(R.id.videoMain)
    View _mainView;

    @BindView(R.id.videoBottomOverlay)
    ImageView _bottomOverlay;

    @BindView(R.id.videoSurface)
    SurfaceView _surfaceView;

    @BindView(R.id.videoYTPlayer)
    YTPlayerView _ytPlayer;

    /**
     * Both control containers are shown and hidden together by showControls and hideControls.
     */
    @BindViews({R.id.videoControlsTop, R.id.videoControlsBottom})
    List<View> _controlViews;

    private FavoriteManager _favoriteManager;
    private SharedPreferences _sharedPreferences;
    private CacheImageLoader _imageLoader;
    private RequestQueue _requestQueue;
    private ShareUtil _shareUtil;

    /**
     * When true, the end of an item (onCompletion or the ENDED state) moves on to the next item,
     * but only if there is one.
     */
    private boolean _autoPlay;
    private VideoRssFeed.FileType _fileType;
    /**
     * Never empty once onCreate has finished normally. In media mode it is a one-element immutable
     * list.
     */
    private List<FeedItem> _items;
    private SimpleDateFormat _dateFormat;
    /**
     * True only from onPrepared until the next initializeMediaPlayer. Every MediaPlayer query that
     * needs a prepared player is guarded by it.
     */
    private boolean _mediaPlayerPrepared = false;
    /**
     * Records whether the user wants playback running. selectItem and the play actions set it;
     * pause, stop, permanent focus loss and the end of the last item clear it. It is read on focus
     * gain, in onPrepared and onReady, and is saved across recreation.
     */
    private boolean _wasPlaying = false;
    /**
     * True after recreation from saved state or after onRestart. It makes onPrepared and onReady
     * honour _wasPlaying and _lastPosition instead of always starting from the beginning; both
     * methods clear it.
     */
    private boolean _wasRestarted = false;
    /**
     * Position in milliseconds to resume from. pauseVideo and doPauseResume fill it, and
     * onPrepared, onReady, onCompletion and selectItem reset it to 0.
     */
    private int _lastPosition;
    /**
     * The last state reported by onStateChanged, reset to UNKNOWN whenever selectItem loads a
     * YouTube item. While it is UNKNOWN, play/pause actions are ignored. It stays UNKNOWN for
     * NORMAL files because the player listener is only set for YouTube types.
     */
    private YTPlayerView.PlayerState _playerState = YTPlayerView.PlayerState.UNKNOWN;
    private int _selectedIndex;
    /**
     * Null until the first selectItem. selectItem uses the null value to recognise the first
     * selection after a restore.
     */
    private FeedItem _item;
    /**
     * The progress refresh loop in MessageHandler only keeps rescheduling itself while this is
     * true.
     */
    private boolean _isShowing;
    private boolean _isMediaMode;
    /**
     * True while the user holds the seek bar. setProgress then returns 0 without moving the bar,
     * so the refresh loop doesn't overwrite the user's drag.
     */
    private boolean _isDragging;

    /**
     * Set on the first surfaceCreated callback. From then on selectItem calls surfaceCreated
     * itself to switch items, since no new callback arrives. surfaceDestroyed never clears it.
     */
    private boolean _surfaceCreated = false;

    private MediaPlayer _mediaPlayer;
    /**
     * Bound to the main looper. It holds the activity only weakly (see MessageHandler).
     */
    private Handler _handler = new MessageHandler(this);
    private AppConfig _appConfig;

    /**
     * Keeps auto-play in sync when another screen broadcasts a change to the AUTOPLAY_VIDEO
     * setting. It is registered in onResume and unregistered in onPause, and a null value is
     * ignored.
     */
    private BroadcastReceiver _settingChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Boolean value = AppSettingsCommon
                    .getBooleanBroadcastValueForSetting(AppSettingsCommon.SettingType.AUTOPLAY_VIDEO,
                    intent);
            if (value != null) setAutoPlay(value);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video);
        ButterKnife.bind(this);
        setSupportActionBar(_toolbar);

        // ButterKnife.bind has already run, so the bound views are ready. A missing nested bundle
        // throws, while other missing arguments finish with a toast.
        Bundle args = getIntent().getBundleExtra(ARG_ITEMS);

        if (args == null) {
            throw new IllegalArgumentException("missing args");
        }

        RssFeed feature;

        _isMediaMode = args.getBoolean(ARG_MEDIA_MODE);
        if (_isMediaMode) {
            // Single media file
            args.setClassLoader(RssFeed.class.getClassLoader());
            feature = args.getParcelable(ARG_FEATURE);
            FeedItem item = args.getParcelable(ARG_ITEMS);
            if (feature == null || item == null) {
                finishWithError();
                return;
            }
            // A media type of 1 is played as YOUTUBE; any other value plays through MediaPlayer.
            _fileType = feature.getMediaType() == 1
                    ? VideoRssFeed.FileType.YOUTUBE
                    : VideoRssFeed.FileType.NORMAL;
            _items = Collections.singletonList(item);
            _selectedIndex = 0;
        } else {
            // For Video feed
            args.setClassLoader(VideoRssFeed.class.getClassLoader());
            feature = args.getParcelable(ARG_FEATURE);
            if (feature == null) {
                finishWithError();
                return;
            }
            // List mode casts the feature to VideoRssFeed, which is what createIntent stores.
            _fileType = ((VideoRssFeed) feature).getFileType();
            // The loader is switched again so the FeedItem list can be read.
            args.setClassLoader(FeedItem.class.getClassLoader());
            _items = args.getParcelableArrayList(ARG_ITEMS);
            _selectedIndex = args.getInt(ARG_SELECTED_INDEX, 0);
            if (_items == null || _items.size() == 0) {
                finishWithError();
                return;
            }
            // An index past the end is clamped to the last item; for example, 5 with 3 items
            // becomes 2. A negative index is left here for selectItem to map to 0.
            if (_selectedIndex >= _items.size()) _selectedIndex = _items.size() - 1;
        }

        _favoriteManager = FavoriteManager.getInstance(this, feature.getId());
        _sharedPreferences = getSharedPreferences("settings", MODE_PRIVATE);
        _autoPlay = _sharedPreferences.getBoolean(PREF_AUTO_PLAY, false);
        _appConfig = ((WallabyCommonApplication) getApplication()).getAppConfig();

        // Saved state overrides the intent's index and restores the play flag and position.
        // Setting _wasRestarted makes selectItem keep these values for the first item.
        if (savedInstanceState != null) {
            _selectedIndex = savedInstanceState.getInt(ARG_SELECTED_INDEX);
            _wasPlaying = savedInstanceState.getBoolean(ARG_WAS_PLAYING);
            _lastPosition = savedInstanceState.getInt(ARG_LAST_POSITION);
            _wasRestarted = true;
        } else {
            _wasRestarted = false;
        }

        // initializeVolley must run first, because configureActionBar passes _imageLoader to the
        // toolbar setup.
        initializeVolley();
        configureActionBar();

        FeatureColors colors = feature.getColors();

        // The fallbacks passed here are black for text and white for the background.
        final int foreground = FeatureColors.getColorOrDefault(colors.getForeground(), Color.BLACK);
        int background = FeatureColors.getColorOrDefault(colors.getBackground(), Color.WHITE);

        _mainView.setBackgroundColor(background);
        // MULTIPLY tints the overlay drawables toward the background color.
        _topOverlay.getDrawable().setColorFilter(background, PorterDuff.Mode.MULTIPLY);
        _bottomOverlay.getDrawable().setColorFilter(background, PorterDuff.Mode.MULTIPLY);

        // Title and subtitle are removed from the layout (GONE) when not shown. Date and author
        // use INVISIBLE so their row keeps its alignment, unless both are hidden.
        XmlTagSettings titleTag = feature.getTitleTag();
        if (titleTag != null && titleTag.isInContent) {
            _title.setTextColor(foreground);
        } else {
            _title.setVisibility(View.GONE);
        }

        XmlTagSettings subtitleTag = feature.getSubtitleTag();
        if (subtitleTag != null && subtitleTag.isInContent) {
            _subtitle.setTextColor(foreground);
        } else {
            _subtitle.setVisibility(View.GONE);
        }

        XmlTagSettings dateTag = feature.getDateTag();
        if (dateTag != null && dateTag.isInContent) {
            // The formatter exists only when the date is shown, which is why selectItem checks
            // _dateFormat for null.
            _dateFormat = new SimpleDateFormat(dateTag.outputFormat, Locale.getDefault());
            _date.setTextColor(foreground);
        } else {
            _date.setVisibility(View.INVISIBLE);
        }

        XmlTagSettings authorTag = feature.getAuthorTag();
        if (authorTag != null && authorTag.isInContent) {
            _author.setTextColor(foreground);
        } else {
            // If neither date nor author is shown, collapse both
            if (_date.getVisibility() == View.INVISIBLE) {
                _date.setVisibility(View.GONE);
                _author.setVisibility(View.GONE);
            } else {
                _author.setVisibility(View.INVISIBLE);
            }
        }

        _time.setTextColor(foreground);
        _timeRemaining.setTextColor(foreground);

        // Media mode has one item, so the auto-play button is hidden. Otherwise setAutoPlay sets
        // the button label and also writes the preference back.
        if (_isMediaMode) {
            _autoPlayButton.setVisibility(View.INVISIBLE);
        } else {
            _autoPlayButton.setTextColor(foreground);
            setAutoPlay(_autoPlay);
        }

        _playButton.setColors(colors);
        _previousButton.setColors(colors);
        _nextButton.setColors(colors);

        // Favorites are offered only in list mode and only when the feature enables them.
        if (!_isMediaMode && feature.hasFavorite()) {
            _favoriteButton.setColors(colors);
        } else {
            _favoriteButton.setVisibility(View.INVISIBLE);
        }

        if (feature.hasShare()) {
            _shareButton.setColors(colors);
        } else {
            _shareButton.setVisibility(View.INVISIBLE);
        }


        _seekBar.setOnSeekBarChangeListener(this);
        // The bar runs from 0 to 1000, in thousandths of the duration; 30 s into a 120 s video
        // gives 250.
        _seekBar.setMax(1000);
        _seekBar.getThumb().setColorFilter(foreground, PorterDuff.Mode.MULTIPLY);
        _seekBar.getProgressDrawable().setColorFilter(foreground, PorterDuff.Mode.MULTIPLY);

        // updateVideoSize needs the main view's size, so a resize message is posted whenever that
        // size changes. Comparing with the last seen size avoids posting one message per layout
        // pass.
        if (_fileType == VideoRssFeed.FileType.NORMAL) {
            _mainView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        private int _height = 0;
                        private int _width = 0;

                        @Override
                        public void onGlobalLayout() {
                            int height = _mainView.getHeight();
                            int width = _mainView.getWidth();
                            if (height != _height || width != _width) {
                                _height = height;
                                _width = width;
                                _handler.sendEmptyMessage(MESSAGE_UPDATE_VIDEO_SIZE);
                            }
                        }
                    }
            );

            // The first surfaceCreated callback builds the MediaPlayer.
            _surfaceView.getHolder().addCallback(VideoActivity.this);

            // we will initialize the media player in surfaceCreated
        } else {
            // The listener receives onReady and onStateChanged, which drive YouTube playback.
            _ytPlayer.setListener(this);
        }

        // hasAudioFocus actually requests focus. If the request fails, the activity closes without
        // loading anything.
        if (hasAudioFocus()) {
            selectItem(_selectedIndex);
        } else {
            finish();
        }
    }

    @Override
    protected void onRestart() {
        // After a stop, if the surface is created again, onPrepared uses this flag to resume from
        // the _lastPosition saved by pauseVideo in onPause, and to start only if _wasPlaying is
        // still set.
        Log.d(TAG, "onRestart");
        super.onRestart();
        _wasRestarted = true;
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        // Controls are shown on every return to the foreground, and the auto-play receiver is
        // registered for the time the activity is visible.
        super.onResume();
        showControls();
        AppSettingsCommon.registerSettingChangeReceiverForSetting(this,
                AppSettingsCommon.SettingType.AUTOPLAY_VIDEO, _settingChangedReceiver);
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        // pauseVideo stores the position but leaves _wasPlaying alone, so returning to the
        // activity can resume playback. Audio focus is given up here and requested again by the
        // next hasAudioFocus call.
        super.onPause();

        pauseVideo();

        AudioManager audioManager =
                (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.abandonAudioFocus(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(_settingChangedReceiver);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
        // Restored in onCreate, where it overrides the intent's index.
        outState.putInt(ARG_SELECTED_INDEX, _selectedIndex);
        outState.putBoolean(ARG_WAS_PLAYING, _wasPlaying);
        outState.putInt(ARG_LAST_POSITION, _lastPosition);
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Pending messages are cleared so the handler does no more work for a destroyed activity.
        // The YTPlayerView is stopped only if a video is loaded.
        super.onDestroy();
        _handler.removeMessages(MESSAGE_SHOW_PROGRESS);
        _handler.removeMessages(MESSAGE_HIDE);
        _handler.removeMessages(MESSAGE_UPDATE_VIDEO_SIZE);
        if (_playerState != YTPlayerView.PlayerState.UNKNOWN) _ytPlayer.stopVideo();
        if (_mediaPlayer != null) _mediaPlayer.release();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        enableFullScreen(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        showControls();
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // For NORMAL files, all keys are swallowed until surfaceCreated has created the player.
        if (_mediaPlayer == null && _fileType == VideoRssFeed.FileType.NORMAL) {
            // consume key events until the media player exists
            return true;
        }

        int keyCode = event.getKeyCode();
        boolean uniqueDown = event.getRepeatCount() == 0
                && event.getAction() == KeyEvent.ACTION_DOWN;
        if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK
                || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                || keyCode == KeyEvent.KEYCODE_SPACE) {
            if (uniqueDown) {
                doPauseResume();
                showControls(AUTOHIDE_TIMEOUT);
                if (_playButton != null) _playButton.requestFocus();
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
            if (uniqueDown) {
                if (_fileType == VideoRssFeed.FileType.NORMAL) {
                    // Starts only a prepared, paused player. The hasAudioFocus call also
                    // re-acquires focus that onPause gave up.
                    if (_mediaPlayerPrepared
                            && !_mediaPlayer.isPlaying()
                            && hasAudioFocus()) {
                        _wasPlaying = true;
                        _mediaPlayer.start();
                        updatePausePlay();
                        showControls(AUTOHIDE_TIMEOUT);
                    }
                } else {
                    YTPlayerView.PlayerState playerState = _playerState;
                    // The YouTube player is started only when a video is loaded and not already
                    // playing or buffering.
                    if (playerState != YTPlayerView.PlayerState.UNKNOWN
                            && playerState != YTPlayerView.PlayerState.BUFFERING
                            && playerState != YTPlayerView.PlayerState.PLAYING
                            && hasAudioFocus()) {
                        _wasPlaying = true;
                        _ytPlayer.playVideo();
                        showControls(AUTOHIDE_TIMEOUT);
                    }
                }
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE
                || keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
            // Pause and stop both pause. Clearing _wasPlaying stops a later focus gain from
            // resuming.
            if (uniqueDown) {
                _wasPlaying = false;
                pauseVideo();
                updatePausePlay();
                showControls();
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
            // don't hide controls on volume events, leave them in whatever state they are already
            // in
            return super.dispatchKeyEvent(event);
        } else {
            // Any other key shows the controls with the normal timeout and is then dispatched as
            // usual.
            showControls(AUTOHIDE_TIMEOUT);
            return super.dispatchKeyEvent(event);
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                Log.d(TAG, "onAudioFocusChange: gain " +
                        (_wasPlaying ? "(was playing)" : "(not playing)"));
                if (_wasPlaying) {
                    if (_playerState == YTPlayerView.PlayerState.PAUSED) _ytPlayer.playVideo();
                    if (_mediaPlayer != null && _mediaPlayerPrepared && !_mediaPlayer.isPlaying()) _mediaPlayer.start();
                    updatePausePlay();
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                _wasPlaying = false;
                // fall through
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                Log.d(TAG, "onAudioFocusChange: " + (focusChange == AudioManager.AUDIOFOCUS_LOSS ? "loss" :
                        focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ? "loss transient" :
                                "loss can duck"));
                pauseVideo();
                updatePausePlay();
                break;
            default:
                Log.d(TAG, "onAudioFocusChange: " + focusChange);
                break;
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d(TAG, "surfaceChanged");
        // nothing to do here
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, "surfaceCreated");

        _surfaceCreated = true;
        initializeMediaPlayer();
        if (isFinishing()) {
            return;
        }
        _mediaPlayer.setDisplay(holder);
        _mediaPlayer.setScreenOnWhilePlaying(true);
        _mediaPlayer.prepareAsync();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(TAG, "surfaceDestroyed");
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        Log.d(TAG, "onPrepared");

        _mediaPlayerPrepared = true;
        updateVideoSize();
        if (_wasRestarted) {
            if (_wasPlaying && hasAudioFocus()) mediaPlayer.start();
            if (_lastPosition > 0) mediaPlayer.seekTo(_lastPosition);
        } else {
            mediaPlayer.start();
        }
        _wasRestarted = false;
        _lastPosition = 0;
        showControls();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        Log.d(TAG, "onCompletion");

        if (_autoPlay && _selectedIndex < _items.size() - 1) {
            selectItem(_selectedIndex + 1);
        } else {
            _wasPlaying = false;
            _lastPosition = 0;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (_mediaPlayer != null && _mediaPlayerPrepared && fromUser) {
            long duration = _mediaPlayer.getDuration();
            long newposition = (duration * progress) / 1000L;
            _mediaPlayer.seekTo((int) newposition);
            updateTimes((int) newposition, (int) duration);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        showControls(AUTOHIDE_TIMEOUT_FOREVER);
        _isDragging = true;
        _handler.removeMessages(MESSAGE_SHOW_PROGRESS);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (_fileType == VideoRssFeed.FileType.YOUTUBE_JSON
                || _fileType == VideoRssFeed.FileType.YOUTUBE) {
            final int progress = seekBar.getProgress();
            _ytPlayer.getDuration(new YTPlayerView.IntegerCallback() {
                @Override
                public void onInteger(@NonNull Integer duration) {
                    _handler.removeMessages(MESSAGE_SHOW_PROGRESS);
                    _isDragging = false;
                    long newposition = (duration * (long) progress) / 1000L;
                    _ytPlayer.seekTo((int) newposition, true);
                    updateTimes((int) newposition, duration);
                    showControls(AUTOHIDE_TIMEOUT);
                    _handler.sendEmptyMessage(MESSAGE_SHOW_PROGRESS);
                }
            });
        } else {
            _isDragging = false;
            setProgress();
            updatePausePlay();
            showControls(AUTOHIDE_TIMEOUT);
            _handler.sendEmptyMessage(MESSAGE_SHOW_PROGRESS);
        }
    }

    @Override
    public void onReady(@NonNull YTPlayerView youTubePlayer) {
        Log.d(TAG, "onReady");

        if (!_wasRestarted || _wasPlaying) {
            if (hasAudioFocus()) {
                _handler.postDelayed(() -> {
                    // simulate a tap on the player to start playback
                    long now = SystemClock.uptimeMillis();
                    long later = SystemClock.uptimeMillis() + 100;
                    MotionEvent downEvent = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
                            1.0f, 1.0f, 0);
                    MotionEvent upEvent = MotionEvent.obtain(now, later, MotionEvent.ACTION_UP,
                            1.0f, 1.0f, 0);
                    _ytPlayer.dispatchTouchEvent(downEvent);
                    _ytPlayer.dispatchTouchEvent(upEvent);
                    downEvent.recycle();
                    upEvent.recycle();
                    showControls();
                }, 10);
                if (_lastPosition > 0) {
                    final int position = _lastPosition;
                    _handler.postDelayed(() -> {
                        _ytPlayer.seekTo(position, true);
                        showControls();
                    }, 510);
                }
            }
        }
        _wasRestarted = false;
        _lastPosition = 0;
    }

    @Override
    public void onStateChanged(@NonNull YTPlayerView youTubePlayer, @NonNull YTPlayerView.PlayerState state) {
        Log.d(TAG, "onStateChanged: " + state.name());
        _playerState = state;
        if (state == YTPlayerView.PlayerState.ENDED) {
            if (_autoPlay && _selectedIndex < _items.size() - 1) {
                selectItem(_selectedIndex + 1);
            } else {
                _wasPlaying = false;
            }
        } else {
            _playButton.setSelected(state == YTPlayerView.PlayerState.PLAYING ||
                    state == YTPlayerView.PlayerState.BUFFERING);
            _handler.sendEmptyMessage(MESSAGE_SHOW_PROGRESS);
        }
    }

    @Override
    public void onQualityChanged(@NonNull YTPlayerView youTubePlayer, @NonNull YTPlayerView.PlaybackQuality quality) {
        Log.d(TAG, "onQualityChanged: " + quality.name());
    }

    @Override
    public void onError(@NonNull YTPlayerView youTubePlayer, @NonNull YTPlayerView.PlayerError error) {
        Log.e(TAG, "onError: " + error.name());
    }

    @Override
    public void onTouch(@NonNull YTPlayerView youTubePlayer) {
        showControls();
    }

    @Override
    public void shareItem(Shareable item) {
        if (_shareUtil == null) {
            _shareUtil = new ShareUtil(this);
        }
        _shareUtil.shareItem(item);
    }

    @Override
    public String getStoreUrl() {
        // Returns null when the application has no AppConfig.
        return (_appConfig != null) ? _appConfig.getSettings().storeUrl : null;
    }

    @OnClick
    public void onPlayClick() {
        doPauseResume();
        showControls(AUTOHIDE_TIMEOUT);
    }

    @OnClick
    public void onPreviousClick() {
        // The previous button is disabled at index 0; a -1 would wrap to 0 in selectItem anyway,
        // and an index past the end likewise becomes 0.
        selectItem(_selectedIndex - 1);
    }

    @OnClick
    public void onNextClick() {
        selectItem(_selectedIndex + 1);
    }

    @OnClick
    public void onAutoPlayClick() {
        // Toggles and saves the setting, then broadcasts it to other screens. If the broadcast
        // reaches this activity's own receiver, it just sets the same value again.
        setAutoPlay(!_autoPlay);
        AppSettingsCommon.broadcastSettingChange(this, AppSettingsCommon.SettingType.AUTOPLAY_VIDEO, _autoPlay);
    }

    @OnClick
    public void onFavoriteClick(View view) {
        if (_item == null) return;

        if (view.isSelected()) {
            _favoriteManager.removeFavorite(_item);
            view.setSelected(false);
        } else {
            _favoriteManager.addFavorite(_item);
            view.setSelected(true);
        }
    }

    @OnClick
    public void onShareClick() {
        if (_item == null) return;

        shareItem(_item);
    }

    private void pauseVideo() {
        // Saves the position without touching _wasPlaying. For YouTube the position arrives
        // asynchronously and the pause is issued in that callback, so the stored value is taken
        // before pausing. Only one branch can match, because _playerState stays UNKNOWN for NORMAL
        // files and _mediaPlayer stays null for YouTube ones.
        if (_playerState == YTPlayerView.PlayerState.PLAYING || _playerState == YTPlayerView.PlayerState.BUFFERING) {
            _ytPlayer.getCurrentPosition(new YTPlayerView.IntegerCallback() {
                @Override
                public void onInteger(@NonNull Integer currentPosition) {
                    _lastPosition = currentPosition;
                    _ytPlayer.pauseVideo();
                }
            });
        }
        if (_mediaPlayer != null && _mediaPlayerPrepared && _mediaPlayer.isPlaying()) {
            _lastPosition = _mediaPlayer.getCurrentPosition();
            _mediaPlayer.pause();
        }
    }

    private void doPauseResume() {
        // Toggles based on the player's actual state and records the result in _wasPlaying.
        // Nothing happens before the player is prepared (NORMAL) or loaded (YouTube UNKNOWN
        // state).
        if (_fileType == VideoRssFeed.FileType.NORMAL) {
            if (_mediaPlayer == null || !_mediaPlayerPrepared) return;

            if (_mediaPlayer.isPlaying()) {
                _wasPlaying = false;
                _lastPosition = _mediaPlayer.getCurrentPosition();
                _mediaPlayer.pause();
            } else {
                _wasPlaying = true;
                _mediaPlayer.start();
            }
        } else {
            YTPlayerView.PlayerState playerState = _playerState;
            if (playerState == YTPlayerView.PlayerState.UNKNOWN) return;
            if (playerState != YTPlayerView.PlayerState.PLAYING
                    && playerState != YTPlayerView.PlayerState.BUFFERING) {
                _wasPlaying = true;
                _ytPlayer.playVideo();
            } else {
                _wasPlaying = false;
                _ytPlayer.getCurrentPosition(new YTPlayerView.IntegerCallback() {
                    @Override
                    public void onInteger(@NonNull Integer currentPosition) {
                        _lastPosition = currentPosition;
                        _ytPlayer.pauseVideo();
                    }
                });
            }
        }
        updatePausePlay();
    }

    private void showControls() {
        showControls(AUTOHIDE_TIMEOUT);
    }

    private void showControls(int timeout) {
        // Only the first call while hidden refreshes the progress and moves focus to play. Every
        // call restarts the hide timer by replacing the pending MESSAGE_HIDE. A timeout of 0
        // schedules no new hide and leaves any pending one in place.
        if (!_isShowing) {
            setProgress();
            if (_playButton != null) {
                _playButton.requestFocus();
            }
            ViewCollections.set(_controlViews, SHOWN, true);
        }
        updatePausePlay();

        _handler.sendEmptyMessage(MESSAGE_SHOW_PROGRESS);
                if (timeout != 0) {
            Message msg = _handler.obtainMessage(MESSAGE_HIDE);
            _handler.removeMessages(MESSAGE_HIDE);
            _handler.sendMessageDelayed(msg, timeout);
        }
        _isShowing = true;
    }

    private void hideControls() {
        // Stops the progress refresh loop while the controls are hidden.
        ViewCollections.set(_controlViews, SHOWN, false);
        _handler.removeMessages(MESSAGE_SHOW_PROGRESS);

        _isShowing = false;
    }

    private void enableFullScreen(boolean enable) {
        ActionBar actionBar = getSupportActionBar();
        //noinspection ConstantConditions
        if (actionBar != null) {
            if (enable) {
                actionBar.hide();
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                actionBar.show();
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
    }

    private int setProgress() {
        // Returns the NORMAL position in ms, which MessageHandler uses to align its next refresh;
        // 45000 of 180000 ms sets the bar to 250. For YouTube the values arrive later in a
        // callback, so this returns 0 and the refresh delay is a full 1000 ms.
        if (_isDragging) return 0;

        int position = 0;
        int duration;

        if (_fileType == VideoRssFeed.FileType.NORMAL) {
            if (_mediaPlayer == null || !_mediaPlayerPrepared) return 0;

            position = _mediaPlayer.getCurrentPosition();
            duration = _mediaPlayer.getDuration();

            if (_seekBar != null && duration > 0) {
                long pos = 1000L * position / duration;
                _seekBar.setProgress((int) pos);
            }
            updateTimes(position, duration);
        } else {
            _ytPlayer.getDurationAndPosition(new YTPlayerView.IntArrayCallback() {
                @Override
                // size 2, [0] = duration; [1] = position
                public void onIntArray(@Nullable Integer[] durationAndPosition) {
                    if (durationAndPosition == null) return;

                    int position = durationAndPosition[1];
                    int duration = durationAndPosition[0];
                    if (_seekBar != null && duration > 0) {
                        _seekBar.setProgress((int) (1000L * position / duration));
                    }
                    updateTimes(position, duration);
                }
            });
        }
        return position;
    }

    private void setAutoPlay(boolean autoPlay) {
        // Writes the preference on every call, including the call from onCreate.
        _autoPlay = autoPlay;
        if (_autoPlayButton != null) {
            _autoPlayButton.setText(autoPlay ? R.string.video_auto_play_on : R.string.video_auto_play_off);
        }
        if (_sharedPreferences != null) {
            _sharedPreferences.edit().putBoolean(PREF_AUTO_PLAY, autoPlay).apply();
        }
    }

    private void updatePausePlay() {
        // A selected play button means playing; for YouTube, buffering also counts as playing.
        if (_playButton == null) return;

        if (_fileType == VideoRssFeed.FileType.NORMAL) {
            if (_mediaPlayer == null || !_mediaPlayerPrepared) return;
            _playButton.setSelected(_mediaPlayer.isPlaying());
        } else {
            YTPlayerView.PlayerState playerState = _playerState;
            _playButton.setSelected(playerState == YTPlayerView.PlayerState.PLAYING ||
                    _playerState == YTPlayerView.PlayerState.BUFFERING);
        }
    }

    private void selectItem(int index) {
        // Any out-of-range index, for example -1 or size, becomes 0.
        int size = _items.size();
        if (size == 0) return;
        if (index >= size || index < 0) index = 0;

        // The first item of a recreated activity keeps its restored play flag and position.
        boolean restoring = _wasRestarted && _item == null;
        // `restoring` is computed before _item is set, because _item being null is what marks the
        // first selection.
        _selectedIndex = index;
        _item = _items.get(index);

        _title.setText(_item.getTitle());
        _subtitle.setText(_item.getSubtitle());
        if (_dateFormat != null) _date.setText(_item.getDateString(_dateFormat));
        _author.setText(_item.getAuthor());

        _favoriteButton.setSelected(_favoriteManager.isFavorite(_item));

        _previousButton.setEnabled(index > 0);
        _nextButton.setEnabled(index < size - 1);

        // Any other newly selected item is treated as playing from position 0; onPrepared and
        // onReady use these to decide whether to start and where to seek.
        if (!restoring) {
            _wasPlaying = true;
            _lastPosition = 0;
        }

        if (_fileType == VideoRssFeed.FileType.YOUTUBE_JSON
                || _fileType == VideoRssFeed.FileType.YOUTUBE) {
            // Stops the current video before loading another one, then resets the state so
            // play/pause are ignored until the new video reports a state.
            if (_playerState == YTPlayerView.PlayerState.PLAYING
                    || _playerState == YTPlayerView.PlayerState.BUFFERING) {
                _ytPlayer.stopVideo();
            }
            _playerState = YTPlayerView.PlayerState.UNKNOWN;
            // A link starting with "http", including "https", is loaded as a URL; anything else is
            // loaded as a video id.
            if (!_item.getMediaLink().startsWith("http")) {
                // not a URL, treat the link as a video id
                Log.d(TAG, "loadVideoWithId(" + _item.getMediaLink() + ")");
                _ytPlayer.loadVideoWithId(_item.getMediaLink(), YT_PLAYER_VARS);
            } else {
                Log.d(TAG, "loadVideoWithUrl(" + _item.getMediaLink() + ")");
                _ytPlayer.loadVideoWithUrl(_item.getMediaLink(), YT_PLAYER_VARS);
            }
        } else if (_surfaceCreated) {
            surfaceCreated(_surfaceView.getHolder());
        }
        // for non-youtube video, if we haven't done this yet we will
        // just get surface callback later which will start the video
    }

    private void updateTimes(int position, int duration) {
        // Remaining time is clamped at 0 if the position is past the duration.
        _time.setText(Formats.formatTime(position));
        _timeRemaining.setText(Formats.formatTime(Math.max(duration - position, 0)));
    }

    private void updateVideoSize() {
        // Letterboxes the surface inside the main view. A 1920x1080 video (ratio 1.78) in a
        // 1080x1920 view (ratio 0.56) is wider, so it gets 1080 x 607. A video height of 0 gives
        // ratio 0, so the else branch sets the width to 0 until the size is known.
        if (_mediaPlayer == null) return;

        SurfaceView surfaceView = _surfaceView;
        int videoWidth = _mediaPlayer.getVideoWidth();
        int videoHeight = _mediaPlayer.getVideoHeight();

        float videoAspectRatio = videoHeight == 0 ? 0.0f : (float) videoWidth / videoHeight;

        int surfaceWidth = _mainView.getWidth();
        int surfaceHeight = _mainView.getHeight();

        float viewAspectRatio = (float) surfaceWidth / surfaceHeight;

        ViewGroup.LayoutParams params = surfaceView.getLayoutParams();

        // fit the surface to the video's aspect ratio
        if (videoAspectRatio > viewAspectRatio) {
            // limited by narrow width; restrict height
            params.width = surfaceWidth;
            params.height = (int) (surfaceWidth / videoAspectRatio);
        } else {
            // limited by short height; restrict width
            params.width = (int) (surfaceHeight * videoAspectRatio);
            params.height = surfaceHeight;
        }
        surfaceView.setLayoutParams(params);
    }

    /**
     * Requests focus on every call, and returns true for any result other than
     * AUDIOFOCUS_REQUEST_FAILED.
     */
    private boolean hasAudioFocus() {
        AudioManager audioManager =
                (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int result = audioManager.requestAudioFocus(this,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
            Log.d(TAG, "Check Audio Focus: failed");
            return false;
        } else {
            Log.d(TAG, "Check Audio Focus: granted");
            return true;
        }
    }

    /**
     * Needs _item to be set by selectItem. An existing player is reset and reused, and the
     * prepared flag is cleared until the next onPrepared. Any setup exception finishes the
     * activity with a toast, which surfaceCreated detects through isFinishing.
     */
    private void initializeMediaPlayer() {
        Log.d(TAG, "initializeMediaPlayer with item " + _selectedIndex + " at " + _item.getMediaLink());

        if (_mediaPlayer == null) {
            _mediaPlayer = new MediaPlayer();
        } else {
            _mediaPlayer.reset();
        }
        _mediaPlayerPrepared = false;

        try {
            _mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            _mediaPlayer.setDataSource(_item.getMediaLink());
            _mediaPlayer.setOnPreparedListener(this);
            _mediaPlayer.setOnCompletionListener(this);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "IllegalArgumentException initializing media player: " + e.getMessage(), e);
            finishWithError();
        } catch (SecurityException e) {
            Log.e(TAG, "SecurityException initializing media player: " + e.getMessage(), e);
            finishWithError();
        } catch (IllegalStateException e) {
            Log.e(TAG, "IllegalStateException initializing media player: " + e.getMessage(), e);
            finishWithError();
        } catch (IOException e) {
            Log.e(TAG, "IOException initializing media player: " + e.getMessage(), e);
            finishWithError();
        }
    }

    private void configureActionBar() {
        // The toolbar is configured from AppConfig settings when available, otherwise from
        // preferences. Full screen then follows the current orientation.
        if (_appConfig != null) {
            ActionBarConfigurator.configureToolbar(this, _toolbar, _imageLoader, _appConfig.getSettings());
        } else {
            ActionBarConfigurator.configureToolbar(this, _toolbar, _imageLoader, _sharedPreferences);
        }
        enableFullScreen(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    private void initializeVolley() {
        // The request queue and image loader are created once; the loader uses the shared image
        // cache.
        if (_requestQueue == null) {
            _requestQueue = QuavaRenVolley.newOkHttpRequestQueue(this);
        }
        if (_imageLoader == null) {
            _imageLoader = new CacheImageLoader(_requestQueue, QuavaRenVolley.getSharedImageCache());
        }
    }

    /**
     * Static, with a weak reference, so pending messages don't keep a finished activity in memory.
     * For NORMAL files, every message is dropped until the player exists.
     */
    private static class MessageHandler extends Handler {
        private final WeakReference<VideoActivity> _activity;

        public MessageHandler(VideoActivity activity) {
            super(Looper.getMainLooper());
            _activity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            VideoActivity activity = _activity.get();
            if (activity == null) return;
            if (activity._fileType == VideoRssFeed.FileType.NORMAL) {
                if (activity._mediaPlayer == null) return;
            }

            switch (msg.what) {
                case MESSAGE_HIDE:
                    activity.hideControls();
                    break;
                case MESSAGE_SHOW_PROGRESS:
                    // Removing duplicates first means only one refresh is ever pending. It is
                    // rescheduled only while the controls are showing, the bar is not being
                    // dragged and a player is playing or buffering.
                    removeMessages(MESSAGE_SHOW_PROGRESS);
                    int pos = activity.setProgress();
                    int delay = SHOW_PROGRESS_INTERVAL - (pos % SHOW_PROGRESS_INTERVAL);
                    Log.d(TAG, "show progress update in ms: " + delay);
                    if (!activity._isDragging && activity._isShowing &&
                            ((activity._mediaPlayer != null && activity._mediaPlayer.isPlaying())
                                    || (activity._playerState == YTPlayerView.PlayerState.PLAYING)
                                    || (activity._playerState == YTPlayerView.PlayerState.BUFFERING))
                            ) {
                        msg = obtainMessage(MESSAGE_SHOW_PROGRESS);
                        sendMessageDelayed(msg, delay);
                    }
                    break;
                case MESSAGE_UPDATE_VIDEO_SIZE:
                    activity.updateVideoSize();
                    break;
            }
        }
    }

    /**
     * Callers return right after this, or check isFinishing, so nothing else runs once it is
     * called.
     */
    private void finishWithError() {
        Toast.makeText(this, R.string.video_error_initializing, Toast.LENGTH_LONG).show();
        finish();
    }
}
