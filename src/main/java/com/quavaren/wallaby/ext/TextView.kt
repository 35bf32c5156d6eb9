package com.quavaren.wallaby.ext

import android.view.View
import android.widget.TextView

/**
 * Sets [TextView.setMaxLines] to avoid the last line of text to be rendered as only its top half,
 * which the user might interpret as a horizontal line across their screen.
 */
fun TextView.noPartialLines() {
    // Last content height seen, so maxLines is recomputed only when it changes.
    var lastHeight = 0
    addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
        override fun onLayoutChange(
            v: View?,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
            oldLeft: Int,
            oldTop: Int,
            oldRight: Int,
            oldBottom: Int
        ) {
            val availableHeight = bottom - top - paddingBottom - paddingTop
            if (availableHeight != lastHeight) {
                lastHeight = availableHeight
                // Zero or negative height, as before the first layout, leaves maxLines unchanged.
                if (availableHeight > 0) {
                    // Full line height, font metrics top to bottom; without a paint, 0 skips the
                    // update.
                    val lineHeight = paint?.fontMetrics?.run {
                        this.bottom - this.top
                    } ?: 0f
                    if (lineHeight > 0) {
                        // E.g. 100px available with 30px lines gives 3; at least one line is
                        // always allowed.
                        maxLines = (availableHeight / lineHeight).toInt().coerceAtLeast(1)
                    }
                }
            }
        }
    })
}
