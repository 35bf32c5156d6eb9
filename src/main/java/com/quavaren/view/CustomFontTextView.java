/*
 * Text view base that replaces its font with one loaded from the asset path a subclass supplies,
 * applied after each constructor's superclass setup while keeping the style already chosen.
 */
package com.quavaren.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * View that displays a custom font on the Android emulator and devices.
 */
public abstract class CustomFontTextView extends TextView {
	
	/**
	 * Static, so the first instance to build loads the font from assets and every later instance
	 * reuses it without reading the file again.
	 */
	private static Typeface _typeface;

	public CustomFontTextView(Context context) {
		super(context);
		initializeCustomFontTextView();
	}

	public CustomFontTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initializeCustomFontTextView();
	}

	public CustomFontTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initializeCustomFontTextView();
	}
	
	private void initializeCustomFontTextView() {
		if (!isInEditMode()) {
			if (_typeface == null) {
				_typeface = Typeface.createFromAsset(getContext().getAssets(), getFontPathName());
			}
			Typeface typeface = getTypeface();
			int style = typeface != null ? typeface.getStyle() : Typeface.NORMAL;
			setTypeface(_typeface, style);
		}
	}
	
	/**
	 * @return The font file name completely specified with prefix.
	 */
	protected abstract String getFontPathName();

}
