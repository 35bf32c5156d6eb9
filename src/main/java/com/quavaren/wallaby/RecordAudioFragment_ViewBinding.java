/*
 * Finds the record-audio fragment's views under the given root view and assigns them to the
 * fragment's fields. It also wires the play-example and record buttons to the fragment's
 * playExample and doToggleRecording methods. The constructor does all the binding at once. unbind
 * undoes it by nulling the fields and detaching both listeners, and it may run only once per
 * instance.
 */
package com.quavaren.wallaby;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class RecordAudioFragment_ViewBinding implements Unbinder {
  /**
   * unbind sets this to null, and that null is how a second unbind call is detected.
   */
  private RecordAudioFragment target;

  /**
   * Kept only so unbind can remove this view's click listener, which holds the fragment.
   */
  private View viewRecordButton;

  private View viewPlayExample;

  public RecordAudioFragment_ViewBinding(final RecordAudioFragment target, View source) {
    this.target = target;

    View view;
    // Each required lookup throws if the id is missing or the view has another type, and the
    // quoted text names the field in that error.
    target._title = Utils.findRequiredViewAsType(source, R.id.recordAudioTitle, "field '_title'", TextView.class);
    target._directions = Utils.findRequiredViewAsType(source, R.id.recordAudioDirections, "field '_directions'", TextView.class);
    target._status = Utils.findRequiredViewAsType(source, R.id.recordAudioStatus, "field '_status'", TextView.class);
    target._disclaimer = Utils.findRequiredViewAsType(source, R.id.recordAudioDisclaimer, "field '_disclaimer'", TextView.class);
    // The view is looked up once, then cast for the field and reused for the listener, so both
    // refer to the same button.
    view = Utils.findRequiredView(source, R.id.recordAudioPlayExampleButton, "field '_playExample' and method 'playExample'");
    target._playExample = Utils.castView(view, R.id.recordAudioPlayExampleButton, "field '_playExample'", Button.class);
    viewPlayExample = view;
    // The debouncing listener ignores a click that comes too soon after another, so a quick double
    // tap calls playExample once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.playExample();
      }
    });
    target._listView = Utils.findRequiredViewAsType(source, R.id.recordAudioList, "field '_listView'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.button_record_audio_record, "field '_recordButton' and method 'doToggleRecording'");
    target._recordButton = Utils.castView(view, R.id.button_record_audio_record, "field '_recordButton'", ImageView.class);
    viewRecordButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.doToggleRecording();
      }
    });
    target._recordButtonBackground = Utils.findRequiredViewAsType(source, R.id.background_record_audio_record, "field '_recordButtonBackground'", ImageView.class);
  }

  @Override
  public void unbind() {
    RecordAudioFragment target = this.target;
    // A repeated call fails here because the first call already set the field to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._title = null;
    target._directions = null;
    target._status = null;
    target._disclaimer = null;
    target._playExample = null;
    target._listView = null;
    target._recordButton = null;
    target._recordButtonBackground = null;

    // The anonymous listeners capture the fragment, so clearing them stops the views from keeping
    // it alive after unbinding.
    viewPlayExample.setOnClickListener(null);
    viewPlayExample = null;
    viewRecordButton.setOnClickListener(null);
    viewRecordButton = null;
  }
}
