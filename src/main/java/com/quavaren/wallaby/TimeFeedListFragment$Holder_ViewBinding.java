/*
 * Connects a TimeFeedListFragment.Holder to the views of one list row and later releases them. The
 * constructor looks up each view by id and stores it in the holder's fields. Image, title,
 * subtitle and date may be missing from the row layout and are then left null, while both buttons
 * must exist. unbind() nulls every field and may run only once.
 */
package com.quavaren.wallaby;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.view.ColorableImageButton;

public class TimeFeedListFragment$Holder_ViewBinding implements Unbinder {
  private TimeFeedListFragment.Holder target;

  @UiThread
  public TimeFeedListFragment$Holder_ViewBinding(TimeFeedListFragment.Holder target, View source) {
    this.target = target;

    // An optional lookup gives null when the layout has no such id, which is why Holder checks
    // these four fields before using them.
    target.image = Utils.findOptionalViewAsType(source, R.id.timeItemImage, "field 'image'", NetworkImageView.class);
    target.title = Utils.findOptionalViewAsType(source, R.id.timeItemTitle, "field 'title'", TextView.class);
    target.subtitle = Utils.findOptionalViewAsType(source, R.id.timeItemSubtitle, "field 'subtitle'", TextView.class);
    target.date = Utils.findOptionalViewAsType(source, R.id.timeItemDate, "field 'date'", TextView.class);
    target.favoriteButton = Utils.findRequiredViewAsType(source, R.id.timeItemFavoriteButton, "field 'favoriteButton'", ColorableImageButton.class);
    target.shareButton = Utils.findRequiredViewAsType(source, R.id.timeItemShareButton, "field 'shareButton'", ColorableImageButton.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    TimeFeedListFragment.Holder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.image = null;
    target.title = null;
    target.subtitle = null;
    target.date = null;
    target.favoriteButton = null;
    target.shareButton = null;
  }
}
