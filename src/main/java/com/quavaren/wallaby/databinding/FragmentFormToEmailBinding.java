/*
 * Holds typed references to a LinearLayout root, its RecyclerView list and its title TextView.
 * inflate creates the layout unattached, adds it to the parent if asked, then calls bind. bind
 * looks the two children up by ID in order and throws NullPointerException naming the first ID it
 * cannot find.
 */
package com.quavaren.wallaby.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.quavaren.wallaby.R;

public final class FragmentFormToEmailBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView listFormToEmail;

  @NonNull
  public final TextView textFormToEmailTitle;

  private FragmentFormToEmailBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView listFormToEmail, @NonNull TextView textFormToEmailTitle) {
    this.rootView = rootView;
    this.listFormToEmail = listFormToEmail;
    this.textFormToEmailTitle = textFormToEmailTitle;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentFormToEmailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes inflate return the new layout itself rather than the parent, and bind
    // needs that layout as its root. Adding the view afterwards gives the same attachment. If
    // attachToParent is true with a null parent, addView throws.
    View root = inflater.inflate(R.layout.fragment_form_to_email, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFormToEmailBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      id = R.id.list_form_to_email;
      RecyclerView listFormToEmail = rootView.findViewById(id);
      if (listFormToEmail == null) {
        break missingId;
      }

      id = R.id.text_form_to_email_title;
      TextView textFormToEmailTitle = rootView.findViewById(id);
      if (textFormToEmailTitle == null) {
        break missingId;
      }

      // The cast requires the root to be a LinearLayout. Any other root type raises
      // ClassCastException.
      return new FragmentFormToEmailBinding((LinearLayout) rootView, listFormToEmail,
          textFormToEmailTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
