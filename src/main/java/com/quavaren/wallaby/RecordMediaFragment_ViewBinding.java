/*
 * Binds the record-media fragment's title, directions, disclaimer, list and button views from a
 * root view into the fragment's fields. It routes clicks on the play-example, gallery and camera
 * views to the fragment's playExample, onGalleryClick and onCameraClick methods. The constructor
 * performs every lookup and listener setup in one pass. unbind, allowed once, nulls the fragment's
 * fields and detaches the three listeners.
 */
package com.quavaren.wallaby;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class RecordMediaFragment_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which turns any later unbind call into an IllegalStateException.
   */
  private RecordMediaFragment target;

  private View viewPlayExample;

  private View viewGalleryButton;

  private View viewCameraButton;

  public RecordMediaFragment_ViewBinding(final RecordMediaFragment target, View source) {
    this.target = target;

    View view;
    target._title = Utils.findRequiredViewAsType(source, R.id.recordMediaTitle, "field '_title'", TextView.class);
    target._directions = Utils.findRequiredViewAsType(source, R.id.recordMediaDirections, "field '_directions'", TextView.class);
    target._disclaimer = Utils.findRequiredViewAsType(source, R.id.recordMediaDisclaimer, "field '_disclaimer'", TextView.class);
    view = Utils.findRequiredView(source, R.id.recordMediaPlayExampleButton, "field '_playExample' and method 'playExample'");
    // Unlike the audio screen's Button, this play-example view is only required to be a TextView,
    // so a Button or any other TextView subclass fits.
    target._playExample = Utils.castView(view, R.id.recordMediaPlayExampleButton, "field '_playExample'", TextView.class);
    viewPlayExample = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.playExample();
      }
    });
    target._listView = Utils.findRequiredViewAsType(source, R.id.recordMediaList, "field '_listView'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.button_record_media_gallery, "field '_galleryButton' and method 'onGalleryClick'");
    target._galleryButton = Utils.castView(view, R.id.button_record_media_gallery, "field '_galleryButton'", ImageView.class);
    viewGalleryButton = view;
    // Debounced, so rapid repeated taps on the gallery button call onGalleryClick once rather than
    // several times.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onGalleryClick();
      }
    });
    // The background image behind each button gets no listener, so only the foreground button view
    // responds to clicks through this binding.
    target._galleryButtonBackground = Utils.findRequiredViewAsType(source, R.id.background_record_media_gallery, "field '_galleryButtonBackground'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.button_record_media_camera, "field '_cameraButton' and method 'onCameraClick'");
    target._cameraButton = Utils.castView(view, R.id.button_record_media_camera, "field '_cameraButton'", ImageView.class);
    viewCameraButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onCameraClick();
      }
    });
    target._cameraButtonBackground = Utils.findRequiredViewAsType(source, R.id.background_record_media_camera, "field '_cameraButtonBackground'", ImageView.class);
  }

  @Override
  public void unbind() {
    RecordMediaFragment target = this.target;
    // Guards against double unbinding, since the fields below would already be null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._title = null;
    target._directions = null;
    target._disclaimer = null;
    target._playExample = null;
    target._listView = null;
    target._galleryButton = null;
    target._galleryButtonBackground = null;
    target._cameraButton = null;
    target._cameraButtonBackground = null;

    // The saved views are never null at this point, because the constructor either assigned all
    // three or threw before the object existed.
    viewPlayExample.setOnClickListener(null);
    viewPlayExample = null;
    viewGalleryButton.setOnClickListener(null);
    viewGalleryButton = null;
    viewCameraButton.setOnClickListener(null);
    viewCameraButton = null;
  }
}
