/*
 * Holds fixed composable lambdas as values of a singleton object, so each one is created once and
 * callers reuse the same instance. Their receivers match where they are used: LazyItemScope for
 * list items and RowScope for row content.
 */
package com.valrifen.jim.lunes.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsLunesRoot {
  internal val chatsHeading: @Composable() (LazyItemScope.() -> Unit) = { Heading(copy("对话")) }

  internal val gotItButtonText: @Composable() (RowScope.() -> Unit) = { 
    Text(text = copy("知道了"))
  }

  /**
   * LocalColors.current is read when the lambda runs, so the muted colour comes from the
   * composition that calls it.
   */
  internal val recentChatsText: @Composable() (LazyItemScope.() -> Unit) = { 
    Text(
      text = copy("最近的对话", "Recent chats"),
      color = LocalColors.current.muted,
      fontSize = 13.sp,
    )
  }

  internal val chatPlaceholder: @Composable() (LazyItemScope.() -> Unit) = { Placeholder("chat", 5) }

  internal val meHeading: @Composable() (LazyItemScope.() -> Unit) = { Heading(copy("我的", "Me")) }

  internal val errorTitleText: @Composable() () -> Unit = { 
    Text(text = copy("无法完成操作"))
  }

  internal val closeIcon: @Composable() () -> Unit = { 
    LIcon(name = "xmark", size = 16.dp)
  }
}
