/*
 * Wraps a LinearLayout row holding two text inputs, a TextInputLayout and a TextView, and exposes
 * each one as a typed field. Callers either call inflate, which builds the row from
 * item_form_to_email_input_short and hands it to bind, or call bind on a row inflated elsewhere.
 * bind looks up every child by ID. It throws a NullPointerException naming the first ID it cannot
 * find, so a constructed binding always holds four non-null views.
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

public final class ItemFormToEmailInputShortBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText inputFormToEmailShort;

  @NonNull
  public final TextInputEditText inputFormToEmailShortModern;

  @NonNull
  public final TextInputLayout inputLayoutFormToEmailShort;

  @NonNull
  public final TextView textFormToEmailRequired;

  private ItemFormToEmailInputShortBinding(@NonNull LinearLayout rootView,
      @NonNull EditText inputFormToEmailShort,
      @NonNull TextInputEditText inputFormToEmailShortModern,
      @NonNull TextInputLayout inputLayoutFormToEmailShort,
      @NonNull TextView textFormToEmailRequired) {
    this.rootView = rootView;
    this.inputFormToEmailShort = inputFormToEmailShort;
    this.inputFormToEmailShortModern = inputFormToEmailShortModern;
    this.inputLayoutFormToEmailShort = inputLayoutFormToEmailShort;
    this.textFormToEmailRequired = textFormToEmailRequired;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFormToEmailInputShortBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent with attach set to false lets the row take its layout params from
    // parent without being added twice. When attachToParent is true, parent must be non-null or
    // addView throws NullPointerException.
    View root = inflater.inflate(R.layout.item_form_to_email_input_short, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFormToEmailInputShortBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its ID in id before searching, so breaking out of this block leaves id
    // set to the view that was missing. For example, if only the modern input is absent, the
    // message names input_form_to_email_short_modern.
    missingId: {
      id = R.id.input_form_to_email_short;
      EditText inputFormToEmailShort = rootView.findViewById(id);
      if (inputFormToEmailShort == null) {
        break missingId;
      }

      id = R.id.input_form_to_email_short_modern;
      TextInputEditText inputFormToEmailShortModern = rootView.findViewById(id);
      if (inputFormToEmailShortModern == null) {
        break missingId;
      }

      id = R.id.input_layout_form_to_email_short;
      TextInputLayout inputLayoutFormToEmailShort = rootView.findViewById(id);
      if (inputLayoutFormToEmailShort == null) {
        break missingId;
      }

      id = R.id.text_form_to_email_required;
      TextView textFormToEmailRequired = rootView.findViewById(id);
      if (textFormToEmailRequired == null) {
        break missingId;
      }

      // The root cast throws ClassCastException if the bound view is not a LinearLayout.
      return new ItemFormToEmailInputShortBinding((LinearLayout) rootView, inputFormToEmailShort,
          inputFormToEmailShortModern, inputLayoutFormToEmailShort, textFormToEmailRequired);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
