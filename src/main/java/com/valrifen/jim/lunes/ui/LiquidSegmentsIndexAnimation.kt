package com.valrifen.jim.lunes.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableState

/** Honors reduced motion: when [reduced], snaps instead of spring-animating the marker. */
internal suspend fun liquidSegmentsIndexAnimation(
  offset: Animatable<Float, AnimationVector1D>,
  index: Int,
  reduced: Boolean,
  downState: MutableState<Boolean>,
) {
  // Only animate if the user is not currently pressing the segments bar.
  if (!downState.value) {
    // While a press is active the pointer handler drives offset, so animating here would fight its
    // snaps.
    val spec: FiniteAnimationSpec<Float> =
      if (reduced) snap()
      else
        spring(
          dampingRatio = 0.67f,
          stiffness = 250f,
        )
    offset.animateTo(index.toFloat(), spec)
  }
}
