/*
 * Shows a list of recently played songs and embedded ads for one stream, coloured and laid out
 * according to a RecentlyPlayed feature passed in the fragment arguments. The rows come from one
 * of two sources. The first is SongManager's stored playlist, trimmed by limit, item type and ad
 * age. The second is a Triton cue point history request whose track entries are turned into Song
 * objects. Both paths end in SongAdapter.setData, and the adapter builds song rows through Holder
 * and ad rows through AdHolder. While the fragment is resumed, a local broadcast receiver
 * refreshes the list on playlist or favourite changes, and a Handler re-renders every minute so
 * the age labels advance. onPause undoes those registrations.
 */
package com.quavaren.wallaby;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.PatternMatcher;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.material.imageview.ShapeableImageView;
import com.quavaren.media.DfpAd;
import com.quavaren.media.PlaylistItem;
import com.quavaren.media.Song;
import com.quavaren.media.TritonAd;
import com.quavaren.view.ColorableImageButton;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.SimpleShareable;
import com.quavaren.wallaby.feature.BannerAd;
import com.quavaren.wallaby.feature.DateAdapterInterface;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.ListFeatureInterface;
import com.quavaren.wallaby.feature.RecentlyPlayed;
import com.quavaren.wallaby.volley.AlbumArtLinkRequest;
import com.talvetix.app.ListWithProgressFragment;
import com.tritondigital.ads.BannerView;
import com.tritondigital.ads.SyncBannerView;
import com.tritondigital.player.CuePointHistory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Serves as the click listener for every row button and for the now-playing header. It is also a
 * list feature that can hand its adapter to a containing scroller, and the listener for Triton cue
 * point history results.
 */
public class RecentlyPlayedFragment extends ListWithProgressFragment implements View.OnClickListener, ListFeatureInterface, CuePointHistory.CuePointHistoryListener {

    private static final String TAG = RecentlyPlayedFragment.class.getSimpleName();

    /**
     * Caches a song row's views in the row's tag and applies the feature's colours and button
     * visibility once, when the row view is first bound. Later reuse of the row changes only text,
     * images, button tags and the favourite state.
     */
    static class Holder {
        @BindView(R.id.recentlyPlayedItemImage) @Nullable NetworkImageView image;
        @BindView(R.id.recentlyPlayedItemRoundedImage) @Nullable ShapeableImageView roundedImage;
        @BindView(R.id.recentlyPlayedItemArtist) TextView artist;
        @BindView(R.id.recentlyPlayedItemTitle) TextView title;
        @BindView(R.id.recentlyPlayedItemLastPlayedLabel) @Nullable TextView lastPlayedLabel;
        @BindView(R.id.recentlyPlayedItemLastPlayed) TextView lastPlayed;
        @BindView(R.id.recentlyPlayedItemStreamNameLabel) @Nullable TextView streamNameLabel;
        @BindView(R.id.recentlyPlayedItemStreamName) @Nullable TextView streamName;
        @BindView(R.id.recentlyPlayedItemBuyButton) @Nullable ColorableImageButton buyButton;
        @BindView(R.id.recentlyPlayedItemFavoriteButton) @Nullable ColorableImageButton favoriteButton;
        @BindView(R.id.recentlyPlayedItemShareButton) @Nullable ColorableImageButton shareButton;
        @BindView(R.id.recentlyPlayedItemInfoButton) @Nullable ColorableImageButton infoButton;

        /**
         * Returns the Holder already stored in the view's tag, so recycled rows skip binding and
         * styling. Otherwise it builds a new one, which stores itself in the tag. A view whose tag
         * holds anything else gets a fresh Holder.
         */
        public static Holder get(View view, RecentlyPlayed feature, final View.OnClickListener listener) {
            if (view.getTag() instanceof Holder) {
                return (Holder) view.getTag();
            }
            return new Holder(view, feature, listener);
        }

