/*
 * Binds the weather fragment's content, progress, date, image, temperature, status and divider
 * views into its fields. Debounced clicks on the turn-on button go to onTurnOnClick. The button
 * view is also kept here, so unbind can detach its listener after clearing the fragment's fields.
 * unbind can run once for each binding; a second call throws IllegalStateException.
 */
package com.quavaren.wallaby;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.android.volley.toolbox.NetworkImageView;

public class WeatherFragment_ViewBinding implements Unbinder {
  private WeatherFragment target;

  private View turnOnButtonView;

  public WeatherFragment_ViewBinding(final WeatherFragment target, View source) {
    this.target = target;

    View view;
    // The button is found as a plain View first, then cast to TextView. A missing id or a view of
    // another type throws, with the field name in the message.
    view = Utils.findRequiredView(source, R.id.weatherTurnOnButton, "field '_turnOnButton' and method 'onTurnOnClick'");
    target._turnOnButton = Utils.castView(view, R.id.weatherTurnOnButton, "field '_turnOnButton'", TextView.class);
    turnOnButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onTurnOnClick();
      }
    });
    // _content and _progress are stored as plain View, so no type check is done for them.
    target._content = Utils.findRequiredView(source, R.id.weatherContent, "field '_content'");
    target._date = Utils.findRequiredViewAsType(source, R.id.weatherDate, "field '_date'", TextView.class);
    target._progress = Utils.findRequiredView(source, R.id.weatherProgress, "field '_progress'");
    target._image = Utils.findRequiredViewAsType(source, R.id.weatherImage, "field '_image'", NetworkImageView.class);
    target._temperature = Utils.findRequiredViewAsType(source, R.id.weatherTemperature, "field '_temperature'", TextView.class);
    target._status = Utils.findRequiredViewAsType(source, R.id.weatherStatus, "field '_status'", TextView.class);
    target._divider = Utils.findRequiredViewAsType(source, R.id.weatherDivider, "field '_divider'", ImageView.class);
  }

  @Override
  public void unbind() {
    WeatherFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._turnOnButton = null;
    target._content = null;
    target._date = null;
    target._progress = null;
    target._image = null;
    target._temperature = null;
    target._status = null;
    target._divider = null;

    // Detaching the listener stops a late tap from calling onTurnOnClick on a fragment whose
    // fields are null.
    turnOnButtonView.setOnClickListener(null);
    turnOnButtonView = null;
  }
}
