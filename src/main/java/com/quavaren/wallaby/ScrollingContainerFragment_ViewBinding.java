/*
 * Binds the fragment's scroll view and its inner linear layout from an inflated view through
 * Butterknife, and sets both fields back to null on unbind.
 */
package com.quavaren.wallaby;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class ScrollingContainerFragment_ViewBinding implements Unbinder {
  private ScrollingContainerFragment target;

  /**
   * Each lookup throws when the id is missing or the view has another type, and the message names
   * the field.
   */
  public ScrollingContainerFragment_ViewBinding(ScrollingContainerFragment target, View source) {
    this.target = target;

    target._scroller = Utils.findRequiredViewAsType(source, R.id.scrollingContainerScroller, "field '_scroller'", ScrollView.class);
    target._scrollContents = Utils.findRequiredViewAsType(source, R.id.scrollingContainerScrollContainer, "field '_scrollContents'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    ScrollingContainerFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._scroller = null;
    target._scrollContents = null;
  }
}
