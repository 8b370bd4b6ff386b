/*
 * Keeps a view's content clear of system bars, display cutouts and the on-screen keyboard by
 * adding their insets to its original padding.
 */
package dev.agentproxy.app

import android.os.Build
import android.view.View
import android.view.WindowInsets

/** Pads this view by the system bar, display cutout and keyboard insets on top of its own padding. */
fun View.padForSystemBars() {
    // Below API 30, this does nothing.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
    // The original padding is captured once, so repeated inset dispatches don't accumulate
    // padding.
    val start = paddingLeft
    val top = paddingTop
    val end = paddingRight
    val bottom = paddingBottom
    setOnApplyWindowInsetsListener { control, insets ->
        val bars = insets.getInsets(
            WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout()
        )
        val keyboard = insets.getInsets(WindowInsets.Type.ime())
        control.setPadding(
            start + bars.left,
            top + bars.top,
            end + bars.right,
            bottom + maxOf(bars.bottom, keyboard.bottom),
        )
        // Consuming the insets stops them from reaching child views.
        WindowInsets.CONSUMED
    }
    requestApplyInsets()
}
