package com.valrifen.jim.lunes.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

@Suppress("FunctionName")
internal object ComposableSingletonsDesignSystem {
    /**
     * Both lambdas render nothing and serve as shared empty content slots.
     */
    internal val `lambda$-2013722005`: @Composable BoxScope.() -> Unit = {}

    internal val `lambda$1145419493`: @Composable BoxScope.() -> Unit = {}
}
