package com.quavaren.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.SwitchCompat;

import com.quavaren.wallaby.feature.FeatureColors;

/**
 * A switch drawn in a feature's colours: highlight when on, foreground when off.
 */
public class ColorableSwitch extends SwitchCompat {

	public ColorableSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setColors(FeatureColors colors) {
		FeatureColors.applyToSwitch(getContext(), this, colors);
	}
}
