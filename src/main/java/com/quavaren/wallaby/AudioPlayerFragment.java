/*
 * Shows one audio player feature and keeps its play button, display text, artwork, extra buttons
 * and embedded ads in step with a media connection. onCreateView picks one of several layouts from
 * the feature's player size, then colors it and places buttons into it. The anonymous util
 * AudioManager built in onAttach reports connection, playback state, songs and ad cues back here,
 * and checkMedia either adopts the stream already playing or selects the saved one. Starting
 * playback goes through playStream(), which waits on the splash ad, then playStream(boolean),
 * which may show a play-limit prompt and then either starts the stream or hands its preroll to
 * PrerollManager. The preroll callbacks below lead back to playStream(false), and they share
 * _isInPreroll, _confirmationLink and checkedPlayLimit, so the order in which they run matters.
 */
package com.quavaren.wallaby;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.MailTo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.net.ConnectivityManagerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Optional;
import butterknife.Unbinder;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.imageview.ShapeableImageView;
import com.quavaren.media.DfpAd;
import com.quavaren.media.Song;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.view.ColorableImageButton;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.PlayLimitPrompt;
import com.quavaren.wallaby.data.Preroll;
import com.quavaren.wallaby.data.SimpleShareable;
import com.quavaren.wallaby.data.Stream;
import com.quavaren.wallaby.feature.AudioPlayer;
import com.quavaren.wallaby.feature.BannerAd;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureContainerFragment;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.FeatureWithNav;
import com.quavaren.wallaby.feature.RecentlyPlayed;
import com.quavaren.wallaby.util.InstreamaticUtil;
import com.quavaren.wallaby.util.NowPlayingBroadcast;
import com.quavaren.wallaby.volley.AlbumArtLinkRequest;
import com.talvetix.activity.VideoPlayerActivity;
import com.talvetix.view.AlertDialogFragment;
import com.talvetix.view.ListDialogFragment;
import com.tritondigital.ads.AdRequestBuilder;
import com.tritondigital.ads.BannerView;
import com.tritondigital.ads.Interstitial;
import com.tritondigital.ads.SyncBannerView;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/**
 * One object is the callback target for the stream list dialog, the album-art Volley request,
 * PrerollManager, the preroll companion dialog, the Triton interstitial and banners, and
 * InstreamaticUtil, so each of those paths ends in methods of this class that share the fields
 * below. The host context must implement ShareProvider, VolleyProvider, EventTrackerInterface and
 * FeatureSupportInterface, which onAttach checks.
 */
