/*
 * Renders the task directory and provides a reusable remote loader. remote keeps one RemoteState
 * per path and account, loads it through model.operation (or a fixture after a short delay), and
 * reports its progress into model.visibleLoads under a random key. That entry is removed once
 * loading succeeds or the loader leaves composition. TaskDirectory polls navigation every five
 * seconds and filters model.tasks by kind into the selected segment. It then shows a count card, a
 * placeholder or empty state, and one row per task that pushes the route "task/<id>".
 */
package com.valrifen.jim.lunes.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valrifen.jim.lunes.data.LunesViewModel
import com.valrifen.jim.lunes.data.WorkState

import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay

import org.json.JSONObject

@Composable
fun remote(model: LunesViewModel, path: String, body: JSONObject? = null, central: Boolean = false, revision: Int = 0, fixture: JSONObject = JSONObject()): RemoteState {
    // Changing the path, instance or account replaces the state with a fresh RemoteState, so data
    // from another account is never shown under the new keys.
    val state = remember(path, model.instanceBase, model.account?.id) { mutableStateOf(RemoteState()) }
    // Stays the same for this loader's whole lifetime, so each loader owns exactly one entry in
    // visibleLoads.
    val source = remember { UUID.randomUUID().toString() }
    // Publish this loader's progress so the shell can show a shared loading indicator.
    SideEffect {
        // Runs after every committed composition, so the shared map always reflects the latest
        // state: loading maps to Connecting, an error to Failed, and a finished load removes the
        // entry.
        if (state.value.loading) {
            model.visibleLoads[source] = WorkState.Connecting
        } else if (state.value.error == null) {
            model.visibleLoads.remove(source)
        } else {
            model.visibleLoads[source] = WorkState.Failed
        }
    }
    // Without this cleanup, a loader removed while loading or failed would leave its Connecting or
    // Failed entry behind.
    DisposableEffect(source) {
        onDispose { model.visibleLoads.remove(source) }
    }
    // The body is keyed by its serialized text, so a new object with the same content does not
    // reload. Bumping revision or model.detailRevision forces a reload.
    LaunchedEffect(path, body?.toString(), revision, model.detailRevision, model.instanceBase, model.account?.id) {
        if (model.fixture) {
            // Fixture mode never sets loading, so the shared indicator stays clear here.
            delay(160)
            state.value = RemoteState(fixture, false)
        } else {
            // Copying keeps the previous data visible during a reload while clearing any old
            // error.
            state.value = state.value.copy(loading = true, error = null)
            try {
                state.value = RemoteState(model.operation(path, body, central), false)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // If the exception has no message, error stays null and the SideEffect treats the
                // load as finished.
                state.value = state.value.copy(loading = false, error = error.message)
            }
        }
    }
    return state.value
}

@Composable
fun TaskDirectory(model: LunesViewModel) {
    val category = remember { mutableStateOf("scheduled") }
    val colors = LocalColors.current
    val options = listOf("watch" to copy("关注"), "scheduled" to copy("计划"), "subagents" to copy("子任务"), "reminders" to copy("提醒"), "todos" to copy("待办"))
    // Poll the navigation data every five seconds unless running on fixtures.
    LaunchedEffect(model.instanceBase) {
        // The fixture flag is checked before each round, and the loop restarts whenever
        // instanceBase changes.
        while (!model.fixture) {
            // Failures are swallowed so a single failed refresh does not end the polling.
            runCatching { model.refreshNavigation() }
            delay(5000)
        }
    }
    // Any other kind, including a missing one (optString gives ""), lands in the reminders
    // segment.
    val tasks = model.tasks.filter {
        when (it.optString("kind")) {
            "watch" -> category.value == "watch"
            "subagent" -> category.value == "subagents"
            "todo" -> category.value == "todos"
            "ai_schedule" -> category.value == "scheduled"
            else -> category.value == "reminders"
        }
    }
    PageList {
        item { SectionHeader("Tasks", "Scheduled work, watch tasks, and active subagents") }
        item {
            SegmentStrip(options, category.value, { category.value = it })
        }
        item {
            Card(Modifier.fillMaxWidth()) {
                Row(Modifier.padding(24.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(tasks.size.toString(), fontSize = 28.sp, fontWeight = FontWeight.SemiBold)
                        // first throws if no option matches, so category must stay one of the
                        // keys in options.
                        Text(options.first { it.first == category.value }.second, color = colors.muted, fontSize = 12.sp)
                    }
                    LIcon(
                        when (category.value) {
                            "watch" -> "eye"
                            "subagents" -> "person.2"
                            else -> "calendar"
                        },
                        Modifier,
                        36.dp,
                        colors.accent,
                    )
                }
            }
        }
        val isEmpty = tasks.isEmpty()
        // The placeholder appears only while connecting with nothing to list; otherwise an empty
        // list shows the empty state.
        if (model.connection == WorkState.Connecting && isEmpty) {
            item(content = taskPlaceholderItem)
        } else if (isEmpty) {
            item {
                EmptyState(
                    title = if (category.value == "subagents") copy("暂无子任务") else copy("暂无任务"),
                    message = if (isEmpty) copy("点击右上角按钮添加任务。") else null,
                    icon = "◌",
                    large = false,
                    modifier = if (isEmpty) Modifier.height(310.dp) else Modifier
                )
            }
        }
        // Lazy list keys must be unique, so task ids must be distinct and present; tasks without
        // an id all share the key "".
        items(tasks, { it.optString("id") }) { task -> TaskRow(task) { model.push("task/${task.optString("id")}") } }
    }
}

// One task of the directory: its title, and when it runs next or else its status.
@Composable
private fun TaskRow(task: JSONObject, onClick: () -> Unit) {
    Card {
        SettingsRow(
            task.optString("title").ifBlank { copy("未命名事项", "Untitled") },
            when (task.optString("kind")) {
                "watch" -> "eye"
                "subagent" -> "person.2"
                "todo" -> "checklist"
                "ai_schedule" -> "calendar"
                else -> "bell"
            },
            task.optString("next_run").ifBlank { task.optString("status") },
            onClick = onClick,
        )
    }
}
