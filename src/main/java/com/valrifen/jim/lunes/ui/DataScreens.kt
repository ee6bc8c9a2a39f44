/*
 * Fixed composable lambdas that screens reuse as list and grid items, row and column content, and
 * dialog text: headings, placeholders with set row counts, empty states, button labels and an
 * icon. Each is a top-level value built once and holds no state, so callers can pass the same
 * instance to any matching slot. The receiver type decides where each fits: LazyItemScope in lazy
 * list items, LazyGridItemScope in grid items, RowScope in row slots such as button content, and
 * ColumnScope in column slots. Every label given to Text, Heading or EmptyState goes through copy
 * first.
 */
package com.valrifen.jim.lunes.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Heading gets both a title and a subtitle here, while the other headings get a title only.
 */
internal val taskHeadingItem: @Composable LazyItemScope.() -> Unit = {
    Heading(copy("任务"), copy("让重要的事，继续向前。"))
}

internal val taskPlaceholderItem: @Composable LazyItemScope.() -> Unit = {
    Placeholder("task", rows = 4)
}

/**
 * Only this call gives copy a second argument, and EmptyState receives the icon name as a plain
 * string.
 */
internal val noScheduledItem: @Composable LazyItemScope.() -> Unit = {
    EmptyState(
        copy("现在没有事项", "Nothing scheduled"),
        copy("在对话中指定时间创建定时计划，或添加待办。"),
        icon = "checkmark.circle"
    )
}

internal val taskPlaceholderItem2: @Composable LazyItemScope.() -> Unit = {
    Placeholder("task", rows = 4)
}

internal val executionRecordItem: @Composable LazyItemScope.() -> Unit = {
    Text(
        copy("执行记录"),
        fontSize = 20.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

internal val articlePlaceholderItem: @Composable LazyItemScope.() -> Unit = {
    Placeholder("article", rows = 3)
}

/**
 * The RowScope receiver lets this fill a Row-based content slot, such as a button's label.
 */
internal val cancelButton: @Composable RowScope.() -> Unit = {
    Text(copy("取消"))
}

/**
 * Having no receiver lets this fill any plain composable slot, such as a dialog's title or body.
 */
internal val deleteConfirmText: @Composable () -> Unit = {
    Text(copy("删除这个事项？"))
}

internal val stopExecutionText: @Composable () -> Unit = {
    Text(copy("停止后续执行并从列表移除。已有执行记录和文件会保留。"))
}

internal val resourcesHeadingItem: @Composable LazyItemScope.() -> Unit = {
    Heading(copy("资料"))
}

internal val settingsPlaceholderItem: @Composable LazyItemScope.() -> Unit = {
    Placeholder("settings", rows = 6)
}

internal val noContentItem: @Composable LazyItemScope.() -> Unit = {
    EmptyState(copy("没有找到内容"), icon = "books.vertical")
}

/**
 * The empty body draws nothing wherever it is passed as column content.
 */
internal val emptyCardColumn: @Composable ColumnScope.() -> Unit = {}

internal val emptyCardColumn2: @Composable ColumnScope.() -> Unit = {}

internal val resourcesHeadingItem2: @Composable LazyItemScope.() -> Unit = {
    Heading(copy("资料"))
}

internal val articlePlaceholderItem2: @Composable LazyItemScope.() -> Unit = {
    Placeholder("article", rows = 8)
}

/**
 * The icon has a fixed size of 16.dp.
 */
internal val pencilIcon: @Composable () -> Unit = {
    LIcon(
        name = "pencil",
        size = 16.dp
    )
}

internal val saveButton: @Composable RowScope.() -> Unit = {
    Text(
        copy("保存")
    )
}

internal val cancelButton2: @Composable RowScope.() -> Unit = {
    Text(copy("取消"))
}

internal val editMemoryText: @Composable () -> Unit = {
    Text(copy("编辑记忆"))
}

internal val searchHeadingItem: @Composable LazyItemScope.() -> Unit = {
    Heading(copy("搜索"))
}

/**
 * The search screen uses the "settings" placeholder kind, with five rows.
 */
internal val searchPlaceholderItem: @Composable LazyItemScope.() -> Unit = {
    Placeholder("settings", rows = 5)
}

/**
 * The grid item scope limits this heading to lazy grid items.
 */
internal val pluginHeadingItem: @Composable LazyGridItemScope.() -> Unit = {
    Heading(copy("插件"))
}

internal val settingsPlaceholderItem3: @Composable LazyGridItemScope.() -> Unit = {
    Placeholder("settings", rows = 4)
}
