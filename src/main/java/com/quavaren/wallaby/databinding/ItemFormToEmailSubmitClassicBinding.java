/*
 * Wraps a FrameLayout holding a single MaterialButton. inflate builds it from
 * item_form_to_email_submit_classic and passes the root to bind. bind finds the button by ID and
 * throws NullPointerException with the ID's resource name if it is absent.
 */
package com.quavaren.wallaby.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.button.MaterialButton;
import com.quavaren.wallaby.R;

public final class ItemFormToEmailSubmitClassicBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialButton buttonFormToEmailItemClassic;

  private ItemFormToEmailSubmitClassicBinding(@NonNull FrameLayout rootView,
      @NonNull MaterialButton buttonFormToEmailItemClassic) {
    this.rootView = rootView;
    this.buttonFormToEmailItemClassic = buttonFormToEmailItemClassic;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFormToEmailSubmitClassicBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false here, so the parent only supplies layout params. The explicit addView does
    // the attaching and needs a non-null parent.
    View root = inflater.inflate(R.layout.item_form_to_email_submit_classic, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFormToEmailSubmitClassicBinding bind(@NonNull View rootView) {
    int id;
    // With only one lookup, the break always reports button_form_to_email_item_classic.
    missingId: {
      id = R.id.button_form_to_email_item_classic;
      MaterialButton buttonFormToEmailItemClassic = rootView.findViewById(id);
      if (buttonFormToEmailItemClassic == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a FrameLayout.
      return new ItemFormToEmailSubmitClassicBinding((FrameLayout) rootView,
          buttonFormToEmailItemClassic);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
