/*
 * Looks up the row views of a RssFeedFragment.Holder by id inside a source view and stores them in
 * the holder's fields, then clears them again on unbind. The image and overlay lookups are
 * optional and leave the field null when the layout lacks that id, which is why Holder marks those
 * two fields @Nullable and checks them before use. Every other lookup is required, and the string
 * argument names the field in the error raised when that view is missing or has the wrong type.
 */
package com.quavaren.wallaby;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.view.ColorableImageButton;

public class RssFeedFragment$Holder_ViewBinding implements Unbinder {
  private RssFeedFragment.Holder target;

  public RssFeedFragment$Holder_ViewBinding(RssFeedFragment.Holder target, View source) {
    this.target = target;

    target.image = Utils.findOptionalViewAsType(source, R.id.feedItemImage, "field 'image'", NetworkImageView.class);
    target.overlay = Utils.findOptionalViewAsType(source, R.id.feedItemOverlay, "field 'overlay'", ImageView.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.feedItemTitle, "field 'title'", TextView.class);
    target.date = Utils.findRequiredViewAsType(source, R.id.feedItemDate, "field 'date'", TextView.class);
    target.favoriteButton = Utils.findRequiredViewAsType(source, R.id.feedItemFavoriteButton, "field 'favoriteButton'", ColorableImageButton.class);
    target.downloadButton = Utils.findRequiredViewAsType(source, R.id.feedItemDownloadButton, "field 'downloadButton'", ColorableImageButton.class);
    target.shareButton = Utils.findRequiredViewAsType(source, R.id.feedItemShareButton, "field 'shareButton'", ColorableImageButton.class);
    target.downloadProgressContainer = Utils.findRequiredView(source, R.id.feedItemDownloadProgressContainer, "field 'downloadProgressContainer'");
    target.featureTitle = Utils.findRequiredViewAsType(source, R.id.feedItemFeatureTitle, "field 'featureTitle'", TextView.class);
  }

  @Override
  public void unbind() {
    RssFeedFragment.Holder target = this.target;
    // A second unbind call finds target already null and throws, so each binding can be cleared
    // only once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.image = null;
    target.overlay = null;
    target.title = null;
    target.date = null;
    target.favoriteButton = null;
    target.downloadButton = null;
    target.shareButton = null;
    target.downloadProgressContainer = null;
    target.featureTitle = null;
  }
}
