/*
 * Binds an AudioFeedScrollerFragment to its inflated layout. The constructor looks up the recycler
 * view and the previous and next buttons in source, stores them in the fragment's fields, and
 * routes button clicks to the fragment. unbind undoes all of this, and only once per instance.
 */
package com.quavaren.wallaby;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.quavaren.view.ColorableImageButton;

public class AudioFeedScrollerFragment_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which is also how a second unbind call is detected.
   */
  private AudioFeedScrollerFragment target;

  /**
   * Kept only so unbind can detach the previous-button listener; view7f09016d does the same for
   * the next button.
   */
  private View view7f09016a;

  private View view7f09016d;

  public AudioFeedScrollerFragment_ViewBinding(final AudioFeedScrollerFragment target, View source) {
    this.target = target;

    View view;
    // Required lookup: a layout without this id fails here instead of leaving the field null.
    target._recyclerView = Utils.findRequiredViewAsType(source, R.id.audioFullScroller, "field '_recyclerView'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.audioFeedScrollerPreviousButton, "field '_previousButton' and method 'onPreviousClick'");
    target._previousButton = Utils.castView(view, R.id.audioFeedScrollerPreviousButton, "field '_previousButton'", ColorableImageButton.class);
    view7f09016a = view;
    // The debouncing listener drops a click that comes too soon after another, so rapid taps don't
    // call onPreviousClick repeatedly.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPreviousClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.audioFeedScrollerNextButton, "field '_nextButton' and method 'onNextClick'");
    target._nextButton = Utils.castView(view, R.id.audioFeedScrollerNextButton, "field '_nextButton'", ColorableImageButton.class);
    view7f09016d = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onNextClick();
      }
    });
  }

  @Override
  public void unbind() {
    AudioFeedScrollerFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._recyclerView = null;
    target._previousButton = null;
    target._nextButton = null;

    // Removing the listeners stops the views from keeping the anonymous listeners, which capture
    // target, after unbind.
    view7f09016a.setOnClickListener(null);
    view7f09016a = null;
    view7f09016d.setOnClickListener(null);
    view7f09016d = null;
  }
}
