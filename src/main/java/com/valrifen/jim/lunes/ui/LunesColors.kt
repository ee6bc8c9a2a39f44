/*
 * Immutable palette of named UI colors, plus a flag marking a dark scheme.
 */
package com.valrifen.jim.lunes.ui

import androidx.compose.ui.graphics.Color

data class LunesColors(
    val paper: Color,
    val card: Color,
    val ink: Color,
    val muted: Color,
    val accent: Color,
    val mint: Color,
    val line: Color,
    val bubble: Color,
    val danger: Color,
    val dark: Boolean
)
