/*
 * Applies colours, height, background, up navigation and a remote logo to an activity's Toolbar
 * and support ActionBar. Two entry points collect the colours and logo URL, one from
 * SharedPreferences and one from AppConfig.Settings. Both then call the full configureToolbar as a
 * non-root screen whose logo click navigates up, and afterwards call configureUpNavigation to tint
 * the back arrow. In the full method, a colour of 0 means unset and leaves that part of the
 * toolbar as it is. When the activity has no support action bar, the ActionBar steps are skipped
 * and only the Toolbar view is changed.
 */
package com.quavaren.wallaby.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.wallaby.R;
import com.quavaren.wallaby.data.AppConfig;

/**
 * Configuration class for {@link androidx.appcompat.widget.Toolbar}s, {@link androidx.appcompat.app.ActionBar}s, and associated drawables.
 */
public class ActionBarConfigurator {

    /**
     * Only static methods are offered; the class cannot be instantiated.
     */
    private ActionBarConfigurator() {}

    public static void configureToolbar(AppCompatActivity activity, Toolbar toolbar, ImageLoader imageLoader, SharedPreferences settings) {
        // A null preferences argument falls back to the private "settings" file.
        if (settings == null) {
            settings = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);
        }

        // These start at 0, which the full method treats as unset, so an absent key leaves that
        // colour unchanged.
        int mainColor = 0;
        int headerPrimary = 0;
        int headerSecond = 0;
        String logoUrl = null;

        if (settings.contains("main_text")) {
            mainColor = settings.getInt("main_text", Color.WHITE);
        }
        if (settings.contains("header")) {
            headerPrimary = settings.getInt("header", Color.BLACK);
            // The second header colour starts equal to the primary colour, so the tall background
            // stays one colour unless "header_secont" is present.
            headerSecond = headerPrimary;
        }
        if (settings.contains("header_secont")) {
            headerSecond = settings.getInt("header_secont", headerSecond);
        }
        if (settings.contains("logo")) {
            logoUrl = settings.getString("logo", "");
        }
        configureToolbar(activity, toolbar, settings.getBoolean("tall_header", false),
                false, imageLoader, mainColor, headerPrimary, headerSecond, logoUrl,
                view -> NavUtils.navigateUpFromSameTask(activity));

