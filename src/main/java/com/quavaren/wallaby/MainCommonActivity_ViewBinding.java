/*
 * Looks up the activity's toolbar, drawer, menu list and now-playing views in a source view
 * hierarchy, stores them into the activity's fields, and attaches listeners that forward clicks to
 * activity methods. The constructor does every lookup and listener setup in one pass. unbind
 * reverses this by nulling the activity's fields and detaching each listener. A binding can be
 * unbound only once, because unbind clears target first and a second call finds it null and
 * throws.
 */
package com.quavaren.wallaby;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.view.ColorableImageButton;

public class MainCommonActivity_ViewBinding implements Unbinder {
  /**
   * Held so unbind can null the activity's fields; null once unbind has run, which marks the
   * binding as cleared.
   */
  private MainCommonActivity target;

  /**
   * This and the view fields below keep each listener-carrying view, so unbind can still detach
   * listeners after the activity's own fields are nulled.
   */
  private View viewLeftDrawer;

  private View viewNowPlayingPlayButton;

  private View viewNowPlayingTitle;

  private View viewNowPlayingDescription;

  private View viewNowPlayingImage;

  private View viewNowPlayingSleepTimer;

  /**
   * Each required lookup gets a description string that is used in the error raised when the id is
   * absent or the view has the wrong type, so a layout missing any of these ids fails here rather
   * than later.
   */
  public MainCommonActivity_ViewBinding(final MainCommonActivity target, View source) {
    this.target = target;

    View view;
    target._toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field '_toolbar'", Toolbar.class);
    target._drawerLayout = Utils.findRequiredViewAsType(source, R.id.drawerLayout, "field '_drawerLayout'", DrawerLayout.class);
    target._menuContainer = Utils.findRequiredView(source, R.id.leftDrawerContainer, "field '_menuContainer'");
    // The view is found once and then cast, because the same view both fills the field and carries
    // the listener.
    view = Utils.findRequiredView(source, R.id.leftDrawer, "field '_menuListView' and method 'onMenuItemClick'");
    target._menuListView = Utils.castView(view, R.id.leftDrawer, "field '_menuListView'", ListView.class);
    viewLeftDrawer = view;
    ((AdapterView<?>) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
        // Only the clicked position reaches the activity; the parent, row view and row id are
        // dropped.
        target.onMenuItemClick(position);
      }
    });
    target._nowPlayingContainer = Utils.findRequiredView(source, R.id.menuPlayerContainer, "field '_nowPlayingContainer'");
    target._nowPlayingDivider = Utils.findRequiredViewAsType(source, R.id.nowPlayingDivider, "field '_nowPlayingDivider'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.nowPlayingPlayButton, "field '_nowPlayingPlayButton' and method 'toggleNowPlaying'");
    target._nowPlayingPlayButton = Utils.castView(view, R.id.nowPlayingPlayButton, "field '_nowPlayingPlayButton'", ColorableImageButton.class);
    viewNowPlayingPlayButton = view;
    // The debouncing listener filters repeated clicks that arrive in quick succession, so a fast
    // double tap does not toggle playback twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.toggleNowPlaying();
      }
    });
    // The title shares toggleNowPlaying with the play button, while the description and image
    // below both open showNowPlaying.
    view = Utils.findRequiredView(source, R.id.nowPlayingTitle, "field '_nowPlayingTitle' and method 'toggleNowPlaying'");
    target._nowPlayingTitle = Utils.castView(view, R.id.nowPlayingTitle, "field '_nowPlayingTitle'", TextView.class);
    viewNowPlayingTitle = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.toggleNowPlaying();
      }
    });
    view = Utils.findRequiredView(source, R.id.nowPlayingDescription, "field '_nowPlayingDescription' and method 'showNowPlaying'");
    target._nowPlayingDescription = Utils.castView(view, R.id.nowPlayingDescription, "field '_nowPlayingDescription'", TextView.class);
    viewNowPlayingDescription = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.showNowPlaying();
      }
    });
    view = Utils.findRequiredView(source, R.id.nowPlayingImage, "field '_nowPlayingImage' and method 'showNowPlaying'");
    target._nowPlayingImage = Utils.castView(view, R.id.nowPlayingImage, "field '_nowPlayingImage'", NetworkImageView.class);
    viewNowPlayingImage = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.showNowPlaying();
      }
    });
    view = Utils.findRequiredView(source, R.id.nowPlayingSleepTimer, "field '_nowPlayingSleepTimer' and method 'onSleepTimerClick'");
    target._nowPlayingSleepTimer = Utils.castView(view, R.id.nowPlayingSleepTimer, "field '_nowPlayingSleepTimer'", TextView.class);
    viewNowPlayingSleepTimer = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onSleepTimerClick();
      }
    });
  }

  @Override
  public void unbind() {
    MainCommonActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields are touched so a second unbind hits the check above instead of
    // running again.
    this.target = null;

    target._toolbar = null;
    target._drawerLayout = null;
    target._menuContainer = null;
    target._menuListView = null;
    target._nowPlayingContainer = null;
    target._nowPlayingDivider = null;
    target._nowPlayingPlayButton = null;
    target._nowPlayingTitle = null;
    target._nowPlayingDescription = null;
    target._nowPlayingImage = null;
    target._nowPlayingSleepTimer = null;

    ((AdapterView<?>) viewLeftDrawer).setOnItemClickListener(null);
    viewLeftDrawer = null;
    viewNowPlayingPlayButton.setOnClickListener(null);
    viewNowPlayingPlayButton = null;
    viewNowPlayingTitle.setOnClickListener(null);
    viewNowPlayingTitle = null;
    viewNowPlayingDescription.setOnClickListener(null);
    viewNowPlayingDescription = null;
    viewNowPlayingImage.setOnClickListener(null);
    viewNowPlayingImage = null;
    viewNowPlayingSleepTimer.setOnClickListener(null);
    viewNowPlayingSleepTimer = null;
  }
}
