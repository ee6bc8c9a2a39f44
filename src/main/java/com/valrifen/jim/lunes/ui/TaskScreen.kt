/*
 * Shows one task's detail page. Two produceState loaders fetch the task object and its run list
 * from LunesViewModel, keyed on model, id and a revision counter; the lazy list then renders
 * whichever JSON fields are present. Pause/resume and the error retry increment revision, which
 * relaunches both loaders, while deletion waits behind a confirmation flag kept in saveable state.
 * The private helpers below wrap rows in titled cards, adapt string or composable supporting
 * content to Material3 ListItem, and read JSON fields with fallbacks.
 */
package com.valrifen.jim.lunes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valrifen.jim.lunes.data.LunesViewModel
import com.valrifen.jim.lunes.data.objects
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

/**
 * Talks to the model only through loadTask, loadTaskRuns, updateTask and deleteTask inside
 * model.perform; every field is read with opt calls, so missing keys fall back to defaults rather
 * than throwing.
 */
@Composable
fun TaskScreen(model: LunesViewModel, id: String) {
    val colors = LocalColors.current
    // Keyed on id, so opening another task restarts the counter at 0; each increment changes a
    // produceState key, cancelling the running load and starting a new one.
    var revision by remember(id) { mutableIntStateOf(0) }
    // produceState remembers its value without keys, so after a revision bump the previous data or
    // error stays visible until the new load finishes.
    val state = produceState(RemoteState(loading = true), model, id, revision) {
        value = try {
            RemoteState(data = model.loadTask(id))
        } catch (exception: Exception) {
            // An exception without a message leaves error null, so the error card below is not
            // shown for it.
            RemoteState(error = exception.message)
        }
    }
    val current = state.value
    // While loading, or after a failure, an empty object stands in, and every read below returns
    // its default.
    val item = current.data ?: JSONObject()
    // Its error is stored but never displayed; the page reacts only to this loader's loading flag
    // and data.
    val runs = produceState(RemoteState(loading = true), model, id, revision) {
        value = try {
            RemoteState(data = model.loadTaskRuns(id))
        } catch (exception: Exception) {
            RemoteState(error = exception.message)
        }
    }
    // Saveable, so an open delete dialog survives configuration changes; keyed on id so it resets
    // per task.
    var confirm by rememberSaveable(id) { mutableStateOf(false) }
    Box(Modifier.fillMaxSize()) {
        PageList {
            item {
                Heading(item.optString("title", copy("任务")))
            }
            // The spinner appears only on the first load; on reloads the old content stays because
            // data is still set.
            if (current.loading && current.data == null) {
                item { CircularProgressIndicator() }
            } else {
                item {
                    Card {
                        SettingsRow(copy("状态"), "clock", item.optString("status"))
                        Separator()
                        SettingsRow(copy("时区"), "globe", item.optString("timezone"))
                        Separator()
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
                        SettingsRow(
                            copy(if (item.optBoolean("enabled", true)) "暂停" else "继续"),
                            "play.circle",
                            onClick = remember(model, id, item) {
                                {
                                    model.perform {
                                        model.updateTask(id, JSONObject().put("enabled", !item.optBoolean("enabled", true)))
                                        // It runs after updateTask in the same block, so the
                                        // reload starts only once the update returns, and not at
                                        // all if updateTask throws.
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
                // With no run data yet, or after a failed load, the list is empty and no rows are
                // emitted.
                items(runs.value.data?.objects("runs") ?: emptyList()) { run ->
                    TaskRunRow(run, colors)
                }
                section("任务") {
                // lastStatus defaults to "active"; a missing nextRunAt passes an empty string to
                // formatTime, which returns it unchanged.
                listItem("当前状态", headline = stateLabel(item.optString("lastStatus", "active")), beforeContent = { }, trailing = {
                    Text("下次 ${formatTime(item.optString("nextRunAt"))}", color = colors.muted, style = MaterialTheme.typography.labelSmall)
                })
                // A missing nextAction, or no run data, gives "done:done", shown as "done";
                // supporting is null unless actionability has a non-blank description.
                listItem(stateLabel(runs.value.data?.optString("nextAction", "done:done") ?: "done:done"), headline = "待办状态", beforeContent = { }, supporting = item.optJSONObject("actionability").description())
                }
                section("个性化") {
                // readBoolean returns false for a missing key, so the row is then omitted.
                if (readBoolean(item, "approvalRequired")) listItem("Requires your approval", headline = "Approval gate", beforeContent = { }, supporting = "Agent can only execute after you approve. This cannot be changed from the app.")
                // Shows 2 when maxAutonomousSteps is missing or not numeric.
                listItem("${readInt(item, "maxAutonomousSteps", 2)} pre-consented step(s)", headline = "Effort tier", beforeContent = { }, supporting = "Do it for me may run up to this many low-risk steps; effort above the tier asks first. This is your consent configuration — set it locally in config / scheduler_db.")
                }
                section("运行") {
                // No steps key means no row; an empty array shows the empty state; each step's
                // name falls back to skill then "step", and status to decision then "done".
                item.optJSONArray("steps")?.let { steps ->
                    if (steps.length() > 0) {
                        listItem("", headline = "步骤", beforeContent = { }, supporting = {
                            Text(steps.asMaps().joinToString("\n") { stepLabel(it.optString("name", it.optString("skill", "step"))) + " · " + it.optString("status", it.optString("decision", "done")) })
                        })
                    } else {
                        listItem("当前或最近一次运行", headline = "没有步骤", beforeContent = { }, supporting = { EmptyState("none", "这一次没有可见的计划步骤。", null) })
                    }
                }
                // Same three cases as steps: absent, empty, or one line per object entry.
                item.optJSONArray("artifacts")?.let { artifacts ->
                    if (artifacts.length() > 0) {
                        listItem("可查看的最终结果", headline = "产物", beforeContent = { }, supporting = {
                            Text(artifacts.asMaps().joinToString("\n") { artifactName(it) + " · " + artifactDesc(it) })
                        })
                    } else {
                        listItem("完成时自动生成", headline = "没有产物", beforeContent = { }, supporting = { EmptyState("none", "这次没有留下可保存产物。", null) })
                    }
                }
                }
                section("状态") {
                    Text(
                        "该任务由后台直接执行；应用只读取共享数据库中的当前状态和可见结果。",
                        color = colors.muted,
                        style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
                    )
                }
            }
            // Placed outside the loading branch, so the card shows alongside stale content as
            // well.
            if (current.error != null) {
                item {
                    // Retrying bumps the revision so both loaders run again.
                    ErrorCard(current.error, remember(id) { { revision += 1 } })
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
                            // Cleared before the delete is started, so the dialog closes at once.
                            confirm = false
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

// One past run of a task: its state, when it finished (or started) and its kind, then its result.
@Composable
private fun TaskRunRow(run: JSONObject, colors: LunesColors) {
    Card {
        // A present finishedAt is shown raw; only when it is missing is startedAt passed through
        // formatTime.
        SettingsRow(
            stateLabel(run.optString("status")),
            "clock",
            run.optString("finishedAt", formatTime(run.optString("startedAt"))) + " · " + run.optString("kind", "执行"),
        )
        if (run.optString("result").isNotBlank()) {
            // Long results are cut at three lines.
            Text(run.optString("result"), Modifier.padding(start = 16.dp, end = 16.dp, bottom = 12.dp), color = colors.muted, fontSize = 13.sp, maxLines = 3)
        }
    }
}

// A titled group of the task page's rows, in one card.
private fun LazyListScope.section(title: String, content: @Composable ColumnScope.() -> Unit) {
    item {
        // Spaces the header and its card 8dp apart.
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            SectionHeader(title)
            Card(content = content)
        }
    }
}

// One row of a task page section: a small line over the headline, then the supporting text.
@Composable
private fun listItem(overline: String, headline: String, beforeContent: @Composable () -> Unit, supporting: String? = null, trailing: (@Composable () -> Unit)? = null) {
    // A null or blank string still passes a non-null slot, which simply draws nothing.
    listItem(overline, headline, beforeContent, { if (!supporting.isNullOrBlank()) Text(supporting) }, trailing)
}

@Composable
private fun listItem(overline: String, headline: String, beforeContent: @Composable () -> Unit, supporting: @Composable () -> Unit, trailing: (@Composable () -> Unit)? = null) {
    // A blank overline passes null so no empty line is reserved; the transparent container lets
    // the surrounding Card show through.
    ListItem(
        headlineContent = { Text(headline) },
        overlineContent = if (overline.isNotBlank()) ({ Text(overline) }) else null,
        supportingContent = supporting,
        leadingContent = beforeContent,
        trailingContent = trailing,
        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
    )
}

// A state key as shown: "done:done" shows as "done".
private fun stateLabel(value: String): String = value.substringBefore(':')

// An ISO-8601 time as local "yyyy-MM-dd HH:mm"; any other text is shown as it is.
private fun formatTime(value: String): String = runCatching {
    // runCatching swallows the parse exception, so text without an offset, or an empty string,
    // comes back unchanged.
    OffsetDateTime.parse(value).atZoneSameInstant(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
}.getOrDefault(value)

/**
 * Null for a missing object or a blank description, which hides the supporting text.
 */
private fun JSONObject?.description(): String? = this?.optString("description")?.takeIf(String::isNotBlank)

private fun readBoolean(value: JSONObject, key: String): Boolean = value.optBoolean(key)

private fun readInt(value: JSONObject, key: String, fallback: Int): Int = value.optInt(key, fallback)

/**
 * Entries that are not objects are dropped, so the list can be shorter than length().
 */
private fun JSONArray.asMaps(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }

/**
 * Returns the name unchanged.
 */
private fun stepLabel(name: String): String = name

/**
 * Falls back from name to path, then to an empty string.
 */
private fun artifactName(artifact: JSONObject): String = artifact.optString("name", artifact.optString("path"))

/**
 * Falls back from description to kind, then to an empty string.
 */
private fun artifactDesc(artifact: JSONObject): String = artifact.optString("description", artifact.optString("kind"))
