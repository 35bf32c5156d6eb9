/*
 * Wraps a LinearLayout holding a Volley NetworkImageView and a TextView. It has no inflate method,
 * so it only binds views the caller has already inflated. bind checks the image ID and then the
 * text ID, and throws NullPointerException naming whichever is missing first, so both fields are
 * non-null.
 */
package com.quavaren.wallaby.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.wallaby.R;

public final class ItemTabButtonBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final NetworkImageView imageItemTabButton;

  @NonNull
  public final TextView textItemTabButton;

  private ItemTabButtonBinding(@NonNull LinearLayout rootView,
      @NonNull NetworkImageView imageItemTabButton, @NonNull TextView textItemTabButton) {
    this.rootView = rootView;
    this.imageItemTabButton = imageItemTabButton;
    this.textItemTabButton = textItemTabButton;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTabButtonBinding bind(@NonNull View rootView) {
    int id;
    // id is assigned before each lookup so the error path below reports the failing ID. For
    // example, it names text_item_tab_button when the image is present but the text is not.
    missingId: {
      id = R.id.image_item_tab_button;
      NetworkImageView imageItemTabButton = rootView.findViewById(id);
      if (imageItemTabButton == null) {
        break missingId;
      }

      id = R.id.text_item_tab_button;
      TextView textItemTabButton = rootView.findViewById(id);
      if (textItemTabButton == null) {
        break missingId;
      }

      return new ItemTabButtonBinding((LinearLayout) rootView, imageItemTabButton,
          textItemTabButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
