/*
 * Wires the views of a ButtonContainerFragment layout to that fragment's fields and sends list and
 * tile button clicks to its handlers, and unbind undoes all of it. The constructor runs on the UI
 * thread and looks up each id as required, so a layout that lacks one fails at bind time and not
 * later. The two button views are kept so that unbind can detach their click listeners.
 */
package com.quavaren.wallaby;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class ButtonContainerFragment_ViewBinding implements Unbinder {
  private ButtonContainerFragment target;

  private View listButtonView;

  private View tileButtonView;

  @UiThread
  public ButtonContainerFragment_ViewBinding(final ButtonContainerFragment target, View source) {
    this.target = target;

    View view;
    target._titleContainer = Utils.findRequiredView(source, R.id.buttonContainerTitleContainer, "field '_titleContainer'");
    target._title = Utils.findRequiredViewAsType(source, R.id.buttonContainerTitle, "field '_title'", TextView.class);
    view = Utils.findRequiredView(source, R.id.buttonContainerListButton, "field '_listButton' and method 'onListButtonClick'");
    target._listButton = Utils.castView(view, R.id.buttonContainerListButton, "field '_listButton'", ImageButton.class);
    // Kept so unbind can remove the click listener from this view.
    listButtonView = view;
    // A debouncing listener filters out rapid repeat clicks before calling the fragment's handler.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onListButtonClick(clickedView);
      }
    });
    view = Utils.findRequiredView(source, R.id.buttonContainerTileButton, "field '_tileButton' and method 'onTileButtonClick'");
    target._tileButton = Utils.castView(view, R.id.buttonContainerTileButton, "field '_tileButton'", ImageButton.class);
    tileButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onTileButtonClick(clickedView);
      }
    });
    target._listView = Utils.findRequiredViewAsType(source, R.id.buttonContainerListView, "field '_listView'", ListView.class);
    target._gridView = Utils.findRequiredViewAsType(source, R.id.buttonContainerGridView, "field '_gridView'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    final ButtonContainerFragment target = this.target;
    // A second unbind throws, because the target is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._titleContainer = null;
    target._title = null;
    target._listButton = null;
    target._tileButton = null;
    target._listView = null;
    target._gridView = null;

    // Detaching the listeners stops the views from holding the fragment through the click
    // callbacks once bindings are cleared.
    listButtonView.setOnClickListener(null);
    listButtonView = null;
    tileButtonView.setOnClickListener(null);
    tileButtonView = null;
  }
}
