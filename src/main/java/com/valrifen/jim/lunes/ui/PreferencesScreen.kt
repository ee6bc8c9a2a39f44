/*
 * Renders one of four preference pages in a single list, chosen by the page string. Initial values
 * come from model.prefs, and each change is written straight back with edit().apply(). Any page
 * value other than "appearance", "timezone" or "feedback" falls to the else branch, the
 * notification page. Language and appearance are not edited inline: tapping their rows sets
 * choice, which opens one shared AlertDialog whose options and update call depend on that value.
 */
package com.valrifen.jim.lunes.ui

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valrifen.jim.lunes.data.LunesViewModel
import java.util.TimeZone

// Preference page selected by [page], plus the picker dialog for interface language and appearance.
@Composable
internal fun PreferencesScreen(
    model: LunesViewModel,
    page: String,
) {
    val colors = LocalColors.current
    // The result callback is empty, so a grant or denial is not stored here; the launcher only
    // shows the system permission prompt.
    val requestNotifications = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    var choice by remember { mutableStateOf<String?>(null) }
    // This starts from the device's default zone rather than a stored preference, and zoneField
    // writes changes back into it.
    val timezone = remember { mutableStateOf(TimeZone.getDefault().id) }
    // Prefs are read once, when this state is first remembered, with defaults of true and 0.25f
    // when the keys are missing.
    var haptics by remember { mutableStateOf(model.prefs.getBoolean("haptics", true)) }
    var strength by remember { mutableFloatStateOf(model.prefs.getFloat("haptic_strength", 0.25f)) }

    PageList {
        // The heading switches on page the same way as the body, so an unknown page gets the
        // notification title and the notification rows.
        item { Heading(copy(when (page) { "appearance" -> "外观与语言"; "timezone" -> "时区"; "feedback" -> "声音与触感"; else -> "通知与后台" })) }
        when (page) {
            "appearance" -> item {
                Card {
                    // Only "system" and "en" are matched, so any other language value, "zh"
                    // included, shows the Simplified Chinese label; appearance likewise shows
                    // light for anything but "system" or "dark".
                    SettingsRow(copy("界面语言"), "globe", copy(if (model.language == "system") "跟随系统" else if (model.language == "en") "英文" else "简体中文"), onClick = { choice = "language" })
                    Separator()
                    SettingsRow(copy("界面外观"), "paintpalette", copy(if (model.appearance == "system") "跟随系统" else if (model.appearance == "dark") "深色" else "浅色"), onClick = { choice = "appearance" })
                }
            }
            "timezone" -> {
                item { Card { zoneField(model, timezone, this) } }
                item { Text(copy("对话中的相对日期、主动关心和新建计划使用此时区。已有计划保留创建时的时区。"), color = colors.muted, fontSize = 13.sp) }
            }
            "feedback" -> item {
                Card {
                    SettingsRow(copy("触感反馈"), "waveform", trailing = { Switch(checked = haptics, onCheckedChange = { haptics = it; model.prefs.edit().putBoolean("haptics", it).apply() }) })
                    Separator()
                    Column(modifier = Modifier.padding(16.dp)) {
                        Text(copy("震动强度"), fontSize = 17.sp)
                        // Dragging updates only local state, and the value is saved once on
                        // onValueChangeFinished, so a drag does not write prefs on every step; the
                        // default Material3 range is 0 to 1.
                        Slider(value = strength, onValueChange = { strength = it }, onValueChangeFinished = { model.prefs.edit().putFloat("haptic_strength", strength).apply() })
                    }
                    Separator()
                    // This switch keeps its own remembered state in the row's trailing slot, read
                    // from "stream_haptics" with a default of true.
                    SettingsRow(copy("流式正文震动"), "bubble.left") { var enabled by remember { mutableStateOf(model.prefs.getBoolean("stream_haptics", true)) }; Switch(checked = enabled, onCheckedChange = { enabled = it; model.prefs.edit().putBoolean("stream_haptics", it).apply() }) }
                }
            }
            else -> {
                item {
                    Card {
                        // POST_NOTIFICATIONS is a runtime permission only from API 33, so on older
                        // devices tapping this row does nothing.
                        SettingsRow(copy("允许系统通知"), "bell", onClick = { if (Build.VERSION.SDK_INT >= 33) requestNotifications.launch(Manifest.permission.POST_NOTIFICATIONS) })
                        Separator()
                        // The switch state lives only inside this trailing slot and is read from
                        // "completion_notifications", defaulting to true.
                        SettingsRow(copy("对话完成"), "bubble.left", trailing = {
                            var enabled by remember { mutableStateOf(model.prefs.getBoolean("completion_notifications", true)) }
                            Switch(checked = enabled, onCheckedChange = { enabled = it; model.prefs.edit().putBoolean("completion_notifications", it).apply() })
                        })
                    }
                }
                item { Text(copy("Android 系统推送尚未配置，后台远程任务的通知会继续通过已绑定的微信或 Telegram 送达。", "Android remote push is not configured yet. Linked WeChat and Telegram channels continue to deliver remote notifications."), color = colors.muted, fontSize = 13.sp) }
            }
        }
    }
    // No confirm button: tapping an option calls the matching update with its key and clears
    // choice; dismissing clears choice with no change. For example, with choice "appearance",
    // tapping "dark" calls model.updateAppearance("dark").
    if (choice != null) AlertDialog(
        onDismissRequest = { choice = null }, confirmButton = {},
        title = { Text(copy(if (choice == "language") "界面语言" else "界面外观")) },
        text = { Column { (if (choice == "language") listOf("system" to copy("跟随系统"), "zh" to "简体中文", "en" to "English") else listOf("system" to copy("跟随系统"), "light" to copy("浅色"), "dark" to copy("深色"))).forEach { (key, label) -> SettingsRow(label, if (choice == "language") "globe" else "paintpalette", onClick = { if (choice == "language") model.updateLanguage(key) else model.updateAppearance(key); choice = null }) } } },
    )
}
