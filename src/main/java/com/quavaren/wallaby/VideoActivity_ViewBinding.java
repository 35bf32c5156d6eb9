/*
 * Fills VideoActivity's fields from a source view: toolbar, text labels, surface and player views,
 * seek bar, overlays and six clickable controls. Debounced clicks on those controls call the
 * matching activity handler. Each clickable view is also kept in a field of this binding, so
 * unbind can clear its listener after the activity's fields are nulled. The constructor must run
 * before unbind, and unbind throws on a second call because it clears target first.
 */
package com.quavaren.wallaby;

import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.quavaren.view.ColorableImageButton;
import com.quavaren.view.YTPlayerView;

public class VideoActivity_ViewBinding implements Unbinder {
  private VideoActivity target;

  /**
   * These six fields point to the same views as the activity's button fields. They survive the
   * nulling in unbind so their click listeners can still be removed.
   */
  private View playButtonView;

  private View previousButtonView;

  private View nextButtonView;

  private View autoPlayButtonView;

  private View favoriteButtonView;

  private View shareButtonView;

  public VideoActivity_ViewBinding(final VideoActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws when the id is missing from source or the view has the wrong
    // type, so every id used here must exist in the layout.
    target._toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field '_toolbar'", Toolbar.class);
    target._mainView = Utils.findRequiredView(source, R.id.videoMain, "field '_mainView'");
    target._title = Utils.findRequiredViewAsType(source, R.id.videoTitle, "field '_title'", TextView.class);
    target._subtitle = Utils.findRequiredViewAsType(source, R.id.videoSubtitle, "field '_subtitle'", TextView.class);
    target._date = Utils.findRequiredViewAsType(source, R.id.videoDate, "field '_date'", TextView.class);
    target._author = Utils.findRequiredViewAsType(source, R.id.videoAuthor, "field '_author'", TextView.class);
    target._surfaceView = Utils.findRequiredViewAsType(source, R.id.videoSurface, "field '_surfaceView'", SurfaceView.class);
    target._ytPlayer = Utils.findRequiredViewAsType(source, R.id.videoYTPlayer, "field '_ytPlayer'", YTPlayerView.class);
    // Each clickable view is looked up once as a plain View, cast for the activity field, and
    // reused for the listener. A wrong type fails in castView, with the field name in the message.
    view = Utils.findRequiredView(source, R.id.videoPlayButton, "field '_playButton' and method 'onPlayClick'");
    target._playButton = Utils.castView(view, R.id.videoPlayButton, "field '_playButton'", ColorableImageButton.class);
    playButtonView = view;
    // The debounced listener ignores a rapid repeat tap, so a quick double tap does not call
    // onPlayClick twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onPlayClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.videoPrevButton, "field '_previousButton' and method 'onPreviousClick'");
    target._previousButton = Utils.castView(view, R.id.videoPrevButton, "field '_previousButton'", ColorableImageButton.class);
    previousButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onPreviousClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.videoNextButton, "field '_nextButton' and method 'onNextClick'");
    target._nextButton = Utils.castView(view, R.id.videoNextButton, "field '_nextButton'", ColorableImageButton.class);
    nextButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onNextClick();
      }
    });
    target._time = Utils.findRequiredViewAsType(source, R.id.videoTime, "field '_time'", TextView.class);
    target._timeRemaining = Utils.findRequiredViewAsType(source, R.id.videoTimeRemaining, "field '_timeRemaining'", TextView.class);
    target._seekBar = Utils.findRequiredViewAsType(source, R.id.videoSeekBar, "field '_seekBar'", SeekBar.class);
    view = Utils.findRequiredView(source, R.id.videoAutoPlay, "field '_autoPlayButton' and method 'onAutoPlayClick'");
    target._autoPlayButton = Utils.castView(view, R.id.videoAutoPlay, "field '_autoPlayButton'", TextView.class);
    autoPlayButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onAutoPlayClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.videoFavoriteButton, "field '_favoriteButton' and method 'onFavoriteClick'");
    target._favoriteButton = Utils.castView(view, R.id.videoFavoriteButton, "field '_favoriteButton'", ColorableImageButton.class);
    favoriteButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // Only this handler receives the clicked view; the other five take no arguments.
        target.onFavoriteClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.videoShareButton, "field '_shareButton' and method 'onShareClick'");
    target._shareButton = Utils.castView(view, R.id.videoShareButton, "field '_shareButton'", ColorableImageButton.class);
    shareButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onShareClick();
      }
    });
    target._topOverlay = Utils.findRequiredViewAsType(source, R.id.videoTopOverlay, "field '_topOverlay'", ImageView.class);
    target._bottomOverlay = Utils.findRequiredViewAsType(source, R.id.videoBottomOverlay, "field '_bottomOverlay'", ImageView.class);
    // Both control bars are required, so the list always holds two views in the order top, bottom.
    // A missing one makes findRequiredView throw before the list is built.
    target._controlViews = Utils.listFilteringNull(
        Utils.findRequiredView(source, R.id.videoControlsTop, "field '_controlViews'"),
        Utils.findRequiredView(source, R.id.videoControlsBottom, "field '_controlViews'")
    );
  }

  @Override
  public void unbind() {
    VideoActivity target = this.target;
    // Clearing target before the resets below means a second call stops here, before it would
    // reach the listener fields that are already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._toolbar = null;
    target._mainView = null;
    target._title = null;
    target._subtitle = null;
    target._date = null;
    target._author = null;
    target._surfaceView = null;
    target._ytPlayer = null;
    target._playButton = null;
    target._previousButton = null;
    target._nextButton = null;
    target._time = null;
    target._timeRemaining = null;
    target._seekBar = null;
    target._autoPlayButton = null;
    target._favoriteButton = null;
    target._shareButton = null;
    target._topOverlay = null;
    target._bottomOverlay = null;
    // Only the activity's references are dropped. The views themselves are left alone apart from
    // the click listeners removed below.
    target._controlViews = null;

    // Removing the listeners stops later taps from reaching an activity whose view fields are now
    // null.
    playButtonView.setOnClickListener(null);
    playButtonView = null;
    previousButtonView.setOnClickListener(null);
    previousButtonView = null;
    nextButtonView.setOnClickListener(null);
    nextButtonView = null;
    autoPlayButtonView.setOnClickListener(null);
    autoPlayButtonView = null;
    favoriteButtonView.setOnClickListener(null);
    favoriteButtonView = null;
    shareButtonView.setOnClickListener(null);
    shareButtonView = null;
  }
}
