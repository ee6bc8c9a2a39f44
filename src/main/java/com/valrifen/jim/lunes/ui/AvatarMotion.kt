/*
 * Draws a round avatar that scrolls up with the first list item and fades and clips away under a
 * dock line near the top. Each frame, avatarY reads the avatar centre from the list scroll state.
 * avatarFraction turns that centre into the share of the avatar still below the dock, and smooth
 * eases that share into alpha for the avatar and for a bridge shape. Under reduced motion the
 * avatar holds its expanded place and no bridge is drawn.
 */
package com.valrifen.jim.lunes.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.valrifen.jim.lunes.data.LunesViewModel
import kotlin.math.roundToInt

@Composable
fun ScrollAvatar(model: LunesViewModel, list: LazyListState, expandedY: Dp, dockY: Dp) {
  val density = LocalDensity.current
  val colors = LocalColors.current
  val reduced = LocalReducedMotion.current
  val diameter = 102.dp
  val expanded = with(density) { expandedY.toPx() }
  val dock = with(density) { dockY.toPx() }
  val radius = with(density) { diameter.toPx() } / 2
  val join = with(density) { 16.dp.toPx() }

  // The children are drawn only while some of the avatar is below the dock, and then only below
  // the dock line, so the avatar slides under it.
  Box(
    Modifier
      .fillMaxSize()
      .drawWithContent { if (avatarFraction(radius, dock, avatarY(expanded, list, radius)) > 0f) clipRect(0f, dock, size.width, size.height) { this@drawWithContent.drawContent() } },
  ) {
    // Draws the tether joining the dock line to the avatar while it approaches the dock
    Canvas(Modifier.fillMaxSize()) {
      if (reduced) return@Canvas
      val y = avatarY(expanded, list, radius)
      val fraction = avatarFraction(radius, dock, y)
      // Gap between the avatar top and the dock; negative once the top crosses the dock.
      val tether = (y - dock - radius)
      // Example with join 16dp and a gap of 8dp: (16 - 8) / 16 = 0.5, and smooth gives 0.5, so the
      // bridge appears only when the gap is under 16dp.
      val neck = (smooth(fraction / 0.16f) * smooth((join - tether) / join))
      if (neck <= 0f) return@Canvas
      val x = size.width / 2
      val half = with(density) { 15.dp.toPx() }
      val path = Path().apply {
        moveTo(x - half, dock)
        cubicTo(x - half, dock + join, x - radius * .7f, y - radius * .72f, x - radius * .7f, y - radius * .28f)
        lineTo(x + radius * .7f, y - radius * .28f)
        cubicTo(x + radius * .7f, y - radius * .72f, x + half, dock + join, x + half, dock)
        close()
      }
      drawPath(path, color = colors.card.copy(alpha = neck * smooth(fraction / 0.14f)))
    }

    Box(
      Modifier
        .align(Alignment.TopCenter)
        .offset { IntOffset(0, ((if (reduced) expanded else avatarY(expanded, list, radius)) - radius).roundToInt()) }
        .graphicsLayer { alpha = smooth(avatarFraction(radius, dock, avatarY(expanded, list, radius)) / 0.14f) }
    ) {
      Avatar(model, diameter)
    }
  }
}

// Avatar centre; once the first item has scrolled away it is placed fully above the top
private fun avatarY(expanded: Float, list: LazyListState, radius: Float) = expanded - if (list.firstVisibleItemIndex == 0) list.firstVisibleItemScrollOffset.toFloat() else 2 * radius + expanded

/**
 * Returns 1 at y = dock + radius and 0 at y = dock - radius.
 */
private fun avatarFraction(radius: Float, dock: Float, y: Float) = ((y + radius - dock) / (2 * radius)).coerceIn(0f, 1f)

/**
 * Smoothstep easing: it clamps its input to 0..1, and 0.5 maps to 0.5.
 */
private fun smooth(value: Float): Float { val t = value.coerceIn(0f, 1f); return t * t * (3 - 2 * t) }
