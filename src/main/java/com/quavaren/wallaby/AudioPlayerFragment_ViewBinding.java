/*
 * Binds an AudioPlayerFragment to whichever player layout was inflated. Only the text view, play
 * button and progress view are required; the rest are optional lookups, so their fields are null
 * when a layout lacks them. Play, favorite and share clicks are forwarded to the fragment through
 * debouncing listeners. The views carrying those listeners are kept so unbind can detach them.
 * unbind clears every field it set and can run only once per instance.
 */
package com.quavaren.wallaby;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.android.volley.toolbox.NetworkImageView;
import com.google.android.material.imageview.ShapeableImageView;
import com.quavaren.view.ColorableImageButton;

public class AudioPlayerFragment_ViewBinding implements Unbinder {
  private AudioPlayerFragment target;

  /**
   * Always set by the constructor, so unbind detaches it without a null check.
   */
  private View view7f0900b1;

  /**
   * Null when the layout has no favorite button; view7f0900b3 follows the same rule for the share
   * button.
   */
  private View view7f09009d;

  private View view7f0900b3;

  public AudioPlayerFragment_ViewBinding(final AudioPlayerFragment target, View source) {
    this.target = target;

    View view;
    target._displayTextView = Utils.findRequiredViewAsType(source, R.id.audioPlayerTextView, "field '_displayTextView'", TextView.class);
    view = Utils.findRequiredView(source, R.id.audioPlayerPlayButton, "field '_playButton' and method 'onPlayClick'");
    target._playButton = Utils.castView(view, R.id.audioPlayerPlayButton, "field '_playButton'", ColorableImageButton.class);
    view7f0900b1 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPlayClick();
      }
    });
    // Bound as a plain View with no cast, so a view of any type with this id is accepted.
    target._progress = Utils.findRequiredView(source, R.id.audioPlayerProgress, "field '_progress'");
    // Optional lookup: a missing id gives null, not an error, so fragment code must null-check
    // this field and the other optional fields.
    target._selectStreamButton = Utils.findOptionalViewAsType(source, R.id.audioPlayerSelectStreamButton, "field '_selectStreamButton'", ColorableImageButton.class);
    // A plain findViewById, not a required lookup, lets layouts leave out the favorite button; the
    // listener is attached only when the view exists.
    view = source.findViewById(R.id.audioPlayerFavoriteButton);
    target._favoriteButton = Utils.castView(view, R.id.audioPlayerFavoriteButton, "field '_favoriteButton'", ColorableImageButton.class);
    if (view != null) {
      view7f09009d = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          // Unlike the other handlers, onFavoriteClick receives the clicked view.
          target.onFavoriteClick(p0);
        }
      });
    }
    view = source.findViewById(R.id.audioPlayerShareButton);
    target._shareButton = Utils.castView(view, R.id.audioPlayerShareButton, "field '_shareButton'", ColorableImageButton.class);
    if (view != null) {
      view7f0900b3 = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onShareClick();
        }
      });
    }
    // Each of the five button containers may be absent on its own, so a layout can offer anywhere
    // from zero to five of them.
    target._button1Container = Utils.findOptionalViewAsType(source, R.id.audioPlayerButton1, "field '_button1Container'", FrameLayout.class);
    target._button2Container = Utils.findOptionalViewAsType(source, R.id.audioPlayerButton2, "field '_button2Container'", FrameLayout.class);
    target._button3Container = Utils.findOptionalViewAsType(source, R.id.audioPlayerButton3, "field '_button3Container'", FrameLayout.class);
    target._button4Container = Utils.findOptionalViewAsType(source, R.id.audioPlayerButton4, "field '_button4Container'", FrameLayout.class);
    target._button5Container = Utils.findOptionalViewAsType(source, R.id.audioPlayerButton5, "field '_button5Container'", FrameLayout.class);
    target._image = Utils.findOptionalViewAsType(source, R.id.audioPlayerImage, "field '_image'", NetworkImageView.class);
    // These containers are fetched with findViewById and no cast, so each is null when the layout
    // lacks it.
    target._topOverlay = source.findViewById(R.id.audioPlayer34TopContainer);
    target._bottomOverlay = source.findViewById(R.id.audioPlayer34BottomContainer);
    target._audioPlayer9Container = source.findViewById(R.id.audioPlayer9Container);
    target._audioPlayer10PlayButtonBackground = Utils.findOptionalViewAsType(source, R.id.audioPlayer10PlayButtonBackground, "field '_audioPlayer10PlayButtonBackground'", ImageView.class);
    target._audioPlayer100ImageContainer = source.findViewById(R.id.audioPlayer100ImageContainer);
    target._audioPlayer100ButtonContainer = source.findViewById(R.id.audioPlayer100ButtonContainer);
    target._audioPlayer100Image = Utils.findOptionalViewAsType(source, R.id.audioPlayer100Image, "field '_audioPlayer100Image'", ShapeableImageView.class);
    target._audioPlayer100RecentlyPlayed = Utils.findOptionalViewAsType(source, R.id.audioPlayer100RecentlyPlayed, "field '_audioPlayer100RecentlyPlayed'", TextView.class);
  }

  @Override
  public void unbind() {
    AudioPlayerFragment target = this.target;
    // A second unbind call fails here, because the next line clears the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._displayTextView = null;
    target._playButton = null;
    target._progress = null;
    target._selectStreamButton = null;
    target._favoriteButton = null;
    target._shareButton = null;
    target._button1Container = null;
    target._button2Container = null;
    target._button3Container = null;
    target._button4Container = null;
    target._button5Container = null;
    target._image = null;
    target._topOverlay = null;
    target._bottomOverlay = null;
    target._audioPlayer9Container = null;
    target._audioPlayer10PlayButtonBackground = null;
    target._audioPlayer100ImageContainer = null;
    target._audioPlayer100ButtonContainer = null;
    target._audioPlayer100Image = null;
    target._audioPlayer100RecentlyPlayed = null;

    // The play-button listener is removed without a check because its view was required; the
    // favorite and share views are checked first because they may never have been found.
    view7f0900b1.setOnClickListener(null);
    view7f0900b1 = null;
    if (view7f09009d != null) {
      view7f09009d.setOnClickListener(null);
      view7f09009d = null;
    }
    if (view7f0900b3 != null) {
      view7f0900b3.setOnClickListener(null);
      view7f0900b3 = null;
    }
  }
}
