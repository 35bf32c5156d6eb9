/*
 * Shows and controls playback of one item from a list of audio feed items, with title, artwork,
 * elapsed and remaining time, seek controls, speed, autoplay, favorite, share and download
 * buttons. Playback goes through an AudioManager subclass made in onAttach, whose connect,
 * media-change and playback-state callbacks switch the play button and a once-a-second time
 * updater. The item list and selected index live in a ViewModel, while the feature and full-screen
 * flag come from saved state or the fragment arguments. Download progress arrives from a bound
 * DownloadService, and favorite and autoplay changes arrive as local broadcasts; all are
 * registered in onStart and removed in onStop. selectItem drives each selection: it refreshes the
 * views, sends a now-playing broadcast and, when asked to autoplay, checks a play limit and may
 * run a pre-roll ad before starting the podcast.
 */
package com.quavaren.wallaby;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArraySet;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Optional;
import butterknife.Unbinder;

import com.android.volley.toolbox.NetworkImageView;
import com.google.android.material.slider.Slider;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.view.ColorableImageButton;
import com.quavaren.view.ProgressRingController;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.data.InstreamaticSettings;
import com.quavaren.wallaby.data.PlayLimitPrompt;
import com.quavaren.wallaby.feature.AppSettingsCommon;
import com.quavaren.wallaby.feature.AudioRssFeed;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.XmlTagSettings;
import com.quavaren.wallaby.util.AudioManager;
import com.quavaren.wallaby.util.InstreamaticUtil;
import com.quavaren.wallaby.util.NowPlayingBroadcast;
import com.talvetix.util.Formats;
import com.talvetix.view.AlertDialogFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;

/**
 * The seek bar and slider listeners handle user seeking, the download listener feeds the progress
 * ring, the ring's click listener asks to cancel, and the ad listener starts the podcast once a
 * pre-roll ad ends.
 */
public class AudioFeedPlayerFragment extends Fragment implements SeekBar.OnSeekBarChangeListener, Slider.OnChangeListener, DownloadService.DownloadServiceListener, ProgressRingController.OnClickListener, InstreamaticUtil.InstreamaticListener {
    private static final String TAG = AudioFeedPlayerFragment.class.getSimpleName();

    /**
     * Set in onCreate and read by almost every method, including onCreateView, which uses it
     * without a null check.
     */
    private AudioRssFeed _feature;
    /**
     * Changed only by selectItem; it is null until the first selection, which is why the play and
     * media-status paths check it.
     */
    private FeedItem _item;
    private FavoriteManager _favoriteManager;
    private DownloadManager _downloadManager;
    @Nullable
    private DownloadManager.Download _download;
    @Nullable
    private DownloadService _downloadService;
    @Nullable
    private ProgressRingController _downloadProgressController;
    private SharedPreferences _sharedPreferences;
    private EventTrackerInterface _eventTracker;
    private ShareProvider _shareProvider;
    private VolleyProvider _volleyProvider;
    @Nullable
    private AudioFeedScrollerFragment _scrollerFragment;
    private Unbinder unbinder;
    private boolean _autoplay;
    /**
     * Read only in checkMediaStatus, where each branch that acts on it clears it first so the
     * start happens at most once; selectItem also clears it.
     */
    private boolean _autostart = false;
    private boolean _isFullScreen;
    /**
     * True once the audio manager has been told to play this item or has reported it playing,
     * buffering or paused. It decides whether a play press starts the item or resumes it, and
     * whether user seeks are passed on.
     */
    private boolean _isMediaInitialized = false;
    /**
     * Loaded from preferences with a default of 1; togglePlaybackSpeed switches it between 1 and
     * 2.
     */
    private float _playbackSpeed;
    private long _restartPosition = 0;
    /**
     * Last position read by updateTime, in milliseconds; it is reset to 0 on each selection and
     * copied into _restartPosition when playback is started from scratch.
     */
    private long _lastPosition = 0;
    @NonNull
    private Set<String> _activeDownloads = Collections.emptySet();
    private AudioManager audioManager;
    /**
     * Wall-clock milliseconds of the last ad start; 0 means no ad has been played by this fragment
     * instance, which the limit of -1 relies on.
     */
    private long instreamaticLastPlayed;
    private InstreamaticUtil instreamaticUtil;
    private InstreamaticSettings instreamaticSettings;
    private RegistrationClient registrationClient;
    /**
     * Set from the prompt's isPlayAllowed while a play-limit dialog is shown, so the selectItem
     * call made from that dialog does not count a second play; cleared once a play actually
     * starts.
     */
    private boolean checkedPlayLimit;
    /**
     * Created only in full-screen mode when the date tag is shown; selectItem fills the date only
     * while it is non-null.
     */
    private SimpleDateFormat _dateFormat;

    /**
     * The full-screen and the regular layout are both bound to these fields, and many of them are
     * null-checked before use.
     */
    @BindView(R.id.audioFeedPlayerAutoplayButton)
    Button _autoplayButton;
    @BindView(R.id.audioFeedPlayerAutoplayButtonV5)
    ColorableImageButton _autoplayButtonV5;
    @BindView(R.id.audioFeedPlayerImage)
    NetworkImageView _image;
    @BindView(R.id.audioFeedPlayerOverlay)
    ImageView _overlay;
    @BindView(R.id.audioFeedPlayerDownloadButton)
    Button _downloadButton;
    @BindView(R.id.audioFeedPlayerDownloadButtonV5)
    ColorableImageButton _downloadButtonV5;
    @BindView(R.id.audioFeedPlayerDownloadProgressContainer)
    View _downloadProgressContainer;
    @BindView(R.id.audioFeedPlayerSeekBar)
    SeekBar _seekBar;
    @BindView(R.id.audioFeedPlayerSlider)
    Slider _sliderV5;
    @BindView(R.id.audioFeedPlayerSpeedButton)
    TextView _speedButton;
    @BindView(R.id.audioFeedPlayerTime)
    TextView _time;
    @BindView(R.id.audioFeedPlayerRemainingTime)
    TextView _remainingTime;
    @BindView(R.id.audioFeedPlayerPlayButton)
    ColorableImageButton _playButton;
    @BindView(R.id.audioFeedPlayerFavoriteButton)
    ColorableImageButton _favoriteButton;
    @BindView(R.id.audioFeedPlayerShareButton)
    ColorableImageButton _shareButton;
    @BindView(R.id.audioFeedPlayerForwardButton)
    ColorableImageButton _forwardButton;
    @BindView(R.id.audioFeedPlayerRewindButton)
    ColorableImageButton _rewindButton;
    @BindView(R.id.audioFeedPlayerPreviousButton)
    ColorableImageButton _previousButton;
    @BindView(R.id.audioFeedPlayerNextButton)
    ColorableImageButton _nextButton;
    @BindView(R.id.audioFeedPlayerProgress)
    View _progress;
    @BindView(R.id.audioFeedPlayerTitle)
    TextView _title;
    @BindView(R.id.audioFeedPlayerSubtitle)
    TextView _subtitle;
    @BindView(R.id.audioFeedPlayerDate)
    TextView _date;
    @BindView(R.id.audioFeedPlayerAuthor)
    TextView _author;
    @BindView(R.id.audioFeedPlayerTop)
    View _playerTop;
    @BindView(R.id.audioFeedPlayerBottom)
    View _playerBottom;

