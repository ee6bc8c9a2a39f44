package com.valrifen.jim.lunes.ui

import android.text.TextPaint
import android.text.style.CharacterStyle
import android.text.style.UpdateAppearance

/** A character style whose alpha is driven live by [opacity] (0 = invisible, 1 = opaque). */
internal class FadeSpan(var opacity: Float) : CharacterStyle(), UpdateAppearance {
  override fun updateDrawState(paint: TextPaint) {
    // The cast truncates: opacity 0.5 gives alpha 127.
    paint.alpha = (255 * opacity).toInt()
  }
}
