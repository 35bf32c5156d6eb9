/*
 * Wraps a layout whose root is the heading TextView itself, so one view serves as both the root
 * and textFormToEmailHeading. inflate creates it unattached, optionally adds it to the parent and
 * passes it to bind, which does no ID lookup.
 */
package com.quavaren.wallaby.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.quavaren.wallaby.R;

public final class ItemFormToEmailHeadingBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView textFormToEmailHeading;

  private ItemFormToEmailHeadingBinding(@NonNull TextView rootView,
      @NonNull TextView textFormToEmailHeading) {
    this.rootView = rootView;
    this.textFormToEmailHeading = textFormToEmailHeading;
  }

  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFormToEmailHeadingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_form_to_email_heading, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFormToEmailHeadingBinding bind(@NonNull View rootView) {
    // This check makes a null argument fail with a message naming rootView, before the cast is
    // reached.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // With no child to find, a root that is not a TextView fails here with ClassCastException.
    TextView textFormToEmailHeading = (TextView) rootView;

    return new ItemFormToEmailHeadingBinding((TextView) rootView, textFormToEmailHeading);
  }
}
