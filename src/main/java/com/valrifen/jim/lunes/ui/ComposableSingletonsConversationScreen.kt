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

/**
 * Each member is a stateless composable with no parameters, held once in this object so call sites
 * reuse the same instance.
 */
@Suppress("FunctionName")
internal object ComposableSingletonsConversationScreen {
    /**
     * Blank 134dp item whose height is a fixed constant, not measured from any content.
     */
    internal val `lambda$1359316777`: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.fillMaxWidth().height(134.dp)) }

    internal val `lambda$-2144132329`: @Composable LazyItemScope.() -> Unit = { Placeholder("article", 4) }

    internal val `lambda$1127219560`: @Composable () -> Unit = { Text(copy("模型")) }

    internal val `lambda$-313150305`: @Composable () -> Unit = { Text(copy("复制全部")) }

    internal val `lambda$-637158688`: @Composable () -> Unit = { Text(copy("重命名")) }

    internal val `lambda$-961167071`: @Composable () -> Unit = { Text(copy("清空聊天记录")) }

    internal val `lambda$-1795972925`: @Composable () -> Unit = { Text(copy("归档")) }

    internal val `lambda$1152063389`: @Composable () -> Unit = { LIcon(name = "xmark", size = 14.dp) }

    internal val `lambda$315334778`: @Composable () -> Unit = { LIcon(name = "plus", contentDescription = copy("上传文件"), size = 22.dp) }

    internal val `lambda$1030265966`: @Composable RowScope.() -> Unit = { Text(copy("确认")) }

    internal val `lambda$485393392`: @Composable RowScope.() -> Unit = { Text(copy("取消")) }

    /**
     * The 16dp size and 2dp stroke are fixed values, so the spinner stays small whatever its
     * container.
     */
    internal val `lambda$820702544`: @Composable () -> Unit = { CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp) }
}
