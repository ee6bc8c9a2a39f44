package com.valrifen.jim.lunes.ui

import android.animation.ValueAnimator
import android.content.Context
import android.widget.TextView

private class MarkdownView(context: Context) : TextView(context) {
    var source: String = ""
    var fade: ValueAnimator? = null
    /**
     * Stop the running fade so it does not keep animating a detached view.
     */
    override fun onDetachedFromWindow() {
        fade?.cancel()
        super.onDetachedFromWindow()
    }
}
