/*
 * Connects AppSettingsCommonFragment's title, list, version, credits text, logo and divider views
 * to the layout, and later clears them. The credits text and the logo both send clicks to
 * onCreditsClick through debouncing listeners, so those two views are also kept here for unbind to
 * detach. unbind works once; a second call throws IllegalStateException.
 */
package com.quavaren.wallaby;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class AppSettingsCommonFragment_ViewBinding implements Unbinder {
  private AppSettingsCommonFragment target;

  private View viewCreatedBy;

  private View viewLogo;

  @UiThread
  public AppSettingsCommonFragment_ViewBinding(final AppSettingsCommonFragment target,
      View source) {
    this.target = target;

    View view;
    // Each required lookup throws if the id is missing or the view has the wrong type.
    target._title = Utils.findRequiredViewAsType(source, R.id.appSettingsTitle, "field '_title'", TextView.class);
    target._listView = Utils.findRequiredViewAsType(source, R.id.appSettingsList, "field '_listView'", ListView.class);
    target._version = Utils.findRequiredViewAsType(source, R.id.appSettingsVersion, "field '_version'", TextView.class);
    // One lookup serves as both the _createdBy field and the click target.
    view = Utils.findRequiredView(source, R.id.appSettingsCreatedBy, "field '_createdBy' and method 'onCreditsClick'");
    target._createdBy = Utils.castView(view, R.id.appSettingsCreatedBy, "field '_createdBy'", TextView.class);
    viewCreatedBy = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onCreditsClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.appSettingsLogo, "field '_logo' and method 'onCreditsClick'");
    // _logo takes a plain View, so no cast is needed.
    target._logo = view;
    viewLogo = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onCreditsClick();
      }
    });
    // The divider has no listener, so no reference to it is kept for unbind.
    target._divider = Utils.findRequiredView(source, R.id.appSettingsDivider, "field '_divider'");
  }

  @Override
  @CallSuper
  public void unbind() {
    AppSettingsCommonFragment target = this.target;
    // target is cleared first, so a repeated unbind fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._title = null;
    target._listView = null;
    target._version = null;
    target._createdBy = null;
    target._logo = null;
    target._divider = null;

    // Detaching the click listeners stops these views from calling onCreditsClick after their
    // fragment's view is gone.
    viewCreatedBy.setOnClickListener(null);
    viewCreatedBy = null;
    viewLogo.setOnClickListener(null);
    viewLogo = null;
  }
}
