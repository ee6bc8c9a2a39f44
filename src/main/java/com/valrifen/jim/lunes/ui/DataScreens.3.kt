package com.valrifen.jim.lunes.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valrifen.jim.lunes.data.LunesViewModel
import com.valrifen.jim.lunes.data.WorkState

// Task directory page: the category strip, a card with the count and icon
// of the selected category, and the task list.
@Composable
fun TaskDirectory(model: LunesViewModel, colors: LunesColors) {
    var category by remember { mutableStateOf("scheduled") }
    // Refiltered when the records or presentationVersion change, not on every recomposition.
    val scheduled = remember(model.taskRecords, model.presentationVersion) { model.taskRecords.filterSafe(::taskRowIsScheduled) }
    val watched = remember(model.taskRecords, model.presentationVersion) { model.taskRecords.filterSafe(::taskRowIsWatch) }
    val subagents = remember(model.taskSubagents, model.presentationVersion) { model.taskSubagents }
    // Keyed on the three lists too, so new data refreshes the open category without switching it.
    val activeTasks = remember(category, scheduled, watched, subagents) {
        when (category) {
            "watch" -> watched
            "subagents" -> subagents
            else -> scheduled
        }
    }
    val options = listOf("scheduled" to "Scheduled", "watch" to "Watch tasks", "subagents" to "Subagents")
    PageList {
        item { SectionHeader("Tasks", "Scheduled work, watch tasks, and active subagents") }
        item {
            SegmentStrip(options, category, { category = it })
        }
        item {
            Card(Modifier.fillMaxWidth()) {
                Row(Modifier.padding(24.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(activeTasks.size.toString(), fontSize = 28.sp, fontWeight = FontWeight.SemiBold)
                        // first throws if no option matches, so category must stay one of the
                        // three keys in options, even though the when branches fall back to
                        // scheduled.
                        Text(options.first { it.first == category }.second, color = colors.muted, fontSize = 12.sp)
                    }
                    LIcon(
                        when (category) {
                            "watch" -> "eye"
                            "subagents" -> "person.2"
                            else -> "calendar"
                        },
                        null,
                        36.dp,
                        colors.accent,
                    )
                }
            }
        }
        // The loading card shows only while connecting with nothing to list. Once tasks arrive,
        // neither placeholder shows, even mid-connect.
        if (model.connection == WorkState.Connecting && activeTasks.isEmpty()) {
            item { LoadingState("Loading dashboard", "Lunes is reading live status, tasks, and profile data.") }
        } else if (activeTasks.isEmpty()) {
            item {
                EmptyState("No tasks", "Pull to refresh or try another slice.")
            }
        }
        // Lazy list keys must be unique, so two tasks with the same id would throw here.
        items(activeTasks, key = { it.optString("id") }) { task ->
            TaskRow(task, model, colors)
        }
    }
}