@SuppressWarnings({"FieldCanBeLocal", "ResultOfMethodCallIgnored"})
public class AudioPlayerFragment extends FeatureContainerFragment implements ListDialogFragment.ListDialogFragmentListener, Response.Listener<String>,
    Response.ErrorListener, PrerollManager.PrerollListener, PrerollDialogFragment.PrerollDialogListener, Interstitial.InterstitialListener,
        BannerView.BannerListener, InstreamaticUtil.InstreamaticListener {

    private static final String TAG = AudioPlayerFragment.class.getSimpleName();

    // Bundle key under which checkedPlayLimit survives recreation; onSaveInstanceState writes it
    // and onActivityCreated reads it back, defaulting to false when there is no saved state.
    private static final String KEY_CHECKED_PLAY_LIMIT = "com.quavaren.wallaby.AudioPlayerFragment.CHECKED_PLAY_LIMIT";

    // Views
    @BindView(R.id.audioPlayerImage)
    @Nullable
    NetworkImageView _image;
    // The bindings without @Nullable must exist in every layout onCreateView can choose, because
    // ButterKnife.bind fails on a missing required view, while the @Nullable ones are left null
    // when the chosen layout lacks them and every use checks for that.
    @BindView(R.id.audioPlayerDisplayText)
    TextView _displayTextView;
    // Top and bottom overlays appear only in the album-art layouts; their backgrounds get the
    // feature background color multiplied in so the text stays readable over artwork.
    @BindView(R.id.audioPlayerBottomOverlay)
    @Nullable
    View _bottomOverlay;
    @BindView(R.id.audioPlayerTopOverlay)
    @Nullable
    View _topOverlay;
    // The selected state of the favorite button mirrors whether _lastSong is in SongManager's
    // favorites, and it is cleared whenever the shown song is cleared.
    @BindView(R.id.audioPlayerFavoriteButton)
    @Nullable
    ColorableImageButton _favoriteButton;
    @BindView(R.id.audioPlayerShareButton)
    @Nullable
    ColorableImageButton _shareButton;
    // Progress indicator shown only while showPlaying reports buffering; both the playing and
    // stopped paths hide it again.
    @BindView(R.id.audioPlayerProgress)
    View _progress;
    // The selected state of the play button is the fragment's own record of whether it is showing
    // playback: onPlayClick, the favorite, share and info handlers and selectStream all branch on
    // it. In the non-centered layouts onCreateView moves this button into the first button
    // container.
    @BindView(R.id.audioPlayerPlayButton)
    ColorableImageButton _playButton;
    // Select-stream button built into some layouts; it is hidden when the feature has one stream
    // or none, otherwise it opens the stream list.
    @BindView(R.id.audioPlayerSelectStreamButton)
    @Nullable
    ColorableImageButton _selectStreamButton;
    // Button containers are filled by addButton; which feature button lands in which container
    // depends on the player size and on whether the play button is centered.
    @BindView(R.id.audioPlayerButton1Container)
    @Nullable
    FrameLayout _button1Container;
    @BindView(R.id.audioPlayerButton2Container)
    FrameLayout _button2Container;
    @BindView(R.id.audioPlayerButton3Container)
    @Nullable
    FrameLayout _button3Container;
    @BindView(R.id.audioPlayerButton4Container)
    @Nullable
    FrameLayout _button4Container;
    @BindView(R.id.audioPlayerButton5Container)
    FrameLayout _button5Container;

    // When the full-screen image view exists it is always preferred over _image for artwork and is
    // loaded with Glide; _image is only used otherwise and loads through the Volley ImageLoader.
    @BindView(R.id.audioPlayer100Image)
    @Nullable
    ShapeableImageView _audioPlayer100Image;
    @BindView(R.id.audioPlayer100ImageContainer)
    @Nullable
    View _audioPlayer100ImageContainer;
    // Link to the feature's RecentlyPlayed feature, shown only in the full-screen layout when such
    // a feature exists.
    @BindView(R.id.audioPlayer100RecentlyPlayed)
    @Nullable
    TextView _audioPlayer100RecentlyPlayed;
    @BindView(R.id.audioPlayer100ButtonContainer)
    @Nullable
    View _audioPlayer100ButtonContainer;
    // Circle drawn behind the play button in the V5 and full-screen layouts, made visible only
    // when the feature supplies a nonzero play background color.
    @BindView(R.id.audioPlayer10PlayButtonBackground)
    @Nullable
    ImageView _audioPlayer10PlayButtonBackground;
    // Inner container of the SMALL_V5 layout; when present it takes the feature background and the
    // root shows the section padding color around it.
    @BindView(R.id.audioPlayerPlayer9Container)
    @Nullable
    View _audioPlayer9Container;

    // Released in onDestroyView, which also nulls the bound view fields, so code reached later by
    // callbacks has to check _playButton before touching views.
    private Unbinder unbinder;

    // Services
    private EventTrackerInterface _eventTracker;
    // The private "settings" preferences hold the autostart switch, the save-last-stream switch,
    // the last stream id per feature and the stream quality read by AudioPlayer.getStreamQuality.
    private SharedPreferences _sharedPreferences;
    // Platform audio service, used only to mute or unmute the music stream and to read its mute
    // state; it is distinct from the media connection class in the next field, which shares its
    // simple name.
    private AudioManager _systemAudioManager;
    // Media connection subclassed in onAttach; its overrides feed playback state, songs and
    // embedded ad cues back into this fragment.
    private com.quavaren.wallaby.util.AudioManager _audioManager;
    private ShareProvider _shareProvider;
    private VolleyProvider _volleyProvider;
    private FeatureSupportInterface _featureSupportInterface;
    private ConnectivityManager _connectivityManager;
    // Favorites store shared with the rest of the app through SongManager.getInstance; favorite
    // toggling and the favorite button state go through it.
    private SongManager _songManager;
    // May be null; when it is, play-limit checks are skipped and links are used as given instead
    // of passing through processWebLink.
    private RegistrationClient registrationClient;
    // Created on the first Triton interstitial preroll, then reused for later ones and released in
    // onDestroy.
    private Interstitial _tritonInterstitial;
    // Created in selectStream the first time a stream's preroll is an Instreamatic one and there
    // is a context; its settings are refreshed on each such selection.
    private InstreamaticUtil instreamaticUtil;

    // Feature
    private AudioPlayer _feature;
    // Stream names in feature order, built once on the first select-stream click, so a position
    // picked in the list dialog is the index selectStream expects.
    private String[] _streamNames;
    // Edge length in pixels of every button addButton adds, taken from a dimension resource in
    // onAttach.
    private int _buttonSize;

    // State
    private boolean _isInPreroll;
    // Starts from the feature's autoplay flag combined with the autostart preference; selectStream
    // plays when it is true. A later list selection or a deferred play in onResume sets it again,
    // and it is cleared once playStream(boolean) starts something or checkMedia finds playback
    // already running.
    private boolean _shouldAutoStart = false;
    // Lets the first onListItemSelected call leave _shouldAutoStart as it is; every later call
    // forces autostart.
    private boolean _firstLoad = true;
    // playStream() passes its negation as includeCheckPreroll, and playStream(boolean) resets it
    // to false when the stream starts.
    private boolean _backFromPreroll;
    // Set when the splash ad finishes while the fragment is not resumed; onResume turns it into an
    // autostart.
    private boolean _playOnResume;
    // Index into the feature's stream list; onAttach restores it from preferences and selectStream
    // and checkMedia update it.
    private int _currentStreamIndex = 0;

    // Request
    private AlbumArtLinkRequest _artworkLinkRequest;

    // Stream
    private Stream _currentStream;
    // Song currently shown; it is null while stopped, and the favorite, share and info actions
    // only act when it is set and the play button is selected.
    private Song _lastSong;
    // URL of the audio preroll being played; onPlaybackStateChanged uses it to tell the preroll
    // apart from other audio of the same media source.
    private String _prerollAudioLink;
    // Preroll confirmation link, sent with PrerollManager.confirm once the preroll ends and then
    // set to null so it is sent at most once per preroll.
    private String _confirmationLink;
    // Link behind the button of a video-with-link preroll; openPrerollLink opens it when the video
    // player returns result 1.
    private String _prerollButtonLink;
    // Set by buildTritonAdRequestBuilder to the kind of request last built, so onInterstitialError
    // knows whether an audio retry is still possible.
    private boolean _tritonPrerollWasVideo;
    // True when the preroll button link must open outside the app even if it is an http link.
    private boolean _isPrerollButtonLinkExternal;
    // Companion dialog of the current preroll, or null; it is dismissed when the audio preroll
    // stops, on a timer, or when a new companion replaces it.
    private PrerollDialogFragment _prerollDialogFragment;
    // Saved across recreation; the comment in playStream(boolean) gives its rules.
    private boolean checkedPlayLimit;

    // DFP
    private boolean _embedAds;
    // Ad Manager view created in code and added to the DFP container in onCreateView; it stays
    // null for sizes without embedded ads or layouts without that container.
    private AdManagerAdView _dfpAdView;
    private FrameLayout _dfpAdViewContainer;
    // Triton banner and rectangle views found in the layout; either may be null, and each one
    // loads cue points only when the current stream's Triton size flags allow it.
    private SyncBannerView _bannerEmbedAdView, _rectangleEmbedAdView;


    // Handler and runnables
    private final Handler _handler = new Handler();
    // Closes the companion dialog after a delay. dismissAllowingStateLoss is used because the
    // delay may end after the fragment's state has been saved, and the callback is removed in
    // onDestroy and onPrerollDialogClosed so it cannot fire later.
    private final Runnable _prerollRunnable = new Runnable() {
        @Override
        public void run() {
            if (_prerollDialogFragment != null) {
                _prerollDialogFragment.dismissAllowingStateLoss();
                _prerollDialogFragment = null;
            }
        }
    };

    // On a loaded DFP ad the container is shown and the artwork hidden, so the ad takes the
    // artwork's place; hideEmbededAds reverses both. A failure only logs.
    private final AdListener _adListener = new AdListener() {
        // Load error codes 0 to 3 are logged by index as these texts, and any larger code is
        // logged as the number itself; for example code 3 logs "no fill" and code 7 logs 7.
        private final String[] errors = {
                "internal error",
                "invalid request",
                "network error",
                "no fill"
        };

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            int code = loadAdError.getCode();
            Log.d(TAG, "onDfpAdFailedToLoad: " + loadAdError.getMessage() + " / " + (code < errors.length ? errors[code] : code));
        }

        @Override
        public void onAdLoaded() {
            Log.d(TAG, "onDfpAdLoaded");
            _dfpAdViewContainer.setVisibility(View.VISIBLE);

            if (_audioPlayer100Image != null) {
                _audioPlayer100Image.setVisibility(View.INVISIBLE);
            }
            else if (_image != null) {
                _image.setVisibility(View.INVISIBLE);
            }
        }
    };

    // Opens the stream list dialog; the chosen position comes back through onListItemSelected,
    // which turns it into a selectStream call.
    private final View.OnClickListener _selectStreamClickListener = view -> {
        if (_streamNames == null) {
            List<Stream> streams = _feature.getStreams();
            _streamNames = new String[streams.size()];

            for (int i = 0; i < _streamNames.length; i ++) {
                _streamNames[i] = streams.get(i).getName();
            }
        }

        ListDialogFragment dialogFragment = ListDialogFragment.newInstance(
                R.string.feature_audio_player_select_stream,
                _streamNames,
                true
        );
        dialogFragment.setListDialogFragmentListener(AudioPlayerFragment.this);
        dialogFragment.show(getChildFragmentManager(), "list");
    };
    private final View.OnClickListener _buySongClickListener = view -> {
    };
    // The button's selected state records whether this button muted the music stream; each click
    // flips both that state and the system mute.
    private final View.OnClickListener _muteClickListener = view -> {
        if (view.isSelected()) {
            setStreamMute(false);
            view.setSelected(false);
        }
        else {
            setStreamMute(true);
            view.setSelected(true);
        }
    };

    // Acts only while a song is showing and the stream is playing. The event is logged only for
    // streams with a TuneGenie link, and the song's info link, if any, opens in a WebLinkFragment
    // hosted by FragmentContainerActivity and colored like the feature.
    private final View.OnClickListener _infoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (_lastSong != null && _playButton.isSelected()) {
                if (_currentStream != null && !TextUtils.isEmpty(_currentStream.getTuneGenieLink())) {
                    _eventTracker.logEvent(EventTrackerInterface.EventType.PLAYER_INFO_BUTTON);
                }

                String link = _lastSong.getInfoLink();

                if (!TextUtils.isEmpty(link)) {
                    FeatureColors colors = _feature.getColors();

                    Bundle args = WebLinkFragment.createArguments(
                            link,
                            colors.getBackground(),
                            colors.getForeground()
                    );
                    startActivity(FragmentContainerActivity.createIntent(
                            getActivity(),
                            WebLinkFragment.class.getName(),
                            args
                    ));
                }
            }
        }
    };

    // Shows the spoken play phrases for this app: one formatted line per stream, joined with
    // newlines. For streams named A and B the text has two lines, each built from the app name and
    // one stream name.
    private final View.OnClickListener _voiceClickListener = view -> {
        Context context = getContext();
        if (context == null) {
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(context);
        ViewGroup container = (ViewGroup) _playButton.getParent();
        // Inflated with the play button's parent so layout params resolve, but not attached,
        // because the dialog owns the view.
        View dialogView = inflater.inflate(R.layout.dialog_actions_play_command, container, false);

        String appName = getString(R.string.app_name);

        String playCommands = _feature.getStreams().stream()
                .map(stream -> getString(
                        R.string.action_play_command_format,
                        appName,
                        stream.getName()
                ))
                .collect(Collectors.joining("\n"));

        TextView textView = dialogView.findViewById(R.id.text_actions_dialog_phrases);
        textView.setText(playCommands);

        new MaterialAlertDialogBuilder(context)
                .setView(dialogView)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    };

    // The feature travels in the arguments under this key, and onAttach reads it back, so the
    // fragment must be created through this method.
    public static AudioPlayerFragment newInstance(AudioPlayer audioPlayer) {
        final AudioPlayerFragment fragment = new AudioPlayerFragment();
        final Bundle args = new Bundle(1);
        args.putParcelable("com.quavaren.wallaby.feature", audioPlayer);
        fragment.setArguments(args);
        return fragment;
    }

    // Wires the host's interfaces, system services and preferences, restores the last chosen
    // stream and builds the media connection. _feature must be read before the autostart and
    // last-stream lookups, which depend on it.
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            _shareProvider = (ShareProvider) context;
            _volleyProvider = (VolleyProvider) context;
            _eventTracker = (EventTrackerInterface) context;
            _featureSupportInterface = (FeatureSupportInterface) context;
            registrationClient = _featureSupportInterface.getRegistrationClient();
        }
        catch (ClassCastException cce) {
            // Any missing interface on the host is reported as one ClassCastException that names
            // all four required interfaces.
            throw new ClassCastException(
                    context.toString() + " must implement " + ShareProvider.class.getSimpleName() + ", "
                            + VolleyProvider.class.getSimpleName() + ", "
                            + FeatureSupportInterface.class.getSimpleName() + ", and "
                            + EventTrackerInterface.class.getSimpleName()
            );
        }

        // The registration client is taken from the host before this point, so it is already known
        // to every later playback path.
        _songManager = SongManager.getInstance(context);
        _connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        _systemAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        _feature = getArguments().getParcelable("com.quavaren.wallaby.feature");
        _buttonSize = getResources().getDimensionPixelSize(R.dimen.feature_audio_player_button_size);
        _sharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);

        // Should auto start?
        _shouldAutoStart = _feature.isAutoplay() && _sharedPreferences.getBoolean("com.quavaren.wallaby.ALLOW_AUTOSTART", true);

        // Last stream?
        if (_sharedPreferences.getBoolean("com.quavaren.wallaby.SAVE_LAST_STREAM", true)) {
            // The saved id is stored per feature id, and 0 means nothing saved, so ids of 0 or
            // below never match. With saved id 42 and streams with ids 17 and 42, the index
            // becomes 1; an id no longer in the list leaves the index at 0.
            int lastStreamId = _sharedPreferences.getInt("com.quavaren.wallaby.LAST_STREAM_" + _feature.getId(), 0);

            if (lastStreamId > 0) {
                List<Stream> streams = _feature.getStreams();

                for (int i = 0; i < streams.size(); i ++) {
                    if (lastStreamId == streams.get(i).getId()) {
                        _currentStreamIndex = i;
                        break;
                    }
                }
            }
        }

        // Audio Manager
       _audioManager = new com.quavaren.wallaby.util.AudioManager(context, this) {

            // On connection checkMedia syncs the UI with what is already playing, or selects the
            // saved stream and starts it when autostart is set.
            @Override
            protected void onConnected() {
                AudioPlayerFragment.this.checkMedia();
            }

            @Override
            protected void onPlaybackStateChanged(int state) {
                String streamUrl = _audioManager.getStreamUrl();
                // Shows stopped when there is no current stream, no URL, or when the media source
                // reports 4 and the URL is not this fragment's preroll link.
                if (_currentStream == null || streamUrl == null ||
                        (_audioManager.getMediaSource() == 4 &&
                                !streamUrl.equals(_prerollAudioLink))) {

                    // Nothing to show as playing.
                    AudioPlayerFragment.this.showStopped();
                    return;
                }

                // None, stopped, paused and error show stopped, playing shows playing, and
                // fast-forwarding, rewinding and buffering show buffering. Any other value leaves
                // the UI as it is.
                if (AudioPlayerFragment.this.isCurrentStream(streamUrl)) {
                    switch (state) {
                        case PlaybackStateCompat.STATE_NONE:
                        case PlaybackStateCompat.STATE_STOPPED:
                        case PlaybackStateCompat.STATE_PAUSED:
                        case PlaybackStateCompat.STATE_ERROR:
                            AudioPlayerFragment.this.showStopped();
                            break;
                        case PlaybackStateCompat.STATE_PLAYING:
                            AudioPlayerFragment.this.showPlaying(false);
                            break;
                        case PlaybackStateCompat.STATE_FAST_FORWARDING:
                        case PlaybackStateCompat.STATE_REWINDING:
                        case PlaybackStateCompat.STATE_BUFFERING:
                            AudioPlayerFragment.this.showPlaying(true);
                            break;
                        default:
                            break;
                    }
                }
                else if (state == PlaybackStateCompat.STATE_STOPPED && _isInPreroll) {
                    // A stop on a URL other than the current stream while in preroll means the
                    // audio preroll has ended: the confirmation is sent once, the companion dialog
                    // is closed, and the real stream starts with includeCheckPreroll false so
                    // neither the play limit nor the preroll runs again.
                    PrerollManager.confirm(
                            registrationClient != null ? registrationClient.processWebLink(_confirmationLink) : _confirmationLink,
                            _volleyProvider.getRequestQueue()
                    );

                    _confirmationLink = null;

                    if (_prerollDialogFragment != null) {
                        _prerollDialogFragment.dismiss();
                        _prerollDialogFragment = null;
                    }

                    AudioPlayerFragment.this.playStream(false);
                    AudioPlayerFragment.this.showPlaying(true);
                }
                else {
                    // Any other state for a URL that is not the current stream shows stopped.
                    AudioPlayerFragment.this.showStopped();
                }
            }

            @Override
            protected void onNewSong(Song song) {
                AudioPlayerFragment.this.onNewSong(song);
            }

            // Loads a DFP ad only when embedded ads were enabled in onCreateView, the view exists,
            // and both ad unit and size are given. A 300x250 size maps to a medium rectangle,
            // 320x320 to a fluid ad, and any other size to a standard banner. A non-empty cart
            // becomes custom targeting.
            @Override
            protected void onDfpAd(DfpAd dfpAd) {
                if (!_embedAds) {
                    Log.d(AudioPlayerFragment.TAG, "Received DFP Ad with embedded ads disabled.");
                    return;
                }

                if (_dfpAdView == null) {
                    Log.d(AudioPlayerFragment.TAG, "Received DFP Ad with no ad view");
                    return;
                }

                String adUnit = dfpAd.getAdUnit();
                String size = dfpAd.getSize();
                String cart = dfpAd.getCart();

                if (adUnit == null || size == null) {
                    Log.d(AudioPlayerFragment.TAG, "Received DFP Ad with no adUnit");
                    return;
                }

                Log.d(AudioPlayerFragment.TAG, "Received DFP Ad: " + adUnit + ", " + size + ", " + cart);

                if (BannerAd.AD_SIZE_300_250.equals(size)) {
                    _dfpAdView.setAdSizes(AdSize.MEDIUM_RECTANGLE);
                }
                else if (BannerAd.AD_SIZE_320_320.equals(size)) {
                    _dfpAdView.setAdSizes(AdSize.FLUID);
                }
                else {
                    _dfpAdView.setAdSizes(AdSize.BANNER);
                }

                _dfpAdView.setAdUnitId(adUnit);

                AdManagerAdRequest.Builder builder = new AdManagerAdRequest.Builder();

                if (!TextUtils.isEmpty(cart)) {
                    builder.addCustomTargeting("cart", cart);
                }

                _dfpAdView.loadAd(builder.build());
            }

            // The same cue point may load into both Triton views when the stream allows both
            // sizes; a view is skipped when it is null or its size flag is off.
            @Override
            protected void onTritonAd(Bundle adData) {
                if (!_embedAds) {
                    Log.d(AudioPlayerFragment.TAG, "Received Triton Ad with embedded ads disabled.");
                    return;
                }

                if (_currentStream == null) {
                    Log.d(AudioPlayerFragment.TAG, "Received Triton Ad with no current stream");
                    return;
                }

                Log.d(AudioPlayerFragment.TAG, "Received Triton Ad");

                Stream.TritonValues tritonValues = _currentStream.getTritonValues();

                if (_bannerEmbedAdView != null && tritonValues.isBannerSize()) {
                    _bannerEmbedAdView.loadCuePoint(adData);
                }

                if (_rectangleEmbedAdView != null && tritonValues.isRectangleSize()) {
                    _rectangleEmbedAdView.loadCuePoint(adData);
                }
            }
        };
    }

    // Each player size picks its layout, and some also force a root height derived from the screen
    // width. The V5 sizes multiply before dividing, so the integer result is truncated once: a
    // 1080 px wide screen with dimensions of 3 and 4 gives 810. Sizes not listed fall back to the
    // basic layout.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layout, height = 0;

        switch (_feature.getPlayerSize()) {
            case LARGE_WITH_ALBUM_ART:
                layout = R.layout.fragment_audio_player_4;
                height = getResources().getDisplayMetrics().widthPixels;
                break;
            case MEDIUM_WITH_ALBUM_ART:
                layout = R.layout.fragment_audio_player_3;
                break;
            case SMALL_WITH_ALBUM_ART:
                layout = R.layout.fragment_audio_player_2;
                break;
            case SMALL_WITH_BUTTONS:
                layout = R.layout.fragment_audio_player_1;
                break;
            case MEDIUM_WITH_ALBUM_ART_ON_TOP:
                layout = R.layout.fragment_audio_player_5;
                Resources resources = getResources();
                height = resources.getDisplayMetrics().widthPixels - resources.getDimensionPixelSize(R.dimen.feature_audio_player_rectangle_offset);
                break;
            case LARGE_WITH_ALBUM_ART_ON_TOP:
                layout = R.layout.fragment_audio_player_6;
                height = getResources().getDisplayMetrics().widthPixels;
                break;
            case MEDIUM_NO_ALBUM_ART:
                layout = R.layout.fragment_audio_player_7;
                break;
            case LARGE_NO_ALBUM_ART:
                layout = R.layout.fragment_audio_player_8;
                break;
            case SMALL_V5:
                layout = R.layout.fragment_audio_player_9;
                break;
            case MEDIUM_V5: {
                layout = R.layout.fragment_audio_player_10;
                Resources res = getResources();
                height = res.getDisplayMetrics().widthPixels * res.getDimensionPixelSize(R.dimen.feature_audio_player_v5_medium) / res.getDimensionPixelSize(R.dimen.feature_audio_player_v5_divisor);
                break;
            }
            case LARGE_V5: {
                layout = R.layout.fragment_audio_player_10;
                Resources res = getResources();
                height = res.getDisplayMetrics().widthPixels * res.getDimensionPixelSize(R.dimen.feature_audio_player_v5_large) / res.getDimensionPixelSize(R.dimen.feature_audio_player_v5_divisor);
                break;
            }
            case FULL_SCREEN: {
                layout = R.layout.fragment_audio_player_100;
                break;
            }
            default:
                layout = R.layout.fragment_audio_player_0;
                break;
        }

        final View root = inflater.inflate(layout, container, false);

        // Consume the touch event via our click listener so tapping this
        // fragment does nothing.
        root.setOnTouchListener((v, event) -> {
            // Every touch is consumed, including ACTION_DOWN, so the whole gesture stays on this
            // root and never reaches views behind it; only ACTION_UP calls performClick, which
            // keeps accessibility click handling working.
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                v.performClick();
            }
            return true;
        });

        // Only the sizes that set a height resize the root. The layout params are null when the
        // layout was inflated without a container, so full-width params are built in that case.
        if (height > 0) {
            ViewGroup.LayoutParams params = root.getLayoutParams();
            if (params == null) {
                params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
            } else {
                params.height = height;
            }
            root.setLayoutParams(params);
        }

        // Binding happens after the layout is chosen, so the @Nullable fields reflect exactly
        // which views that layout has.
        unbinder = ButterKnife.bind(this, root);

        FeatureColors colors = _feature.getColors();

        // Missing feature colors fall back to black text on a white background.
        int defaultTextColor = FeatureColors.getColorOrDefault(colors.getForeground(), Color.BLACK);
        int defaultBackgroundColor = FeatureColors.getColorOrDefault(colors.getBackground(), Color.WHITE);

        ColorStateList colorStateList = _feature.getButtonColorStateList();

        // In SMALL_V5 the inner container takes the background color and the root shows the
        // section padding color; without that container the root takes the background itself.
        if (_feature.getPlayerSize() == AudioPlayer.PlayerSize.SMALL_V5) {
            if (_audioPlayer9Container != null) {
                _audioPlayer9Container.setBackgroundColor(defaultBackgroundColor);
                root.setBackgroundColor(_feature.getSectionPaddingColor());
            }
            else {
                root.setBackgroundColor(defaultBackgroundColor);
            }

            _playButton.setImageTintList(colorStateList);
        }
        else if (_feature.getPlayerSize() == AudioPlayer.PlayerSize.MEDIUM_V5 ||
                _feature.getPlayerSize() == AudioPlayer.PlayerSize.LARGE_V5) {
            root.setBackgroundColor(defaultBackgroundColor);
            _displayTextView.setBackgroundColor(_feature.getSectionPaddingColor());

            // A play background color of 0 counts as unset; only a nonzero color shows the tinted
            // circle and switches the play button to the inner drawable that fits inside it.
            int playButtonBackgroundColor = _feature.getPlayBackgroundColor();
            if (playButtonBackgroundColor != 0 && _audioPlayer10PlayButtonBackground != null) {
                _audioPlayer10PlayButtonBackground.setVisibility(View.VISIBLE);
                _audioPlayer10PlayButtonBackground.setImageTintList(ColorStateList.valueOf(playButtonBackgroundColor));
                _playButton.setImageResource(R.drawable.fancy_inner_play_stop);
            }

            _playButton.setImageTintList(colorStateList);
        }
        else if (_feature.getPlayerSize() == AudioPlayer.PlayerSize.FULL_SCREEN) {
            root.setBackgroundColor(defaultBackgroundColor);
            _displayTextView.setBackgroundColor(_feature.getSectionPaddingColor());

            if (_audioPlayer100ImageContainer != null) {
                _audioPlayer100ImageContainer.setBackgroundColor(_feature.getSectionPaddingColor());
            }

            if (_audioPlayer100Image != null) {
                _audioPlayer100Image.setStrokeColor(ColorStateList.valueOf(defaultTextColor));
            }

            int playButtonBackgroundColor = _feature.getPlayBackgroundColor();
            if (playButtonBackgroundColor != 0 && _audioPlayer10PlayButtonBackground != null) {
                _audioPlayer10PlayButtonBackground.setVisibility(View.VISIBLE);
                _audioPlayer10PlayButtonBackground.setImageTintList(ColorStateList.valueOf(playButtonBackgroundColor));
                _playButton.setImageResource(R.drawable.fancy_inner_play_stop);
            }

            _playButton.setImageTintList(colorStateList);

            // The recently-played link shows only when the feature has a RecentlyPlayed feature;
            // otherwise it is removed from the layout.
            RecentlyPlayed recentlyPlayed = _feature.getRecentlyPlayedFeature(_featureSupportInterface);
            if (recentlyPlayed != null && _audioPlayer100RecentlyPlayed != null) {
                _audioPlayer100RecentlyPlayed.setVisibility(View.VISIBLE);
                FeatureColors.setButtonColor(_audioPlayer100RecentlyPlayed, defaultTextColor, true);
                _audioPlayer100RecentlyPlayed.setOnClickListener(v -> onRecentlyPlayedClick(recentlyPlayed));
            }
            else if (_audioPlayer100RecentlyPlayed != null) {
                _audioPlayer100RecentlyPlayed.setVisibility(View.GONE);
            }

            if (_audioPlayer100ButtonContainer != null) {
                Resources resources = getResources();
                // Height of the full-screen button row as a fraction of the screen width,
                // multiplied before dividing in the same way as the V5 root heights.
                int buttonContainerHeight = resources.getDisplayMetrics().widthPixels * resources.getDimensionPixelSize(R.dimen.feature_audio_player_100_buttons) / resources.getDimensionPixelSize(R.dimen.feature_audio_player_100_divisor);

                ViewGroup.LayoutParams params = _audioPlayer100ButtonContainer.getLayoutParams();
                if (params == null) {
                    params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, buttonContainerHeight);
                } else {
                    params.height = buttonContainerHeight;
                }
                _audioPlayer100ButtonContainer.setLayoutParams(params);
            }
        }
        else {
            // Other sizes color the play button from the feature colors directly rather than from
            // a color state list.
            root.setBackgroundColor(defaultBackgroundColor);
            _playButton.setColors(colors);
        }

        _displayTextView.setTextColor(defaultTextColor);

        AudioPlayer.PlayerSize playerSize = _feature.getPlayerSize();

        // Only the layouts with album art on top get the feature's album art background behind the
        // image.
        if (_image != null &&
                (playerSize == AudioPlayer.PlayerSize.LARGE_WITH_ALBUM_ART_ON_TOP ||
                        playerSize == AudioPlayer.PlayerSize.MEDIUM_WITH_ALBUM_ART_ON_TOP)) {
            _image.setBackgroundColor(_feature.getAlbumArtBackgroundColor());
        }

        // DFP / Triton Ads
        if (_feature.embedAds()) {
            // The case order chooses the ad views: large album-art and full-screen sizes fall
            // through to get a rectangle as well as a banner and DFP view, the medium and V5 sizes
            // get only banner and DFP, and other sizes get none, so _embedAds stays false and
            // incoming ad cues are ignored.
            switch (playerSize) {
                case LARGE_WITH_ALBUM_ART:
                case LARGE_WITH_ALBUM_ART_ON_TOP:
                case FULL_SCREEN:
                    // Rectangle-sized embedded ad.
                    _rectangleEmbedAdView = root.findViewById(R.id.audioPlayerRectangleEmbededAd);
                    if (_rectangleEmbedAdView != null) {
                        _rectangleEmbedAdView.setListener(this);
                        _rectangleEmbedAdView.setBannerSize(300, 250, 320, 250);
                    }

                    // Fall through
                case MEDIUM_WITH_ALBUM_ART:
                case MEDIUM_WITH_ALBUM_ART_ON_TOP:
                case MEDIUM_V5:
                case LARGE_V5:
                    // Banner-sized embedded ad.
                    _bannerEmbedAdView = root.findViewById(R.id.audioPlayerBannerEmbededAd);
                    if (_bannerEmbedAdView != null) {
                        _bannerEmbedAdView.setListener(this);
                        _bannerEmbedAdView.setBannerSize(320, 50, 300, 50);
                    }

                    _dfpAdViewContainer = root.findViewById(R.id.audioPlayerDfpAdContainer);
                    if (_dfpAdViewContainer != null) {
                        _dfpAdView = new AdManagerAdView(_dfpAdViewContainer.getContext());
                        _dfpAdViewContainer.addView(_dfpAdView);
                        _dfpAdView.setAdListener(_adListener);
                    }

                    // Embedded ads count as enabled as soon as any one of the three ad views
                    // exists in this layout.
                    _embedAds = _bannerEmbedAdView != null || _rectangleEmbedAdView != null || _dfpAdView != null;
                    break;
                default:
                    break;
            }
        }

        // Handle buttons
        List<AudioPlayer.AudioPlayerButton> buttons = _feature.getButtons();
        int size = buttons.size();
        // The default case serves every size not listed below. It shows only a voice button in the
        // first container and restyles the layout's own select-stream button.
        switch (playerSize) {
            default:
                if (_button1Container != null) {
                    _button1Container.setVisibility(View.GONE);
                    // Only the first voice button (type 5) is placed; the container starts hidden,
                    // so it stays hidden when the feature has no voice button.
                    for (AudioPlayer.AudioPlayerButton button : buttons) {
                        // Voice button.
                        if (button.type == 5) {
                            _button1Container.setVisibility(View.VISIBLE);
                            addButton(button, _button1Container, colors);
                            break;
                        }
                    }
                }

                if (_selectStreamButton != null) {
                    // The first type-1 button's icon number chooses the select-stream drawable;
                    // icons other than 2 to 5 use the plain one, and with no type-1 button the
                    // layout's own drawable stays.
                    if (_feature.getStreams().size() > 1) {
                        for (AudioPlayer.AudioPlayerButton button : buttons) {
                            // Select stream button.
                            if (button.type != 1) {
                                continue;
                            }

                            switch (button.icon) {
                                case 2:
                                    _selectStreamButton.setImageResource(R.drawable.btn_select_stream_2);
                                    break;
                                case 3:
                                    _selectStreamButton.setImageResource(R.drawable.btn_select_stream_3);
                                    break;
                                case 4:
                                    _selectStreamButton.setImageResource(R.drawable.btn_select_stream_4);
                                    break;
                                case 5:
                                    _selectStreamButton.setImageResource(R.drawable.btn_select_stream_5);
                                    break;
                                default:
                                    _selectStreamButton.setImageResource(R.drawable.btn_select_stream);
                                    break;
                            }

                            break;
                        }

                        _selectStreamButton.setColors(colors);
                        _selectStreamButton.setOnClickListener(_selectStreamClickListener);
                    } else {
                        _selectStreamButton.setVisibility(View.GONE);
                    }
                }
                break;
            case SMALL_V5:
                // SMALL_V5 places up to three feature buttons into containers 1 to 3 in list order
                // and ignores any further ones.
                if (size > 0) {
                    addButton(buttons.get(0), _button1Container, colors);
                }

                if (size > 1) {
                    addButton(buttons.get(1), _button2Container, colors);
                }

                if (size > 2) {
                    addButton(buttons.get(2), _button3Container, colors);
                }
                break;
            // Favorite and share visibility: with both, both are colored; with favorite only,
            // share becomes INVISIBLE so it still holds its space; with share only, favorite
            // becomes INVISIBLE; with neither, both are GONE and free their space.
            case SMALL_WITH_ALBUM_ART:
                if (_feature.hasFavorite()) {
                    if (_favoriteButton != null) {
                        _favoriteButton.setColors(colors);
                    }

                    if (_shareButton != null) {
                        if (_feature.hasShare()) {
                            _shareButton.setColors(colors);
                        }
                        else {
                            _shareButton.setVisibility(View.INVISIBLE);
                        }
                    }
                }
                else if (_feature.hasShare()) {
                    if (_favoriteButton != null) {
                        _favoriteButton.setVisibility(View.INVISIBLE);
                    }

                    if (_shareButton != null) {
                        _shareButton.setColors(colors);
                    }
                }
                else {
                    if (_favoriteButton != null) {
                        _favoriteButton.setVisibility(View.GONE);
                    }

                    if (_shareButton != null) {
                        _shareButton.setVisibility(View.GONE);
                    }
                }

                // This size places up to four feature buttons into containers 1 to 4 in list
                // order.
                if (size > 0) {
                    addButton(buttons.get(0), _button1Container, colors);
                }

                if (size > 1) {
                    addButton(buttons.get(1), _button2Container, colors);
                }

                if (size > 2) {
                    addButton(buttons.get(2), _button3Container, colors);
                }

                if (size > 3) {
                    addButton(buttons.get(3), _button4Container, colors);
                }
                break;
            case MEDIUM_V5:
            case LARGE_V5:
            case FULL_SCREEN:
                // Up to four buttons fill containers 1 to 4, and an unused third or fourth
                // container is removed. With two buttons, containers 1 and 2 are filled and 3 and
                // 4 become GONE.
                if (size > 0) {
                    addButton(buttons.get(0), _button1Container, colors);
                }

                if (size > 1) {
                    addButton(buttons.get(1), _button2Container, colors);
                }

                if (size > 2) {
                    addButton(buttons.get(2), _button3Container, colors);
                }
                else if (_button3Container != null) {
                    _button3Container.setVisibility(View.GONE);
                }

                if (size > 3) {
                    addButton(buttons.get(3), _button4Container, colors);
                }
                else if (_button4Container != null) {
                    _button4Container.setVisibility(View.GONE);
                }
                break;
            case LARGE_WITH_ALBUM_ART:
            case MEDIUM_WITH_ALBUM_ART:
                // The overlays keep their drawable but take the background color through MULTIPLY,
                // then these sizes fall through to the shared favorite, share and button rules.
                if (_topOverlay != null) {
                    _topOverlay.getBackground().setColorFilter(defaultBackgroundColor, PorterDuff.Mode.MULTIPLY);
                }

                if (_bottomOverlay != null) {
                    _bottomOverlay.getBackground().setColorFilter(defaultBackgroundColor, PorterDuff.Mode.MULTIPLY);
                }

                // Fall through
            case SMALL_WITH_BUTTONS:
            case MEDIUM_WITH_ALBUM_ART_ON_TOP:
            case LARGE_WITH_ALBUM_ART_ON_TOP:
            case MEDIUM_NO_ALBUM_ART:
            case LARGE_NO_ALBUM_ART:
                if (_feature.hasFavorite()) {
                    if (_favoriteButton != null) {
                        _favoriteButton.setColors(colors);
                    }

                    if (_shareButton != null) {
                        if (_feature.hasShare()) {
                            _shareButton.setColors(colors);
                        }
                        else {
                            _shareButton.setVisibility(View.INVISIBLE);
                        }
                    }
                }
                else if (_feature.hasShare()) {
                    if (_favoriteButton != null) {
                        _favoriteButton.setVisibility(View.INVISIBLE);
                    }

                    if (_shareButton != null) {
                        _shareButton.setColors(colors);
                    }
                }
                else {
                    if (_favoriteButton != null) {
                        _favoriteButton.setVisibility(View.GONE);
                    }

                    if (_shareButton != null) {
                        _shareButton.setVisibility(View.GONE);
                    }
                }

                // With a centered play button the buttons go to containers 2, 4, 5 and then 1.
                // Three buttons A, B, C land in 2, 4 and 5, and container 1 stays empty.
                if (_feature.isPlayButtonCentered()) {
                    if (size > 0) {
                        addButton(buttons.get(0), _button2Container, colors);
                    }

                    if (size > 1) {
                        addButton(buttons.get(1), _button4Container, colors);
                    }

                    if (size > 2) {
                        addButton(buttons.get(2), _button5Container, colors);
                    }

                    if (size > 3) {
                        addButton(buttons.get(3), _button1Container, colors);
                    }
                }
                else {
                    // The first child of container 3 is removed and the play button is added to
                    // container 1, and the two containers trade layout params. The play button
                    // must be that first child, since adding a view that still has a parent
                    // throws.
                    if (_button3Container != null && _button1Container != null) {
                        ViewGroup.LayoutParams button3ContainerLayoutParams = _button3Container.getLayoutParams();
                        ViewGroup.LayoutParams button1ContainerLayoutParams = _button1Container.getLayoutParams();

                        _button3Container.removeViewAt(0);
                        _button3Container.setLayoutParams(button1ContainerLayoutParams);

                        _button1Container.addView(_playButton);
                        _button1Container.setLayoutParams(button3ContainerLayoutParams);

                        // After the swap the buttons fill containers 2, 3, 4 and 5 in list order.
                        if (size > 0) {
                            addButton(buttons.get(0), _button2Container, colors);
                        }

                        if (size > 1) {
                            addButton(buttons.get(1), _button3Container, colors);
                        }

                        if (size > 2) {
                            addButton(buttons.get(2), _button4Container, colors);
                        }

                        if (size > 3) {
                            addButton(buttons.get(3), _button5Container, colors);
                        }
                    }
                }

                break;
        }

        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Passes the host's advertising id to the media connection before playback can start from
        // onConnected.
        _audioManager.setAdvertisingId(_featureSupportInterface.getAdvertisingId(true));

        // Restore play state
        checkedPlayLimit = savedInstanceState != null && savedInstanceState.getBoolean(KEY_CHECKED_PLAY_LIMIT);
        Log.d(TAG, "onActivityCreated: checkedPlayLimit = " + checkedPlayLimit);
    }

    // Resumes the ad views and runs a play that was deferred while the fragment was not resumed.
    @Override
    public void onResume() {
        super.onResume();
        if (_bannerEmbedAdView != null) {
            _bannerEmbedAdView.onResume();
        }

        if (_rectangleEmbedAdView != null) {
            _rectangleEmbedAdView.onResume();
        }

        if (_dfpAdView != null) {
            _dfpAdView.resume();
        }

        if (_playOnResume) {
            Log.d(TAG, "playOnResume true");
            _playOnResume = false;
            _shouldAutoStart = true;

            // When not yet connected, nothing more is needed here: onConnected will call
            // checkMedia, which sees _shouldAutoStart.
            if (_audioManager.isConnected()) {
                checkMedia();
            }
        }
    }

    // Ad views are paused along with the fragment and resumed in onResume.
    @Override
    public void onPause() {
        super.onPause();
        if (_bannerEmbedAdView != null) {
            _bannerEmbedAdView.onPause();
        }

        if (_rectangleEmbedAdView != null) {
            _rectangleEmbedAdView.onPause();
        }

        if (_dfpAdView != null) {
            _dfpAdView.pause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // The play button is deselected and pending preroll requests are dropped on stop; playback
        // state callbacks select the button again once the fragment is shown and still playing.
        _playButton.setSelected(false);
        PrerollManager.cancelAll(_volleyProvider.getRequestQueue());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(KEY_CHECKED_PLAY_LIMIT, checkedPlayLimit);
        Log.d(TAG, "onSaveInstanceState: checkedPlayLimit = " + checkedPlayLimit);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unbinding nulls the bound view fields; showPlaying, showStopped and checkMedia check
        // _playButton for null so late callbacks do nothing.
        unbinder.unbind();
    }

    @Override
    public void onDestroy() {
        // Releases the art request, interstitial, ad views and InstreamaticUtil, and removes the
        // pending dialog timer so nothing runs against a destroyed fragment.
        if (_artworkLinkRequest != null) {
            _artworkLinkRequest.cancel();
        }

        if (_tritonInterstitial != null) {
            _tritonInterstitial.release();
        }

        if (_bannerEmbedAdView != null) {
            _bannerEmbedAdView.release();
        }

        if (_rectangleEmbedAdView != null) {
            _rectangleEmbedAdView.release();
        }

        if (_dfpAdView != null) {
            _dfpAdView.destroy();
        }

        if (instreamaticUtil != null) {
            instreamaticUtil.onDestroy();
        }

        _handler.removeCallbacks(_prerollRunnable);
        super.onDestroy();
    }

    // Request code 2115 is the one every video preroll launch uses. Result 1 means the preroll
    // button was clicked, so its link opens and no confirmation is sent; any other result sends
    // the confirmation once. Either way the stream then starts without a play-limit or preroll
    // check.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Video preroll request.
        if (requestCode == 2115) {
            Log.d(TAG, "back from video preroll with result " + resultCode);
            // Preroll button was clicked.
            if (resultCode == 1) {
                openPrerollLink();
                _prerollButtonLink = null;
            }
            else {
                PrerollManager.confirm(
                    registrationClient != null ? registrationClient.processWebLink(_confirmationLink) : _confirmationLink,
                    _volleyProvider.getRequestQueue()
                );

                _confirmationLink = null;
            }

            playStream(false);
        }
    }

    // Puts the given fragment into the recently-played container with slide animations and adds it
    // to the back stack, so Back removes it again. That container must exist in the inflated
    // layout.
    @Override
    public void showFeatureContentFragment(Fragment fragment, Feature.DetailDisplayType detailDisplayType) {
        final FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.addToBackStack(null);
        transaction.setCustomAnimations(
                R.anim.slide_up_in,
                R.anim.hold,
                R.anim.hold,
                R.anim.slide_down_out
        );
        transaction.replace(R.id.audioPlayer100RecentlyPlayedContainer, fragment);
        // A fragment with its own navigation becomes the primary navigation fragment so it is
        // offered Back first.
        if (fragment instanceof FeatureWithNav) {
            transaction.setPrimaryNavigationFragment(fragment);
        }
        transaction.commit();
    }

    @Override
    public int getContentAreaHeight() {
        // Height of this fragment's view, or 0 before the view exists or after it is destroyed.
        return getView() != null ? getView().getHeight() : 0;
    }

    // Turns a list pick into selectStream. The first pick leaves autostart as it is; each later
    // pick forces autostart so switching streams keeps playing.
    @Override
    public void onListItemSelected(ListDialogFragment listDialogFragment, int position) {
        if (_firstLoad) {
            _firstLoad = false;
        }
        else {
            // Force autostart when changing streams.
            _shouldAutoStart = true;
        }
        selectStream(position);
    }

    // A failed lookup falls back to the stream's own image by passing null to onResponse.
    @Override
    public void onErrorResponse(VolleyError error) {
        Log.e(TAG, "Error loading album art link: " + error.getMessage(), error);
        onResponse(null);
    }

    // An empty or missing URL is replaced by the stream's image link; the result is shown,
    // attached to the requested song, and broadcast as now playing.
    @Override
    public void onResponse(String imageUrl) {
        if (TextUtils.isEmpty(imageUrl)) {
            imageUrl = _currentStream.getImageLink();
        }

        if (_audioPlayer100Image != null) {
            Glide.with(this)
                    .load(imageUrl)
                    .centerCrop()
                    .into(_audioPlayer100Image);
        }
        else if (_image != null) {
            _image.setImageUrl(imageUrl, _volleyProvider.getImageLoader());
        }

        Song song = _artworkLinkRequest.getSong();
        song.setImageLink(imageUrl);
        updateLastSong(song);
        sendNowPlayingBroadcast(song.getArtistName(), song.getTitle(), imageUrl);
    }

    // Ends any preroll state and starts the real stream without a second play-limit or preroll
    // check.
    @Override
    public void playNoPreroll() {
        _isInPreroll = false;
        playStream(false);
    }

    // An empty audio link means the stream starts now. Any companion is still shown as a timed
    // notice.
    @Override
    public void playAudioPreroll(String audioLink, String companionLink, String confirmationLink, boolean isCompanionImage) {
        if (TextUtils.isEmpty(audioLink)) {
            playNoPreroll();
        }
        else {
            _isInPreroll = true;
            _prerollAudioLink = audioLink;
            _audioManager.playPreroll(_feature, _currentStream, audioLink, "Audio Pre-roll", _currentStream.getImageLink());
        }

        _confirmationLink = confirmationLink;

        if (!TextUtils.isEmpty(companionLink)) {
            // A companion from an earlier preroll is closed before the new one is shown.
            if (_prerollDialogFragment != null) {
                _prerollDialogFragment.dismissAllowingStateLoss();
            }

            // Only show if activity and fragment are still resumed / active. If not, don't worry
            // about it.
            if (isResumed()) {
                FeatureColors colors = _feature.getColors();
                _prerollDialogFragment = PrerollDialogFragment.newInstance(
                        companionLink,
                        isCompanionImage,
                        FeatureColors.getColorOrDefault(colors.getBackground(), Color.WHITE),
                        FeatureColors.getColorOrDefault(colors.getForeground(), Color.BLACK)
                );
                _prerollDialogFragment.setListener(this);
                _prerollDialogFragment.show(getChildFragmentManager(), "preroll");
            }
            else {
                _prerollDialogFragment = null;
            }

            // The companion is removed on a timer only when there was no audio preroll; with one
            // it stays until the preroll stops or the user closes it.
            if (!_isInPreroll) {
                // Remove the dialog after 15 seconds.
                _handler.postDelayed(_prerollRunnable, 15000);
            }

        }
    }

    // Audio stops while the video plays; the result comes back to onActivityResult, which sends
    // this confirmation link.
    @Override
    public void playVideoPreroll(String videoLink, String confirmationLink) {
        _audioManager.stop();
        _confirmationLink = confirmationLink;
        Uri uri = Uri.parse(videoLink);
        startActivityForResult(new Intent(Intent.ACTION_VIEW, uri, getContext(), VideoPlayerActivity.class), 2115);
    }

    // This kind sends no confirmation; instead the button link and its external flag are kept for
    // openPrerollLink, and the button text goes to the player as an extra.
    @Override
    public void playVideoWithLinkPreroll(String videoLink, String buttonLink, String buttonText, boolean isExternal) {
        _audioManager.stop();
        _confirmationLink = null;
        _prerollButtonLink = buttonLink;
        _isPrerollButtonLinkExternal = isExternal;
        Uri uri = Uri.parse(videoLink);
        startActivityForResult(
            new Intent(Intent.ACTION_VIEW, uri, getContext(), VideoPlayerActivity.class)
                .putExtra("com.talvetix.BUTTON_TEXT", buttonText),
            2115
        );
    }

    // Treated as having no preroll; the link is not used.
    @Override
    public void playXappPreroll(String xappLink) {
        playNoPreroll();
    }

    // Launched with the same request code as the other video prerolls, and no confirmation link is
    // kept for it.
    @Override
    public void playDfpVideoPreroll(String videoUrl) {
        _audioManager.stop();
        _confirmationLink = null;

        startActivityForResult(
                VideoPlayerActivity.createDfpVideoIntent(
                    getContext(),
                    videoUrl
                ),
                2115
        );
    }

    // Falls back to no preroll when the stream is not a Triton stream, there is no context, or no
    // request can be built. The first request asks for video; onInterstitialError may retry it as
    // audio.
    @Override
    public void playTritonInterstitial() {
        Context context = getContext();

        if (_currentStream == null || !_currentStream.isTritonStream() || context == null) {
            playNoPreroll();
            return;
        }

        AdRequestBuilder adRequestBuilder = buildTritonAdRequestBuilder(true);
        if (adRequestBuilder == null) {
            playNoPreroll();
            return;
        }

        if (_tritonInterstitial == null) {
            _tritonInterstitial = new Interstitial(context);
            _tritonInterstitial.setListener(this);
        }

        _tritonInterstitial.showAd(adRequestBuilder);
    }

    // Without an InstreamaticUtil, made only in selectStream for Instreamatic prerolls, the stream
    // starts without a preroll.
    @Override
    public void playInstreamatic() {
        if (instreamaticUtil != null) {
            instreamaticUtil.playAd();
        }
        else {
            playNoPreroll();
        }
    }

    // Cancels the timer and sets _isInPreroll before posting, so the posted task, which runs on a
    // later pass of the main thread, sends the confirmation and starts the stream unless
    // playStream or playNoPreroll cleared the flag in between; if cleared, it shows stopped
    // instead.
    @Override
    public void onPrerollDialogClosed() {
        _handler.removeCallbacks(_prerollRunnable);
        _isInPreroll = true;
        _handler.post(() -> {
            if (_isInPreroll) {
                PrerollManager.confirm(
                        registrationClient != null ? registrationClient.processWebLink(_confirmationLink) : _confirmationLink,
                        _volleyProvider.getRequestQueue()
                );

                _confirmationLink = null;

                if (_prerollDialogFragment != null) {
                    _prerollDialogFragment = null;
                }

                playStream(false);
                showPlaying(true);
            }
            else {
                showStopped();
            }
        });
    }

    // A closed interstitial always starts the stream without repeating the play-limit or preroll
    // check.
    @Override
    public void onInterstitialClosed(Interstitial interstitial) {
        Log.d(TAG, "onInterstitialClosed");
        playStream(false);
    }

    // A failed video interstitial is retried once as audio on the same Interstitial. Building the
    // audio request sets _tritonPrerollWasVideo to false, so a second error starts the stream:
    // video error, then audio request, then audio error, then stream.
    @Override
    public void onInterstitialError(Interstitial interstitial, int error) {
        Log.d(TAG, "onInterstitialError: " + Interstitial.debugErrorToStr(error));
        if (_tritonPrerollWasVideo) {
            AdRequestBuilder adRequestBuilder = buildTritonAdRequestBuilder(false);

            if (adRequestBuilder != null) {
                interstitial.showAd(adRequestBuilder);
            }
            else {
                playStream(false);
            }
        }
        else {
            playStream(false);
        }
    }

    @Override
    public void onInterstitialFinished(Interstitial interstitial) {
        Log.d(TAG, "onInterstitialFinished");
    }

    @Override
    public void onInterstitialStarted(Interstitial interstitial) {
        Log.d(TAG, "onInterstitialStarted");
    }

    // A loaded Triton banner or rectangle is shown and the artwork hidden so the ad takes its
    // place.
    @Override
    public void onBannerLoaded(BannerView bannerView) {
        Log.d(TAG, "onBannerLoaded: " + (bannerView == _bannerEmbedAdView ? "banner" : "rectangle"));
        bannerView.setVisibility(View.VISIBLE);

        if (_audioPlayer100Image != null) {
            _audioPlayer100Image.setVisibility(View.INVISIBLE);
        }
        else if (_image != null) {
            _image.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onBannerCleared(BannerView bannerView) {
        // Clearing either Triton view hides all embedded ad views and brings the artwork back.
        Log.d(TAG, "onBannerCleared: " + (bannerView == _bannerEmbedAdView ? "banner" : "rectangle"));
        hideEmbededAds();
    }

    @Override
    public void onBannerError(BannerView bannerView, int error) {
        // An error only logs; the view keeps whatever it showed before.
        Log.d(TAG, "onBannerError: " + (bannerView == _bannerEmbedAdView ? "banner" : "rectangle") + " - " + BannerView.debugErrorToStr(error));
    }

    // The stream starts whether or not the ad succeeded.
    @Override
    public void onInstreamaticComplete(boolean success) {
        Log.d(TAG, "onInstreamaticComplete success = " + success);

        playStream(false);
    }

    // A selected button means the UI shows playing or buffering, so a click stops playback, logs a
    // stop event with the network looked up now, and shows stopped; otherwise it starts through
    // the splash-ad gate in playStream().
    @OnClick(R.id.audioPlayerPlayButton)
    public void onPlayClick() {
        if (_playButton.isSelected()) {
            _audioManager.stop();
            logStreamEvent(false, null);
            showStopped();
        }
        else {
            playStream();
        }
    }

    // Only acts on a song that is showing while playing; the button's selected state flips
    // together with the favorites store.
    @OnClick(R.id.audioPlayerFavoriteButton)
    @Optional
    public void onFavoriteClick(View favoriteButton) {
        if (_lastSong != null && _playButton.isSelected()) {
            if (favoriteButton.isSelected()) {
                _songManager.removeFavorite(_lastSong);
                favoriteButton.setSelected(false);
            }
            else {
                _songManager.addFavorite(_lastSong);
                favoriteButton.setSelected(true);
            }
        }
    }

    // Shares the song line and stream name, linking to the stream's alternate share link when it
    // has one and to the store URL otherwise.
    @OnClick(R.id.audioPlayerShareButton)
    @Optional
    public void onShareClick() {
        if (_lastSong == null || !_playButton.isSelected()) {
            return;
        }

        String alternateShareLink = _currentStream.getAlternateShareLink();
        String shareLink = TextUtils.isEmpty(alternateShareLink) ? _shareProvider.getStoreUrl() : alternateShareLink;

        String shareText = getString(R.string.feature_audio_player_share_song_format,
                _lastSong.getByLine(
                        Locale.getDefault(),
                        getString(R.string.feature_audio_player_song_name_format)
                ),
                _currentStream.getName()
        );

        _shareProvider.shareItem(new SimpleShareable(shareText, shareLink, false));
    }

    // Flags of 0 change the music stream's mute without showing the system volume UI.
    private void setStreamMute(boolean mute) {
        int direction = mute ? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE;
        _systemAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, 0);
    }

    // Logs the button click under the feature's name and opens its player fragment in the
    // recently-played container.
    private void onRecentlyPlayedClick(RecentlyPlayed recentlyPlayed) {
        _eventTracker.logEvent(EventTrackerInterface.EventType.BUTTON_CLICK, recentlyPlayed.getName());
        showFeatureContentFragment(recentlyPlayed.fragmentForPlayer(), recentlyPlayed.getDetailDisplayType());
    }

    // Opens the preroll button link by kind: mailto links become an email send intent, tel links
    // open the dialer, links whose extension maps to a video type play in the in-app player, audio
    // types open with a viewer, and anything else opens outside or inside the app depending on the
    // external flag and the scheme.
    private void openPrerollLink() {
        if (TextUtils.isEmpty(_prerollButtonLink)) {
            return;
        }
        if (MailTo.isMailTo(_prerollButtonLink)) { // mailto links
            MailTo mailTo = MailTo.parse(_prerollButtonLink);
            Intent mailIntent = new Intent(Intent.ACTION_SEND);
            if (mailTo.getTo() != null) {
                mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{mailTo.getTo()});
            }
            mailIntent.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());
            mailIntent.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
            if (mailTo.getCc() != null) {
                mailIntent.putExtra(Intent.EXTRA_CC, new String[]{mailTo.getCc()});
            }
            // The message/rfc822 type limits the chooser to apps that handle email messages.
            mailIntent.setType("message/rfc822");
            try {
                startActivity(mailIntent);
            } catch (ActivityNotFoundException ex) {
                // TODO: Show "no viable application" message.
            }
        }
        else if (_prerollButtonLink.startsWith("tel:")) { // telephone
            Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(_prerollButtonLink));
            try {
                startActivity(dialIntent);
            }
            catch (ActivityNotFoundException ex) {
                // TODO: Show "no viable application" message.
            }
        }
        else { // Attempt to handle all other intents

            // Handle media links manually
            MimeTypeMap map = MimeTypeMap.getSingleton();
            // The MIME type comes only from the file extension, so a link ending in .mp4 maps to
            // video/mp4 and opens in VideoPlayerActivity, while a link without a known extension
            // skips both media branches.
            String extension = MimeTypeMap.getFileExtensionFromUrl(_prerollButtonLink);
            String mimeType = map.getMimeTypeFromExtension(extension);

            if (mimeType != null) {
                if (mimeType.startsWith("video/")) {
                    Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
                    intent.setData(Uri.parse(_prerollButtonLink));
                    startActivity(intent);
                    return;
                }
                else if (mimeType.startsWith("audio/")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse(_prerollButtonLink), Intent.normalizeMimeType(mimeType));
                    try {
                        startActivity(intent);
                    }
                    catch (ActivityNotFoundException ignored) {

                        // TODO: Show "no viable application" message.
                    }
                    return;
                }
            }

            // The registration client may rewrite the link before opening; the scheme test below
            // still looks at the link as given.
            String link = registrationClient != null ? registrationClient.processWebLink(_prerollButtonLink) : _prerollButtonLink;

            // The lowercase test makes "HTTP" match as well, and https links match too since they
            // start with http; any other scheme, or the external flag, opens in an outside app,
            // with an alert when none can handle it.
            if (_isPrerollButtonLinkExternal || !_prerollButtonLink.toLowerCase(Locale.US).startsWith("http")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                try {
                    startActivity(intent);
                }
                catch (ActivityNotFoundException ignored) {
                    AlertDialogFragment.newInstance(R.string.feature_banner_ad_no_activity, false)
                            .show(getChildFragmentManager(), "alert");
                }
            }
            else {
                // Internal web links open full screen in a WebLinkFragment through the hosting
                // activity, which must implement FeatureSupportInterface.
                FeatureColors colors = _feature.getColors();
                try {
                    FeatureSupportInterface featureSupportInterface = (FeatureSupportInterface) getActivity();
                    WebLinkFragment webLinkFragment = WebLinkFragment.newInstance(link, colors.getBackground(), colors.getForeground());
                    featureSupportInterface.showFeatureContentFragment(_feature, Feature.DetailDisplayType.FULLSCREEN, webLinkFragment);
                }
                catch (ClassCastException cce) {
                    throw new ClassCastException(getActivity().toString() + " must implement " + FeatureSupportInterface.class.getSimpleName());
                }
            }
        }
    }

    // Returns null and clears _tritonPrerollWasVideo when the stream is not a Triton stream or
    // there is no context. Otherwise it records the requested kind and builds a preroll request
    // against the stream's host with type, audio or video, and station id parameters.
    private AdRequestBuilder buildTritonAdRequestBuilder(boolean video) {
        Context context = getContext();

        if (_currentStream == null || !_currentStream.isTritonStream() || context == null) {
            _tritonPrerollWasVideo = false;
            return null;
        }

        _tritonPrerollWasVideo = video;

        Stream.TritonValues tritonValues = _currentStream.getTritonValues();

        AdRequestBuilder adRequestBuilder = new AdRequestBuilder(context);
        adRequestBuilder.setHost(getString(R.string.feature_audio_player_triton_preroll_host_format, tritonValues.cmodDomain));
        adRequestBuilder.addQueryParameter("type", "preroll");
        adRequestBuilder.addQueryParameter("at", video ? "video" : "audio");
        adRequestBuilder.addQueryParameter("stid", tritonValues.tapId);

        // Location tracking is turned on when either coarse or fine location permission has been
        // granted.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            adRequestBuilder.enableLocationTracking(true);
        }

        return adRequestBuilder;
    }

    // Hides all three ad views and shows the artwork again, preferring the full-screen image when
    // the layout has it.
    private void hideEmbededAds() {
        if (_rectangleEmbedAdView != null) {
            _rectangleEmbedAdView.setVisibility(View.GONE);
        }

        if (_bannerEmbedAdView != null) {
            _bannerEmbedAdView.setVisibility(View.GONE);
        }

        if (_dfpAdViewContainer != null) {
            _dfpAdViewContainer.setVisibility(View.GONE);
        }

        if (_audioPlayer100Image != null) {
            _audioPlayer100Image.setVisibility(View.VISIBLE);
        }
        else if (_image != null) {
            _image.setVisibility(View.VISIBLE);
        }
    }

    // Marks the button as playing. Buffering shows the buffering text and spinner; otherwise it
    // shows the song line, or the stream's playing text when no song is known. With no current
    // stream and no buffering, only the button changes.
    private void showPlaying(boolean isBuffering) {
        if (getActivity() == null || _playButton == null) {
            // Not sure if this is even possible, but make sure not to show playing if not running.
            Log.d(TAG, "showPlaying: not running");
            return;
        }

        Log.d(TAG, "showPlaying: running");

        _playButton.setSelected(true);

        if (isBuffering) {
            _displayTextView.setText(R.string.feature_audio_player_buffering);
            _progress.setVisibility(View.VISIBLE);
        }
        else if (_currentStream != null) {
            _displayTextView.setText(
                    _lastSong == null ? _currentStream.getPlayingDisplayText() : _lastSong.getByLine(
                            Locale.getDefault(),
                            getString(R.string.feature_audio_player_song_name_format))
            );
            _progress.setVisibility(View.GONE);
        }
    }

    private void showStopped() {
        // Ignored during a preroll so its stop events do not flash the stopped UI, and ignored
        // before the view exists or after it is unbound.
        if (_isInPreroll || _playButton == null) { // Ignore if in preroll or if UI not created.
            return;
        }

        // Stopping hides ads, cancels the art lookup, restores the stream image and text, and
        // forgets the song and its favorite state.
        hideEmbededAds();

        if (_artworkLinkRequest != null) {
            _artworkLinkRequest.cancel();
        }

        _playButton.setSelected(false);
        if (_currentStream != null) {
            if (!TextUtils.isEmpty(_currentStream.getImageLink())) {
                if (_audioPlayer100Image != null) {
                    Glide.with(this)
                            .load(_currentStream.getImageLink())
                            .centerCrop()
                            .into(_audioPlayer100Image);
                }
                else if (_image != null) {
                    _image.setImageUrl(_currentStream.getImageLink(), _volleyProvider.getImageLoader());
                }
            }

            _displayTextView.setText(_currentStream.getStoppedDisplayText());
        }

        _progress.setVisibility(View.GONE);
        _lastSong = null;
        if (_favoriteButton != null) {
            _favoriteButton.setSelected(false);
        }
    }

    // A null song shows the stream's playing text. On album-art streams a song without an image
    // link starts a lookup whose answer arrives in onResponse, and a song with one is shown at
    // once; other streams keep the stream image and store it on the song for later use.
    private void onNewSong(Song song) {
        hideEmbededAds();

        if (_artworkLinkRequest != null) {
            _artworkLinkRequest.cancel();
        }

        if (song == null) {
            _lastSong = null;
            showPlaying(false);
        }
        else if (_currentStream.isHasAlbumArt()) { // Only set song art for streams that have album art.
            if (TextUtils.isEmpty(song.getImageLink())) { // Get image link
                _artworkLinkRequest = new AlbumArtLinkRequest(song, this, this);
                _volleyProvider.getRequestQueue().add(_artworkLinkRequest);
            } else { // Use image link provided by song metadata.
                if (_audioPlayer100Image != null) {
                    Glide.with(this)
                            .load(song.getImageLink())
                            .centerCrop()
                            .into(_audioPlayer100Image);
                }
                else if (_image != null) {
                    _image.setImageUrl(song.getImageLink(), _volleyProvider.getImageLoader());
                }

                updateLastSong(song);
                sendNowPlayingBroadcast(song.getArtistName(), song.getTitle(), song.getImageLink());
            }
        }
        else {
            if (TextUtils.isEmpty(song.getImageLink())) {
                // Stash the default image.
                song.setImageLink(_currentStream.getImageLink());
            }
            updateLastSong(song);
            sendNowPlayingBroadcast(song.getArtistName(), song.getTitle(), _currentStream.getImageLink());
        }
    }

    // Makes the song current and shows its line, and sets the favorite button from the store.
    private void updateLastSong(Song song) {
        _lastSong = song;
        _displayTextView.setText(buildSongString(song));
        if (_favoriteButton != null) {
            _favoriteButton.setSelected(_songManager.isFavorite(song));
        }
    }

    // An empty artist returns the title and an empty title returns the artist. For artist A and
    // title T: a Triton stream gives "A - T"; a stream with delimiter "/" gives "A / T" or, when
    // title comes first, "T / A"; SMALL_WITH_ALBUM_ART always puts the second part on a new line.
    private String buildSongString(Song song) {
        String artistName = song.getArtistName();
        String title = song.getTitle();

        if (TextUtils.isEmpty(artistName)) {
            return title;
        }

        if (TextUtils.isEmpty(title)) {
            return artistName;
        }

        if (_currentStream.isTritonStream()) {
            return artistName + (_feature.getPlayerSize() == AudioPlayer.PlayerSize.SMALL_WITH_ALBUM_ART ? "\n" : " - ") + title;
        }

        String separator = _feature.getPlayerSize() == AudioPlayer.PlayerSize.SMALL_WITH_ALBUM_ART ? "\n" : " " + _currentStream.getMetadataDelimiter() + " ";

        return _currentStream.isArtistFirst() ? artistName + separator + title : title + separator + artistName;
    }

    // Switches to the stream at this position, saves its id for this feature, clears the song and
    // shows the stream image. It then plays when autostart is set or the button already shows
    // playing, so picking another stream keeps playing, and otherwise shows stopped.
    private void selectStream(int position) {
        _currentStreamIndex = position;
        _currentStream = _feature.getStreams().get(_currentStreamIndex);

        // Write last stream
        _sharedPreferences.edit().putInt("com.quavaren.wallaby.LAST_STREAM_" + _feature.getId(), _currentStream.getId()).apply();

        _lastSong = null;
        if (_favoriteButton != null) {
            _favoriteButton.setSelected(false);
        }

        if (!TextUtils.isEmpty(_currentStream.getImageLink())) {
            if (_audioPlayer100Image != null) {
                Glide.with(this)
                        .load(_currentStream.getImageLink())
                        .centerCrop()
                        .into(_audioPlayer100Image);
            }
            else if (_image != null) {
                _image.setImageUrl(_currentStream.getImageLink(), _volleyProvider.getImageLoader());
                _image.setScaleType(_currentStream.isImageScaleFill() ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
            }
        }

        // Instreamatic prerolls need InstreamaticUtil ready before playback; it is created once
        // and its settings are updated from each selected stream.
        if (_currentStream.getPreroll() != null && _currentStream.getPreroll().isInstreamatic()) {
            if (instreamaticUtil == null && getContext() != null) {
                instreamaticUtil = new InstreamaticUtil(getContext(), true, this);
            }

            if (instreamaticUtil != null) {
                instreamaticUtil.setSettings(_currentStream.getPreroll().getInstreamaticSettings());
            }
        }

        if (_shouldAutoStart || _playButton.isSelected()) {
            playStream();
        }
        else {
            showStopped();
        }
    }

    // isSplashAdComplete decides when to play: when it returns true the stream starts now;
    // otherwise the callback handed to it runs later, playing right away if the fragment is
    // resumed or deferring to onResume.
    private void playStream() {
        if (_featureSupportInterface.isSplashAdComplete(() -> {
            Log.d(TAG, "playStream after splash ad: " + isResumed());
            if (isResumed()) {
                playStream(!_backFromPreroll);
            }
            else {
                // Activity no longer active; queue then resume.
                _playOnResume = true;
            }
        })) {
            playStream(!_backFromPreroll);
        }
    }

    // Runs the play-limit check when allowed, then either starts the stream or asks PrerollManager
    // for the stream's preroll. With a prompt instead, the stream waits for the dialog, and every
    // way out of the dialog plays again only when the prompt allows play.
    private void playStream(boolean includeCheckPreroll) {
        Log.d(TAG, "playStream: checkedPlayLimit = " + checkedPlayLimit + ", checkPreroll = " + includeCheckPreroll);
        final PlayLimitPrompt playLimitPrompt;

        // checkedPlayLimit is true right after a prompt has been shown. That skips a second
        // checkAndIncrementPlay when the dialog callback calls back in, so one user play counts
        // once. It is reset to false only when the stream actually starts. A preroll's callbacks
        // (includeCheckPreroll false) do not count the play again either.
        if (includeCheckPreroll && !checkedPlayLimit && registrationClient != null) {
            playLimitPrompt = registrationClient.checkAndIncrementPlay(false);
        }
        else {
            playLimitPrompt = null;
        }

        if (playLimitPrompt == null) {
            Log.d(TAG, "playStream: playLimitPrompt null");
            _isInPreroll = false;
            _prerollAudioLink = null;
            // Clears the now-playing artist, title and image so the broadcast shows the stream's
            // own text and image until a song arrives.
            sendNowPlayingBroadcast(null, null, null);

            final boolean networkMetered = isNetworkMetered();
            final boolean fastUnmetered = !networkMetered && isNetworkFast();
            final boolean firstTime = !_backFromPreroll && includeCheckPreroll;

            Preroll preroll = _currentStream.getPreroll();
            // The preroll is skipped when this is not a first-time call, the stream has none, or
            // it is Wi-Fi only and the network is not fast and unmetered. A Wi-Fi only preroll on
            // a metered LTE network is skipped, since metered makes fastUnmetered false.
            if (!firstTime || preroll == null || (preroll.isWifiOnly() && !fastUnmetered)) {
                _backFromPreroll = false;
                checkedPlayLimit = false;
                _audioManager.playStream(_feature, _currentStream, fastUnmetered, AudioPlayer.getStreamQuality(_sharedPreferences));

                logStreamEvent(true, networkMetered);
            }
            else {
                // During preroll the button already shows playing; the preroll type then decides
                // which of the listener methods above runs.
                showPlaying(false);
                PrerollManager.doPreroll(preroll, _volleyProvider.getRequestQueue(), AudioPlayerFragment.this);
            }

            _shouldAutoStart = false;
        }
        else {
            // Remembering whether play is allowed makes the replay from the dialog skip a second
            // counted play.
            checkedPlayLimit = playLimitPrompt.isPlayAllowed();
            Log.d(TAG, "playStream: playLimitPrompt isPlayAllowed = " + checkedPlayLimit);
            AlertDialogFragment alertDialogFragment = AlertDialogFragment.newInstance(
                    playLimitPrompt.getMessage(),
                    playLimitPrompt.getSignUpButton(),
                    playLimitPrompt.getSkipButton()
            );

            alertDialogFragment.setAlertDialogFragmentListener(new AlertDialogFragment.AlertDialogFragmentListener() {
                @Override
                public void onAlertDialogPositiveButton(AlertDialogFragment alertDialogFragment) {
                    if (playLimitPrompt.isPlayAllowed()) {
                        playStream(includeCheckPreroll);
                    }
                    if (getContext() instanceof FeatureSupportInterface) {
                        // The positive button also opens the registration feature when the context
                        // is a FeatureSupportInterface.
                        registrationClient.showFeature(getContext(), (FeatureSupportInterface) getContext());
                    }
                }

                @Override
                public void onAlertDialogNegativeButton(AlertDialogFragment alertDialogFragment) {
                    if (playLimitPrompt.isPlayAllowed()) {
                        playStream(includeCheckPreroll);
                    }

                }
            });

            alertDialogFragment.setAlertDialogFragmentCancelListener(alertDialogFragment1 -> {
                if (playLimitPrompt.isPlayAllowed()) {
                    playStream(includeCheckPreroll);
                }
            });
            alertDialogFragment.show(getChildFragmentManager(), "alert");
        }
    }

    // Display text is artist and title on two lines, or whichever one is present, or the stream's
    // playing text when both are empty. For artist A with no title the text is just A. A missing
    // image falls back to the stream image.
    private void sendNowPlayingBroadcast(String artist, String title, String imageUrl) {
        String displayText;

        if (!TextUtils.isEmpty(artist)) {
            displayText = !TextUtils.isEmpty(title) ? artist + "\n" + title : artist;
        }
        else if (!TextUtils.isEmpty(title)) {
            displayText = title;
        }
        else {
            displayText = _currentStream.getPlayingDisplayText();
        }

        NowPlayingBroadcast.sendNowPlayingBroadcast(
                getActivity(),
                _feature,
                AudioPlayerFragment.class.getName(),
                getArguments(),
                displayText,
                _currentStream.getStoppedDisplayText(),
                TextUtils.isEmpty(imageUrl) ? _currentStream.getImageLink() : imageUrl
        );
    }

    // Logs a start or stop for the current stream labelled by the metered state, looking that
    // state up when null is passed; nothing is logged without a stream.
    private void logStreamEvent(boolean isStart, Boolean isMetered) {
        if (_currentStream != null) {
            if (isMetered == null) {
                isMetered = isNetworkMetered();
            }

            _eventTracker.logEvent(
                    isStart ? EventTrackerInterface.EventType.STREAM_START : EventTrackerInterface.EventType.STREAM_STOP,
                    _currentStream.getName(),
                    isMetered ? "Mobile Data" : "WiFi"
            );
        }
    }

    // If audio is already playing, the first stream matching its URL becomes current and the UI
    // shows it without restarting playback; autostart is cleared so nothing starts twice.
    // Otherwise the saved stream is selected, which may start it.
    private void checkMedia() {
        if (_playButton == null) {
            return;
        }

        if (_audioManager.isPlaying()) {
            _shouldAutoStart = false;

            // Select stream currently playing.
            final String streamUrl = _audioManager.getStreamUrl();
            List<Stream> streams = _feature.getStreams();
            for (int i = 0; i < streams.size(); i ++) {
                Stream stream = streams.get(i);

                if (!_audioManager.isMatchingStream(stream, streamUrl)) {
                    continue;
                }

                _currentStreamIndex = i;
                _currentStream = stream;
                showPlaying(_audioManager.isBuffering());

                if (!TextUtils.isEmpty(_currentStream.getImageLink())) {
                    if (_audioPlayer100Image != null) {
                        Glide.with(this)
                                .load(_currentStream.getImageLink())
                                .centerCrop()
                                .into(_audioPlayer100Image);
                    }
                    else if (_image != null) {
                        _image.setImageUrl(_currentStream.getImageLink(), _volleyProvider.getImageLoader());
                        _image.setScaleType(_currentStream.isImageScaleFill() ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
                    }
                }

                Song song = _audioManager.getSong();
                if (song != null) {
                    onNewSong(song);
                }

                break;
            }

            // Falls back only when no stream has been chosen yet; a stream chosen earlier stays
            // current even if the playing URL matches none.
            if (_currentStream == null) {
                // The currently playing stream is not in our list of streams. Fall back to default.
                selectStream(_currentStreamIndex);
            }
        }
        else {
            selectStream(_currentStreamIndex);
        }
    }

    // Builds one square button of _buttonSize, centered in the container, by type: 1 select
    // stream, 2 buy song, 3 mute, 4 song info, 5 voice. Unknown types, and the voice button when
    // the settings flag is off, return without adding anything, leaving the container empty.
    private void addButton(AudioPlayer.AudioPlayerButton button, FrameLayout container, FeatureColors colors) {
        ColorableImageButton imageButton = new ColorableImageButton(getActivity());

        switch (button.type) {
            case 1: // Select stream
                switch (button.icon) {
                    case 2:
                        imageButton.setImageResource(R.drawable.btn_select_stream_2);
                        break;
                    case 3:
                        imageButton.setImageResource(R.drawable.btn_select_stream_3);
                        break;
                    case 4:
                        imageButton.setImageResource(R.drawable.btn_select_stream_4);
                        break;
                    case 5:
                        imageButton.setImageResource(R.drawable.btn_select_stream_5);
                        break;
                    default:
                        imageButton.setImageResource(R.drawable.btn_select_stream);
                        break;
                }

                imageButton.setOnClickListener(_selectStreamClickListener);
                imageButton.setContentDescription(getString(R.string.feature_audio_player_select_stream));
                break;
            case 2: // Buy song
                imageButton.setImageResource(R.drawable.btn_buy_song);
                imageButton.setOnClickListener(_buySongClickListener);
                imageButton.setContentDescription(getString(R.string.feature_audio_player_buy));
                break;
            case 3: // Mute
                imageButton.setImageResource(R.drawable.btn_mute);
                imageButton.setOnClickListener(_muteClickListener);
                imageButton.setContentDescription(getString(R.string.feature_audio_player_mute));
                // The initial mute state can only be read from API 23 on; on older versions the
                // button starts unselected.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    imageButton.setSelected(_systemAudioManager.isStreamMute(AudioManager.STREAM_MUSIC));
                }
                break;
            case 4: // Song info
                imageButton.setImageResource(R.drawable.btn_song_info);
                imageButton.setOnClickListener(_infoClickListener);
                imageButton.setContentDescription(getString(R.string.feature_audio_player_info));
                break;
            case 5: // Voice
                if (!getResources().getBoolean(R.bool.settings_google_assistant)) {
                    // Only offered when Google Assistant is enabled in settings.
                    return;
                }

                imageButton.setImageResource(R.drawable.btn_voice);
                imageButton.setOnClickListener(_voiceClickListener);
                imageButton.setContentDescription(getString(R.string.feature_audio_player_voice));
                break;
            default:
                return;
        }

        imageButton.setBackground(null);
        imageButton.setColors(colors);
        container.addView(imageButton, new FrameLayout.LayoutParams(_buttonSize, _buttonSize, Gravity.CENTER));
    }

    // True only when both the current stream and the URL exist and the media connection matches
    // them.
    private boolean isCurrentStream(String streamUrl) {
        return _currentStream != null && streamUrl != null && _audioManager.isMatchingStream(_currentStream, streamUrl);
    }

    /**
     * Tell whether the device is connected to a metered network.
     *
     * @return true if the active network is metered, else false.
     */
    private boolean isNetworkMetered() {
        return ConnectivityManagerCompat.isActiveNetworkMetered(_connectivityManager);
    }

    // Wi-Fi, Ethernet and WiMAX count as fast; mobile data counts only for the listed subtypes, so
    // a mobile connection on EDGE is not fast, and no connection or any other type gives false.
    private boolean isNetworkFast() {
        NetworkInfo info = _connectivityManager.getActiveNetworkInfo();

        if (info == null || !info.isConnected()) {
            return false;
        }

        int type = info.getType();

        switch (type) {
            // WiFi or equivalent
            case ConnectivityManager.TYPE_ETHERNET:
            case ConnectivityManager.TYPE_WIMAX:
            case ConnectivityManager.TYPE_WIFI:
                return true;
            case ConnectivityManager.TYPE_MOBILE:
                // Mobile data. Check the subtype for a fast connection.
                int subtype = info.getSubtype();

                switch (subtype) {
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_LTE:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                        return true;
                    default:
                        return false;
                }
            default:
                break;
        }

        return false;
    }
}
