/*
 * Holds two box-scoped lambdas that draw nothing, shared for content slots that must stay empty.
 */
package com.valrifen.jim.lunes.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsDesignSystem {
    internal val emptyBox: @Composable BoxScope.() -> Unit = {}

    internal val emptyBox2: @Composable BoxScope.() -> Unit = {}
}
