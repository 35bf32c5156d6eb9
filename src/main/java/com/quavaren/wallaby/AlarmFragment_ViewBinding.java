/*
 * Connects AlarmFragment's view fields and listeners to its inflated layout and disconnects them
 * again. The constructor finds each required view by id and assigns it to the fragment. It wires
 * the switch's checked-change listener to toggleAlarm, and the three row containers to doSetTime,
 * doSetRepeat and doSetSound through debouncing click listeners. The four views that carry
 * listeners are kept in fields so unbind can detach them; unbind works once.
 */
package com.quavaren.wallaby;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.quavaren.view.ColorableSwitch;

public class AlarmFragment_ViewBinding implements Unbinder {
  private AlarmFragment target;

  private View viewToggleButton;

  private View viewTimeContainer;

  private View viewRepeatContainer;

  private View viewSoundContainer;

  @UiThread
  public AlarmFragment_ViewBinding(final AlarmFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws if the id is missing or the view has another type; the quoted
    // text names the field in that error.
    target._time = Utils.findRequiredViewAsType(source, R.id.alarmTimeValue, "field '_time'", TextView.class);
    target._repeat = Utils.findRequiredViewAsType(source, R.id.alarmRepeatValue, "field '_repeat'", TextView.class);
    target._soundName = Utils.findRequiredViewAsType(source, R.id.alarmSoundValue, "field '_soundName'", TextView.class);
    // One lookup serves both roles: it is cast to ColorableSwitch for the field and to
    // CompoundButton for the listener.
    view = Utils.findRequiredView(source, R.id.alarmToggleButton, "field '_toggle' and method 'toggleAlarm'");
    target._toggle = Utils.castView(view, R.id.alarmToggleButton, "field '_toggle'", ColorableSwitch.class);
    viewToggleButton = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton button, boolean checked) {
        target.toggleAlarm(checked);
      }
    });
    view = Utils.findRequiredView(source, R.id.alarmTimeContainer, "method 'doSetTime'");
    viewTimeContainer = view;
    // The debouncing listener drops a rapid second click, so a quick double tap does not open two
    // dialogs.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.doSetTime();
      }
    });
    view = Utils.findRequiredView(source, R.id.alarmRepeatContainer, "method 'doSetRepeat'");
    viewRepeatContainer = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.doSetRepeat();
      }
    });
    view = Utils.findRequiredView(source, R.id.alarmSoundContainer, "method 'doSetSound'");
    viewSoundContainer = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.doSetSound();
      }
    });
    // The labels list keeps this order: time, repeat, sound, alarm. Each lookup is required, so no
    // entry is null here.
    target._labels = Utils.listFilteringNull(
        Utils.<TextView>findRequiredViewAsType(source, R.id.alarmTimeLabel, "field '_labels'", TextView.class), 
        Utils.<TextView>findRequiredViewAsType(source, R.id.alarmRepeatLabel, "field '_labels'", TextView.class), 
        Utils.<TextView>findRequiredViewAsType(source, R.id.alarmSoundLabel, "field '_labels'", TextView.class), 
        Utils.<TextView>findRequiredViewAsType(source, R.id.alarmAlarmLabel, "field '_labels'", TextView.class));
  }

  @Override
  @CallSuper
  public void unbind() {
    AlarmFragment target = this.target;
    // target is cleared first, so a second unbind throws instead of clearing everything twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._time = null;
    target._repeat = null;
    target._soundName = null;
    target._toggle = null;
    target._labels = null;

    ((CompoundButton) viewToggleButton).setOnCheckedChangeListener(null);
    viewToggleButton = null;
    viewTimeContainer.setOnClickListener(null);
    viewTimeContainer = null;
    viewRepeatContainer.setOnClickListener(null);
    viewRepeatContainer = null;
    viewSoundContainer.setOnClickListener(null);
    viewSoundContainer = null;
  }
}
