/*
 * Turns press, drag and release gestures on a row of equal-width segments into marker motion and a
 * selection callback. A press sets the shared downState flag and springs the marker toward the
 * pressed spot. Dragging snaps the marker to follow the finger. Release clears the flag, reports
 * the chosen option's first string and settles the marker on its whole index. Animations are
 * launched in the given scope, so the gesture loop keeps reading events while they run.
 */
package com.valrifen.jim.lunes.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.floor

/** Maps a pointer x-position to a fractional segment index. */
private fun targetIndex(
  density: Density,
  options: List<Pair<String, String>>,
  itemWidth: Dp,
  x: Float,
): Float = (x / with(density) { itemWidth.toPx() } - 0.5f)
        .coerceIn(0f, (options.size - 1).toFloat())

internal class LiquidSegmentsPointerInput(
  private val scope: CoroutineScope,
  private val layoutDensity: Density,
  private val options: List<Pair<String, String>>,
  private val onSelect: (String) -> Unit,
  private val downState: MutableState<Boolean>,
  private val offset: Animatable<Float, AnimationVector1D>,
  private val reduced: Boolean,
  private val itemWidth: Dp,
) : PointerInputEventHandler {
  override suspend fun PointerInputScope.invoke() {
    awaitEachGesture {
      val down = awaitFirstDown()
      downState.value = true
      // Press: spring the indicator toward the pressed segment.
      scope.launch {
        // targetIndex divides x by the segment width in pixels and subtracts 0.5, then clamps to
        // 0..size-1. With 100px segments, x=250 gives 2.0.
        val target = targetIndex(layoutDensity, options, itemWidth, down.position.x)
        val spec: FiniteAnimationSpec<Float> =
          if (reduced) snap()
          else
            spring(
              dampingRatio = 0.72f,
              stiffness = 400f,
            )
        offset.animateTo(target, spec)
      }
      var lastX = down.position.x
      var change = down
      while (true) {
        val event = awaitPointerEvent()
        // If the tracked pointer drops out of an event, change stays the pressed down event, so
        // release falls back to lastX.
        val tracked = event.changes.firstOrNull { it.id == down.id } ?: break
        if (!tracked.pressed) {
          change = tracked
          break
        }
        val pos = tracked.position
        lastX = pos.x
        // Moves of 1px or less are left unconsumed and do not move the marker.
        if ((pos - tracked.previousPosition).getDistance() > 1f) {
          tracked.consume()
          // Follow the finger continuously.
          scope.launch {
            offset.snapTo(targetIndex(layoutDensity, options, itemWidth, pos.x))
          }
        }
      }
      val widthPx = with(layoutDensity) { itemWidth.toPx() }
      val releasedX = if (change.pressed) lastX else change.position.x
      // Release uses floor without the half-width shift. With 100px segments, x=250 selects index
      // 2, and x past the row clamps to lastIndex.
      val index = floor(releasedX / widthPx).toInt().coerceIn(0, options.lastIndex)
      // liquidSegmentsIndexAnimation skips animating while this flag is true.
      downState.value = false
      onSelect(options[index].first)
      // Lock onto the released segment with a settling spring.
      scope.launch {
        val spec: FiniteAnimationSpec<Float> =
          if (reduced) snap()
          else
            spring(
              dampingRatio = 0.61f,
              stiffness = 180f,
            )
        offset.animateTo(index.toFloat(), spec)
      }
    }
  }
}
