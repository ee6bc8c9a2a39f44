package com.valrifen.jim.lunes.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.layer.GraphicsLayer

/**
 * Holds a [GraphicsLayer] together with the observable position of its origin.
 */
class Backdrop(val layer: GraphicsLayer) {
    /** Position of the layer's origin, kept in snapshot state. */
    var origin: Offset by mutableStateOf(Offset.Zero)
}