        private Holder(View view, RecentlyPlayed feature, View.OnClickListener listener) {
            ButterKnife.bind(this, view);

            final FeatureColors colors = feature.getColors();
            final int foreground = colors.getForeground();
            // Without images, the plain layout's image is collapsed to zero width and the artist
            // text gets the standard horizontal margin on its left. The rounded layout simply
            // hides its image. When images are on, only the rounded image is changed here, getting
            // a stroke in the foreground colour.
            if (!feature.hasImage()) {
                if (image != null) {
                    // The cast requires the image and artist views to sit in a RelativeLayout. Any
                    // other parent type throws ClassCastException here.
                    RelativeLayout.LayoutParams imageLayout = (RelativeLayout.LayoutParams) image.getLayoutParams();
                    imageLayout.width = 0;
                    image.setLayoutParams(imageLayout);

                    RelativeLayout.LayoutParams artistLayout = (RelativeLayout.LayoutParams) artist.getLayoutParams();
                    artistLayout.leftMargin = view.getContext().getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
                    artist.setLayoutParams(artistLayout);
                }
                if (roundedImage != null) {
                    roundedImage.setVisibility(View.GONE);
                }
            } else if (roundedImage != null) {
                roundedImage.setStrokeColor(ColorStateList.valueOf(foreground));
            }

            artist.setTextColor(foreground);
            title.setTextColor(foreground);
            if (lastPlayedLabel != null) {
                lastPlayedLabel.setTextColor(foreground);
            }
            lastPlayed.setTextColor(foreground);

            // Stream name views are handled only when both exist. When the feature has no name
            // they become INVISIBLE rather than GONE, so they keep their space in the row.
            if (streamNameLabel != null && streamName != null) {
                if (feature.hasName()) {
                    streamNameLabel.setTextColor(foreground);
                    streamName.setTextColor(foreground);
                } else {
                    streamNameLabel.setVisibility(View.INVISIBLE);
                    streamName.setVisibility(View.INVISIBLE);
                }
            }

            // Each optional button is coloured and wired to the fragment's click handler only when
            // the feature enables it; otherwise it is made INVISIBLE. getView later reads that
            // visibility to decide whether to tag the button with its song.
            if (infoButton != null) {
                if (feature.hasInfo()) {
                    infoButton.setColors(colors);
                    infoButton.setOnClickListener(listener);
                } else {
                    infoButton.setVisibility(View.INVISIBLE);
                }
            }

            if (buyButton != null) {
                if (feature.hasBuy()) {
                    buyButton.setColors(colors);
                    buyButton.setOnClickListener(listener);
                } else {
                    buyButton.setVisibility(View.INVISIBLE);
                }
            }

            if (favoriteButton != null) {
                if (feature.hasFavorite()) {
                    favoriteButton.setColors(colors);
                    favoriteButton.setOnClickListener(listener);
                } else {
                    favoriteButton.setVisibility(View.INVISIBLE);
                }
            }

            if (shareButton != null) {
                if (feature.hasShare()) {
                    shareButton.setColors(colors);
                    shareButton.setOnClickListener(listener);
                } else {
                    shareButton.setVisibility(View.INVISIBLE);
                }
            }

            // Holder.get checks this tag, so each row view is bound and styled only once, however
            // often it is recycled.
            view.setTag(this);
        }
    }

    /**
     * Adapter over the fragment's playlist items. It reads _feature when constructed, so it must
     * be created after onAttach has read the arguments, and it needs an attached context for
     * requireContext.
     */
    private class SongAdapter extends ArrayAdapter<PlaylistItem> implements DateAdapterInterface {
        private final LayoutInflater _inflater;
        private final boolean _loadImages;
        private final int songLayoutId;

        SongAdapter() {
            // Resource id 0 is passed because getView inflates its own layouts and never uses the
            // ArrayAdapter default.
            super(requireContext(), 0);
            _inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            _loadImages = _feature.hasImage();
            // The song layout is fixed at construction by the feature's style. It must contain the
            // views that Holder's binding marks as required.
            songLayoutId = _feature.isRoundedStyle() ? R.layout.item_recently_played_rounded : R.layout.recently_played_list_item;
        }

        /**
         * Replaces every item. A null list leaves the adapter empty, which is how a failed Triton
         * request is shown. clear and addAll each notify the list unless notifyOnChange has been
         * turned off.
         */
        public void setData(List<PlaylistItem> items) {
            clear();
            if (items != null) {
                addAll(items);
            }
        }

        /**
         * Redraws only when an equal item is still in the adapter. Album art results for songs no
         * longer listed therefore cause no refresh.
         */
        public void updateItem(PlaylistItem item) {
            if (getPosition(item) >= 0) {
                notifyDataSetChanged();
            }
        }

        @NonNull
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            PlaylistItem item = getItem(position);
            // A null item is treated as a song row. It goes through the song branch, where the
            // null check skips filling in text.
            boolean isSong = item == null || item instanceof Song;
            // A recycled view is used as is, so this layout choice relies on getItemViewType to
            // keep song rows and ad rows from being recycled into each other.
            if (view == null) {
                view = _inflater.inflate(isSong ? songLayoutId : R.layout.recently_played_ad_list_item, parent, false);
            }

