/*
 * Wraps a layout whose root is itself a TextView, so there are no child views to look up. inflate
 * builds it from item_form_to_email_submit_modern and passes it to bind.
 */
package com.quavaren.wallaby.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.quavaren.wallaby.R;

public final class ItemFormToEmailSubmitModernBinding {
  @NonNull
  private final TextView rootView;

  private ItemFormToEmailSubmitModernBinding(@NonNull TextView rootView) {
    this.rootView = rootView;
  }

  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFormToEmailSubmitModernBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_form_to_email_submit_modern, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFormToEmailSubmitModernBinding bind(@NonNull View rootView) {
    // With no children to find, the only check is on rootView itself. The cast below throws
    // ClassCastException if rootView is not a TextView.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new ItemFormToEmailSubmitModernBinding((TextView) rootView);
  }
}
