package com.valrifen.jim.lunes.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.valrifen.jim.lunes.data.LunesViewModel
import org.json.JSONObject

@Composable fun TaskScreen(model: LunesViewModel, id: String) {
    // Bumping revision makes both remote reads load again.
    var revision by remember { mutableIntStateOf(0) }
    var confirm by remember { mutableStateOf(false) }
    val item = model.tasks.firstOrNull { it.optString("id") == id } ?: JSONObject()
    val task = remote(model, "api/tasks/$id", revision = revision, fixture = item)
    val runs = remote(model, "api/tasks/$id/runs?limit=10", revision = revision)
    // While the remote read is loading or has failed, the screen falls back to the row cached in
    // model.tasks, or to an empty object if no row matches this id.
    val d = task.data ?: item
    val colors = LocalColors.current
    PageList {
        section("任务") {
        listItem("当前状态", headline = stateLabel(d.optString("lastStatus", "active")), beforeContent = { }, trailing = {
            Text("下次 ${formatTime(d.optString("nextRunAt"))}", color = colors.muted, style = DesignSystem.typography.caption)
        })
        // Until runs load, or when the response has no nextAction, "done:done" is shown.
        listItem(stateLabel(runs.data?.optString("nextAction", "done:done") ?: "done:done"), headline = "待办状态", beforeContent = { }, supporting = d.optJSONObject("actionability").description())
        }
        section("个性化") {
        if (readBoolean(d, "approvalRequired")) listItem("Requires your approval", headline = "Approval gate", beforeContent = { }, supporting = "Agent can only execute after you approve. This cannot be changed from the app.")
        // With no maxAutonomousSteps field, this shows 2 steps.
        listItem("${readInt(d, "maxAutonomousSteps", 2)} pre-consented step(s)", headline = "Effort tier", beforeContent = { }, supporting = "Do it for me may run up to this many low-risk steps; effort above the tier asks first. This is your consent configuration — set it locally in config / scheduler_db.")
}
        section("运行") {
        // A missing "steps" key shows nothing, while an empty array shows the empty state.
        // "artifacts" below follows the same rule.
        d.optJSONArray("steps")?.let { steps ->
            if (steps.length() > 0) {
                listItem("", headline = "步骤", beforeContent = { }, supporting = {
                    Text(steps.asMaps().joinToString("\n") { stepLabel(it.optString("name", it.optString("skill", "step"))) + " · " + it.optString("status", it.optString("decision", "done")) })
                })
            } else {
                listItem("当前或最近一次运行", headline = "没有步骤", beforeContent = { }, supporting = { EmptyState("none", "这一次没有可见的计划步骤。", null, null, null) })
            }
        }
        d.optJSONArray("artifacts")?.let { artifacts ->
            if (artifacts.length() > 0) {
                listItem("可查看的最终结果", headline = "产物", beforeContent = { }, supporting = {
                    Text(artifacts.asMaps().joinToString("\n") { artifactName(it) + " · " + artifactDesc(it) })
                })
            } else {
                listItem("完成时自动生成", headline = "没有产物", beforeContent = { }, supporting = { EmptyState("none", "这次没有留下可保存产物。", null, null, null) })
            }
        }
        // The whole run-history block stays hidden until the runs read returns data.
        runs.data?.run {
            val runsArray = optJSONArray("runs")
            if (runsArray != null && runsArray.length() > 0) {
                listItem("", headline = "最近运行", beforeContent = { }, supporting = {
                    Text(runsArray.asMaps().joinToString("\n") { it.optString("finishedAt", formatTime(it.optString("startedAt"))) + " · " + stateLabel(it.optString("status")) + " · " + it.optString("kind", "执行") })
                })
            } else {
                listItem("等待下一次运行", headline = "暂无运行历史", beforeContent = { }, supporting = { EmptyState("none", "这里只显示后台真实运行记录。", null, null, null) })
            }
        }
        }
        section("状态") {
            Text(
                "该任务由后台直接执行；应用只读取共享数据库中的当前状态和可见结果。",
                color = colors.muted,
                style = DesignSystem.typography.mono,
            )
        }
        // Both retry chips bump the same revision, so retrying either failed read reloads both.
        if (task.state == LoadState.Error || runs.state == LoadState.Error) {
            section("读取") {
                // This assumes error is set whenever state is Error; a null there would throw.
                if (task.state == LoadState.Error) { listItem(task.error!!, headline = "任务不可用", beforeContent = { }, supporting = null, trailing = { Chip("retry", "重试") { revision++ } }) }
                if (runs.state == LoadState.Error) listItem(runs.error!!, headline = "运行记录不可用", beforeContent = { }, supporting = null, trailing = { Chip("retry", "重试") { revision++ } })
            }
        }
        section("危险") {
        listItem(
            "Remove the task and its upcoming work.",
            headline = "删除任务",
            beforeContent = { },
            trailing = {
                Chip("danger", "删除", foreground = colors.danger) {
                    confirm = true
                }
            },
        )
        }
    }
    // The dialog is drawn outside PageList, so it overlays the whole screen rather than joining
    // the list.
    if (confirm) {
        AlertDialog(
            onDismissRequest = { confirm = false },
            title = { Text("删除这个任务？") },
            text = { Text("它的运行会停止；历史和来源会写进审计，不悄悄清除。") },
            confirmButton = {
                TextButton(onClick = {
                    confirm = false
                    model.deleteTask(id, d)
                }) { Text(copy("删除"), color = colors.danger) }
            },
            dismissButton = { TextButton(onClick = { confirm = false }) { Text("取消") } },
        )
    }
}
