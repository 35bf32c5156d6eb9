/*
 * Binds a LinearLayout root to four children: a plain EditText, a TextInputEditText, a
 * TextInputLayout and a TextView for required text. inflate creates the layout unattached,
 * optionally adds it to the parent, then calls bind. bind looks up the four IDs in a fixed order.
 * It constructs the binding only when every lookup succeeds, and otherwise throws
 * NullPointerException naming the first ID that was not found.
 */
package com.quavaren.wallaby.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.quavaren.wallaby.R;

public final class ItemFormToEmailInputLongBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText inputFormToEmailLong;

  /**
   * bind requires both this field and inputFormToEmailLong, so the layout must contain both input
   * views.
   */
  @NonNull
  public final TextInputEditText inputFormToEmailLongModern;

  @NonNull
  public final TextInputLayout inputLayoutFormToEmailLong;

  @NonNull
  public final TextView textFormToEmailRequired;

  private ItemFormToEmailInputLongBinding(@NonNull LinearLayout rootView,
      @NonNull EditText inputFormToEmailLong,
      @NonNull TextInputEditText inputFormToEmailLongModern,
      @NonNull TextInputLayout inputLayoutFormToEmailLong,
      @NonNull TextView textFormToEmailRequired) {
    this.rootView = rootView;
    this.inputFormToEmailLong = inputFormToEmailLong;
    this.inputFormToEmailLongModern = inputFormToEmailLongModern;
    this.inputLayoutFormToEmailLong = inputLayoutFormToEmailLong;
    this.textFormToEmailRequired = textFormToEmailRequired;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFormToEmailInputLongBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The false flag makes inflate return the new layout, not the parent, so bind receives the
    // correct root. The manual addView follows only on request.
    View root = inflater.inflate(R.layout.item_form_to_email_input_long, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFormToEmailInputLongBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each failed lookup breaks out with id still set to that resource. For example, if
    // input_layout_form_to_email_long is absent, the first two lookups succeed and the message
    // names that third ID.
    missingId: {
      id = R.id.input_form_to_email_long;
      // findViewById is generic, so assigning its result to EditText is an implicit cast. A view
      // with this ID of an unrelated type throws ClassCastException rather than the missing-view
      // error.
      EditText inputFormToEmailLong = rootView.findViewById(id);
      if (inputFormToEmailLong == null) {
        break missingId;
      }

      id = R.id.input_form_to_email_long_modern;
      TextInputEditText inputFormToEmailLongModern = rootView.findViewById(id);
      if (inputFormToEmailLongModern == null) {
        break missingId;
      }

      id = R.id.input_layout_form_to_email_long;
      TextInputLayout inputLayoutFormToEmailLong = rootView.findViewById(id);
      if (inputLayoutFormToEmailLong == null) {
        break missingId;
      }

      id = R.id.text_form_to_email_required;
      TextView textFormToEmailRequired = rootView.findViewById(id);
      if (textFormToEmailRequired == null) {
        break missingId;
      }

      // The cast requires the root to be a LinearLayout.
      return new ItemFormToEmailInputLongBinding((LinearLayout) rootView, inputFormToEmailLong,
          inputFormToEmailLongModern, inputLayoutFormToEmailLong, textFormToEmailRequired);
    }
    // Builds the message from the full resource name of the last ID tried, which is the one that
    // was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
