package com.quavaren.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.widget.ImageViewCompat;

import com.quavaren.wallaby.feature.FeatureColors;

/**
 * An image button whose image takes a feature's button colours: normal, pressed, selected (e.g.
 * playing or favourited) and disabled.
 */
public class ColorableImageButton extends AppCompatImageButton {

	public ColorableImageButton(Context context) {
		super(context);
	}

	public ColorableImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setColors(FeatureColors colors) {
		ImageViewCompat.setImageTintList(this, colors.getButtonBackground());
	}
}
