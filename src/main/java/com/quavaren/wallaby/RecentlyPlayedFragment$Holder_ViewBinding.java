/*
 * Binds each view field of a RecentlyPlayedFragment.Holder to its child view in a list row, and
 * later clears those fields. The constructor looks up every field by resource id inside the given
 * source view. unbind nulls the same fields and drops its own target, so it can run only once per
 * binding.
 */
package com.quavaren.wallaby;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.android.volley.toolbox.NetworkImageView;
import com.google.android.material.imageview.ShapeableImageView;
import com.quavaren.view.ColorableImageButton;

public class RecentlyPlayedFragment$Holder_ViewBinding implements Unbinder {
  /**
   * Holder being filled in. The constructor sets it and unbind nulls it, and unbind uses that null
   * to detect a second call.
   */
  private RecentlyPlayedFragment.Holder target;

  @UiThread
  public RecentlyPlayedFragment$Holder_ViewBinding(RecentlyPlayedFragment.Holder target,
      View source) {
    this.target = target;

    // Optional lookups leave the field null when the row layout lacks that id. This lets the
    // rounded and plain row layouts each supply only some of these views, which is why Holder
    // checks these fields for null before using them.
    target.image = Utils.findOptionalViewAsType(source, R.id.recentlyPlayedItemImage, "field 'image'", NetworkImageView.class);
    target.roundedImage = Utils.findOptionalViewAsType(source, R.id.recentlyPlayedItemRoundedImage, "field 'roundedImage'", ShapeableImageView.class);
    // Required lookups throw if the id is missing, so every row layout must contain artist, title
    // and lastPlayed views. Holder uses these three without null checks.
    target.artist = Utils.findRequiredViewAsType(source, R.id.recentlyPlayedItemArtist, "field 'artist'", TextView.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.recentlyPlayedItemTitle, "field 'title'", TextView.class);
    target.lastPlayedLabel = Utils.findOptionalViewAsType(source, R.id.recentlyPlayedItemLastPlayedLabel, "field 'lastPlayedLabel'", TextView.class);
    target.lastPlayed = Utils.findRequiredViewAsType(source, R.id.recentlyPlayedItemLastPlayed, "field 'lastPlayed'", TextView.class);
    target.streamNameLabel = Utils.findOptionalViewAsType(source, R.id.recentlyPlayedItemStreamNameLabel, "field 'streamNameLabel'", TextView.class);
    target.streamName = Utils.findOptionalViewAsType(source, R.id.recentlyPlayedItemStreamName, "field 'streamName'", TextView.class);
    target.buyButton = Utils.findOptionalViewAsType(source, R.id.recentlyPlayedItemBuyButton, "field 'buyButton'", ColorableImageButton.class);
    target.favoriteButton = Utils.findOptionalViewAsType(source, R.id.recentlyPlayedItemFavoriteButton, "field 'favoriteButton'", ColorableImageButton.class);
    target.shareButton = Utils.findOptionalViewAsType(source, R.id.recentlyPlayedItemShareButton, "field 'shareButton'", ColorableImageButton.class);
    target.infoButton = Utils.findOptionalViewAsType(source, R.id.recentlyPlayedItemInfoButton, "field 'infoButton'", ColorableImageButton.class);
  }

  /**
   * Clears every field the constructor set, so the Holder keeps no references to the row's views.
   */
  @Override
  @CallSuper
  public void unbind() {
    RecentlyPlayedFragment.Holder target = this.target;
    // A second call fails here because the first call already nulled target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is dropped before its fields are cleared, so this binding holds no reference to
    // the Holder afterwards.
    this.target = null;

    target.image = null;
    target.roundedImage = null;
    target.artist = null;
    target.title = null;
    target.lastPlayedLabel = null;
    target.lastPlayed = null;
    target.streamNameLabel = null;
    target.streamName = null;
    target.buyButton = null;
    target.favoriteButton = null;
    target.shareButton = null;
    target.infoButton = null;
  }
}
