/*
 * Collects typed references to a ConstraintLayout root and the parts inside it. These are five tab
 * buttons, each wrapped in its own ItemTabButtonBinding, a FrameLayout content area, two
 * guidelines and a navigation background view. inflate creates the layout unattached, adds it to
 * the parent when requested and hands it to bind. bind finds each child by ID in a fixed order and
 * stops at the first missing one, throwing NullPointerException with that resource's name. A
 * binding is constructed only when all nine lookups succeed.
 */
package com.quavaren.wallaby.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import com.quavaren.wallaby.R;

public final class FragmentTabContainerBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Each of the five button fields holds a nested binding built from the included view, not the
   * raw view, so callers reach the button's parts through it.
   */
  @NonNull
  public final ItemTabButtonBinding tabContainerButton1;

  @NonNull
  public final ItemTabButtonBinding tabContainerButton2;

  @NonNull
  public final ItemTabButtonBinding tabContainerButton3;

  @NonNull
  public final ItemTabButtonBinding tabContainerButton4;

  @NonNull
  public final ItemTabButtonBinding tabContainerButton5;

  @NonNull
  public final FrameLayout tabContainerContent;

  @NonNull
  public final Guideline tabContainerGuidelineBottom;

  @NonNull
  public final Guideline tabContainerGuidelineTop;

  /**
   * Typed as a plain View, so only View methods are available on it without a cast.
   */
  @NonNull
  public final View tabContainerNavBackground;

  private FragmentTabContainerBinding(@NonNull ConstraintLayout rootView,
      @NonNull ItemTabButtonBinding tabContainerButton1,
      @NonNull ItemTabButtonBinding tabContainerButton2,
      @NonNull ItemTabButtonBinding tabContainerButton3,
      @NonNull ItemTabButtonBinding tabContainerButton4,
      @NonNull ItemTabButtonBinding tabContainerButton5, @NonNull FrameLayout tabContainerContent,
      @NonNull Guideline tabContainerGuidelineBottom, @NonNull Guideline tabContainerGuidelineTop,
      @NonNull View tabContainerNavBackground) {
    this.rootView = rootView;
    this.tabContainerButton1 = tabContainerButton1;
    this.tabContainerButton2 = tabContainerButton2;
    this.tabContainerButton3 = tabContainerButton3;
    this.tabContainerButton4 = tabContainerButton4;
    this.tabContainerButton5 = tabContainerButton5;
    this.tabContainerContent = tabContainerContent;
    this.tabContainerGuidelineBottom = tabContainerGuidelineBottom;
    this.tabContainerGuidelineTop = tabContainerGuidelineTop;
    this.tabContainerNavBackground = tabContainerNavBackground;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTabContainerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false returns the new root rather than the parent, which bind
    // requires. The optional addView then attaches it. That call throws if attachToParent is true
    // while parent is null.
    View root = inflater.inflate(R.layout.fragment_tab_container, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTabContainerBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // id always holds the resource currently being looked up. After any break, it names the view
    // that failed, and the code after the block turns that into the exception message.
    missingId: {
      id = R.id.tabContainerButton1;
      // findViewById searches the root and all its descendants and returns the first match. If an
      // ID occurs twice, the first view found in the tree is used.
      View tabContainerButton1 = rootView.findViewById(id);
      if (tabContainerButton1 == null) {
        break missingId;
      }
      // The nested bind runs as soon as its view is found, before the next lookup. Any exception
      // it throws therefore surfaces before later IDs are checked.
      ItemTabButtonBinding binding_tabContainerButton1 = ItemTabButtonBinding.bind(tabContainerButton1);

      id = R.id.tabContainerButton2;
      View tabContainerButton2 = rootView.findViewById(id);
      if (tabContainerButton2 == null) {
        break missingId;
      }
      ItemTabButtonBinding binding_tabContainerButton2 = ItemTabButtonBinding.bind(tabContainerButton2);

      id = R.id.tabContainerButton3;
      View tabContainerButton3 = rootView.findViewById(id);
      if (tabContainerButton3 == null) {
        break missingId;
      }
      ItemTabButtonBinding binding_tabContainerButton3 = ItemTabButtonBinding.bind(tabContainerButton3);

      id = R.id.tabContainerButton4;
      View tabContainerButton4 = rootView.findViewById(id);
      if (tabContainerButton4 == null) {
        break missingId;
      }
      ItemTabButtonBinding binding_tabContainerButton4 = ItemTabButtonBinding.bind(tabContainerButton4);

      id = R.id.tabContainerButton5;
      View tabContainerButton5 = rootView.findViewById(id);
      if (tabContainerButton5 == null) {
        break missingId;
      }
      ItemTabButtonBinding binding_tabContainerButton5 = ItemTabButtonBinding.bind(tabContainerButton5);

      id = R.id.tabContainerContent;
      // The assignment casts the generic findViewById result. A view with this ID of another type
      // raises ClassCastException here, not the missing-view error.
      FrameLayout tabContainerContent = rootView.findViewById(id);
      if (tabContainerContent == null) {
        break missingId;
      }

      id = R.id.tabContainerGuidelineBottom;
      Guideline tabContainerGuidelineBottom = rootView.findViewById(id);
      if (tabContainerGuidelineBottom == null) {
        break missingId;
      }

      id = R.id.tabContainerGuidelineTop;
      Guideline tabContainerGuidelineTop = rootView.findViewById(id);
      if (tabContainerGuidelineTop == null) {
        break missingId;
      }

      id = R.id.tabContainerNavBackground;
      View tabContainerNavBackground = rootView.findViewById(id);
      if (tabContainerNavBackground == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout for this cast to succeed.
      return new FragmentTabContainerBinding((ConstraintLayout) rootView,
          binding_tabContainerButton1, binding_tabContainerButton2, binding_tabContainerButton3,
          binding_tabContainerButton4, binding_tabContainerButton5, tabContainerContent,
          tabContainerGuidelineBottom, tabContainerGuidelineTop, tabContainerNavBackground);
    }
    // getResourceName returns the package:type/entry form. For example, a missing content view
    // yields a name ending in id/tabContainerContent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
