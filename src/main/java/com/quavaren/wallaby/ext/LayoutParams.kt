package com.quavaren.wallaby.ext

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout

/**
 * Gets [ConstraintLayout.LayoutParams] for the [View], allows the
 * [updateBlock] function to update them, and applies them to the View.
 */
fun View.applyConstraintLayoutParams(updateBlock: ConstraintLayout.LayoutParams.() -> Unit) {
    // Throws unless the layout params are ConstraintLayout.LayoutParams, as set by a
    // ConstraintLayout parent.
    val params = this.layoutParams as ConstraintLayout.LayoutParams
    updateBlock(params)
    // Reassigning requests a new layout, so the changes take effect.
    this.layoutParams = params
}
