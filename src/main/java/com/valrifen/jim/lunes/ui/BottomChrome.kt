/*
 * Reads the view model's current route to pick the highlighted segment, and sends every tap,
 * segment or search, back through model.navigate with a route string.
 */
package com.valrifen.jim.lunes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valrifen.jim.lunes.data.LunesViewModel

// Bottom navigation bar: segment switcher for the main routes plus a search button.
@Composable
internal fun BottomChrome(model: LunesViewModel, modifier: Modifier) {
    // Order matters: these labels are indexed 0 to 2 to pair with the chat, tasks and me keys
    // below.
    val labels = listOf(copy("对话", "Chat"), copy("任务", "Tasks"), copy("我的", "Me"))
    // Weight 1f lets the segments fill whatever width the fixed 56 dp search icon leaves.
    Row(modifier.navigationBarsPadding().padding(horizontal = 16.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        // Segment keys, labels and icons are parallel lists matched by position, so reordering one
        // list without the others mismatches them.
        LiquidSegments(
            segments = listOf("chat" to labels[0], "tasks" to labels[1], "me" to labels[2]),
            // Any route other than chat or tasks highlights the "me" segment
            selected = if (model.route in listOf("chat", "tasks")) model.route else "me",
            onSelect = model::navigate,
            modifier = Modifier.weight(1f),
            icons = listOf("bubble.left.and.bubble.right", "checklist", "person.crop.circle")
        )
        // Search has no segment of its own, so after navigating to "search" the segment control
        // highlights "me".
        GlassIcon("magnifyingglass", copy("搜索"), { model.navigate("search") }, modifier = Modifier.size(56.dp))
    }
}
