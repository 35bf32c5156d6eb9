/*
 * Wraps a LinearLayout holding one TextView. inflate builds it from item_form_to_email_text and
 * hands it to bind. bind finds the TextView by ID or throws NullPointerException naming
 * text_form_to_email_item.
 */
package com.quavaren.wallaby.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.quavaren.wallaby.R;

public final class ItemFormToEmailTextBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView textFormToEmailItem;

  private ItemFormToEmailTextBinding(@NonNull LinearLayout rootView,
      @NonNull TextView textFormToEmailItem) {
    this.rootView = rootView;
    this.textFormToEmailItem = textFormToEmailItem;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFormToEmailTextBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only. Attachment happens through the addView below, which
    // needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.item_form_to_email_text, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFormToEmailTextBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.text_form_to_email_item;
      TextView textFormToEmailItem = rootView.findViewById(id);
      if (textFormToEmailItem == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a LinearLayout, even when the
      // TextView is found.
      return new ItemFormToEmailTextBinding((LinearLayout) rootView, textFormToEmailItem);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
