/*
 * Keeps one shared composable lambda that draws a 17.dp copy-code icon labelled through copy.
 */
package com.valrifen.jim.lunes.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsMarkdown {
  internal val copyCodeIcon: @Composable() () -> Unit = { 
    LIcon(
      name = "doc.on.doc",
      size = 17.dp,
      contentDescription = copy("复制代码"),
    )
  }
}