            if (isSong) {
                Song song = (Song) item;
                // The fragment is passed as the listener so that button clicks reach its onClick.
                Holder holder = Holder.get(view, _feature, RecentlyPlayedFragment.this);

                if (song != null) {
                    // _loadImages is fixed when the adapter is built, so rows load art only if the
                    // feature had images at that time.
                    if (_loadImages) {
                        if (holder.image != null) {
                            holder.image.setImageUrl(song.getImageLink(), _volleyProvider.getImageLoader());
                        }
                        if (holder.roundedImage != null) {
                            // Glide is given the fragment, so the load follows the fragment's
                            // lifecycle.
                            Glide.with(RecentlyPlayedFragment.this)
                                    .load(song.getImageLink())
                                    .centerCrop()
                                    .into(holder.roundedImage);
                        }
                    }
                    holder.artist.setText(song.getArtistName());
                    holder.title.setText(song.getTitle());
                    if (holder.streamName != null) {
                        holder.streamName.setText(song.getStreamName());
                    }
                    // The age text is recomputed on every bind. The minute cycle in updateRunnable
                    // calls notifyDataSetChanged, and that is what makes the text advance.
                    holder.lastPlayed.setText(getAgeString(song.getPlayedAt()));
                }
                // Buttons carry their row's song in the tag so onClick can tell which row was
                // tapped. Visibility records whether the feature enables each button. For a null
                // item the tag is set to null.
                if (holder.infoButton != null && holder.infoButton.getVisibility() == View.VISIBLE) {
                    holder.infoButton.setTag(song);
                }
                if (holder.buyButton != null && holder.buyButton.getVisibility() == View.VISIBLE) {
                    holder.buyButton.setTag(song);
                }
                if (holder.shareButton != null && holder.shareButton.getVisibility() == View.VISIBLE) {
                    holder.shareButton.setTag(song);
                }
                if (holder.favoriteButton != null && holder.favoriteButton.getVisibility() == View.VISIBLE) {
                    holder.favoriteButton.setTag(song);
                    // The selected state mirrors SongManager's favourites and is refreshed on
                    // every bind, including after the favourites broadcast.
                    holder.favoriteButton.setSelected(_songManager.isFavorite(song));
                }
            } else {
                // item is non-null here, because null items take the song branch above.
                Log.d(TAG, "getView AdHolder " + item.getPlayedAt());
                AdHolder holder = getAdHolder(view);
                // An item that is neither a TritonAd nor a DfpAd leaves the holder showing
                // whatever it held before.
                if (item instanceof TritonAd) {
                    holder.setTritonAd((TritonAd) item);
                } else if (item instanceof DfpAd) {
                    holder.setDfpAd((DfpAd) item);
                }
            }

            return view;
        }

        @Override
        public int getItemViewType(int position) {
            // With showBoth, songs are type 0 and every other item is type 1. Without it, every
            // row reports type 0 and getViewTypeCount reports a single type.
            return _feature.showBoth() ? (getItem(position) instanceof Song ? 0 : 1) : 0;
        }

        @Override
        public int getViewTypeCount() {
            return _feature.showBoth() ? 2 : 1;
        }

