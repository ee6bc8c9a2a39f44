/*
 * Holds each model setting in its own remembered Compose state, pre-filled from an optional JSON
 * object, and shows it in a dialog. On confirm, the typed values go to the view model's saveModel
 * inside perform, followed by saved and then dismiss.
 */
package com.valrifen.jim.lunes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valrifen.jim.lunes.data.LunesViewModel
import org.json.JSONObject

// Dialog that edits a model configuration: name, model ID, base URL, API key,
// API format and context size. The API key always starts empty.
@Composable
internal fun ModelEditor(
    model: LunesViewModel,
    dismiss: () -> Unit,
    saved: () -> Unit,
    existing: JSONObject? = null,
) {
    // Because remember has no keys, each field is set once when the dialog first composes, and a
    // later change to existing does not reset it. org.json's optString gives an empty string for a
    // missing key.
    val name = remember { mutableStateOf(existing?.optString("name") ?: "") }
    val modelId = remember { mutableStateOf(existing?.optString("model") ?: "") }
    val baseUrl = remember { mutableStateOf(existing?.optString("base_url") ?: "") }
    val key = remember { mutableStateOf("") }
    // When there is no existing object, the format starts as "openai". When there is one but it
    // lacks api_format, it starts as the empty string from optString.
    val format = remember { mutableStateOf(existing?.optString("api_format") ?: "openai") }
    // The size is held as text so the field can edit it. For example, a context_window of 32000
    // becomes "32000", and a missing key becomes "128000".
    val context = remember { mutableStateOf(existing?.optInt("context_window", 128_000)?.toString() ?: "128000") }
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = {
            TextButton(onClick = {
                model.perform {
                    // Context text that does not parse falls back to 128_000: "64000" gives 64000,
                    // while "" or "64k" gives 128_000. saved and dismiss run only after saveModel
                    // returns.
                    model.saveModel(
                        name = name.value,
                        model = modelId.value,
                        format = format.value,
                        baseUrl = baseUrl.value,
                        apiKey = key.value,
                        context = context.value.toIntOrNull() ?: 128_000,
                    )
                    saved()
                    dismiss()
                }
            }) { Text(copy("保存")) }
        },
        dismissButton = { TextButton(onClick = dismiss) { Text(copy("取消")) } },
        title = { Text(copy("编辑模型")) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Each pair is a stored format value and its shown label, and picking one writes
                // the value into format.
                SegmentStrip(
                    listOf("openai" to "OpenAI", "responses" to "Responses", "anthropic" to "Anthropic"),
                    format.value,
                ) { format.value = it }
                Card {
                    LTextField(name.value, { name.value = it }, copy("配置 ID"))
                    Separator()
                    LTextField(modelId.value, { modelId.value = it }, copy("模型 ID"))
                    Separator()
                    LTextField(baseUrl.value, { baseUrl.value = it }, "Base URL")
                    Separator()
                    LTextField(key.value, { key.value = it }, "API Key", true)
                    Separator()
                    LTextField(context.value, { context.value = it }, copy("上下文大小"))
                }
            }
        },
    )
}
