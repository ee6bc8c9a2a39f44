package com.valrifen.jim.lunes.ui

import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import com.valrifen.jim.lunes.data.LunesViewModel
import com.valrifen.jim.lunes.data.objects
import org.json.JSONObject

@Composable
fun TaskScreen(model: LunesViewModel, id: String) {
    val colors = rememberLunesColors()
    // Keyed on id so another task starts again at 0. Bumping it re-keys both loaders.
    var revision by remember(id) { mutableIntStateOf(0) }
    // Restarts whenever model, id or revision changes. The result replaces the loading state, so
    // loading is only true until each run finishes.
    val state = produceState(RemoteState(loading = true), model, id, revision) {
        value = try {
            RemoteState(data = model.loadTask(id))
        } catch (exception: Exception) {
            RemoteState(error = exception.message)
        }
    }
    val current = state.value
    // An empty object lets every optString below fall back to its default while loading or after
    // an error.
    val item = current.data ?: JSONObject()
    val runs = produceState(RemoteState(loading = true), model, id, revision) {
        value = try {
            RemoteState(data = model.loadTaskRuns(id))
        } catch (exception: Exception) {
            RemoteState(error = exception.message)
        }
    }
    // Saveable so an open confirmation survives recreation. Keyed on id so it resets for another
    // task.
    var confirm by rememberSaveable(id) { mutableStateOf(false) }
    LunesScreen {
        PageList {
            item {
                Heading(item.optString("title", copy("任务")))
            }
            // The spinner shows only while nothing has loaded yet.
            if (current.loading && current.data == null) {
                item { CircularProgressIndicator() }
            } else {
                item {
                    Card {
                        SettingsRow(copy("状态"), "clock", item.optString("status"))
                        Separator()
                        SettingsRow(copy("时区"), "globe", item.optString("timezone"))
                        Separator()
                        // "next_run" is shown only when "due" is absent.
                        SettingsRow(
                            copy("下次执行"),
                            "calendar",
                            item.optString("due", item.optString("next_run"))
                        )
                    }
                }
                if (item.optString("prompt").isNotBlank()) {
                    item { MarkdownContent(item.optString("prompt")) }
                }
                if (item.optString("result").isNotBlank()) {
                    item { MarkdownContent(item.optString("result")) }
                }
                item {
                    Card {
                        // A missing "enabled" counts as enabled, so the row offers pausing and
                        // sends false. The handler is remembered per item, so it reads the flag
                        // from the latest load.
                        SettingsRow(
                            copy(if (item.optBoolean("enabled", true)) "暂停" else "继续"),
                            "play.circle",
                            onClick = remember(model, id, item) {
                                {
                                    model.perform {
                                        model.updateTask(id, JSONObject().put("enabled", !item.optBoolean("enabled", true)))
                                        // Runs only after updateTask returns, so the reload sees
                                        // the new flag. If the update throws, no reload happens.
                                        revision += 1
                                    }
                                }
                            }
                        )
                        Separator()
                        SettingsRow(
                            copy("删除事项"),
                            "trash",
                            onClick = remember { { confirm = true } }
                        )
                    }
                }
                item { Heading(copy("执行记录")) }
                if (runs.value.loading && runs.value.data == null) {
                    item { CircularProgressIndicator() }
                }
                // With no runs loaded the list is empty rather than null.
                items(runs.value.data?.objects("runs") ?: emptyList()) { run ->
                    TaskRunRow(run, colors)
                }
            }
            if (current.error != null) {
                item {
                    // Retrying bumps the revision so both loaders run again.
                    ErrorCard(current.error, remember { { revision += 1 } })
                }
            }
        }
        if (confirm) {
            AlertDialog(
                onDismissRequest = { confirm = false },
                title = {
                    Text(
                        copy("删除这个事项？", null)
                    )
                },
                text = {
                    Text(
                        copy("执行记录和结果都会一并删除。", null)
                    )
                },
                confirmButton = {
                    val onClick = remember(model, id, item) {
                        {
                            // The dialog closes before the delete starts.
                            confirm = false
                            // Prefers the id from the loaded task and falls back to the id this
                            // screen was opened with.
                            model.perform { model.deleteTask(item.optString("id", id)) }
                        }
                    }
                    TextButton(onClick) {
                        Text(copy("删除"))
                    }
                },
                dismissButton = {
                    val onDismissRequest = remember {
                        { confirm = false }
                    }
                    TextButton(onDismissRequest) {
                        Text(copy("取消"))
                    }
                }
            )
        }
    }
}