        // The up arrow is tinted with the same main colour as the toolbar's image buttons.
        configureUpNavigation(activity, R.drawable.ic_action_back, mainColor);
    }

    public static void configureToolbar(AppCompatActivity activity, Toolbar toolbar, ImageLoader imageLoader, AppConfig.Settings settings) {
        int mainColor = Color.WHITE;
        int headerPrimary = Color.BLACK;
        int headerSecond = Color.BLACK;
        String logoUrl = settings.logo;
        try {
            // Colours are stored as hex without '#'; for example, "1A2B3C" parses to 0xFF1A2B3C.
            // An unparseable value throws IllegalArgumentException, which is caught below.
            mainColor = Color.parseColor("#" + settings.mainText);
            headerPrimary = Color.parseColor("#" + settings.header);
            // A null or empty second header colour reuses the primary colour.
            headerSecond = settings.headerSecond == null || settings.headerSecond.isEmpty() ? headerPrimary : Color.parseColor("#" + settings.headerSecond);
        } catch (IllegalArgumentException ignored) {
            headerPrimary = Color.BLACK;
            mainColor = Color.WHITE;
        }
        configureToolbar(activity, toolbar,settings.tallHeader, false, imageLoader,
                mainColor, headerPrimary, headerSecond, logoUrl,
                view -> NavUtils.navigateUpFromSameTask(activity));
        configureUpNavigation(activity, R.drawable.ic_action_back, mainColor);
    }

    public static void configureToolbar(AppCompatActivity activity, Toolbar toolbar, boolean useTallHeader, boolean isRoot,
                                        ImageLoader imageLoader,
                                        @ColorInt int mainTintColor,
                                        @ColorInt int headerPrimary,
                                        @ColorInt int headerSecond,
                                        String logoUrl,
                                        View.OnClickListener logoClickListener) {
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            // Root screens hide the home/up affordance; all other screens show it.
            if (isRoot) {
                actionBar.setDisplayHomeAsUpEnabled(false);
                actionBar.setHomeButtonEnabled(false);
                actionBar.setDisplayShowHomeEnabled(false);
            } else {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeButtonEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
            }
            // The title is hidden because the logo view added below fills the toolbar.
            actionBar.setDisplayShowTitleEnabled(false);
        }

        if (useTallHeader) {
            int extraHeight = activity.getResources().getDimensionPixelSize(R.dimen.tall_toolbar_extra_height);
            ViewGroup.LayoutParams layoutParams = toolbar.getLayoutParams();
            // With no layout params, the base height comes from the theme's actionBarSize, or from
            // extraHeight if that attribute does not resolve. For example, a 168 px base plus 56
            // px extra gives 224 px.
            if (layoutParams == null) {
                TypedValue actionBarSize = new TypedValue();
                int defaultHeight;
                if (activity.getTheme().resolveAttribute(R.attr.actionBarSize, actionBarSize, true)) {
                    defaultHeight = TypedValue.complexToDimensionPixelSize(actionBarSize.data,
                            activity.getResources().getDisplayMetrics());
                } else {
                    defaultHeight = extraHeight;
                }
                layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, defaultHeight + extraHeight);
            } else {
                // The extra height is added to the current height, so each call on the same
                // toolbar adds it again.
                layoutParams.height += extraHeight;
            }
            toolbar.setLayoutParams(layoutParams);

            // The two-tone background is applied only when both colours are non-zero. Otherwise a
            // tall toolbar keeps its existing background, and no plain colour is set.
            if (headerPrimary != 0 && headerSecond != 0) {
                // The cast expects this resource to be a layer drawable that contains the
                // tallToolbarMain and tallToolbarSecond layers.
                LayerDrawable drawable = (LayerDrawable) ContextCompat.getDrawable(activity, R.drawable.background_tall_toolbar);
                if (drawable != null) {
                    drawable.findDrawableByLayerId(R.id.tallToolbarMain).setTint(headerPrimary);
                    drawable.findDrawableByLayerId(R.id.tallToolbarSecond).setTint(headerSecond);

                    toolbar.setBackground(drawable);
                }
            }
        } else {
            if (headerPrimary != 0) {
                toolbar.setBackgroundColor(headerPrimary);
            }
        }

        // Only ImageButton children present at this moment, such as the navigation button, get the
        // MULTIPLY tint.
        if (mainTintColor != 0) {
            int max = toolbar.getChildCount();
            for (int i = 0; i < max; i++) {
                View v = toolbar.getChildAt(i);
                if (v instanceof ImageButton) {
                    ((ImageButton) v).setColorFilter(mainTintColor, PorterDuff.Mode.MULTIPLY);
                }
            }
        }

        // A new logo view is created on each call. The first NetworkImageView child found is
        // removed, so reconfiguring a toolbar does not stack logos.
        NetworkImageView imageView = new NetworkImageView(activity);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageUrl(logoUrl, imageLoader);
        imageView.setOnClickListener(logoClickListener);
        int max = toolbar.getChildCount();
        for (int i = 0; i < max; i++) {
            if (toolbar.getChildAt(i) instanceof NetworkImageView) {
                toolbar.removeViewAt(i);
                break;
            }
        }

        int margin = activity.getResources().getDimensionPixelSize(R.dimen.toolbar_logo_margin);
        Toolbar.LayoutParams params = new Toolbar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT,
                Gravity.CENTER);
        // The end margin is always applied. The start margin is applied only on root screens,
        // where the home button was disabled above.
        params.setMarginEnd(margin);
        if (isRoot) {
            params.setMarginStart(margin);
        }

        toolbar.addView(imageView, params);
    }

    /**
     * Replaces the up indicator with the given drawable, tinted unless the colour is 0. Without a
     * support action bar it does nothing.
     */
    private static void configureUpNavigation(AppCompatActivity activity, @DrawableRes int upIndicator, @ColorInt int color) {
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar == null) {
            return;
        }
        Resources resources = activity.getResources();
        Drawable upIcon = ResourcesCompat.getDrawable(resources, upIndicator, null);
        if (upIcon != null) {
            if (color != 0) {
                upIcon.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            }
            actionBar.setHomeAsUpIndicator(upIcon);
        }
    }
}
