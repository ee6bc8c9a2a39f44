/*
 * Holds one shared row-scoped composable lambda that shows the back label passed through copy,
 * built once and reused wherever it is passed.
 */
package com.valrifen.jim.lunes.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsAuthSetup {
    internal val backLabel: @Composable RowScope.() -> Unit = { Text(copy("返回")) }
}
