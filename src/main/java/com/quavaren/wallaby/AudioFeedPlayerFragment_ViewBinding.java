/*
 * Binds an AudioFeedPlayerFragment to the embedded or the full-screen player layout. Title, time,
 * play, favorite and share buttons, the progress view and the download progress container are
 * required; every other view is an optional lookup whose field is null when the layout lacks it.
 * Clicks go to the fragment through debouncing listeners, attached only to views that exist; the
 * views are kept so unbind can detach them. unbind can run only once.
 */
package com.quavaren.wallaby;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.android.volley.toolbox.NetworkImageView;
import com.google.android.material.slider.Slider;
import com.quavaren.view.ColorableImageButton;

import java.util.ArrayList;
import java.util.List;

/**
 * One instance per bound view: the constructor fills the fragment's view fields and wires the
 * clicks, and unbind undoes both.
 */
public class AudioFeedPlayerFragment_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind; a null value is how a second unbind is detected.
   */
  private AudioFeedPlayerFragment target;

  /**
   * Holds only the views that actually got a listener, in binding order, so unbind can detach
   * exactly those.
   */
  private final List<View> clickViews = new ArrayList<>();

  public AudioFeedPlayerFragment_ViewBinding(final AudioFeedPlayerFragment target, View source) {
    this.target = target;

    // A required lookup throws if the id is missing from the layout, and the quoted string names
    // the field in that error.
    target._title = Utils.findRequiredViewAsType(source, R.id.audioFeedPlayerTitle, "field '_title'", TextView.class);
    target._time = Utils.findRequiredViewAsType(source, R.id.audioFeedPlayerTime, "field '_time'", TextView.class);
    // These two are kept as plain Views, without a type cast.
    target._progress = Utils.findRequiredView(source, R.id.audioFeedPlayerProgress, "field '_progress'");
    target._downloadProgressContainer = Utils.findRequiredView(source, R.id.audioFeedPlayerDownloadProgressContainer, "field '_downloadProgressContainer'");
    // The button is found, wired through click, and then cast; click returns the same view, so the
    // cast checks the view that received the listener.
    target._playButton = Utils.castView(click(Utils.findRequiredView(source, R.id.audioFeedPlayerPlayButton, "field '_playButton' and method 'onPlayClick'"), v -> target.onPlayClick()),
        R.id.audioFeedPlayerPlayButton, "field '_playButton'", ColorableImageButton.class);
    // The method reference means onFavoriteClick receives the clicked view, unlike the other
    // handlers, which take no argument.
    target._favoriteButton = Utils.castView(click(Utils.findRequiredView(source, R.id.audioFeedPlayerFavoriteButton, "field '_favoriteButton' and method 'onFavoriteClick'"), target::onFavoriteClick),
        R.id.audioFeedPlayerFavoriteButton, "field '_favoriteButton'", ColorableImageButton.class);
    target._shareButton = Utils.castView(click(Utils.findRequiredView(source, R.id.audioFeedPlayerShareButton, "field '_shareButton' and method 'onShareClick'"), v -> target.onShareClick()),
        R.id.audioFeedPlayerShareButton, "field '_shareButton'", ColorableImageButton.class);

    // An optional lookup gives null when the id is absent and throws only when the view exists but
    // has a different type.
    target._image = Utils.findOptionalViewAsType(source, R.id.audioFeedPlayerImage, "field '_image'", NetworkImageView.class);
    target._overlay = Utils.findOptionalViewAsType(source, R.id.audioFeedPlayerOverlay, "field '_overlay'", ImageView.class);
    target._seekBar = Utils.findOptionalViewAsType(source, R.id.audioFeedPlayerSeekBar, "field '_seekBar'", SeekBar.class);
    target._sliderV5 = Utils.findOptionalViewAsType(source, R.id.audioFeedPlayerSlider, "field '_sliderV5'", Slider.class);
    target._remainingTime = Utils.findOptionalViewAsType(source, R.id.audioFeedPlayerRemainingTime, "field '_remainingTime'", TextView.class);
    target._subtitle = Utils.findOptionalViewAsType(source, R.id.audioFeedPlayerSubtitle, "field '_subtitle'", TextView.class);
    target._date = Utils.findOptionalViewAsType(source, R.id.audioFeedPlayerDate, "field '_date'", TextView.class);
    target._author = Utils.findOptionalViewAsType(source, R.id.audioFeedPlayerAuthor, "field '_author'", TextView.class);
    target._featureTitle = Utils.findOptionalViewAsType(source, R.id.audioFeedPlayerFeatureTitle, "field '_featureTitle'", TextView.class);
    // These two use plain findViewById, so they are not type-checked and may be null.
    target._playerTop = source.findViewById(R.id.audioFeedPlayerTop);
    target._playerBottom = source.findViewById(R.id.audioFeedPlayerBottom);

    // For optional buttons, findViewById may return null; click passes that null through without
    // adding a listener, and castView of null yields null.
    target._autoplayButton = Utils.castView(click(source.findViewById(R.id.audioFeedPlayerAutoplayButton), v -> target.onAutoplayClick()),
        R.id.audioFeedPlayerAutoplayButton, "field '_autoplayButton'", Button.class);
    // Each variant is looked up on its own, so a layout may have either, both or neither, and each
    // one calls its own handler.
    target._autoplayButtonV5 = Utils.castView(click(source.findViewById(R.id.audioFeedPlayerAutoplayButtonV5), v -> target.onAutoplayClickV5()),
        R.id.audioFeedPlayerAutoplayButtonV5, "field '_autoplayButtonV5'", ColorableImageButton.class);
    target._downloadButton = Utils.castView(click(source.findViewById(R.id.audioFeedPlayerDownloadButton), v -> target.onDownloadClick()),
        R.id.audioFeedPlayerDownloadButton, "field '_downloadButton'", Button.class);
    target._downloadButtonV5 = Utils.castView(click(source.findViewById(R.id.audioFeedPlayerDownloadButtonV5), v -> target.onDownloadClickV5()),
        R.id.audioFeedPlayerDownloadButtonV5, "field '_downloadButtonV5'", ColorableImageButton.class);
    target._speedButton = Utils.castView(click(source.findViewById(R.id.audioFeedPlayerSpeedButton), v -> target.onSpeedClick()),
        R.id.audioFeedPlayerSpeedButton, "field '_speedButton'", TextView.class);
    target._rewindButton = Utils.castView(click(source.findViewById(R.id.audioFeedPlayerRewindButton), v -> target.onRewindClick()),
        R.id.audioFeedPlayerRewindButton, "field '_rewindButton'", ColorableImageButton.class);
    target._forwardButton = Utils.castView(click(source.findViewById(R.id.audioFeedPlayerForwardButton), v -> target.onForwardClick()),
        R.id.audioFeedPlayerForwardButton, "field '_forwardButton'", ColorableImageButton.class);
    target._previousButton = Utils.castView(click(source.findViewById(R.id.audioFeedPlayerPreviousButton), v -> target.onPreviousClick()),
        R.id.audioFeedPlayerPreviousButton, "field '_previousButton'", ColorableImageButton.class);
    target._nextButton = Utils.castView(click(source.findViewById(R.id.audioFeedPlayerNextButton), v -> target.onNextClick()),
        R.id.audioFeedPlayerNextButton, "field '_nextButton'", ColorableImageButton.class);
  }

  /**
   * Sends the view's clicks to the action; a null view (not in this layout) stays null.
   */
  private View click(View view, View.OnClickListener action) {
    // A view that is absent from this layout is returned unchanged, so the field stays null and
    // nothing is added to clickViews.
    if (view != null) {
      clickViews.add(view);
      // The debouncing listener ignores further clicks until the main thread re-enables them, so a
      // fast double tap runs the action only once.
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          action.onClick(p0);
        }
      });
    }
    return view;
  }

  @Override
  public void unbind() {
    // Kept in a local so the instance field can be cleared before the target's fields are.
    AudioFeedPlayerFragment target = this.target;
    // A second call throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Each of the 27 fields set in the constructor is nulled, the optional ones included, so the
    // fragment keeps no references into the released view.
    target._title = null;
    target._time = null;
    target._progress = null;
    target._downloadProgressContainer = null;
    target._playButton = null;
    target._favoriteButton = null;
    target._shareButton = null;
    target._image = null;
    target._overlay = null;
    target._seekBar = null;
    target._sliderV5 = null;
    target._remainingTime = null;
    target._subtitle = null;
    target._date = null;
    target._author = null;
    target._featureTitle = null;
    target._playerTop = null;
    target._playerBottom = null;
    target._autoplayButton = null;
    target._autoplayButtonV5 = null;
    target._downloadButton = null;
    target._downloadButtonV5 = null;
    target._speedButton = null;
    target._rewindButton = null;
    target._forwardButton = null;
    target._previousButton = null;
    target._nextButton = null;

    // Removing the listeners stops the views from holding lambdas that capture the fragment.
    for (View view : clickViews) {
      view.setOnClickListener(null);
    }
    clickViews.clear();
  }
}
