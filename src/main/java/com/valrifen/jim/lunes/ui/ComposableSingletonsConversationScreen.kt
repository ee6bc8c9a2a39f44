/*
 * Keeps fixed composable lambdas for the conversation screen as object fields. Each is built once,
 * so every caller gets the same instance instead of a new lambda each time. Lazy-item-scoped ones
 * fill list items, row-scoped ones fill button content, and the plain ones fill other slots with
 * text, icons or a spinner.
 */
package com.valrifen.jim.lunes.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsConversationScreen {
    /**
     * A full-width spacer with a fixed height of 134 dp, added as a lazy list item.
     */
    internal val topSpacerItem: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.fillMaxWidth().height(134.dp)) }

    internal val articlePlaceholderItem: @Composable LazyItemScope.() -> Unit = { Placeholder("article", 4) }

    internal val modelText: @Composable () -> Unit = { Text(copy("模型")) }

    internal val copyAllText: @Composable () -> Unit = { Text(copy("复制全部")) }

    internal val renameText: @Composable () -> Unit = { Text(copy("重命名")) }

    internal val clearHistoryText: @Composable () -> Unit = { Text(copy("清空聊天记录")) }

    internal val archiveText: @Composable () -> Unit = { Text(copy("归档")) }

    internal val closeIcon: @Composable () -> Unit = { LIcon(name = "xmark", size = 14.dp) }

    /**
     * Only this icon passes a content description; the close icon above passes none.
     */
    internal val uploadIcon: @Composable () -> Unit = { LIcon(name = "plus", contentDescription = copy("上传文件"), size = 22.dp) }

    internal val confirmButtonText: @Composable RowScope.() -> Unit = { Text(copy("确认")) }

    internal val cancelButtonText: @Composable RowScope.() -> Unit = { Text(copy("取消")) }

    /**
     * The spinner is indeterminate because no progress value is given, and it is 16 dp wide with a
     * 2 dp stroke.
     */
    internal val progressIndicator: @Composable () -> Unit = { CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp) }
}
