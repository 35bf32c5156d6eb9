/*
 * Binds the list-row holder's nine view fields from an inflated row layout and clears them again.
 * The constructor looks up each view by its id and assigns it to the matching holder field. unbind
 * nulls every field and drops the holder reference, so it may run only once per binding.
 */
package com.quavaren.wallaby;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.view.ColorableImageButton;

public class TwitterPostListFragment$Holder_ViewBinding implements Unbinder {
  /**
   * Holder being filled. unbind sets this to null, which is how a second unbind call is detected.
   */
  private TwitterPostListFragment.Holder target;

  /**
   * Every lookup is required: if the row layout lacks an id, or the view found there is of another
   * type, the lookup throws here instead of leaving a null field for later code.
   */
  public TwitterPostListFragment$Holder_ViewBinding(TwitterPostListFragment.Holder target,
      View source) {
    this.target = target;

    target.twitterButton = Utils.findRequiredViewAsType(source, R.id.twitterItemTwitterButton, "field 'twitterButton'", ColorableImageButton.class);
    target.image = Utils.findRequiredViewAsType(source, R.id.twitterItemImage, "field 'image'", NetworkImageView.class);
    target.fullName = Utils.findRequiredViewAsType(source, R.id.twitterItemFullName, "field 'fullName'", TextView.class);
    target.screenName = Utils.findRequiredViewAsType(source, R.id.twitterItemScreenName, "field 'screenName'", TextView.class);
    target.date = Utils.findRequiredViewAsType(source, R.id.twitterItemDate, "field 'date'", TextView.class);
    target.status = Utils.findRequiredViewAsType(source, R.id.twitterItemStatus, "field 'status'", TextView.class);
    target.replyButton = Utils.findRequiredViewAsType(source, R.id.twitterItemReplyButton, "field 'replyButton'", ColorableImageButton.class);
    target.retweetButton = Utils.findRequiredViewAsType(source, R.id.twitterItemRetweetButton, "field 'retweetButton'", ColorableImageButton.class);
    target.favoriteButton = Utils.findRequiredViewAsType(source, R.id.twitterItemFavoriteButton, "field 'favoriteButton'", ColorableImageButton.class);
  }

  @Override
  public void unbind() {
    TwitterPostListFragment.Holder target = this.target;
    // The field is read into a local before it is cleared, so the holder's fields can still be
    // nulled below. A repeated call finds null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.twitterButton = null;
    target.image = null;
    target.fullName = null;
    target.screenName = null;
    target.date = null;
    target.status = null;
    target.replyButton = null;
    target.retweetButton = null;
    target.favoriteButton = null;
  }
}
