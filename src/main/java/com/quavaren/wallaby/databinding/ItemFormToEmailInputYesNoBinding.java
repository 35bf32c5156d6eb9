/*
 * Wraps a LinearLayout row containing a RadioGroup with yes and no MaterialRadioButtons. inflate
 * builds the row from item_form_to_email_input_yes_no and passes it to bind, and bind can also be
 * called alone on rows already inflated. bind looks up the no button, then the yes button, then
 * the group. It throws NullPointerException naming the first one missing, so every field of a
 * returned binding is non-null.
 */
package com.quavaren.wallaby.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.radiobutton.MaterialRadioButton;
import com.quavaren.wallaby.R;

public final class ItemFormToEmailInputYesNoBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialRadioButton radioFormToEmailItemNo;

  @NonNull
  public final MaterialRadioButton radioFormToEmailItemYes;

  @NonNull
  public final RadioGroup radioGroupFormToEmailItem;

  private ItemFormToEmailInputYesNoBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialRadioButton radioFormToEmailItemNo,
      @NonNull MaterialRadioButton radioFormToEmailItemYes,
      @NonNull RadioGroup radioGroupFormToEmailItem) {
    this.rootView = rootView;
    this.radioFormToEmailItemNo = radioFormToEmailItemNo;
    this.radioFormToEmailItemYes = radioFormToEmailItemYes;
    this.radioGroupFormToEmailItem = radioGroupFormToEmailItem;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFormToEmailInputYesNoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false lets the row take parent's layout params, while
    // attachment happens only through the explicit addView below. parent must be non-null when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.item_form_to_email_input_yes_no, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFormToEmailInputYesNoBinding bind(@NonNull View rootView) {
    int id;
    // On a break, id still holds the ID whose lookup returned null, and getResourceName turns it
    // into the resource name used in the message.
    missingId: {
      id = R.id.radio_form_to_email_item_no;
      MaterialRadioButton radioFormToEmailItemNo = rootView.findViewById(id);
      if (radioFormToEmailItemNo == null) {
        break missingId;
      }

      id = R.id.radio_form_to_email_item_yes;
      MaterialRadioButton radioFormToEmailItemYes = rootView.findViewById(id);
      if (radioFormToEmailItemYes == null) {
        break missingId;
      }

      id = R.id.radio_group_form_to_email_item;
      RadioGroup radioGroupFormToEmailItem = rootView.findViewById(id);
      if (radioGroupFormToEmailItem == null) {
        break missingId;
      }

      // The cast throws ClassCastException if rootView is not a LinearLayout.
      return new ItemFormToEmailInputYesNoBinding((LinearLayout) rootView, radioFormToEmailItemNo,
          radioFormToEmailItemYes, radioGroupFormToEmailItem);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
