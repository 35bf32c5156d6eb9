package com.quavaren.wallaby.feature;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.widget.TextViewCompat;

import com.google.gson.JsonObject;

/**
 * A feature's colours, from the "colors" object of its settings (hex digits without '#'): keys
 * background, foreground, header, highlight, title_background, title_text, button_normal,
 * button_pressed, button_selected, button_disabled and button_text. A colour that is not set is
 * null; the button state lists fall back to button_normal, and that to black.
 */
public class FeatureColors {

	/**
	 * Where a list row's image sits, so the divider can leave it out.
	 */
	public enum ImagePosition {
		NONE, LEFT, RIGHT
	}

	/**
	 * Material keyline of row content after an image, which divider insets follow.
	 */
	private static final int IMAGE_INSET_DP = 72;
	private static final int[][] BUTTON_STATES = { { -android.R.attr.state_enabled }, { android.R.attr.state_pressed }, { android.R.attr.state_selected }, {} };
	private static final int[][] CHECKED_STATES = { { android.R.attr.state_checked }, {} };

	private final Integer _background;
	private final Integer _foreground;
	private final Integer _header;
	private final Integer _highlight;
	private final Integer _titleBackground;
	private final Integer _titleText;
	private final Integer _buttonNormal;
	private final Integer _buttonPressed;
	private final Integer _buttonSelected;
	private final Integer _buttonDisabled;
	private final Integer _buttonText;

	FeatureColors(JsonObject colors) {
		_background = color("background", colors);
		_foreground = color("foreground", colors);
		_header = color("header", colors);
		_highlight = color("highlight", colors);
		_titleBackground = color("title_background", colors);
		_titleText = color("title_text", colors);
		_buttonNormal = color("button_normal", colors);
		_buttonPressed = color("button_pressed", colors);
		_buttonSelected = color("button_selected", colors);
		_buttonDisabled = color("button_disabled", colors);
		_buttonText = color("button_text", colors);
	}

	public Integer getBackground() {
		return _background;
	}

	public Integer getForeground() {
		return _foreground;
	}

	public Integer getHeader() {
		return _header;
	}

	public Integer getHighlight() {
		return _highlight;
	}

	public Integer getTitleBackground() {
		return _titleBackground;
	}

	public Integer getTitleText() {
		return _titleText;
	}

	public Integer getButtonNormal() {
		return _buttonNormal;
	}

	public Integer getButtonPressed() {
		return _buttonPressed;
	}

	public Integer getButtonSelected() {
		return _buttonSelected;
	}

	public Integer getButtonDisabled() {
		return _buttonDisabled;
	}

	/**
	 * Text colour on a button background, white when not set.
	 */
	public ColorStateList getButtonText() {
		return ColorStateList.valueOf(getColorOrDefault(_buttonText, Color.WHITE));
	}

	/**
	 * The button colours by state.
	 */
	public ColorStateList getButtonBackground() {
		int normal = getColorOrDefault(_buttonNormal, Color.BLACK);
		return createColorStateList(normal, getColorOrDefault(_buttonDisabled, normal), getColorOrDefault(_buttonPressed, normal), getColorOrDefault(_buttonSelected, normal));
	}

	/**
	 * A new drawable for each view, filled with the button colours by state.
	 */
	public Drawable getButtonBackgroundDrawable() {
		ColorStateList colors = getButtonBackground();
		StateListDrawable drawable = new StateListDrawable();
		for (int[] state : BUTTON_STATES) {
			drawable.addState(state, new ColorDrawable(colors.getColorForState(state, colors.getDefaultColor())));
		}
		return drawable;
	}

	public static int getColorOrDefault(Integer color, @ColorInt int defaultColor) {
		return color != null ? color : defaultColor;
	}

	/**
	 * States in order disabled, pressed, selected, then normal for all others.
	 */
	public static ColorStateList createColorStateList(@ColorInt int normal, @ColorInt int disabled, @ColorInt int pressed, @ColorInt int selected) {
		return new ColorStateList(BUTTON_STATES, new int[] { disabled, pressed, selected, normal });
	}

	/**
	 * A faint line of the given colour for list dividers.
	 */
	public static int createDividerColor(@ColorInt int color) {
		return ColorUtils.setAlphaComponent(color, 0x33);
	}

	/**
	 * A half-strong line of the given colour for borders between sections.
	 */
	public static int createBorderColor(@ColorInt int color) {
		return ColorUtils.setAlphaComponent(color, 0x80);
	}

	/**
	 * A divider line that leaves out the side of the rows where the image sits.
	 */
	public static Drawable createDividerDrawable(Resources resources, @ColorInt int color, ImagePosition imagePosition) {
		int inset = Math.round(IMAGE_INSET_DP * resources.getDisplayMetrics().density);
		return new InsetDrawable(new ColorDrawable(createDividerColor(color)),
				imagePosition == ImagePosition.LEFT ? inset : 0, 0, imagePosition == ImagePosition.RIGHT ? inset : 0, 0);
	}

	/**
	 * Stroke of a two-way toggle button: the highlight when checked, a border colour otherwise.
	 */
	public static ColorStateList createToggleStroke(@ColorInt int foreground, @ColorInt int highlight) {
		return new ColorStateList(CHECKED_STATES, new int[] { highlight, createBorderColor(foreground) });
	}

	/**
	 * Fill of a two-way toggle button: a faint highlight when checked, none otherwise.
	 */
	public static ColorStateList createToggleBackground(@ColorInt int highlight) {
		return new ColorStateList(CHECKED_STATES, new int[] { createDividerColor(highlight), Color.TRANSPARENT });
	}

	/**
	 * Thumb and track in the highlight colour when on, in the foreground colour when off.
	 */
	public static void applyToSwitch(Context context, SwitchCompat toggle, FeatureColors colors) {
		int highlight = colors.getHighlight();
		int foreground = colors.getForeground();
		toggle.setThumbTintList(new ColorStateList(CHECKED_STATES, new int[] { highlight, foreground }));
		toggle.setTrackTintList(new ColorStateList(CHECKED_STATES, new int[] { createBorderColor(highlight), createDividerColor(foreground) }));
	}

	/**
	 * Colours a text button: its text, faded while pressed, and with tintIcons its compound
	 * drawables too.
	 */
	public static void setButtonColor(TextView button, @ColorInt int color, boolean tintIcons) {
		ColorStateList colors = createColorStateList(color, createBorderColor(color), createBorderColor(color), color);
		button.setTextColor(colors);
		if (tintIcons) {
			TextViewCompat.setCompoundDrawableTintList(button, colors);
		}
	}

	static int parseColor(String hex) {
		return Color.parseColor("#" + hex);
	}

	private static Integer color(String key, JsonObject colors) {
		String value = Feature.getSettingString(key, colors);
		return value != null ? parseColor(value) : null;
	}
}
