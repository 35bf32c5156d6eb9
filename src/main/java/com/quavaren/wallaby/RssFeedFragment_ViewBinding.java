/*
 * Binds the RSS feed fragment's title, button row and optional title image from a root view into
 * the fragment's fields. Only the show-all button gets a click listener, which calls
 * onShowAllClick. unbind nulls every bound field and detaches that one listener, and it throws if
 * called a second time.
 */
package com.quavaren.wallaby;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.android.volley.toolbox.NetworkImageView;

public class RssFeedFragment_ViewBinding implements Unbinder {
  private RssFeedFragment target;

  private View viewAllButton;

  public RssFeedFragment_ViewBinding(final RssFeedFragment target, View source) {
    this.target = target;

    View view;
    target._title = Utils.findRequiredViewAsType(source, R.id.rssFeedTitle, "field '_title'", TextView.class);
    // Bound as a plain View with no type check, so any view with this id is accepted.
    target._buttonContainer = Utils.findRequiredView(source, R.id.rssFeedButtonContainer, "field '_buttonContainer'");
    view = Utils.findRequiredView(source, R.id.rssFeedAllButton, "field '_allButton' and method 'onShowAllClick'");
    target._allButton = Utils.castView(view, R.id.rssFeedAllButton, "field '_allButton'", Button.class);
    viewAllButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onShowAllClick();
      }
    });
    // The second and third buttons get no listener here, so any click handling for them has to be
    // set up elsewhere.
    target._button2 = Utils.findRequiredViewAsType(source, R.id.rssFeedButton2, "field '_button2'", Button.class);
    target._button3 = Utils.findRequiredViewAsType(source, R.id.rssFeedButton3, "field '_button3'", Button.class);
    // An optional lookup yields null when the layout lacks this id instead of throwing, so the
    // fragment must check _titleImage before using it.
    target._titleImage = Utils.findOptionalViewAsType(source, R.id.rssFeedTitleImage, "field '_titleImage'", NetworkImageView.class);
  }

  @Override
  public void unbind() {
    RssFeedFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._title = null;
    target._buttonContainer = null;
    target._allButton = null;
    target._button2 = null;
    target._button3 = null;
    target._titleImage = null;

    viewAllButton.setOnClickListener(null);
    viewAllButton = null;
  }
}
