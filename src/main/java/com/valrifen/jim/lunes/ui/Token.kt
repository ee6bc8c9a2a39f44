/*
 * Shared sizes in dp, then bare numeric constants with no unit attached.
 */
package com.valrifen.jim.lunes.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object Token {
    val small: Dp = 8.dp
    val medium: Dp = 12.dp
    val regular: Dp = 16.dp
    val section: Dp = 24.dp
    val card: Dp = 22.dp
    val panel: Dp = 28.dp
    val row: Dp = 60.dp
    val target: Dp = 44.dp
    /**
     * From here on values are compile-time Int or Float constants, not Dp.
     */
    const val feedback = 150
    const val page = 300
    const val sendStiffness = 146f
    const val sendDamping = 0.78f
    const val textReveal = 240
}
