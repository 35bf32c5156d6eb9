package com.quavaren.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

public abstract class CustomFontButton extends Button {
	
	/**
	 * Static, so one Typeface is shared by every button of every subclass; the first subclass
	 * created decides the font for all.
	 */
	private static Typeface _typeface;

	public CustomFontButton(Context context) {
		super(context);
		initializeCustomButton();
	}

	public CustomFontButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initializeCustomButton();
	}

	public CustomFontButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initializeCustomButton();
	}
	
	private void initializeCustomButton() {
		// The layout editor preview cannot load assets, so the custom font is skipped there.
		if (!isInEditMode()) {
			if (_typeface == null) {
				_typeface = Typeface.createFromAsset(getContext().getAssets(), getFontPathName());
			}
			Typeface typeface = getTypeface();
			// Keeps any bold or italic style set from XML; falls back to normal when no typeface
			// is set yet.
			int style = typeface != null ? typeface.getStyle() : Typeface.NORMAL;
			setTypeface(_typeface, style);
		}
	}
	
	/**
	 * @return The absolute font file name completely specified with the default asset prefix.
	 *       The font should be located in whatever subdirectory beneath the assets folder is desired.
	 */
	protected abstract String getFontPathName();

}
