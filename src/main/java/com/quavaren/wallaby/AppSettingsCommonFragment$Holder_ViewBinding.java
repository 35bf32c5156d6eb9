/*
 * Fills the five view fields of an AppSettingsCommonFragment.Holder from a settings row view by
 * resource id, where Utils.findRequiredViewAsType throws if a view is missing or of the wrong
 * type, and unbind clears them again.
 */
package com.quavaren.wallaby;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.switchmaterial.SwitchMaterial;

public class AppSettingsCommonFragment$Holder_ViewBinding implements Unbinder {
  private AppSettingsCommonFragment.Holder target;

  public AppSettingsCommonFragment$Holder_ViewBinding(AppSettingsCommonFragment.Holder target,
      View source) {
    this.target = target;

    target.name = Utils.findRequiredViewAsType(source, R.id.settingsItemName, "field 'name'", TextView.class);
    target.description = Utils.findRequiredViewAsType(source, R.id.settingsItemDescription, "field 'description'", TextView.class);
    target.toggle = Utils.findRequiredViewAsType(source, R.id.settingsItemToggleLayout, "field 'toggle'", SwitchMaterial.class);
    target.value = Utils.findRequiredViewAsType(source, R.id.settingsItemValue, "field 'value'", TextView.class);
    target.arrow = Utils.findRequiredViewAsType(source, R.id.settingsItemNextArrow, "field 'arrow'", ImageView.class);
  }

  @Override
  public void unbind() {
    AppSettingsCommonFragment.Holder target = this.target;
    // unbind works only once per binding: the target reference is dropped first, so a second call
    // throws instead of clearing the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.name = null;
    target.description = null;
    target.toggle = null;
    target.value = null;
    target.arrow = null;
  }
}
