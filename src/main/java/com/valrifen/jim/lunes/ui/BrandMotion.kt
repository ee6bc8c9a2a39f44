/*
 * Plays a brand splash: three logo silhouettes read from an SVG asset are revealed one after
 * another by stroking a pen path clipped to each shape, while a soft glow follows the combined
 * route. A single progress value drives all the drawing. One launched effect then runs the label
 * fade, a pause and the screen fade-out in order, and calls done. A tap calls done at once.
 * Reduced motion shows the shapes immediately and skips the glow.
 */
package com.valrifen.jim.lunes.ui

import android.graphics.Path
import android.graphics.PathMeasure
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.PathParser
import kotlinx.coroutines.delay

@Composable
fun BrandSplash(done: () -> Unit) {
    val colors = LocalColors.current
    val reduced = LocalReducedMotion.current
    val context = LocalContext.current
    val progress = remember { Animatable(0f) }
    val label = remember { Animatable(0f) }
    val leaving = remember { Animatable(1f) }
    val silhouettes = remember {
        val pathPattern = Regex("d=\"([^\"]+)\"")
        // Each d attribute in the asset becomes one Path, in file order. Indexes must match pens
        // and ranges, and the non-null assertion throws if path data fails to parse.
        pathPattern.findAll(context.assets.open("brand.svg").bufferedReader().use { it.readText() }).map { PathParser.createPathFromPathData(it.groupValues[1])!! }.toList()
    }
    // Centerline for each silhouette, in the same order. A thick stroke along it, clipped to the
    // shape, makes the shape look drawn in.
    val pens = remember {
        listOf(
            "M270 390 Q417 305 533 267 Q540 326 486 414",
            "M526 475 Q516 554 501 637",
            "M339 757 L785 757",
        ).map { PathParser.createPathFromPathData(it)!! }
    }
    // The three pens joined by connecting curves, so the glow can travel across all of them with
    // one progress value.
    val route = remember { PathParser.createPathFromPathData("M270 390 Q417 305 533 267 Q540 326 486 414 C476 445 530 444 526 475 Q516 554 501 637 C490 706 281 751 339 757 L785 757")!! }
    LaunchedEffect(Unit) {
        delay(80)
        // In reduced mode progress jumps to full, and the label fade and the pause are shorter.
        if (reduced) { progress.snapTo(1f); label.animateTo(1f, tween(180)); delay(220) } else {
            progress.animateTo(1f, tween(1250, easing = CubicBezierEasing(.38f, 0f, .2f, 1f))); label.animateTo(1f, tween(280)); delay(470)
        }
        leaving.animateTo(0f, tween(if (reduced) 160 else 300)); done()
    }
    Box(Modifier.fillMaxSize().graphicsLayer { alpha = leaving.value }.background(colors.paper).clickable(onClick = done), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Canvas(Modifier.size(176.dp)) {
                val t = progress.value
                // Share of the overall progress in which each silhouette is drawn in
                val ranges = listOf(0f to .328799f, .386911f to .507257f, .672592f to 1f)
                val canvas = drawContext.canvas.nativeCanvas
                // Path coordinates use a 1024-unit square, so this scale fits them to the canvas
                // whatever its size.
                canvas.save(); canvas.scale(size.width / 1024f, size.height / 1024f)
                val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply { color = colors.ink.toArgb(); strokeCap = android.graphics.Paint.Cap.ROUND; strokeJoin = android.graphics.Paint.Join.ROUND }
                silhouettes.forEachIndexed { index, shape ->
                    val local = ((t - ranges[index].first) / (ranges[index].second - ranges[index].first)).coerceIn(0f, 1f)
                    if (local > 0f) {
                        canvas.save(); canvas.clipPath(shape)
                        // Once the stroke is essentially complete, the shape is filled outright.
                        // Widths are in the 1024-unit space, and the clip keeps them inside the
                        // shape.
                        if (local >= .999f) { paint.style = android.graphics.Paint.Style.FILL; canvas.drawPath(shape, paint) } else {
                            paint.style = android.graphics.Paint.Style.STROKE; paint.strokeWidth = if (index == 1) 307.2f else 230.4f
                            val measure = PathMeasure(pens[index], false); val segment = Path()
                            // Takes the pen from its start up to the local share of its length.
                            measure.getSegment(0f, measure.length * local, segment, true)
                            canvas.drawPath(segment, paint)
                        }
                        canvas.restore()
                    }
                }
                canvas.restore()
                // The canvas scale has been restored, so the route point is scaled by size / 1024
                // by hand.
                if (!reduced && t < 1f) {
                    val measure = PathMeasure(route, false); val point = FloatArray(2); measure.getPosTan(measure.length * t, point, null)
                    // The glow fades in over the first 10% and out over the last 20%. At t = .05,
                    // smooth(.5) × smooth(1) = .5.
                    val pulse = smooth(t / .1f) * smooth((1 - t) / .2f); val tip = Offset(point[0] * size.width / 1024f, point[1] * size.height / 1024f)
                    drawCircle(Brush.radialGradient(listOf(Color.Cyan.copy(alpha = pulse * .4f), Color(0xFFB887EA).copy(alpha = pulse * .2f), Color.Transparent), tip, 30.dp.toPx()), 30.dp.toPx(), tip)
                }
            }
            // The label rises 10dp into place as it fades in.
            Text("Lunes", Modifier.graphicsLayer { alpha = label.value; translationY = (1 - label.value) * 10.dp.toPx() }, color = colors.ink, fontSize = 34.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}
/**
 * Smoothstep 3x² − 2x³ on input clamped to 0..1. For example, x = .5 gives .5.
 */
private fun smooth(x: Float) = x.coerceIn(0f, 1f).let { it * it * (3 - 2 * it) }