    @BindView(R.id.audioFeedPlayerFeatureTitle)
    TextView _featureTitle;

    /**
     * Applies autoplay changes sent by any screen, this one included; a null value means the
     * intent did not carry this setting and is ignored.
     */
    private final BroadcastReceiver _settingChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Boolean value = AppSettingsCommon.getBooleanBroadcastValueForSetting(AppSettingsCommon.SettingType.AUTOPLAY_AUDIO, intent);
            if (value != null) {
                setAutoplay(value);
            }
        }
    };

    /**
     * Registered in onStart only for features with downloads and unbound in onStop.
     */
    private final ServiceConnection _downloadServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            _downloadService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            DownloadService.LocalBinder binder = (DownloadService.LocalBinder) service;
            _downloadService = binder.getService();
            // A mutable copy owned by this fragment, so the download callbacks can add and remove
            // names as files start and finish.
            _activeDownloads = new ArraySet<>(_downloadService.getActiveDownloads());
            audioManager.setActiveDownloads(_activeDownloads);
            _downloadService.addDownloadServiceListener(AudioFeedPlayerFragment.this);
        }
    };

    /**
     * Handles the two actions onStart may register: a deleted download and this feature's favorite
     * change. Any action other than the delete is taken as a favorite change and refreshes the
     * favorite button.
     */
    private final BroadcastReceiver _changeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.quavaren.wallaby.ACTION_DOWNLOAD_DELETED".equals(intent.getAction())) {
                // Only the record of the shown item is cleared; deletions of other files leave the
                // player as it is.
                if (_download != null && _download.fileName.equals(intent.getStringExtra("com.quavaren.wallaby.DOWNLOAD_FILENAME"))) {
                    _download = null;
                    updatePlayerDownloadProgress(null, false);
                }
            } else {
                if (_item != null && _favoriteButton != null && _favoriteManager != null) {
                    _favoriteButton.setSelected(_favoriteManager.isFavorite(_item));
                }
            }
        }
    };

    /**
     * Created without a looper argument, so it posts to the thread that creates the fragment.
     */
    private final Handler _handler = new Handler();
    /**
     * Ticks once a second while playing. It removes its own pending copy first, so a post from
     * showPlaying while a tick is queued still leaves only one copy running; showStopped and
     * onDestroy stop it.
     */
    private final Runnable _playerUpdater = new Runnable() {
        @Override
        public void run() {
            _handler.removeCallbacks(this);
            updateTime();
            _handler.postDelayed(this, 1000);
        }
    };

    /**
     * The initial index is not checked here; selectItem later turns an out-of-range index into 0.
     */
    public static AudioFeedPlayerFragment newInstance(AudioRssFeed feature, ArrayList<FeedItem> items, int initialIndex,
                                                      boolean isFullScreen, boolean autoplay) {
        AudioFeedPlayerFragment fragment = new AudioFeedPlayerFragment();
        fragment.setArguments(makeArguments(feature, items, initialIndex, isFullScreen, autoplay));
        return fragment;
    }

    /**
     * Also used by selectItem to build the now-playing broadcast arguments, which recreate this
     * player full-screen and autoplaying at the current index.
     */
    private static Bundle makeArguments(AudioRssFeed feature, ArrayList<FeedItem> items, int initialIndex,
                                                      boolean isFullScreen, boolean autoplay) {
        Bundle args = new Bundle(5);
        args.putParcelable("com.quavaren.wallaby.Feature", feature);
        args.putParcelableArrayList("com.quavaren.wallaby.Items", items);
        args.putInt("com.quavaren.wallaby.SelectedIndex", initialIndex);
        args.putBoolean("com.quavaren.wallaby.FullScreen", isFullScreen);
        args.putBoolean("com.quavaren.wallaby.PlayOnCreate", autoplay);
        return args;
    }

    /**
     * Keeps the item list and selection across configuration changes. A new process starts with an
     * empty model, which onCreate refills from the arguments.
     */
    public static class FeedItemsViewModel extends ViewModel {
        ArrayList<FeedItem> items;
        int selectedIndex;
    }

    private FeedItemsViewModel _feedItemsViewModel;

    public AudioFeedPlayerFragment() {
        // Required empty public constructor
    }

    /**
     * The host must implement all four interfaces; if any cast fails, a single ClassCastException
     * names all four.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            _shareProvider = (ShareProvider) context;
            _volleyProvider = (VolleyProvider) context;
            _eventTracker = (EventTrackerInterface) context;
            registrationClient = ((FeatureSupportInterface) context).getRegistrationClient();
        } catch (ClassCastException ex) {
            throw new ClassCastException(context.toString() + " must implement " + ShareProvider.class.getSimpleName()
                    + ", " + VolleyProvider.class.getSimpleName()
                    + ", " + EventTrackerInterface.class.getSimpleName()
                    + ", and " + FeatureSupportInterface.class.getSimpleName());
        }

        // Playback changes reach the views only through these overrides.
        audioManager = new AudioManager(context, this) {
            @Override
            protected void onConnected() {
                Log.d(TAG, "onConnected");
                checkMediaStatus();
            }

            // Playback moved to another stream, for example when autoplay advances to the next
            // episode. The item with the matching media link is selected without starting playback
            // again, and if none matches the player shows stopped.
            @Override
            protected void onMediaIdChanged(String mediaId) {
                String streamUrl = audioManager.getStreamUrl();
                Log.d(TAG, "onMediaIdChanged: " + streamUrl);
                if (streamUrl != null && _feedItemsViewModel != null && _feedItemsViewModel.items != null) {
                    int size = _feedItemsViewModel.items.size();
                    for (int i = 0; i < size; ++i) {
                        if (streamUrl.equals(_feedItemsViewModel.items.get(i).getMediaLink())) {
                            selectItem(i, false);
                            return;
                        }
                    }
                }
                showStopped();
            }

            @Override
            protected void onPlaybackStateChanged(int state) {
                Log.d(TAG, "onPlaybackStateChanged: " + state);
                // The state matters only when the stream being played is this item's link.
                // Otherwise the media is marked uninitialized, so the next play press starts this
                // item from scratch.
                if (_item != null && _item.getMediaLink().equals(audioManager.getStreamUrl())) {
                    switch (state) {
                        case PlaybackStateCompat.STATE_NONE:
                        case PlaybackStateCompat.STATE_STOPPED:
                        case PlaybackStateCompat.STATE_PAUSED:
                        case PlaybackStateCompat.STATE_ERROR:
                            showStopped();
                            break;
                        case PlaybackStateCompat.STATE_PLAYING:
                            _isMediaInitialized = true;
                            // A position saved from an earlier session is applied only once
                            // playback reaches STATE_PLAYING, then cleared so later such events do
                            // not seek back again.
                            if (_restartPosition > 0) {
                                audioManager.seekTo(_restartPosition);
                                _restartPosition = 0;
                            }
                            showPlaying(false);
                            break;
                        // These states keep the spinner visible (showPlaying(true)) and do not
                        // start the once-a-second time updates.
                        case PlaybackStateCompat.STATE_FAST_FORWARDING:
                        case PlaybackStateCompat.STATE_REWINDING:
                        case PlaybackStateCompat.STATE_BUFFERING:
                            _isMediaInitialized = true;
                            showPlaying(true);
                            break;
                        default:
                            break;
                    }
                } else {
                    _isMediaInitialized = false;
                    showStopped();
                }
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _feedItemsViewModel = new ViewModelProvider(this).get(FeedItemsViewModel.class);

        // Saved state wins only when it holds the feature. The item list comes from the fragment
        // arguments on a first creation, and again when a new process starts with an empty view
        // model; otherwise it is already in the view model.
        Bundle args = savedInstanceState;
        if (savedInstanceState == null || !savedInstanceState.containsKey("com.quavaren.wallaby.Feature")) {
            args = getArguments();
            if (args != null) {
                _feedItemsViewModel.items = args.getParcelableArrayList("com.quavaren.wallaby.Items");
                _feedItemsViewModel.selectedIndex = args.getInt("com.quavaren.wallaby.SelectedIndex");
            }
        } else if (_feedItemsViewModel.items == null && getArguments() != null) {
            _feedItemsViewModel.items = getArguments().getParcelableArrayList("com.quavaren.wallaby.Items");
            _feedItemsViewModel.selectedIndex = getArguments().getInt("com.quavaren.wallaby.SelectedIndex");
        }

        // Everything below needs the feature, so when neither saved state nor arguments exist the
        // fields stay unset.
        Context context = getActivity();
        if (args != null && context != null) {
            _feature = args.getParcelable("com.quavaren.wallaby.Feature");
            _isFullScreen = args.getBoolean("com.quavaren.wallaby.FullScreen");
            // Favorites are kept per feature id.
            _favoriteManager = FavoriteManager.getInstance(context, _feature.getId());
            _downloadManager = DownloadManager.getInstance(context);

            _sharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
            // Autoplay and speed come from the "settings" preferences, defaulting to off and 1x.
            _autoplay = _sharedPreferences.getBoolean("com.quavaren.wallaby.AUDIO_AUTO_PLAY", false);
            _playbackSpeed =  _sharedPreferences.getFloat("com.quavaren.wallaby.PODCAST_SPEED", 1f);
            instreamaticSettings = _feature.getInstreamaticSettings();
            // The ad helper exists only when the feature has ad settings, and its presence is what
            // sends each play start through doPreRoll.
            if (instreamaticSettings != null) {
                if (getContext() != null) {
                    instreamaticUtil = new InstreamaticUtil(getContext(), true, this);
                    instreamaticUtil.setSettings(instreamaticSettings);
                }
            }
        }

        // A scroller set before onCreate met a null view model in setScrollerFragment and got
        // nothing, so it is fed here.
        if (_scrollerFragment != null) {
            _scrollerFragment.onItemsChanged(_feedItemsViewModel.items);
            _scrollerFragment.onSelectedItemChanged(_feedItemsViewModel.selectedIndex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout depends on the full-screen flag, so _isFullScreen must be set in onCreate
        // before this runs.
        int layoutId = _isFullScreen ? R.layout.audio_rss_feed_full_player_v5 : R.layout.audio_rss_feed_player_v5;
        View root = inflater.inflate(layoutId, container, false);
        // The root returns true for every touch so touches do not reach views beneath the player;
        // a finished tap is reported as a click for accessibility.
        root.setOnTouchListener((View v, MotionEvent event) ->  {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                v.performClick();
            }
            return true;
        });
        unbinder = ButterKnife.bind(this, root);

        FeatureColors colors = _feature.getColors();
        // Missing feature colors fall back to black text on white.
        int foreground = FeatureColors.getColorOrDefault(colors.getForeground(), Color.BLACK);
        int background = FeatureColors.getColorOrDefault(colors.getBackground(), Color.WHITE);

        root.setBackgroundColor(background);
        _title.setTextColor(foreground);
        _time.setTextColor(foreground);
        _playButton.setColors(colors);
        boolean hasFavorite = _feature.hasFavorite();
        if (hasFavorite) {
            _favoriteButton.setColors(colors);
        } else {
            _favoriteButton.setVisibility(View.INVISIBLE);
        }
        if (_feature.hasShare()) {
            _shareButton.setColors(colors);
        } else {
            _shareButton.setVisibility(View.INVISIBLE);
        }

        if (_seekBar != null) {
            _seekBar.setOnSeekBarChangeListener(this);
            // Both bars run 0 to 1000, so their values are thousandths of the duration.
            _seekBar.setMax(1000);
            _seekBar.getThumb().setColorFilter(foreground, PorterDuff.Mode.MULTIPLY);
            _seekBar.getProgressDrawable().setColorFilter(foreground, PorterDuff.Mode.MULTIPLY);
        }

        if (_sliderV5 != null) {
            _sliderV5.addOnChangeListener(this);
            _sliderV5.setValueTo(1000);
            // Turns the slider value back into a time for the label. Example: duration 600000 and
            // value 500 give 300000 ms; an unknown duration shows 0.
            _sliderV5.setLabelFormatter((float progress) -> {
                long duration = audioManager.getDuration();
                long position = duration > 0 ? (long) (duration * progress / 1000) : 0;
                return Formats.formatTime(position);
            });
            ColorStateList thumbColor = ColorStateList.valueOf(foreground);
            // The same foreground color with alpha 0x3D (61 of 255) is used for the halo and the
            // inactive track.
            ColorStateList sliderColor = ColorStateList.valueOf(ColorUtils.setAlphaComponent(foreground, 0x3D));
            _sliderV5.setThumbTintList(thumbColor);
            _sliderV5.setHaloTintList(sliderColor);
            _sliderV5.setTrackActiveTintList(thumbColor);
            _sliderV5.setTrackInactiveTintList(sliderColor);
        }

        if (_speedButton != null) {
            _speedButton.setTextColor(colors.getButtonBackground());
            // Any speed above 1 shows the 2x label.
            _speedButton.setText(_playbackSpeed > 1.0f ? R.string.feature_feed_speed_2x : R.string.feature_feed_speed_1x);
        }

        if (_rewindButton != null) {
            // Only 30 and 60 seconds have their own icons, and every other value shows the
            // 15-second icon; onRewindClick still skips by the configured value.
            switch (_feature.getRewindSkip()) {
                case 30:
                    _rewindButton.setImageResource(R.drawable.ic_rewind_30);
                    break;
                case 60:
                    _rewindButton.setImageResource(R.drawable.ic_rewind_60);
                    break;
                default:
                    _rewindButton.setImageResource(R.drawable.ic_rewind_15);
                    break;
            }
            _rewindButton.setColors(colors);
        }
        if (_forwardButton != null) {
            switch (_feature.getForwardSkip()) {
                case 30:
                    _forwardButton.setImageResource(R.drawable.ic_forward_30);
                    break;
                case 60:
                    _forwardButton.setImageResource(R.drawable.ic_forward_60);
                    break;
                default:
                    _forwardButton.setImageResource(R.drawable.ic_forward_15);
                    break;
            }
            _forwardButton.setColors(colors);
        }

        if (_autoplayButton != null) {
            _autoplayButton.setTextColor(colors.getButtonText());
            _autoplayButton.setBackground(colors.getButtonBackgroundDrawable());
        }
        if (_autoplayButtonV5 != null) {
            _autoplayButtonV5.setColors(colors);
        }
        // Syncs both autoplay buttons and the audio manager; since the value equals _autoplay,
        // nothing is written to preferences.
        setAutoplay(_autoplay);
        if (_downloadButton != null) {
            if (_feature.hasDownload()) {
                _downloadButton.setTextColor(colors.getButtonText());
                _downloadButton.setBackground(colors.getButtonBackgroundDrawable());
            } else {
                // Without download support the second child of the autoplay button's parent is
                // hidden, so this relies on _autoplayButton being present and on the child order
                // in the layout.
                ViewGroup parent = (ViewGroup) _autoplayButton.getParent();
                parent.getChildAt(1).setVisibility(View.GONE);
            }
        }
        if (_downloadButtonV5 != null) {
            if (_feature.hasDownload()) {
                _downloadButtonV5.setColors(colors);
            } else {
                // Full screen keeps the button's space so the row layout holds; the compact player
                // collapses it.
                _downloadButtonV5.setVisibility(_isFullScreen ? View.INVISIBLE : View.GONE);
            }
        }

        // The ring shows download percent from 0 to 100, and a tap on it goes to onClick, which
        // asks to cancel.
        _downloadProgressController = new ProgressRingController(_downloadProgressContainer, R.id.audioFeedPlayerDownloadProgress, R.id.audioFeedPlayerDownloadProgressLabel, true);
        _downloadProgressController.setMax(100);
        _downloadProgressController.setTextColor(foreground);
        _downloadProgressController.setProgressColors(colors.getButtonText().getDefaultColor(), colors.getButtonDisabled());
        _downloadProgressController.setOnClickListener(this);

        if (!_isFullScreen) {
            // In the compact player the top and bottom strips take the button color, defaulting to
            // black.
            int normal = FeatureColors.getColorOrDefault(colors.getButtonNormal(), Color.BLACK);
            if (_playerTop != null) {
                _playerTop.setBackgroundColor(normal);
            }
            if (_playerBottom != null) {
                _playerBottom.setBackgroundColor(normal);
            }
        } else {
            if (_featureTitle != null) {
                _featureTitle.setTextColor(foreground);
                _featureTitle.setText(_feature.getName());
            }
            XmlTagSettings title = _feature.getTitleTag();
            // The title view is hidden unless a title tag is set up to appear in content;
            // subtitle, date and author follow the same rule below.
            if (title == null || !title.isInContent) {
                _title.setVisibility(View.GONE);
            }
            if (_subtitle != null) {
                XmlTagSettings subtitle = _feature.getSubtitleTag();
                if (subtitle != null && subtitle.isInContent) {
                    _subtitle.setTextColor(foreground);
                } else {
                    _subtitle.setVisibility(View.GONE);
                }
            }
            if (_date != null) {
                XmlTagSettings date = _feature.getDateTag();
                if (date != null && date.isInContent) {
                    // The date tag's output format is used with the device locale.
                    _dateFormat = new SimpleDateFormat(date.outputFormat, Locale.getDefault());
                    _date.setTextColor(foreground);
                } else {
                    _date.setVisibility(View.GONE);
                }
            }
            if (_author != null) {
                XmlTagSettings author = _feature.getAuthorTag();
                if (author != null && author.isInContent) {
                    _author.setTextColor(foreground);
                } else {
                    _author.setVisibility(View.GONE);
                }
            }
            if (_image != null) {
                _image.setScaleType(_feature.isImageScaleFill() ? NetworkImageView.ScaleType.CENTER_CROP : NetworkImageView.ScaleType.CENTER_INSIDE);
            }
            if (_overlay != null) {
                _overlay.getDrawable().setColorFilter(background, PorterDuff.Mode.MULTIPLY);
            }
            if (_previousButton != null) {
                _previousButton.setColors(colors);
            }
            if (_nextButton != null) {
                _nextButton.setColors(colors);
            }
            if (_remainingTime != null) {
                _remainingTime.setTextColor(foreground);
            }
        }

        return root;
    }

    /**
     * The first selection happens here, after the views are bound. With no arguments, or no
     * PlayOnCreate key, the item autoplays.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);

        boolean autoplay = getArguments() == null || getArguments().getBoolean("com.quavaren.wallaby.PlayOnCreate", true);
        selectItem(_feedItemsViewModel.selectedIndex, autoplay);
    }

    /**
     * Each registration here is paired with a release in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();

        Context context = getActivity();
        if (context != null) {
            if (_feature.hasDownload()) {
                context.bindService(new Intent(context, DownloadService.class), _downloadServiceConnection, Context.BIND_AUTO_CREATE);
            }
            IntentFilter filter = new IntentFilter();
            if (_feature.hasFavorite()) {
                filter.addAction(FavoriteManager.getIntentActionForId(_feature.getId()));
            }
            if (_feature.hasDownload()) {
                filter.addAction("com.quavaren.wallaby.ACTION_DOWNLOAD_DELETED");
            }
            // The change receiver is registered only when the feature has favorites or downloads.
            if (filter.countActions() > 0) {
                LocalBroadcastManager.getInstance(context).registerReceiver(_changeReceiver, filter);
            }
            AppSettingsCommon.registerSettingChangeReceiverForSetting(context, AppSettingsCommon.SettingType.AUTOPLAY_AUDIO, _settingChangedReceiver);
        }
    }

    /**
     * The listener is removed before the reference is dropped, so the service does not keep
     * calling a stopped fragment.
     */
    @Override
    public void onStop() {
        super.onStop();

        Context context = getActivity();
        if (context != null) {
            if (_downloadService != null) {
                _downloadService.removeDownloadServiceListener(this);
                _downloadService = null;
            }
            if (_feature.hasDownload()) {
                // Unbound as it was bound in onStart, also when the service has not connected yet.
                context.unbindService(_downloadServiceConnection);
            }
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
            localBroadcastManager.unregisterReceiver(_changeReceiver);
            localBroadcastManager.unregisterReceiver(_settingChangedReceiver);
        }
    }

    /**
     * Only the feature and the full-screen flag are saved; the list and index come back from the
     * view model or the arguments.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable("com.quavaren.wallaby.Feature", _feature);
        outState.putBoolean("com.quavaren.wallaby.FullScreen", _isFullScreen);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Unbinding clears the bound view fields, so callbacks that arrive later find null views;
        // showStopped checks for this.
        unbinder.unbind();
    }

    /**
     * Releases what onCreate set up: the download manager, the time updater and the ad helper.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        _downloadManager.close();
        _handler.removeCallbacks(_playerUpdater);
        if (instreamaticUtil != null) {
            instreamaticUtil.onDestroy();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Programmatic setProgress calls from updateTime report fromUser false, so they never
        // seek, and seeks before the media is initialized are ignored.
        if (fromUser && _isMediaInitialized) {
            long duration = audioManager.getDuration();

            // The seek bar runs 0..1000, so progress is a fraction of the duration in thousandths,
            // giving a position in milliseconds. Example: duration 600000 and
            // progress 250 seek to 150000.
            long position = duration * progress / 1000;
            audioManager.seekTo(position);

            updateTime();
        }
    }

    @Override
    public void onValueChange(@NonNull Slider slider, float value, boolean fromUser) {
        if (fromUser && _isMediaInitialized) {
            long duration = audioManager.getDuration();

            // The value is cut to a whole number before scaling. Example: duration 600000 and
            // value 250.7 seek to 150000.
            long position = duration * (long) value / 1000;
            audioManager.seekTo(position);

            updateTime();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Only progress for the shown item's file moves the ring.
     */
    @Override
    public void onFileProgressUpdate(String fileName, int percent) {
        Log.d(TAG, "onFileProgressUpdate: " + fileName + " " + percent + "%");
        if (_download != null && _download.fileName != null && _download.fileName.equals(fileName)) {
            _download.percent = percent;
            _downloadProgressController.setProgress(percent);
        }
    }

    /**
     * The name is recorded even for other items, so selectItem can tell those items are still
     * downloading.
     */
    @Override
    public void onFileDownloadStarted(String fileName) {
        Log.d(TAG, "onFileDownloadStarted: " + fileName);
        _activeDownloads.add(fileName);
        if (_download == null) {
            // A record made by doDownload or by another screen may exist before this fragment
            // holds it, so it is looked up again.
            _download = _downloadManager.getDownload(_item);
        }
        if (_download != null && _download.fileName != null && _download.fileName.equals(fileName)) {
            updatePlayerDownloadProgress(_download, true);
        }
    }

    /**
     * Hiding the ring with a non-null record makes the buttons show the downloaded state.
     */
    @Override
    public void onFileDownloadComplete(String fileName) {
        Log.d(TAG, "onFileDownloadComplete: " + fileName);
        _activeDownloads.remove(fileName);
        if (_download == null) {
            _download = _downloadManager.getDownload(_item);
        }
        if (_download != null && _download.fileName != null && _download.fileName.equals(fileName)) {
            updatePlayerDownloadProgress(_download, false);
        }
    }

    /**
     * Unlike completion, a cancel drops the record, so the buttons return to the undownloaded
     * state.
     */
    @Override
    public void onFileDownloadCanceled(String fileName) {
        Log.d(TAG, "onFileDownloadCanceled: " + fileName);
        _activeDownloads.remove(fileName);
        if (_download != null && _download.fileName != null && _download.fileName.equals(fileName)) {
            _download = null;
            updatePlayerDownloadProgress(null, false);
        }
    }

    /**
     * Tapping the progress ring asks to cancel the running download.
     */
    @Override
    public void onClick(ProgressRingController controller) {
        cancelDownload();
    }

    /**
     * A press from the user, so it may stop playback or play a pre-roll ad.
     */
    @OnClick
    public void onPlayClick() {
        onPlayClick(true);
    }

    /**
     * preRoll is true for user presses and false for starts after the ad or the play-limit logic.
     */
    private void onPlayClick(boolean preRoll) {
        Log.d(TAG, "onPlayClick 1");
        if (_item == null) {
            return;
        }
        Log.d(TAG, "onPlayClick 2");
        // The selected play button means playing, so pressing it stops; a start after the pre-roll
        // (preRoll false) never stops. Uninitialized media starts the item at the last shown
        // position; paused, initialized media resumes.
        if (preRoll && _playButton.isSelected()) {
            audioManager.stop();
        } else if (!_isMediaInitialized) {
            Log.d(TAG, "onPlayClick 3");
            if (preRoll && instreamaticUtil != null) {
                doPreRoll();
            } else {
                _isMediaInitialized = true;
                // The position is applied once playback reports STATE_PLAYING, because seeking
                // before the stream is ready would be lost.
                _restartPosition = _lastPosition;
                audioManager.playPodcast(_feature, _item, _feedItemsViewModel.items);
                audioManager.setPlaybackSpeed(_playbackSpeed);
                Log.d(TAG, "onPlayClick 4");
            }
        } else {
            Log.d(TAG, "onPlayClick 5");
            audioManager.play();
        }
    }

    /**
     * Limit rules: 0 plays an ad on every start, -1 plays one only once per fragment instance, and
     * a positive value is the minutes between ads. Example: limit 5 plays an ad when more than
     * 300000 ms have passed since the last one. Any other case starts the podcast at once. After
     * an ad, onInstreamaticComplete starts the podcast.
     */
    private void doPreRoll() {
        if (instreamaticSettings == null || instreamaticUtil == null) {
            onPlayClick(false);
        } else  {
            Log.d(TAG, "doPreRoll");
            int limit = instreamaticSettings.limit;
            // && binds tighter than ||, so each limit case is tested as its own group.
            if (limit == 0 || limit == -1 && instreamaticLastPlayed == 0 || limit > 0 && (System.currentTimeMillis() - instreamaticLastPlayed) > limit * 60000L) {
                instreamaticLastPlayed = System.currentTimeMillis();
                instreamaticUtil.playAd();
            } else {
                onPlayClick(false);
            }
        }
    }

    @OnClick
    @Optional
    public void onPreviousClick() {
        // Previous at index 0 gives -1, which selectItem turns into 0, so the first item is
        // selected again; full screen disables the button there.
        selectItem(_feedItemsViewModel.selectedIndex - 1, true);
    }

    @OnClick
    @Optional
    public void onNextClick() {
        // Next past the last item wraps to 0 through selectItem's range check; full screen
        // disables the button on the last item.
        selectItem(_feedItemsViewModel.selectedIndex + 1, true);
    }

    @OnClick
    @Optional
    public void onAutoplayClick() {
        // The broadcast also reaches this fragment's own receiver, which repeats the same value
        // and so writes nothing more.
        setAutoplay(!_autoplay);
        AppSettingsCommon.broadcastSettingChange(getActivity(), AppSettingsCommon.SettingType.AUTOPLAY_AUDIO, _autoplay);
    }

    @OnClick
    @Optional
    public void onAutoplayClickV5() {
        setAutoplay(!_autoplay);
        AppSettingsCommon.broadcastSettingChange(getActivity(), AppSettingsCommon.SettingType.AUTOPLAY_AUDIO, _autoplay);
    }

    @OnClick
    @Optional
    public void onDownloadClick() {
        // No record means start a download; an existing one, finished or not, leads to the delete
        // confirmation.
        if (_download == null) {
            doDownload();
        } else {
            deleteDownload();
        }
    }

    @OnClick
    @Optional
    public void onDownloadClickV5() {
        if (_download == null) {
            doDownload();
        } else {
            deleteDownload();
        }
    }

    @OnClick
    public void onFavoriteClick(View v) {
        // The button's selected state is taken as the current favorite state and flipped along
        // with the stored favorite.
        if (v.isSelected()) {
            _favoriteManager.removeFavorite(_item);
            v.setSelected(false);
        } else {
            _favoriteManager.addFavorite(_item);
            v.setSelected(true);
        }
    }

    @OnClick
    public void onShareClick() {
        _shareProvider.shareItem(_item);
    }

    @OnClick
    @Optional
    public void onSpeedClick() {
        togglePlaybackSpeed();
    }

    @OnClick
    @Optional
    public void onRewindClick() {
        // Clamped at the start. Example: position 20000 with a 30-second skip gives 0.
        audioManager.seekTo(Math.max(0L, audioManager.getPosition() - _feature.getRewindSkip() * 1000L));
    }

    @OnClick
    @Optional
    public void onForwardClick() {
        // Clamped at the duration. Example: duration 100000, position 90000 and a 15-second skip
        // give 100000.
        audioManager.seekTo(Math.min(audioManager.getDuration(), audioManager.getPosition() + _feature.getForwardSkip() * 1000L));
    }

    /**
     * Replaces the list and selects the index with autoplay on.
     */
    public void setItems(ArrayList<FeedItem> items, int index) {
        this._feedItemsViewModel.items = items;
        if (_scrollerFragment != null) {
            _scrollerFragment.onItemsChanged(items);
        }
        selectItem(index, true);
    }

    public void setSelectedItem(int index) {
        selectItem(index, true);
    }

    /**
     * The current list and index are pushed at once when the view model exists; otherwise onCreate
     * pushes them.
     */
    public void setScrollerFragment(@Nullable AudioFeedScrollerFragment fragment) {
        _scrollerFragment = fragment;
        if (fragment != null && _feedItemsViewModel != null) {
            fragment.onItemsChanged(_feedItemsViewModel.items);
            fragment.onSelectedItemChanged(_feedItemsViewModel.selectedIndex);
        }
    }

    /**
     * The buttons and audio manager are always updated; preferences are written only when the
     * value changes.
     */
    private void setAutoplay(boolean value) {
        if (_autoplayButton != null) {
            _autoplayButton.setSelected(value);
        }
        if(_autoplayButtonV5 != null) {
            _autoplayButtonV5.setSelected(value);
        }
        audioManager.setAutoPlay(value);
        if (value != _autoplay) {
            _autoplay = value;
            if (_sharedPreferences != null) {
                _sharedPreferences.edit().putBoolean("com.quavaren.wallaby.AUDIO_AUTO_PLAY", value).apply();
            }
        }
    }

    /**
     * Two states only: any speed above 1 goes back to 1, anything else becomes 2, and the choice
     * is saved.
     */
    private void togglePlaybackSpeed() {
        if (_playbackSpeed > 1) {
            if (_speedButton != null) {
                _speedButton.setText(R.string.feature_feed_speed_1x);
            }
            _playbackSpeed = 1;
        } else {
            if (_speedButton != null) {
                _speedButton.setText(R.string.feature_feed_speed_2x);
            }
            _playbackSpeed = 2;
        }
        audioManager.setPlaybackSpeed(_playbackSpeed);
        if (_sharedPreferences != null) {
            _sharedPreferences.edit().putFloat("com.quavaren.wallaby.PODCAST_SPEED", _playbackSpeed).apply();
        }
    }

    /**
     * Checks run in order: network, then storage, then creating the record; the first failure
     * shows a single alert. On success the ring appears only when onFileDownloadStarted reports
     * the file.
     */
    private void doDownload() {
        DialogFragment dialog = null;
        if (!_downloadManager.isNetworkConnected()) {
            dialog = AlertDialogFragment.newInstance(R.string.audio_download_no_network, false);
        } else {
            if (!_downloadManager.isStorageAvailable()) {
                dialog = AlertDialogFragment.newInstance(R.string.audio_download_storage_unavailable, false);
            } else {
                _download = _downloadManager.newDownload(_feature, _item, _eventTracker);
                if (_download == null) {
                    dialog = AlertDialogFragment.newInstance(R.string.audio_could_not_start_download, false);
                }
            }
        }

        if (dialog != null) {
            dialog.show(getChildFragmentManager(), "alert");
        }
    }

    /**
     * The record is captured so the deletion acts on the download shown when the dialog opened,
     * even if the selection changes meanwhile.
     */
    private void deleteDownload() {
        if (_download == null) {
            return;
        }

        DownloadManager.Download download = _download;
        AlertDialogFragment dialog = AlertDialogFragment.newInstance(_download.episodeName, getString(R.string.audio_download_delete_confirmation), true);
        dialog.setAlertDialogFragmentListener(new AlertDialogFragment.AlertDialogFragmentListener() {
            @Override
            public void onAlertDialogPositiveButton(AlertDialogFragment instance) {
                // Deletes the download captured when the dialog opened; the player is reset only
                // while it still shows that download.
                _downloadManager.deleteDownload(download.fileName);
                if (_download == download) {
                    _download = null;
                    updatePlayerDownloadProgress(null, false);
                }
            }

            @Override
            public void onAlertDialogNegativeButton(AlertDialogFragment instance) {

            }
        });
        dialog.show(getChildFragmentManager(), "alert");
    }

    /**
     * Same pattern as deleteDownload, but the service is also told to stop the transfer.
     */
    private void cancelDownload() {
        if (_download == null) {
            return;
        }

        DownloadManager.Download download = _download;
        AlertDialogFragment dialog = AlertDialogFragment.newInstance(_download.episodeName, getString(R.string.audio_download_cancel_confirmation), true);
        dialog.setAlertDialogFragmentListener(new AlertDialogFragment.AlertDialogFragmentListener() {
            @Override
            public void onAlertDialogPositiveButton(AlertDialogFragment instance) {
                // The download captured when the dialog opened is stopped, if the service is bound,
                // before its file record is deleted; the player is reset only while it still shows
                // that download.
                if (_downloadService != null) {
                    _downloadService.cancelDownload(download.fileName);
                }
                _downloadManager.deleteDownload(download.fileName);
                if (_download == download) {
                    _download = null;
                    updatePlayerDownloadProgress(null, false);
                }
            }

            @Override
            public void onAlertDialogNegativeButton(AlertDialogFragment instance) {

            }
        });
        dialog.show(getChildFragmentManager(), "alert");
    }

    /**
     * An empty list does nothing, and an index outside 0..count-1 becomes 0. Example: count 5 with
     * index 5 or -1 selects item 0.
     */
    private void selectItem(int index, boolean autoplay) {
        int count = _feedItemsViewModel.items.size();
        if (count == 0) {
            return;
        }
        if (index >= count || index < 0) {
            index = 0;
        }
        if (_scrollerFragment != null) {
            _scrollerFragment.onSelectedItemChanged(index);
        }
        _feedItemsViewModel.selectedIndex = index;
        _item = this._feedItemsViewModel.items.get(index);

        _download = _downloadManager.getDownload(_item);
        // Downloading means a record exists and its file is still in the active set.
        boolean downloading = _download != null && _activeDownloads.contains(_download.fileName);
        Log.d(TAG, "playing: " + (_download == null || downloading ? _item.getMediaLink() : _download.filePath));
        boolean titleHtml = _feature.getTitleTag() != null && _feature.getTitleTag().isHtml;
        // The plain-text title goes into the now-playing broadcast, while the view gets the styled
        // HTML.
        String title = titleHtml ? Html.fromHtml(_item.getTitle()).toString() : _item.getTitle();
        _title.setText(titleHtml ? Html.fromHtml(_item.getTitle()) : title);
        _time.setText(R.string.video_default_time);
        if (_seekBar != null) {
            _seekBar.setProgress(0);
        }
        if (_sliderV5 != null) {
            _sliderV5.setValue(0);
        }
        // Reset so a later play press does not seek this item to the previous item's position.
        _lastPosition = 0;
        _favoriteButton.setSelected(_favoriteManager.isFavorite(_item));
        updatePlayerDownloadProgress(_download, downloading);

        if (_isFullScreen) {
            if (_subtitle != null) {
                _subtitle.setText(_feature.getSubtitleTag() != null && _feature.getSubtitleTag().isHtml ? Html.fromHtml(_item.getSubtitle()) : _item.getSubtitle());
            }
            if (_date != null && _dateFormat != null) {
                _date.setText(_item.getDateString(_dateFormat));
            }
            if (_author != null) {
                _author.setText(_feature.getAuthorTag() != null && _feature.getAuthorTag().isHtml ? Html.fromHtml(_item.getAuthor()) : _item.getAuthor());
            }
            if (_remainingTime != null) {
                _remainingTime.setText(R.string.video_default_time);
            }
            if (_image != null) {
                _image.setImageUrl(_item.getImageLink(), _volleyProvider.getImageLoader());
            }
            if (_previousButton != null) {
                _previousButton.setEnabled(index > 0);
            }
            if (_nextButton != null) {
                _nextButton.setEnabled(index < count - 1);
            }
            // Full screen points the now-playing entry back at this player; the compact player
            // points it at the feed screen for this index.
            Bundle args = makeArguments(_feature, _feedItemsViewModel.items, index, true, true);
            NowPlayingBroadcast.sendNowPlayingBroadcast(getActivity(), _feature, AudioFeedPlayerFragment.class.getName(), args, title, title, null);
        } else {
            Bundle args = AudioRssFeedFragment.makeFragmentArguments(_feature, index);
            NowPlayingBroadcast.sendNowPlayingBroadcast(getActivity(), _feature, AudioRssFeedFragment.class.getName(), args, title, title, null);
        }
        _autostart = false;

        // A play is counted unless checkedPlayLimit is set. With no prompt the item starts; with a
        // prompt a dialog is shown, and if play is allowed every outcome selects the item again
        // with autoplay, skipping the count this time.
        if (autoplay) {
            PlayLimitPrompt prompt = null;
            if (!checkedPlayLimit && registrationClient != null) {
                prompt = registrationClient.checkAndIncrementPlay(true);
            }
            if (prompt == null) {
                // Cleared so the next selection counts a new play.
                checkedPlayLimit = false;
                if (instreamaticUtil != null) {
                    // Left false so that, after the ad, onPlayClick(false) takes the start branch
                    // rather than resume.
                    _isMediaInitialized = false;
                    doPreRoll();
                } else {
                    _isMediaInitialized = true;
                    audioManager.playPodcast(_feature, _item, _feedItemsViewModel.items);
                    audioManager.setPlaybackSpeed(_playbackSpeed);
                }
            } else {
                // Stays false when play is refused, so the dialog callbacks do nothing and the
                // next selection is counted again.
                checkedPlayLimit = prompt.isPlayAllowed();

                AlertDialogFragment dialog = AlertDialogFragment.newInstance(prompt.getMessage(), prompt.getSignUpButton(), prompt.getSkipButton());
                final int itemIndex = index;
                PlayLimitPrompt playLimitPrompt = prompt;
                dialog.setAlertDialogFragmentListener(new AlertDialogFragment.AlertDialogFragmentListener() {
                    @Override
                    public void onAlertDialogPositiveButton(AlertDialogFragment instance) {
                        if (playLimitPrompt.isPlayAllowed()) {
                            selectItem(itemIndex, true);
                        }
                        // The positive button also opens the registration screen when the host
                        // supports it.
                        if (getContext() instanceof FeatureSupportInterface) {
                            registrationClient.showFeature(getContext(), (FeatureSupportInterface) getContext());
                        }
                    }

                    @Override
                    public void onAlertDialogNegativeButton(AlertDialogFragment instance) {
                        if (playLimitPrompt.isPlayAllowed()) {
                            selectItem(itemIndex, true);
                        }
                    }
                });
                dialog.setAlertDialogFragmentCancelListener((dialog1) -> {
                    if (playLimitPrompt.isPlayAllowed()) {
                        selectItem(itemIndex, true);
                    }
                });
                dialog.show(getChildFragmentManager(), "alert");
            }
        }
    }

    /**
     * With inProgress true the download must be non-null, since its percent is read; a negative
     * percent shows as 0.
     */
    private void updatePlayerDownloadProgress(@Nullable DownloadManager.Download download, boolean inProgress) {
        if (inProgress) {
            if (_downloadButton != null) {
                _downloadButton.setEnabled(false);
                _downloadButton.setText("");
            }
            if (_downloadButtonV5 != null) {
                _downloadButtonV5.setVisibility(View.INVISIBLE);
            }
            _downloadProgressController.show();
            _downloadProgressController.setProgress(Math.max(0, download.percent));
        } else {
            if (_downloadButton != null) {
                _downloadButton.setEnabled(true);
                _downloadButton.setText(download == null ? R.string.audio_download : R.string.audio_downloaded);
            }
            if (_downloadButtonV5 != null) {
                _downloadButtonV5.setVisibility(View.VISIBLE);
                _downloadButtonV5.setSelected(download != null);
            }
            _downloadProgressController.hide();
        }
    }

    /**
     * Runs when the audio manager connects and matches the views to its state. If it plays this
     * item, the player shows playing or buffering. If it is paused on this item, the media stays
     * initialized and the time is refreshed. Otherwise the player shows stopped, and _autostart
     * alone decides whether playback starts.
     */
    private void checkMediaStatus() {
        if (_item == null) {
            return;
        }
        String urlStr = audioManager.getStreamUrl();
        if (_item.getMediaLink().equals(urlStr)) {
            if (audioManager.isPlaying()) {
                _autostart = false;
                _isMediaInitialized = true;
                boolean buffering = audioManager.isBuffering();
                showPlaying(buffering);
            } else {
                // Paused counts as initialized, so a later play press resumes instead of
                // restarting.
                _isMediaInitialized = audioManager.isPaused();
                showStopped();
                if (_isMediaInitialized) {
                    updateTime();
                    if (_autostart) {
                        _autostart = false;
                        audioManager.play();
                    }
                } else if (_autostart) {
                    _autostart = false;
                    if (instreamaticUtil != null) {
                        _isMediaInitialized = false;
                        doPreRoll();
                    } else {
                        _isMediaInitialized = true;
                        audioManager.playPodcast(_feature, _item, _feedItemsViewModel.items);
                        audioManager.setPlaybackSpeed(_playbackSpeed);
                    }
                }
            }
        } else if (_autostart) {
            _autostart = false;
            if (instreamaticUtil != null) {
                _isMediaInitialized = false;
                doPreRoll();
            } else {
                _isMediaInitialized = true;
                audioManager.playPodcast(_feature, _item, _feedItemsViewModel.items);
                audioManager.setPlaybackSpeed(_playbackSpeed);
            }
        }
    }

    /**
     * wait shows the spinner without the time updater; otherwise the updater restarts at once and
     * the spinner is hidden.
     */
    private void showPlaying(boolean wait) {
        _playButton.setSelected(true);
        if (wait) {
            _progress.setVisibility(View.VISIBLE);
        } else {
            _handler.removeCallbacks(_playerUpdater);
            _handler.post(_playerUpdater);
            _progress.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The null check covers calls after onDestroyView, when the bound views have been cleared.
     */
    private void showStopped() {
        _handler.removeCallbacks(_playerUpdater);
        if (_playButton != null) {
            _playButton.setSelected(false);
            _progress.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Called by the one-second updater, after user seeks and for a paused item on connect.
     */
    private void updateTime() {
        if (_seekBar == null && _sliderV5 == null) {
            return;
        }
        long position = audioManager.getPosition();
        _lastPosition = position;
        long duration = audioManager.getDuration();
        if (duration > 0) {
            // Position becomes thousandths of duration to match both bars' range of 1000. Example:
            // 90000 of 360000 gives 250, and a position past the duration gives 1000. When duration
            // is unknown (0), the bars and elapsed label are left as they were.
            long progress = Math.min(position * 1000 / duration, 1000);
            if (_seekBar != null) {
                _seekBar.setProgress((int) progress);
            }
            if (_sliderV5 != null) {
                _sliderV5.setValue(progress);
            }
            _time.setText(Formats.formatTime(position));
        }
        // Remaining time never goes below 0, so an unknown duration of 0 shows 0.
        if (_remainingTime != null) {
            _remainingTime.setText(Formats.formatTime(Math.max(duration - position, 0)));
        }
    }

    /**
     * The result is not checked: the podcast starts either way, with preRoll false so no second ad
     * plays and the press cannot turn into a stop.
     */
    @Override
    public void onInstreamaticComplete(boolean success) {
        Log.d(TAG, "onInstreamaticComplete success 2 = " + success);
        onPlayClick(false);
    }
}
