/*
 * Binds the fragment's title and post-button views from a source view into its fields, and sends
 * debounced button clicks to onPostButtonClick. unbind reverses this and can run only once for
 * each binding.
 */
package com.quavaren.wallaby;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class TwitterPostListFragment_ViewBinding implements Unbinder {
  private TwitterPostListFragment target;

  /**
   * Holds the same view as the fragment's button field, so unbind can still detach the listener
   * after that field is nulled.
   */
  private View postButtonView;

  public TwitterPostListFragment_ViewBinding(final TwitterPostListFragment target, View source) {
    this.target = target;

    View view;
    target._title = Utils.findRequiredViewAsType(source, R.id.twitterPostsTitle, "field '_title'", TextView.class);
    view = Utils.findRequiredView(source, R.id.twitterPostsButton, "field '_postButton' and method 'onPostButtonClick'");
    target._postButton = Utils.castView(view, R.id.twitterPostsButton, "field '_postButton'", TextView.class);
    postButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onPostButtonClick();
      }
    });
  }

  @Override
  public void unbind() {
    TwitterPostListFragment target = this.target;
    // A repeated unbind finds target already cleared and fails here with a clear message.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._title = null;
    target._postButton = null;

    postButtonView.setOnClickListener(null);
    postButtonView = null;
  }
}
