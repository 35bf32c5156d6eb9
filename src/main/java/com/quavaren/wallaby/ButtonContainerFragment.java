/*
 * Shows a container's child features either as a ListView list or as a RecyclerView tile grid,
 * with two toggle buttons and flip animations to switch between them. newInstance packs the
 * container, its children and an in-scroller flag into the arguments. onAttach unpacks them and
 * derives pixel sizes and column settings, and onCreateView depends on those values when it builds
 * both views, sizes the tiles and shows the default view. Clicks from either view end in the
 * private onItemClick, which logs the event and then either lets the feature handle itself or asks
 * the host to show its content. The host context must implement the image loader provider, the
 * feature support interface and the event tracker interface.
 */
package com.quavaren.wallaby;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.feature.ButtonContainer;
import com.quavaren.wallaby.feature.EmptyFeature;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Acts as the ListView's item click listener; grid taps reach the same private onItemClick through
 * ButtonGridAdapter instead.
 */
public class ButtonContainerFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Returned by binding the views in onCreateView and released in onDestroyView.
     */
    private Unbinder unbinder;
    /**
     * The three collaborators are obtained by casting the host context in onAttach.
     */
    private EventTrackerInterface _eventTracker;
    private FeatureSupportInterface _featureSupport;
    private ImageLoader _imageLoader;

    private ButtonContainer _feature;
    /**
     * Children shown in both views; after onAttach it is never null, because a missing list
     * becomes an empty one.
     */
    private List<Feature> _contents;
    /**
     * Created together with the fragment on the current thread's looper; it posts the delayed
     * visibility changes made when a flip animation starts.
     */
    private final Handler _handler = new Handler();
    /**
     * All of these are computed in onAttach; imagePadding and horizontalPadding stay zero unless
     * the container asks for padded images.
     */
    private int _textMargin, _rowHeight, _gradientPadding, imagePadding, horizontalPadding;
    /**
     * tileColumns is set in onAttach, while tileWidth and tileHeight are computed in onCreateView
     * before the grid adapter exists, because each grid holder reads them when it is created.
     */
    private int tileColumns, tileWidth, tileHeight;
    private boolean singleRow, inScroller;

    /**
     * The bound views are valid only between the bind call in onCreateView and the unbind call in
     * onDestroyView.
     */
    @BindView(R.id.tileContainer)
    View _titleContainer;

    @BindView(R.id.tileTitle)
    TextView _title;

    @BindView(R.id.tileButtonList)
    ImageButton _listButton;

    @BindView(R.id.tileButtonTile)
    ImageButton _tileButton;

    @BindView(R.id.buttonList)
    ListView _listView;

    @BindView(R.id.buttonGrid)
    RecyclerView _gridView;

    /**
     * Built by initializeAnimators: the left pair flips from the list to the grid, and the right
     * pair flips from the grid back to the list.
     */
    private Animator _flipLeftOut, _flipLeftIn, _flipRightOut, _flipRightIn;

    /**
     * Writes the three values under fixed keys that onAttach reads back, so the same keys must be
     * used on both sides; the bundle is sized for exactly three entries.
     */
    public static ButtonContainerFragment newInstance(ButtonContainer feature, ArrayList<Feature> contents, boolean inScroller) {
        ButtonContainerFragment f = new ButtonContainerFragment();
        Bundle args = new Bundle(3);
        args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        args.putParcelableArrayList("com.quavaren.wallaby.CONTENTS", contents);
        args.putBoolean("com.quavaren.wallaby.IN_SCROLLER", inScroller);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // Each cast throws ClassCastException if the host lacks that interface, and the catch
            // rethrows with one message that names all three.
            _imageLoader = ((VolleyProvider) context).getImageLoader();
            _featureSupport = (FeatureSupportInterface) context;
            _eventTracker = (EventTrackerInterface) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement "
                    + FeatureSupportInterface.class.getSimpleName() + ", "
                    + VolleyProvider.class.getSimpleName()
                    + ", and " + EventTrackerInterface.class.getSimpleName());
        }

        Bundle args = getArguments();
        if (args == null) throw new IllegalArgumentException("missing args");

        // _feature is dereferenced below without a check, so the FEATURE argument is required.
        _feature = args.getParcelable("com.quavaren.wallaby.FEATURE");
        _contents = args.getParcelableArrayList("com.quavaren.wallaby.CONTENTS");
        if (_contents == null) _contents = Collections.emptyList();

        _textMargin = getResources().getDimensionPixelSize(R.dimen.feature_button_container_item_margin);
        // Converts the row height from dp to pixels and rounds half up, so 45 at density 1.5 gives
        // (int)(67.5 + 0.5) = 68. A row height of zero stays zero, which later means that no fixed
        // height is used.
        _rowHeight = (int) (_feature.getRowHeight() * getResources().getDisplayMetrics().density + 0.5);
        _gradientPadding = getResources().getDimensionPixelSize(R.dimen.feature_button_container_gradient_padding);

        if (_feature.isImagePadded()) {
            imagePadding = getResources().getDimensionPixelSize(R.dimen.feed_list_item_margin_v5);
            horizontalPadding = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
        }

        // Falls back to three columns when the setting is zero or negative.
        tileColumns = (_feature.getTileViewNumberAcross() > 0) ? _feature.getTileViewNumberAcross() : 3;
        // Bottom navigation always lays out as a single row, whatever the tile setting says.
        singleRow = (_feature.getDisplayType() == Feature.DisplayType.BOTTOM_NAV) || _feature.isTileViewSingleLine();
        inScroller = args.getBoolean("com.quavaren.wallaby.IN_SCROLLER");

        Log.d("ButtonContainer", "onAttach contents " + _contents.size() + ", row height " + _rowHeight
            + ", columns " + tileColumns + ", singleRow " + singleRow);

    }

    @SuppressLint({"ClickableViewAccessibility", "PrivateResource"})
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_button_container, container, false);

        // setup touch listener to capture touches
        view.setOnTouchListener((v, event) -> {
            // Returns true for every event, so touches that reach the root view itself are
            // consumed and don't fall through to views behind it; ACTION_UP still calls
            // performClick so that click handling and accessibility see the tap.
            int action = event.getActionMasked();
            switch (action) {
                case MotionEvent.ACTION_UP:
                    // true == the tap was handled
                    // false == the tap wasn't handled
                    v.performClick();
                    break;
            }
            return true;
        });
        // Binding must come before any access to the annotated view fields below.
        unbinder = ButterKnife.bind(this, view);
        FeatureColors colors = _feature.getColors();
        view.setBackgroundColor(colors.getBackground());

        boolean listDefault = true;

        // The toggle buttons are shown only when both a list and a tile view exist, and only then
        // do they get the tint.
        if (!_feature.hasListView() || !_feature.hasTileView()) {
            _listButton.setVisibility(View.GONE);
            _tileButton.setVisibility(View.GONE);
        } else {
            // only apply tint on the buttons if we have two views
            ColorStateList buttonColors = colors.getButtonBackground();
            _listButton.setImageTintList(buttonColors);
            _tileButton.setImageTintList(buttonColors);
        }
        if (_feature.showTitle()) {
            _titleContainer.setBackgroundColor(colors.getTitleBackground());
            _title.setTextColor(colors.getTitleText());
            _title.setText(_feature.getName());
            int gravity = Gravity.BOTTOM;
            gravity |= _feature.titleAlignStart() ? Gravity.START : Gravity.CENTER_HORIZONTAL;
            _title.setGravity(gravity);
        } else {
            // The title bar is hidden only when there is neither a title nor toggle buttons; the
            // list button stands in for both buttons, since they are always hidden together.
            if (_listButton.getVisibility() == View.GONE) {
                _titleContainer.setVisibility(View.GONE);
            }
        }

        // Overrides showTitle: with single row, three columns and five items the title bar is
        // hidden, and the same happens for bottom navigation or inside a scroller.
        if ((_feature.getDisplayType() == Feature.DisplayType.BOTTOM_NAV)
                || (singleRow && _contents.size() > tileColumns) || inScroller) {

            // don't show a button container title on bottom nav or in a scroller
            Log.d("ButtonContainer", "onCreateView is bottom nav or extra contents with single row or in scroller");
            _titleContainer.setVisibility(View.GONE);
        }

        Resources res = getResources();
        // Without a list view the ListView stays empty, but toggleViews still sets its visibility.
        if (_feature.hasListView()) {
            Log.d("ButtonContainer", "hasListView");
            FeatureListAdapter adapter = new FeatureListAdapter();
            adapter.setData(_contents);
            _listView.setOnItemClickListener(this);
            _listView.setAdapter(adapter);

            ButtonContainer.ListViewSettings settings = _feature.getListViewSettings();
            // Rows with a centered image get no divider; otherwise the divider drawable is shaped
            // for a left image, a right image or no image.
            if (settings.hasImage && settings.imagePosition == ButtonContainer.Position.CENTER) {
                _listView.setDividerHeight(0);
            } else {
                FeatureColors.ImagePosition position;
                if (!settings.hasImage) {
                    position = FeatureColors.ImagePosition.NONE;
                } else {
                    position = settings.imagePosition == ButtonContainer.Position.LEFT
                            ? FeatureColors.ImagePosition.LEFT
                            : FeatureColors.ImagePosition.RIGHT;
                }

                Drawable divider = FeatureColors.createDividerDrawable(res, colors.getForeground(), position);
                _listView.setDivider(divider);
                _listView.setDividerHeight(res.getDimensionPixelSize(R.dimen.list_divider_height));
            }
        }

        // Animators need the bound views as targets, so this runs after binding; toggleViews below
        // doesn't use them because it passes animate as false.
        initializeAnimators();

        // Tiles split the container width evenly, so 1080 px over 3 columns gives 360 px.
        // container must be non-null here, and a container not yet laid out gives a width of 0,
        // which GridHolder2 turns into wrap content.
        tileWidth = container.getWidth() / tileColumns;
        // Height is picked in order: a square tile takes its width, then a positive row height,
        // then the image size dimension when there is no tile view or the tiles show images, and
        // otherwise the text size dimension.
        if (_feature.isTileViewSquare()) {
            tileHeight = tileWidth;
        } else if (_rowHeight > 0) {
            tileHeight = _rowHeight;
        } else if (!_feature.hasTileView() || _feature.getTileViewSettings().hasImage) {
            // use image height
            tileHeight = res.getDimensionPixelSize(R.dimen.feature_button_container_image_size);
        } else {
            // use text height
            tileHeight = res.getDimensionPixelSize(R.dimen.feature_button_container_text_size);
        }
        Log.d("ButtonContainer", "tile width = " + tileWidth + ", tile height = " + tileHeight);

        if (_feature.hasTileView()) {
            Log.d("ButtonContainer", "hasTileView");
            GridLayoutManager manager;
            // A single row uses one span laid out horizontally, so the tiles form one scrolling
            // strip; otherwise a vertical grid with tileColumns spans is used.
            if (singleRow) {
                manager = new GridLayoutManager(getContext(), 1, LinearLayoutManager.HORIZONTAL, false);
            } else {
                manager = new GridLayoutManager(getContext(), tileColumns, GridLayoutManager.VERTICAL, false);
            }
            _gridView.setLayoutManager(manager);
            _gridView.setHasFixedSize(true);

            List<Feature> contents = _contents;
            // Bottom navigation keeps only the first tileColumns items, so five items with three
            // columns show three tiles. Grid clicks index the adapter's own copy, so this trimming
            // doesn't misroute taps.
            if (_feature.getDisplayType() == Feature.DisplayType.BOTTOM_NAV && contents.size() > tileColumns) {
                contents = contents.subList(0, tileColumns);
            }
            ButtonGridAdapter adapter = new ButtonGridAdapter(contents);
            _gridView.setAdapter(adapter);

        }

        // The grid is the default when the fragment sits in a scroller or the container doesn't
        // prefer the list.
        if (inScroller || !_feature.isListViewDefault()) {
            listDefault = false;
        }
        toggleViews(listDefault, false);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Runs after super.onDestroyView and drops the bound view references, so those fields must
        // not be used until the next onCreateView.
        unbinder.unbind();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes _contents directly, which works because the list adapter holds all of
        // _contents in the same order.
        Feature feature = _contents.get(position);
        onItemClick(feature);
    }

    @OnClick(R.id.tileButtonList)
    public void onListButtonClick(View v) {
        // Tapping the already selected button does nothing, so the flip is not started again for
        // the view already shown.
        if (!v.isSelected()) {
            toggleViews(true, true);
        }
    }

    @OnClick(R.id.tileButtonTile)
    public void onTileButtonClick(View v) {
        if (!v.isSelected()) {
            toggleViews(false, true);
        }
    }

    private void onItemClick(Feature feature) {

        _eventTracker.logEvent(EventTrackerInterface.EventType.BUTTON_CLICK, feature.getName());

        // External features and EmptyFeature handle their own selection; every other feature has
        // its content fragment shown by the host, together with this fragment and the container.
        if (feature.getDetailDisplayType() == Feature.DetailDisplayType.EXTERNAL || feature instanceof EmptyFeature) {
            feature.onSelected(getActivity(), _featureSupport);
        } else {
            _featureSupport.showFeatureContentFragment(this, _feature, feature.getDetailDisplayType(), feature.fragmentForContainer(getActivity(), _featureSupport, false));
        }
    }

    /**
     * Button selection always follows the requested view. The flip runs only when animate is true
     * and the animators exist; otherwise visibility is swapped at once, and INVISIBLE keeps the
     * hidden view's layout space.
     */
    private void toggleViews(boolean listView, boolean animate) {
        if (listView) {
            _listButton.setSelected(true);
            _tileButton.setSelected(false);

            if (animate && _flipRightOut != null) {
                // Starts the grid flipping out and the list flipping in together.
                _flipRightOut.start();
                _flipRightIn.start();
            } else {
                _listView.setVisibility(View.VISIBLE);
                _gridView.setVisibility(View.INVISIBLE);
            }
        } else {
            _listButton.setSelected(false);
            _tileButton.setSelected(true);

            if (animate && _flipRightOut != null) {
                _flipLeftOut.start();
                _flipLeftIn.start();
            } else {
                _listView.setVisibility(View.INVISIBLE);
                _gridView.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Each animator gets its target view and a listener: the incoming flips show their view 10 ms
     * after they start, and the outgoing flips hide their view when they end, so both views are
     * visible while the flips overlap.
     */
    private void initializeAnimators() {
        _flipLeftIn = AnimatorInflater.loadAnimator(getActivity(), R.animator.flip_left_in);
        _flipLeftIn.setTarget(_gridView);
        _flipLeftIn.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationStart(Animator animation) {
                // only set visibility a delayed amount after we begin this animation
                _handler.postDelayed(() -> _gridView.setVisibility(View.VISIBLE), 10);
            }
        });

        _flipLeftOut = AnimatorInflater.loadAnimator(getActivity(), R.animator.flip_left_out);
        _flipLeftOut.setTarget(_listView);
        _flipLeftOut.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The list is hidden only when its flip-out animation has finished.
                _listView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationStart(Animator animation) {
            }
        });

        _flipRightIn = AnimatorInflater.loadAnimator(getActivity(), R.animator.flip_right_in);
        _flipRightIn.setTarget(_listView);
        _flipRightIn.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationStart(Animator animation) {
                // only set visibility a delayed amount after we begin this animation
                _handler.postDelayed(() -> _listView.setVisibility(View.VISIBLE), 10);
            }
        });

        _flipRightOut = AnimatorInflater.loadAnimator(getActivity(), R.animator.flip_right_out);
        _flipRightOut.setTarget(_gridView);
        _flipRightOut.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The grid is hidden only when its flip-out animation has finished.
                _gridView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationStart(Animator animation) {
            }
        });

    }

    /**
     * Chooses one row layout for all rows from the list settings: no image or a left image use the
     * left layout, a right image uses the right layout, and a centered image uses the center
     * layout.
     */
    private class FeatureListAdapter extends ArrayAdapter<Feature> {
        private final LayoutInflater _inflater;
        private final int _layoutResourceId;
        private final boolean _loadImages;

        FeatureListAdapter() {
            // Passes layout id 0 because getView inflates the rows itself; requireContext throws
            // if the fragment is not attached.
            super(requireContext(), 0);
            _inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            ButtonContainer.ListViewSettings settings = _feature.getListViewSettings();
            if (!settings.hasImage) {
                _loadImages = false;
                _layoutResourceId = R.layout.button_left_list_item;
            } else {
                _loadImages = true;
                if (settings.imagePosition == ButtonContainer.Position.CENTER) {
                    _layoutResourceId = R.layout.button_center_list_item;
                } else {
                    _layoutResourceId = (settings.imagePosition == ButtonContainer.Position.RIGHT)
                            ? R.layout.button_right_list_item
                            : R.layout.button_left_list_item;
                }
            }
        }

        @SuppressWarnings("SameParameterValue")
        public void setData(List<Feature> data) {
            // Replaces the current items; null leaves the adapter empty.
            clear();
            if (data != null) {
                addAll(data);
            }
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // Reuses a recycled row when one is given; ListHolder.get then returns the holder
            // cached in the row's tag, so the styling runs once per row view.
            View view = convertView;
            if (null == view) {
                view = _inflater.inflate(_layoutResourceId, parent, false);
            }

            ListHolder holder = ListHolder.get(view, _feature, _loadImages, _textMargin, _rowHeight, _gradientPadding, imagePadding, horizontalPadding);

            Feature f = getItem(position);
            if (f != null) {
                if (_loadImages) {
                    // Image loading goes through the shared Volley loader; without images the
                    // drawable is cleared, so a recycled row never keeps an old picture.
                    holder.image.setImageUrl(f.getImage(), _imageLoader);
                } else {
                    holder.image.setImageDrawable(null);
                }
                holder.text.setText(f.getName());
            }

            return view;
        }
    }

    /**
     * Holds a list row's views and applies all settings-based styling once, in the constructor;
     * the per-item image and name are set by getView.
     */
    static class ListHolder {
        @BindView(R.id.buttonItemImage)
        NetworkImageView image;

        @BindView(R.id.buttonItemText)
        TextView text;

        public static ListHolder get(View view, ButtonContainer feature, boolean loadImages, int textMargin, int rowHeight, int gradientPadding, int imagePadding, int borderPadding) {
            // A row view that already carries a holder in its tag is reused as it is, without
            // styling it again.
            if (view.getTag() instanceof ListHolder) {
                return (ListHolder) view.getTag();
            } else {
                return new ListHolder(view, feature, loadImages, textMargin, rowHeight, gradientPadding, imagePadding, borderPadding);
            }
        }

        @SuppressLint("PrivateResource")
        private ListHolder(View view, ButtonContainer feature, boolean loadImages, int textMargin, int rowHeight, int gradientPadding, int imagePadding, int borderPadding) {
            ButterKnife.bind(this, view);
            FeatureColors colors = feature.getColors();
            ButtonContainer.ListViewSettings settings = feature.getListViewSettings();

            if (settings.hasText) {
                // set the text color and gravity
                ColorStateList stateList = FeatureColors.createColorStateList(
                        colors.getButtonNormal(),
                        colors.getButtonNormal(),
                        colors.getButtonPressed(),
                        colors.getButtonSelected());
                text.setTextColor(stateList);

                int textGravity;
                // LEFT maps to START, CENTER to CENTER_HORIZONTAL, and any other position to END,
                // always vertically centered.
                if (settings.textPosition == ButtonContainer.Position.LEFT) {
                    textGravity = Gravity.START | Gravity.CENTER_VERTICAL;
                } else {
                    textGravity = Gravity.CENTER_VERTICAL | ((settings.textPosition == ButtonContainer.Position.CENTER) ? Gravity.CENTER_HORIZONTAL : Gravity.END);
                }
                text.setGravity(textGravity);

                // set the row height
                if (rowHeight != 0) {
                    text.setMinimumHeight(rowHeight);
                }
            } else {
                text.setVisibility(View.GONE);
            }

            // Without images the image is gone and the text gets a start margin instead; the cast
            // requires the text to sit in a LinearLayout.
            if (!loadImages) {
                image.setVisibility(View.GONE);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) text.getLayoutParams();
                params.leftMargin = textMargin;
                text.setLayoutParams(params);
            } else {
                if (imagePadding > 0) {
                    // setPaddingRelative takes start, top, end, bottom, so with a border padding
                    // of 16 and an image padding of 8 a LEFT image gets (16, 8, 8, 8): border
                    // padding on the outer edge and image padding toward the text.
                    switch (settings.imagePosition) {
                        case LEFT:
                            image.setPaddingRelative(borderPadding, imagePadding, imagePadding, imagePadding);
                            break;
                        case CENTER:
                            image.setPaddingRelative(borderPadding, imagePadding, borderPadding, imagePadding);
                            break;
                        case RIGHT:
                            image.setPaddingRelative(imagePadding, imagePadding, borderPadding, imagePadding);
                            break;
                    }
                }
                image.setScaleType(settings.isScaleFill
                        ? ImageView.ScaleType.CENTER_CROP
                        : ImageView.ScaleType.FIT_CENTER);

                // Tinting happens only when the text has a background. With an overlay gradient,
                // that background is replaced and read again, so the MULTIPLY filter lands on the
                // new drawable, and the top padding becomes gradientPadding.
                Drawable background = text.getBackground();
                if (background != null) {
                    if (feature.isOverlayGradient()) {
                        text.setBackgroundResource(R.drawable.background_overlay_gradient);
                        background = text.getBackground();
                        text.setPadding(text.getPaddingLeft(), gradientPadding, text.getPaddingRight(), text.getPaddingBottom());
                    }
                    background.setColorFilter(colors.getBackground(), PorterDuff.Mode.MULTIPLY);
                }

                // set the image size
                if (rowHeight != 0) {
                    ViewGroup.LayoutParams params = image.getLayoutParams();
                    params.height = rowHeight;
                    if (params instanceof LinearLayout.LayoutParams) {
                        params.width = rowHeight;
                    }
                    image.setLayoutParams(params);
                }
            }

            // set the row height on the row view as well
            if (rowHeight != 0) {
                view.setMinimumHeight(rowHeight);
            }

            // The tag is set last, so get() reuses this holder only after it is fully styled.
            view.setTag(this);
        }
    }

    /**
     * Holds a grid tile's views and applies size and styling once, at creation; onBindViewHolder
     * only fills in the text and the image.
     */
    static class GridHolder2 extends RecyclerView.ViewHolder {
        @BindView(R.id.buttonItemImage)
        NetworkImageView image;

        @BindView(R.id.buttonItemText)
        TextView text;

        @BindView(R.id.buttonGridItemText)
        TextView gridText;

        GridHolder2(View view, ButtonContainer feature, int tileWidth, int tileHeight, int imagePadding, final GridItemClickListener clickListener) {
            super(view);
            ButterKnife.bind(this, view);
            // Taps report the holder's adapter position, which ButtonGridAdapter maps back to its
            // own item list.
            if (clickListener != null) {
                view.setOnClickListener(v -> {
                    clickListener.onGridItemClick(getAdapterPosition());
                });
            }
            // Width is tileWidth when positive and wrap content otherwise; height is always
            // tileHeight.
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (params == null) {
                Log.d("ButtonContainer", "holder set width null layout params: " + tileWidth + " x " + tileHeight);
                params = new ViewGroup.LayoutParams((tileWidth > 0) ? tileWidth : ViewGroup.LayoutParams.WRAP_CONTENT, tileHeight);
            } else {
                Log.d("ButtonContainer", "holder set width had layout params: " + tileWidth + " x " + tileHeight);
                if (tileWidth > 0) {
                    params.width = tileWidth;
                }
                params.height = tileHeight;
            }
            view.setLayoutParams(params);

            FeatureColors colors = feature.getColors();
            ButtonContainer.TileViewSettings settings = feature.getTileViewSettings();

            // set the color of the grid text
            int foreground = colors.getForeground();
            gridText.setTextColor(foreground);

            // CENTER gives center horizontal and any other position gives END, always vertically
            // centered; a LEFT position keeps the layout's own gravity because it is never
            // applied.
            int textGravity = (settings.textPosition == ButtonContainer.Position.CENTER) ? Gravity.CENTER_HORIZONTAL : Gravity.END;
            textGravity |= Gravity.CENTER_VERTICAL;
            ViewGroup.MarginLayoutParams imageParams = (ViewGroup.MarginLayoutParams) image.getLayoutParams();
            if (settings.hasImage) {
                imageParams.setMargins(0, 0, 0, 0);

                // With text the image loses its bottom padding and gets half padding on top, so an
                // image padding of 16 gives (16, 8, 16, 0); without text all four sides get 16.
                if (imagePadding > 0) {
                    if (settings.hasText) {
                        image.setPadding(imagePadding, imagePadding / 2, imagePadding, 0);
                    } else {
                        image.setPadding(imagePadding, imagePadding, imagePadding, imagePadding);
                    }
                }
                if (settings.hasText) {
                    text.setTextColor(foreground);
                    if (settings.textPosition != ButtonContainer.Position.LEFT) {
                        text.setGravity(textGravity);
                    }
                } else {
                    // Image-only tiles hide the label and center gridText, which onBindViewHolder
                    // uses for the name when an item has no image URL.
                    text.setVisibility(View.GONE);
                    gridText.setGravity(Gravity.CENTER);
                }

                image.setScaleType(settings.isScaleFill
                        ? ImageView.ScaleType.CENTER_CROP
                        : ImageView.ScaleType.FIT_CENTER);
            } else {
                // Without images, bottom navigation shows no image and a bold font that auto-sizes
                // from 10 to 16 sp in 1 sp steps; other tiles show a default square tinted with
                // the foreground color, with the bottom margin mirroring the top.
                if (feature.getDisplayType() == Feature.DisplayType.BOTTOM_NAV) {
                    // no default image on bottom nav
                    image.setImageDrawable(null);
                    Typeface font = ResourcesCompat.getFont(view.getContext(), R.font.kanit);
                    gridText.setTypeface(font, Typeface.BOLD);
                    TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(gridText, 10, 16, 1, TypedValue.COMPLEX_UNIT_SP);
                    imageParams.setMargins(0, 0, 0, 0);
                } else {
                    image.setDefaultImageResId(R.drawable.square);
                    //noinspection ConstantConditions
                    image.setColorFilter(colors.getForeground(), PorterDuff.Mode.MULTIPLY);
                    imageParams.bottomMargin = imageParams.topMargin;
                }
                // Tiles without images always show the name in gridText, never in the label.
                text.setVisibility(View.GONE);

                if (settings.textPosition != ButtonContainer.Position.LEFT) {
                    gridText.setGravity(textGravity);
                }
            }
            // The margins were changed on the params object, so they are written back for the
            // change to apply.
            image.setLayoutParams(imageParams);
        }
    }

    /**
     * Owns its own copy of the items and also serves as every holder's click listener, so a grid
     * tap maps its position to the item shown at that position.
     */
    private class ButtonGridAdapter extends RecyclerView.Adapter<GridHolder2> implements GridItemClickListener {

        private final List<Feature> items;
        private final ButtonContainer.TileViewSettings settings;

        ButtonGridAdapter(List<Feature> items) {
            // Copying detaches the adapter from the sub-list view made for bottom navigation; null
            // becomes an empty list.
            this.items = (items != null) ? new ArrayList<>(items) : Collections.emptyList();
            settings = _feature.getTileViewSettings();
        }

        @NonNull
        @Override
        public GridHolder2 onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.button_grid_item, parent, false);
            // Every holder reads tileWidth and tileHeight at creation, so those values must
            // already be set.
            return new GridHolder2(view, _feature, tileWidth, tileHeight, imagePadding, this);
        }

        @Override
        public void onBindViewHolder(@NonNull GridHolder2 holder, int position) {
            // With image and text the name goes in the label; with an image only, the name goes on
            // gridText just when the item has no image URL; without images the name always goes on
            // gridText.
            Feature f = items.get(position);
            Log.d("ButtonContainer", "onBindViewHolder " + f.getName() + ", hasImage " + settings.hasImage + ", hasText " + settings.hasText);
            if (settings.hasImage) {
                if (settings.hasText) {
                    // put image and text in visible views
                    holder.text.setText(f.getName());
                    holder.gridText.setText(null);
                } else {
                    if (TextUtils.isEmpty(f.getImage())) {
                        // put text on image in grid text view
                        holder.text.setText(null);
                        holder.gridText.setText(f.getName());
                    } else {
                        // put image on image without text label
                        holder.text.setText(null);
                        holder.gridText.setText(null);
                    }
                }
                // An empty URL clears the drawable, so a recycled tile doesn't keep the previous
                // item's picture.
                if (TextUtils.isEmpty(f.getImage())) {
                    holder.image.setImageDrawable(null);
                } else {
                    holder.image.setImageUrl(f.getImage(), _imageLoader);
                }
            } else {
                // put text on grid text field without an image
                holder.gridText.setText(f.getName());
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onGridItemClick(int position) {
            onItemClick(items.get(position));
        }
    }

    /**
     * Lets GridHolder2 report taps by position without knowing the item list.
     */
    private interface GridItemClickListener {
        void onGridItemClick(int position);
    }
}
