/*
 * Binds EmptyFeatureFragment's name TextView and its click handler for ButterKnife. The
 * constructor looks up the required view, assigns it to the fragment's field and attaches a
 * debounced listener that calls onButtonClick; unbind clears both again.
 */
package com.quavaren.wallaby;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class EmptyFeatureFragment_ViewBinding implements Unbinder {
  private EmptyFeatureFragment target;

  private View nameView;

  public EmptyFeatureFragment_ViewBinding(final EmptyFeatureFragment target, View source) {
    this.target = target;

    View view;
    // Throws if the layout has no view with this id, naming the field and method that need it.
    view = Utils.findRequiredView(source, R.id.emptyFeatureName, "field '_name' and method 'onButtonClick'");
    target._name = Utils.castView(view, R.id.emptyFeatureName, "field '_name'", TextView.class);
    nameView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onButtonClick();
      }
    });
  }

  @Override
  public void unbind() {
    EmptyFeatureFragment target = this.target;
    // A second unbind throws, since the first one already cleared the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._name = null;

    nameView.setOnClickListener(null);
    nameView = null;
  }
}