        @Override
        public Date getDateForItem(int position) {
            // Dates a row by the played time of its item.
            return getItem(position).getPlayedAt();
        }
    }

    /**
     * Every AdHolder created, kept so the fragment's onResume, onPause and onDestroy can forward
     * to their ad views. Holders are only ever added, never removed.
     */
    private final List<AdHolder> _adHolders = new ArrayList<>();

    /**
     * One holder per ad row view, stored in its tag. It owns a Triton banner view, a Triton
     * rectangle view and an ad manager view, and shows whichever matches the current ad. Each set
     * call clears the other kind of ad, and every callback ignores events unless its own kind of
     * ad is set.
     */
    private class AdHolder extends AdListener implements BannerView.BannerListener {
        /**
         * Messages looked up by the ad manager error code for logging. Codes past the end of the
         * array are logged as the bare number.
         */
        private final String[] errors = {"internal error", "invalid request", "network error", "no fill"};
        final SyncBannerView bannerAdView;
        final SyncBannerView rectangleAdView;
        final FrameLayout dfpAdViewContainer;
        final AdManagerAdView dfpAdView;

        TritonAd tritonAd;
        DfpAd dfpAd;
        private boolean bannerFailed;
        private boolean rectangleFailed;

        AdHolder(View view) {
            bannerAdView = view.findViewById(R.id.recentlyPlayedBannerEmbededAd);
            bannerAdView.setListener(this);
            bannerAdView.setBannerSize(320, 50, 300, 50);

            rectangleAdView = view.findViewById(R.id.recentlyPlayedRectangleEmbededAd);
            rectangleAdView.setListener(this);
            rectangleAdView.setBannerSize(300, 250, 320, 250);

            dfpAdViewContainer = view.findViewById(R.id.recentlyPlayedDfpEmbededAdContainer);
            dfpAdView = new AdManagerAdView(dfpAdViewContainer.getContext());
            dfpAdViewContainer.addView(dfpAdView);
            dfpAdView.setAdListener(this);

            // A holder created while the fragment is not resumed starts paused, the same state the
            // fragment's lifecycle loops would have given it.
            if (isResumed()) {
                onResume();
            } else {
                onPause();
            }
            view.setTag(this);
        }

        void onResume() {
            bannerAdView.onResume();
            rectangleAdView.onResume();
            dfpAdView.resume();
        }

        void onPause() {
            bannerAdView.onPause();
            rectangleAdView.onPause();
            dfpAdView.pause();
        }

        void onDestroy() {
            bannerAdView.release();
            rectangleAdView.release();
            dfpAdView.destroy();
        }

        /**
         * Switching from an ad manager ad hides its container first. Banners are reloaded only
         * when the ad differs, by equals, from the current one, so rebinding the same row on each
         * refresh does not refetch them. Both sizes are requested at once with their failure flags
         * reset; onBannerLoaded then shows the one that loads.
         */
        void setTritonAd(TritonAd ad) {
            if (dfpAd != null) {
                dfpAdViewContainer.setVisibility(View.GONE);
                dfpAd = null;
            }
            if (tritonAd == null || !tritonAd.equals(ad)) {
                Log.d(TAG, "setTritonAd " + ad.getPlayedAt());
                Bundle cuePoint = ad.getCuePoint();
                if (cuePoint != null) {
                    for (String key : cuePoint.keySet()) {
                        Log.d(TAG, key + ": " + cuePoint.get(key));
                    }
                }

                tritonAd = ad;
                rectangleFailed = false;
                bannerFailed = false;
                bannerAdView.setVisibility(View.VISIBLE);
                rectangleAdView.setVisibility(View.VISIBLE);
                bannerAdView.loadCuePoint(ad.getCuePoint());
                rectangleAdView.loadCuePoint(ad.getCuePoint());
            }
        }

        /**
         * Switching from a Triton ad hides both banner views first. A new load happens only for a
         * different ad. The container is shown by onAdLoaded, not here.
         */
        void setDfpAd(DfpAd ad) {
            if (tritonAd != null) {
                bannerAdView.setVisibility(View.GONE);
                rectangleAdView.setVisibility(View.GONE);
                tritonAd = null;
            }
            if (dfpAd == null || !dfpAd.equals(ad)) {
                dfpAd = ad;
                // AD_SIZE_300_250 maps to MEDIUM_RECTANGLE and AD_SIZE_320_320 to FLUID. Any other
                // size string, including null, falls back to BANNER.
                if (BannerAd.AD_SIZE_300_250.equals(ad.getSize())) {
                    dfpAdView.setAdSizes(AdSize.MEDIUM_RECTANGLE);
                } else if (BannerAd.AD_SIZE_320_320.equals(ad.getSize())) {
                    dfpAdView.setAdSizes(AdSize.FLUID);
                } else {
                    dfpAdView.setAdSizes(AdSize.BANNER);
                }

                dfpAdView.setAdUnitId(ad.getAdUnit());
                AdManagerAdRequest.Builder builder = new AdManagerAdRequest.Builder();
                // The cart targeting key is added only when the ad has a non-empty cart value.
                if (!TextUtils.isEmpty(ad.getCart())) {
                    builder.addCustomTargeting("cart", ad.getCart());
                }

                dfpAdView.loadAd(builder.build());
            }
        }

        @Override
        public void onBannerLoaded(BannerView bannerView) {
            if (tritonAd != null) {
                if (bannerView == bannerAdView) {
                    Log.d(TAG, "onBannerLoaded " + tritonAd.getPlayedAt() + ": banner");
                    bannerView.setVisibility(View.VISIBLE);
                    rectangleAdView.setVisibility(View.GONE);
                } else {
                    Log.d(TAG, "onBannerLoaded " + tritonAd.getPlayedAt() + ": rectangle");
                    bannerView.setVisibility(View.VISIBLE);
                    bannerAdView.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onBannerCleared(BannerView bannerView) {
            if (tritonAd != null) {
                // A cleared banner is hidden and counts toward the ad being empty, the same as an
                // error.
                Log.d(TAG, "onBannerCleared " + tritonAd.getPlayedAt() + ": " + (bannerView == bannerAdView ? "banner" : "rectangle"));
                bannerView.setVisibility(View.GONE);
                onErrorOrCleared(bannerView);
            }
        }

        @Override
        public void onBannerError(BannerView bannerView, int errorCode) {
            if (tritonAd != null) {
                Log.d(TAG, "onBannerError " + tritonAd.getPlayedAt() + ": " + (bannerView == bannerAdView ? "banner" : "rectangle") + " - " + BannerView.debugErrorToStr(errorCode));
                onErrorOrCleared(bannerView);
            }
        }

        @Override
        public void onAdFailedToLoad(LoadAdError error) {
            // A failed ad manager ad is removed from SongManager's stored playlist for this
            // stream, and then from the adapter through a task posted to the ad view.
            if (dfpAd != null) {
                int code = error.getCode();
                // The code indexes the errors array; for example, code 2 logs "network error",
                // while code 7 logs 7.
                Log.d(TAG, "onDfpAdFailedToLoad " + dfpAd.getPlayedAt() + ": " + error.getMessage() + " / " + (code < errors.length ? errors[code] : code));

                // The ad is copied into a local, so the posted removal targets this ad even if the
                // holder has been rebound to another one by the time it runs.
                final DfpAd ad = dfpAd;
                _songManager.removeEmptyAd(_feature.getStreamId(), ad);
                dfpAdView.post(() -> _adapter.remove(ad));
            }
        }

        @Override
        public void onAdLoaded() {
            if (dfpAd != null) {
                Log.d(TAG, "onDfpAdLoaded " + dfpAd.getPlayedAt());
                dfpAdViewContainer.setVisibility(View.VISIBLE);
            }
        }

        private void onErrorOrCleared(BannerView bannerView) {
            // The flags accumulate for the current Triton ad until setTritonAd resets them. The ad
            // is dropped only when both views have failed or cleared. For example, a banner error
            // followed by a rectangle clear removes it, while two banner errors keep it.
            bannerFailed = bannerFailed || bannerView == bannerAdView;
            rectangleFailed = rectangleFailed || bannerView == rectangleAdView;
            if (bannerFailed && rectangleFailed) {
                Log.d(TAG, "removing empty or failed Triton Ad");
                final TritonAd ad = tritonAd;
                _songManager.removeEmptyAd(_feature.getStreamId(), ad);
                bannerAdView.post(() -> _adapter.remove(ad));
            }
        }
    }


    /**
     * Set by a containing scroller. In scroller mode it is told once that the adapter is ready.
     */
    private ListFeatureInterface.OnListFeatureReadyListener _readyListener;
    private ShareProvider _shareProvider;
    private VolleyProvider _volleyProvider;
    private SongManager _songManager;
    private SongAdapter _adapter;
    /**
     * When true, no view is created and only the adapter is used, handed over through
     * _readyListener.
     */
    private boolean _isInScroller;
    private boolean _isInPlayer;
    private RecentlyPlayed _feature;
    /**
     * Created on the first Triton load and then reused. Its mount, filter and item limit are fixed
     * from the feature at that time.
     */
    private CuePointHistory cuePointHistory;
    /**
     * Time of the last Triton result or failure. It stays 0 until the first one arrives, which
     * also gates the one-time ready callback.
     */
    private long tritonHistoryTimestamp;
    /**
     * Uses the looper of the thread that creates the fragment, and runs updateRunnable there.
     */
    private final Handler handler = new Handler();
    /**
     * Runs once from onResume, then reposts itself every 60010 ms until onPause removes it or the
     * adapter is null. Each run re-renders the rows so their ages advance. For Triton features it
     * also calls loadTritonItems, which refetches only once its five-minute window has passed.
     */
    private final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            if (_adapter != null) {
                _adapter.notifyDataSetChanged();
                if (_feature.useTriton()) {
                    loadTritonItems(false);
                }

                // update every minute and 10 ms
                handler.postDelayed(this, 60010);
            }
        }
    };

    /**
     * The argument keys must match the ones onAttach reads. This instance is never in player mode.
     */
    public static RecentlyPlayedFragment newInstance(RecentlyPlayed feature, boolean isInScroller) {
        RecentlyPlayedFragment f = new RecentlyPlayedFragment();
        Bundle args = new Bundle(3);
        args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        args.putBoolean("com.quavaren.wallaby.IS_IN_SCROLLER", isInScroller);
        args.putBoolean("com.quavaren.wallaby.IS_IN_PLAYER", false);
        f.setArguments(args);
        return f;
    }

    /**
     * Player instances show the now-playing header instead of the title and are never placed in a
     * scroller.
     */
    public static RecentlyPlayedFragment newPlayerInstance(RecentlyPlayed feature) {
        RecentlyPlayedFragment f = new RecentlyPlayedFragment();
        Bundle args = new Bundle(3);
        args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        args.putBoolean("com.quavaren.wallaby.IS_IN_SCROLLER", false);
        args.putBoolean("com.quavaren.wallaby.IS_IN_PLAYER", true);
        f.setArguments(args);
        return f;
    }

    public RecentlyPlayedFragment() {
        super(R.layout.fragment_recently_played);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        try {
            _shareProvider = (ShareProvider) context;
            _volleyProvider = (VolleyProvider) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement " + ShareProvider.class.getSimpleName() + " and " + VolleyProvider.class.getSimpleName());
        }

        Bundle args = getArguments();
        if (args == null) {
            throw new IllegalArgumentException("Missing arguments");
        }

        _isInScroller = args.getBoolean("com.quavaren.wallaby.IS_IN_SCROLLER");
        _isInPlayer = args.getBoolean("com.quavaren.wallaby.IS_IN_PLAYER");
        _feature = args.getParcelable("com.quavaren.wallaby.FEATURE");
        _songManager = SongManager.getInstance(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // In a scroller the fragment has no view of its own. The scroller shows its rows through
        // the adapter passed to onListFeatureReady.
        if (_isInScroller) {
            // just get the adapter
            return null;
        }

        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view == null) {
            return null;
        }
        // Returning true consumes every touch that reaches the fragment's own view, and ACTION_UP
        // is reported as a click.
        view.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                v.performClick();
            }
            return true;
        });

        final FeatureColors colors = _feature.getColors();
        final int foreground = colors.getForeground();
        view.setBackgroundColor(colors.getBackground());

        // The rounded style keeps the list's default dividers. The plain style uses a
        // foreground-coloured divider, passing LEFT or NONE as the image position according to
        // hasImage.
        if (!_feature.isRoundedStyle()) {
            Resources resources = getResources();
            ListView listView = view.findViewById(android.R.id.list);
            listView.setDivider(FeatureColors.createDividerDrawable(resources, foreground, _feature.hasImage() ? FeatureColors.ImagePosition.LEFT : FeatureColors.ImagePosition.NONE));
            listView.setDividerHeight(resources.getDimensionPixelSize(R.dimen.list_divider_height));
        }

        TextView title = view.findViewById(R.id.recentlyPlayedTitle);
        TextView nowPlaying = view.findViewById(R.id.recentlyPlayedNowPlaying);
        // In the player the title is replaced by a now-playing button. onClick handles that button
        // by going back.
        if (_isInPlayer) {
            title.setVisibility(View.GONE);
            nowPlaying.setVisibility(View.VISIBLE);
            FeatureColors.setButtonColor(nowPlaying, foreground, true);
            nowPlaying.setOnClickListener(this);
        } else {
            nowPlaying.setVisibility(View.GONE);
            if (_feature.showTitle()) {
                title.setBackgroundColor(colors.getTitleBackground());
                title.setTextColor(colors.getTitleText());
                title.setText(_feature.getName());
                // Horizontal alignment comes from titleAlignStart; the title always sits at the
                // bottom vertically.
                title.setGravity((_feature.titleAlignStart() ? Gravity.START : Gravity.CENTER_HORIZONTAL) | Gravity.BOTTOM);
            } else {
                title.setVisibility(View.GONE);
            }
        }

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setListAdapter(_adapter = new SongAdapter());
        if (!_feature.useTriton()) {
            _adapter.setData(filterPlaylistItems());

            // if we're in a scroller, notify the scroller that we're ready to go
            if (_isInScroller && _readyListener != null) {
                _readyListener.onListFeatureReady(this, _feature, _adapter);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());

        IntentFilter songChangeIntentFilter = new IntentFilter("com.quavaren.media.ACTION_PLAYLIST_CHANGED");
        songChangeIntentFilter.addDataScheme("quavaren-playlist");
        // A nonzero stream id limits playlist broadcasts to that stream, whose data is
        // "quavaren-playlist:<id>". Triton and stream 0 receive all of them.
        if (_feature.getStreamId() != 0 && !_feature.useTriton()) {
            songChangeIntentFilter.addDataSchemeSpecificPart(String.valueOf(_feature.getStreamId()), PatternMatcher.PATTERN_LITERAL);
        }
        Log.d(TAG, "Registering song changed receiver");
        localBroadcastManager.registerReceiver(_songsChangedReceiver, songChangeIntentFilter);

        // The same receiver is registered a second time with another filter. The single unregister
        // in onPause removes both registrations.
        if (_feature.hasFavorite()) {
            localBroadcastManager.registerReceiver(_songsChangedReceiver, new IntentFilter("com.quavaren.wallaby.ACTION_SONG_FAVORITES_CHANGED"));
        }

        for (AdHolder holder : _adHolders) {
            holder.onResume();
        }

        if (_feature.useTriton()) {
            loadTritonItems(false);
        }

        // Running the runnable directly renders once now and schedules the next run.
        updateRunnable.run();
    }

    @Override
    public void onPause() {
        super.onPause();

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        localBroadcastManager.unregisterReceiver(_songsChangedReceiver);

        for (AdHolder holder : _adHolders) {
            holder.onPause();
        }
        if (cuePointHistory != null) {
            cuePointHistory.cancelRequest();
        }
        handler.removeCallbacks(updateRunnable);
    }

    @Override
    public void onDestroy() {
        // Cancels pending album art requests, which AlbumArtLinkHandler tags with this fragment.
        // All ad views are then released.
        _volleyProvider.getRequestQueue().cancelAll(this);
        for (AdHolder holder : _adHolders) {
            holder.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.recentlyPlayedItemInfoButton) {
            showInfo((Song) v.getTag());
        } else if (id == R.id.recentlyPlayedItemShareButton) {
            doShare((Song) v.getTag());
        } else if (id == R.id.recentlyPlayedItemFavoriteButton) {
            toggleFavorite(v, (Song)v.getTag());
        } else if (id == R.id.recentlyPlayedNowPlaying) {
            requireActivity().onBackPressed();
        }
    }

    @Override
    public void setOnListFeatureReadyListener(OnListFeatureReadyListener listener) {
        _readyListener = listener;
    }

    @Override
    public void onCuePointHistoryReceived(CuePointHistory history, List<Bundle> items) {
        Log.d(TAG, "Triton onCuePointHistoryReceived: " + (items != null ? items.size() : "null"));
        setTritonItems(items);
    }

    @Override
    public void onCuePointHistoryFailed(CuePointHistory history, int errorCode) {
        // A failure empties the list and still stamps the request time, so an unforced retry waits
        // five minutes.
        Log.d(TAG, "Triton onCuePointHistoryFailed: " + CuePointHistory.debugErrorToStr(errorCode));
        setTritonItems(null);
    }

    /**
     * this BroadcastReceiver is registered with the LocalBroadcastManager to handle
     * changes to the song playlist and changes to the song favorites.
     */
    private final BroadcastReceiver _songsChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "SONG CHANGE RECEIVER - adapter is " + (_adapter != null ? "not null" : "null") + ", action is " + intent.getAction() + ", and data is " + intent.getData());
            // Broadcasts that arrive before onActivityCreated has created the adapter are dropped.
            if (_adapter == null) {
                return;
            }

            String action = intent.getAction();
            if ("com.quavaren.wallaby.ACTION_SONG_FAVORITES_CHANGED".equals(action)) {
                // update favorites
                _adapter.notifyDataSetChanged();
            } else if ("com.quavaren.media.ACTION_PLAYLIST_CHANGED".equals(action)) {
                // Triton features ignore the playlist itself and force a new history request,
                // skipping the five-minute wait.
                if (_feature != null && _feature.useTriton()) {
                    loadTritonItems(true);
                } else {
                    _adapter.setData(filterPlaylistItems());
                }
            }
        }
    };

    /**
     * Treats the button's selected state as the current favourite status. It updates SongManager
     * and flips the state right away instead of waiting for a rebind.
     */
    private void toggleFavorite(View view, Song song) {
        if (view.isSelected()) {
            _songManager.removeFavorite(song);
            view.setSelected(false);
        } else {
            _songManager.addFavorite(song);
            view.setSelected(true);
        }
    }

    /**
     * Shares text built from the song's byline and stream name. The link is the feature's
     * alternate share link, or the store URL when that is empty.
     */
    private void doShare(Song song) {
        String shareLink = _feature.getAlternateShareLink();
        if (TextUtils.isEmpty(shareLink)) {
            shareLink = _shareProvider.getStoreUrl();
        }

        _shareProvider.shareItem(new SimpleShareable(getString(R.string.feature_audio_player_share_song_format,
                song.getByLine(Locale.getDefault(), getString(R.string.feature_audio_player_song_name_format)),
                song.getStreamName()), shareLink, false));
    }

    /**
     * Opens the song's info link in a WebLinkFragment hosted by FragmentContainerActivity,
     * coloured like the feature. A song with no link does nothing.
     */
    private void showInfo(Song song) {
        String link = song.getInfoLink();
        if (TextUtils.isEmpty(link)) {
            return;
        }
        FeatureColors colors = _feature.getColors();
        Bundle args = WebLinkFragment.createArguments(link, colors.getBackground(), colors.getForeground());
        startActivity(FragmentContainerActivity.createIntent(getActivity(), WebLinkFragment.class.getName(), args));
    }

    /**
     * Builds the rows for playlist-backed features. A limit of 0 means no limit. Otherwise at most
     * that many items are added, and only kept items count toward it.
     */
    private List<PlaylistItem> filterPlaylistItems() {
        int maxItems = _feature.getLimit();
        List<PlaylistItem> items = _songManager.getPlaylistItems(_feature.getStreamId());

        int count = items.size();
        if (maxItems != 0) {
            count = Math.min(maxItems, count);
        }

        List<PlaylistItem> filteredItems = new ArrayList<>(count);

        // do not show ads played before this time
        long adCutOff = _feature.getAdExpiration();
        // The expiration is in minutes and becomes an absolute cutoff in ms. For example, 30 gives
        // now minus 1800000 ms. A value of 0 keeps every ad.
        if (adCutOff > 0) {
            adCutOff = System.currentTimeMillis() - adCutOff * 60 * 1000;
        }

        int addCount = 0;
        // The loop handles every case except a limit of 1 with ads shown and not kept. In that
        // case only the newest item is considered, and it is shown only if it is an unexpired ad;
        // otherwise the list is empty.
        if (maxItems != 1 || !_feature.showAds() || _feature.isAdKept()) {
            for (PlaylistItem item : items) {
                if (maxItems > 0 && addCount >= maxItems) {
                    break;
                }
                Log.d(TAG, "filter playlist item " + addCount + " of " + maxItems);
                if (item instanceof Song) {
                    // Songs are kept when either showSongs or showBoth is set.
                    if (!_feature.showSongs() && !_feature.showBoth()) {
                        Log.d(TAG, "song skipped");
                        continue;
                    }
                    Log.d(TAG, "song added");
                    filteredItems.add(item);
                } else if ((_feature.showBoth() || _feature.showAds()) && (adCutOff == 0 || item.getPlayedAt().getTime() >= adCutOff)) {
                    Log.d(TAG, "ad added " + item.getPlayedAt().getTime() + " >= " + adCutOff);
                    filteredItems.add(item);
                } else {
                    Log.d(TAG, "ad skipped");
                    continue;
                }
                addCount++;
            }
        } else if (items.size() > 0){
            PlaylistItem item = items.get(0);
            if (item instanceof Song || (adCutOff > 0 && item.getPlayedAt().getTime() < adCutOff)) {
                return filteredItems;
            }

            filteredItems.add(item);
        }

        return filteredItems;
    }

    private void loadTritonItems(boolean force) {
        // Requests history when forced, or when the last result is more than 300000 ms old. A
        // timestamp of 0 always qualifies, so the first call always requests.
        if (force || tritonHistoryTimestamp + 300000 < System.currentTimeMillis()) {
            if (cuePointHistory == null) {
                cuePointHistory = new CuePointHistory();
                cuePointHistory.setListener(this);
                cuePointHistory.setCueTypeFilter("track");
                // The item limit is the feature limit capped at 20, or 20 when the limit is 0 or
                // negative. For example, a limit of 50 gives 20 and a limit of 5 gives 5.
                cuePointHistory.setMaxItems(_feature.getLimit() > 0 ? Math.min(_feature.getLimit(), 20) : 20);
                cuePointHistory.setMount(_feature.getTritonMount());

            }
            cuePointHistory.request();
        }
    }

    private void setTritonItems(List<Bundle> items) {
        // Turns track cue points into Song rows and drops every other cue type. The ready listener
        // is called only on the first result, detected by the timestamp still being 0. The
        // timestamp is then stamped.
        if (items == null) {
            _adapter.setData(null);
        } else {
            List<PlaylistItem> filteredItems = new ArrayList<>(items.size());
            // Only the first bundle's keys are written to the log.
            boolean debug = true;
            for (Bundle bundle : items) {
                if (debug) {
                    // dump to log once
                    debug = false;
                    for (String key : bundle.keySet()) {
                        Object o = bundle.get(key);
                        Log.d(TAG, "CuePoint: " + key + " = " + o + " (" + (o != null ? o.getClass().getName() : "null") + ")");
                    }
                }

                if ("track".equals(bundle.getString("cue_type"))) {
                    Song song = new Song(
                            bundle.getString("track_artist_name"),
                            bundle.getString("cue_title"),
                            bundle.getString("track_album_name"),
                            new Date(bundle.getLong("cue_time_start")),
                            bundle.getString("track_cover_url"),
                            0,
                            "",
                            null);

                    // When images are wanted but the cue point has no cover URL, album art is
                    // looked up through a handler found by Song equality. A finished handler's
                    // song, which carries any link it found, replaces the new one. A missing or
                    // still pending handler is replaced by a new one, which starts its own
                    // request.
                    if (_feature.hasImage() && TextUtils.isEmpty(song.getImageLink())) {
                        AlbumArtLinkHandler handler = albumArtLinkHandlerMap.get(song);
                        if (handler != null && handler.isComplete()) {
                            song = handler.getSong();
                        } else {
                            handler = new AlbumArtLinkHandler(song);
                            albumArtLinkHandlerMap.put(song, handler);
                        }
                    }

                    filteredItems.add(song);
                }
            }
            _adapter.setData(filteredItems);
        }

        if (tritonHistoryTimestamp == 0 && _isInScroller && _readyListener != null) {
            _readyListener.onListFeatureReady(this, _feature, _adapter);
        }

        tritonHistoryTimestamp = System.currentTimeMillis();
    }

    /**
     * Sends one album art request on construction, tagged with the fragment so onDestroy can
     * cancel it. Both outcomes mark the handler complete, so setTritonItems does not retry a
     * failed lookup. A success writes the link into the handler's own Song and asks the adapter to
     * redraw if an equal song is listed.
     */
    private class AlbumArtLinkHandler implements Response.Listener<String>, Response.ErrorListener {
        private final Song song;
        private boolean complete;

        AlbumArtLinkHandler(Song song) {
            this.song  = song;
            AlbumArtLinkRequest request = new AlbumArtLinkRequest(song, this, this);
            request.setTag(RecentlyPlayedFragment.this);
            _volleyProvider.getRequestQueue().add(request);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            Log.d(TAG, "AlbumArtLinkHandler error for: " + song, error);
            complete = true;
            _adapter.updateItem(song);
        }

        @Override
        public void onResponse(String link) {
            complete = true;
            song.setImageLink(link);
            _adapter.updateItem(song);
        }

        boolean isComplete() {
            return complete;
        }

        Song getSong() {
            return song;
        }
    }

    /**
     * Keeps handlers across Triton refreshes so finished lookups are reused. Entries are never
     * removed.
     */
    private final Map<Song, AlbumArtLinkHandler> albumArtLinkHandlerMap = new ArrayMap<>();

    /**
     * Under a minute shows seconds, under an hour minutes, and under a day hours. The rounded
     * style uses plural resources; the plain style uses a short English form. For example, 125000
     * ms gives 2 minutes, or "2m ago". A day or older shows day and month, adding the two-digit
     * year only when it differs from the current one.
     */
    private String getAgeString(Date played) {
        long age = System.currentTimeMillis() - played.getTime();
        if (age < 60 * 1000L) {
            if (_feature.isRoundedStyle()) {
                int seconds = (int)(age / 1000L);
                return getResources().getQuantityString(R.plurals.feature_recently_played_seconds, seconds, seconds);
            } else {
                return String.format(Locale.getDefault(), "%ds ago", age / 1000L);
            }
        } else if (age < 60 * 60 * 1000L) {
            if (_feature.isRoundedStyle()) {
                int minutes = (int)(age / (60 * 1000L));
                return getResources().getQuantityString(R.plurals.feature_recently_played_minutes, minutes, minutes);
            } else {
                return String.format(Locale.getDefault(), "%dm ago", age / (60 * 1000L));
            }
        } else if (age < 24 * 60 * 60 * 1000L) {
            if (_feature.isRoundedStyle()) {
                int hours = (int)(age / (60 * 60 * 1000L));
                return getResources().getQuantityString(R.plurals.feature_recently_played_hours, hours, hours);
            } else {
                return String.format(Locale.getDefault(), "%dh ago", age / (60 * 60 * 1000L));
            }
        }

        SimpleDateFormat yearFormat = new SimpleDateFormat("yy", Locale.getDefault());
        SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM", Locale.getDefault());
        String year = yearFormat.format(played);
        String yearNow = yearFormat.format(new Date());
        String date = dateFormat.format(played);
        return year.equals(yearNow) ? date : date + " " + year;
    }

    /**
     * Reuses the holder found in a recycled view's tag. New holders are recorded in _adHolders so
     * the lifecycle calls reach them.
     */
    private AdHolder getAdHolder(View view) {
        if (view.getTag() instanceof AdHolder) {
            return (AdHolder) view.getTag();
        } else {
            AdHolder holder = new AdHolder(view);
            _adHolders.add(holder);
            return holder;
        }
    }
}
