/*
 * Wires a list row holder to the image view and the text view found by id under its row view, and
 * nulls them again on unbind. Clearing the stored target first makes any second unbind throw
 * instead of quietly repeating.
 */
package com.quavaren.wallaby;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.android.volley.toolbox.NetworkImageView;

public class ButtonContainerFragment$ListHolder_ViewBinding implements Unbinder {
    private ButtonContainerFragment.ListHolder target;

    @UiThread
    public ButtonContainerFragment$ListHolder_ViewBinding(ButtonContainerFragment.ListHolder target, View source) {
        this.target = target;

        // Lookups fail immediately when the row layout lacks either id or holds another view type
        // under it.
        target.image = Utils.findRequiredViewAsType(source, R.id.buttonItemImage, "field 'image'", NetworkImageView.class);
        target.text = Utils.findRequiredViewAsType(source, R.id.buttonItemText, "field 'text'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        ButtonContainerFragment.ListHolder target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.image = null;
        target.text = null;
    }
}
