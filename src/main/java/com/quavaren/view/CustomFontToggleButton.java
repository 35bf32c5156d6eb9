package com.quavaren.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.ToggleButton;

public abstract class CustomFontToggleButton extends ToggleButton {
	/**
	 * One static Typeface for all subclasses, loaded once from the first instance's
	 * getFontPathName(); later subclasses returning another path still get that first font.
	 */
	private static Typeface _typeface;

	public CustomFontToggleButton(Context context) {
		super(context);
		initializeCustomToggleButton();
	}

	public CustomFontToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initializeCustomToggleButton();
	}

	public CustomFontToggleButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initializeCustomToggleButton();
	}
	
	private void initializeCustomToggleButton() {
		// Preview rendering in the layout editor skips asset loading.
		if (!isInEditMode()) {
			if (_typeface == null) {
				_typeface = Typeface.createFromAsset(getContext().getAssets(), getFontPathName());
			}
			Typeface typeface = getTypeface();
			// Carries over the style applied by the super constructor, defaulting to normal when
			// the view has no typeface.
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
