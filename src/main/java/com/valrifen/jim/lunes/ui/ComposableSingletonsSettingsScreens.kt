/*
 * Holds ready-made composable lambdas for the settings screens. Each is built once, when the
 * object is first accessed, so every caller gets the same lambda instance. The receiver type
 * decides where a value fits: LazyItemScope lambdas serve as lazy-list item content, RowScope
 * lambdas match Material3 button content, and plain lambdas fit slots without a receiver. Most
 * labels go through copy, while Heading, Placeholder, EmptyState and LIcon do the rest of the
 * rendering.
 */
package com.valrifen.jim.lunes.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared composable lambdas used by the settings screens.
internal object ComposableSingletonsSettingsScreens {
    /**
     * Headings pass one Chinese string to copy; a few values further down also pass an English
     * string as a second argument.
     */
    val settingsHeading: @Composable LazyItemScope.() -> Unit = { Heading(copy("设置")) }
    val wechatHeading: @Composable LazyItemScope.() -> Unit = { Heading(copy("微信")) }
    val privacyHeading: @Composable LazyItemScope.() -> Unit = { Heading(copy("隐私政策")) }
    val archivedHeading: @Composable LazyItemScope.() -> Unit = { Heading(copy("已归档对话")) }
    /**
     * Placeholder takes a kind string and a count, and these pairs vary from screen to screen.
     */
    val chatPlaceholder: @Composable LazyItemScope.() -> Unit = { Placeholder("chat", 4) }
    val serviceHeading: @Composable LazyItemScope.() -> Unit = { Heading(copy("服务与连接")) }
    val updateHeading: @Composable LazyItemScope.() -> Unit = { Heading(copy("更新")) }
    /**
     * EmptyState receives a message, null as its second argument and the icon name
     * "exclamationmark.circle".
     */
    val emptyContent: @Composable LazyItemScope.() -> Unit = { EmptyState(copy("无法打开此页面","Unable to open this page"), null, "exclamationmark.circle") }
    val profileHeading: @Composable LazyItemScope.() -> Unit = { Heading(copy("个人资料")) }
    val accountHeading: @Composable LazyItemScope.() -> Unit = { Heading(copy("账号与安全")) }
    /**
     * LocalColors.current is read when the lambda runs during composition, not when the object is
     * created, so the muted colour comes from the provider around the call site.
     */
    val changePasswordText: @Composable LazyItemScope.() -> Unit = { Text(copy("修改密码"), color = LocalColors.current.muted, fontSize = 13.sp) }
    val loginDevicesText: @Composable LazyItemScope.() -> Unit = { Text(copy("登录设备"), color = LocalColors.current.muted, fontSize = 13.sp) }
    val logoutButtonText: @Composable RowScope.() -> Unit = { Text(copy("退出登录")) }
    /**
     * The cancel lambdas all render the same text but are separate instances.
     */
    val cancelButtonText: @Composable RowScope.() -> Unit = { Text(copy("取消")) }
    val logoutConfirmText: @Composable () -> Unit = { Text(copy("退出登录？")) }
    val myInstancesHeading: @Composable LazyItemScope.() -> Unit = { Heading(copy("我的实例")) }
    val saveButtonText: @Composable RowScope.() -> Unit = { Text(copy("保存")) }
    val cancelSaveButtonText: @Composable RowScope.() -> Unit = { Text(copy("取消")) }
    val renameText: @Composable () -> Unit = { Text(copy("重命名")) }
    /**
     * Emits nothing, for a composable slot that must be filled but should show no content.
     */
    val spacerContent: @Composable () -> Unit = { }
    val modelsHeading: @Composable LazyItemScope.() -> Unit = { Heading(copy("模型与接口")) }
    val modelsPlaceholder: @Composable LazyItemScope.() -> Unit = { Placeholder("settings", 5) }
    /**
     * The icon size is fixed at 18.dp, and its content description passes both language strings to
     * copy.
     */
    val manageModelIcon: @Composable () -> Unit = { LIcon("ellipsis", size = 18.dp, contentDescription = copy("管理模型", "Manage model")) }
    val editText: @Composable () -> Unit = { Text(copy("编辑")) }
    /**
     * Only this delete label sets the danger colour; the RowScope delete label below leaves its
     * colour to the enclosing button.
     */
    val deleteText: @Composable () -> Unit = { Text(copy("删除"), color = LocalColors.current.danger) }
    val deleteButtonText: @Composable RowScope.() -> Unit = { Text(copy("删除")) }
    val cancelDeleteButtonText: @Composable RowScope.() -> Unit = { Text(copy("取消")) }
    val deleteModelText: @Composable () -> Unit = { Text(copy("删除这个模型？","Delete this model?")) }
    val testAndSaveButtonText: @Composable RowScope.() -> Unit = { Text(copy("测试并保存")) }
    val cancelTestButtonText: @Composable RowScope.() -> Unit = { Text(copy("取消")) }
    val addModelText: @Composable () -> Unit = { Text(copy("添加模型接口")) }
    val memoryHeading: @Composable LazyItemScope.() -> Unit = { Heading(copy("记忆与主动智能")) }
    val memoryPlaceholder: @Composable LazyItemScope.() -> Unit = { Placeholder("settings", 7) }
    val memoryText: @Composable LazyItemScope.() -> Unit = { Text(copy("记忆"), color = LocalColors.current.muted, fontSize = 13.sp) }
    val dreamText: @Composable LazyItemScope.() -> Unit = { Text(copy("梦境整理"), color = LocalColors.current.muted, fontSize = 13.sp) }
    val proactiveText: @Composable LazyItemScope.() -> Unit = { Text(copy("主动智能"), color = LocalColors.current.muted, fontSize = 13.sp) }
    val proactiveQuestionText: @Composable LazyItemScope.() -> Unit = { Text(copy("主动提问"), color = LocalColors.current.muted, fontSize = 13.sp) }
    /**
     * These glyphs bypass copy and are drawn at 22.sp, larger than the 13.sp labels.
     */
    val minusText: @Composable () -> Unit = { Text("−", fontSize = 22.sp) }
    val plusText: @Composable () -> Unit = { Text("+", fontSize = 22.sp) }
    val preferenceHeading: @Composable LazyItemScope.() -> Unit = { Heading(copy("表达偏好")) }
    val preferencePlaceholder: @Composable LazyItemScope.() -> Unit = { Placeholder("settings", 6) }
    val usageHeading: @Composable LazyItemScope.() -> Unit = { Heading(copy("用量与统计")) }
    val usagePlaceholder: @Composable LazyItemScope.() -> Unit = { Placeholder("settings", 4) }
    val friendsHeading: @Composable LazyItemScope.() -> Unit = { Heading(copy("好友")) }
    val agreeButtonText: @Composable RowScope.() -> Unit = { Text(copy("同意")) }
    val rejectButtonText: @Composable RowScope.() -> Unit = { Text(copy("拒绝")) }
    val friendsPlaceholder: @Composable LazyItemScope.() -> Unit = { Placeholder("settings", 4) }
    val bulletinHeading: @Composable LazyItemScope.() -> Unit = { Heading(copy("公告板")) }
    /**
     * This placeholder alone uses the "article" kind.
     */
    val bulletinPlaceholder: @Composable LazyItemScope.() -> Unit = { Placeholder("article", 5) }
}
