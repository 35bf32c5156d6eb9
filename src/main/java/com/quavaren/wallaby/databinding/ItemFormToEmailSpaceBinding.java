/*
 * Wraps a FrameLayout holding two spacer views, a Space and a plain View, and exposes both as
 * fields. inflate builds it from item_form_to_email_space and delegates to bind. bind requires
 * both children and throws NullPointerException naming the first missing ID.
 */
package com.quavaren.wallaby.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Space;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.quavaren.wallaby.R;

public final class ItemFormToEmailSpaceBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Space spaceFormToEmailClassic;

  @NonNull
  public final View spaceFormToEmailModern;

  private ItemFormToEmailSpaceBinding(@NonNull FrameLayout rootView,
      @NonNull Space spaceFormToEmailClassic, @NonNull View spaceFormToEmailModern) {
    this.rootView = rootView;
    this.spaceFormToEmailClassic = spaceFormToEmailClassic;
    this.spaceFormToEmailModern = spaceFormToEmailModern;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFormToEmailSpaceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false and then adding by hand keeps parent's layout params
    // while avoiding double attachment. A null parent with attachToParent true fails in addView.
    View root = inflater.inflate(R.layout.item_form_to_email_space, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFormToEmailSpaceBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.space_form_to_email_classic;
      Space spaceFormToEmailClassic = rootView.findViewById(id);
      if (spaceFormToEmailClassic == null) {
        break missingId;
      }

      id = R.id.space_form_to_email_modern;
      // The lookup is typed as a plain View, so any view type carrying this ID is accepted here.
      View spaceFormToEmailModern = rootView.findViewById(id);
      if (spaceFormToEmailModern == null) {
        break missingId;
      }

      // The cast throws ClassCastException when the root is not a FrameLayout.
      return new ItemFormToEmailSpaceBinding((FrameLayout) rootView, spaceFormToEmailClassic,
          spaceFormToEmailModern);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
