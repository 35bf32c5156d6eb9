/*
 * Binds a TimeFeedCurrentFragment to whichever time item layout was inflated. Image, title,
 * subtitle and date may be absent from a layout and then stay null; the favorite and share buttons
 * must exist. Their clicks are wired by the fragment itself. unbind can run only once.
 */
package com.quavaren.wallaby;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.view.ColorableImageButton;

public class TimeFeedCurrentFragment_ViewBinding implements Unbinder {
  private TimeFeedCurrentFragment target;

  public TimeFeedCurrentFragment_ViewBinding(TimeFeedCurrentFragment target, View source) {
    this.target = target;

    target._favoriteButton = Utils.findRequiredViewAsType(source, R.id.timeItemFavoriteButton, "field '_favoriteButton'", ColorableImageButton.class);
    target._shareButton = Utils.findRequiredViewAsType(source, R.id.timeItemShareButton, "field '_shareButton'", ColorableImageButton.class);
    target._title = Utils.findOptionalViewAsType(source, R.id.timeItemTitle, "field '_title'", TextView.class);
    target._subtitle = Utils.findOptionalViewAsType(source, R.id.timeItemSubtitle, "field '_subtitle'", TextView.class);
    target._date = Utils.findOptionalViewAsType(source, R.id.timeItemDate, "field '_date'", TextView.class);
    target._image = Utils.findOptionalViewAsType(source, R.id.timeItemImage, "field '_image'", NetworkImageView.class);
  }

  @Override
  public void unbind() {
    TimeFeedCurrentFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._favoriteButton = null;
    target._shareButton = null;
    target._title = null;
    target._subtitle = null;
    target._date = null;
    target._image = null;
  }
}
