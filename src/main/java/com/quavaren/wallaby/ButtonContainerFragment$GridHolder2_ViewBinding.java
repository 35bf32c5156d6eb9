/*
 * Wires a grid tile holder to the image view and the two text views found by id under its row
 * view, and clears those fields again on unbind. The target is kept only so that unbind can null
 * its fields, and a second unbind throws because the target is already gone.
 */
package com.quavaren.wallaby;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.android.volley.toolbox.NetworkImageView;

public class ButtonContainerFragment$GridHolder2_ViewBinding implements Unbinder {
    private ButtonContainerFragment.GridHolder2 target;

    @UiThread
    public ButtonContainerFragment$GridHolder2_ViewBinding(ButtonContainerFragment.GridHolder2 target, View source) {
        this.target = target;

        // Each lookup fails at once if the layout lacks the id or if the view found there has
        // another type.
        target.image = Utils.findRequiredViewAsType(source, R.id.buttonItemImage, "field 'image'", NetworkImageView.class);
        target.text = Utils.findRequiredViewAsType(source, R.id.buttonItemText, "field 'text'", TextView.class);
        target.gridText = Utils.findRequiredViewAsType(source, R.id.buttonGridItemText, "field 'gridText'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        ButtonContainerFragment.GridHolder2 target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.image = null;
        target.text = null;
        target.gridText = null;
    }
}
