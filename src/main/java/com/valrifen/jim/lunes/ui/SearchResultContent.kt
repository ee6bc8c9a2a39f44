/*
 * Draws one search hit as a settings row whose icon follows its kind and whose tap opens the
 * matching chat, task or document, with an optional preview below.
 */
package com.valrifen.jim.lunes.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valrifen.jim.lunes.data.LunesViewModel

import org.json.JSONObject

internal class SearchResultContent(
    private val item: JSONObject,
    private val model: LunesViewModel,
) {
    @Composable
    fun ColumnScope.Content() {
        val title = item.optString("title")
        val kind = item.optString("kind")
        // Kinds other than "chat" and "task", including a missing kind, get the document icon.
        SettingsRow(
            title = title,
            icon = if (kind == "chat") "bubble.left" else if (kind == "task") "checklist" else "doc.text",
            onClick = {
                when {
                    // Checked in order, so an item with both session_id and task_id opens the
                    // chat; an item with none of the three ids does nothing on tap.
                    item.has("session_id") ->
                        model.openChat(item.getString("session_id"))
                    item.has("task_id") ->
                        model.push("task/${item.getString("task_id")}")
                    item.has("resource_id") ->
                        model.push("document/${item.getString("resource_id")}")
                }
            },
        )
        val preview = item.optString("preview")
        // A blank preview, including a missing key, shows no text.
        if (preview.isNotBlank()) {
            Text(
                preview,
                modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
                color = LocalColors.current.muted,
                fontSize = 13.sp,
                maxLines = 3,
            )
        }
    }
}
