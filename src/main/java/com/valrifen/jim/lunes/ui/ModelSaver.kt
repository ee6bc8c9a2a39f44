/*
 * Saves the edited model settings from the form state to the server, always sending a request
 * timeout of 600 seconds as text.
 */
package com.valrifen.jim.lunes.ui

import androidx.compose.runtime.MutableState
import com.valrifen.jim.lunes.data.LunesViewModel
import com.valrifen.jim.lunes.data.json

private class ModelSaver(
    private val model: LunesViewModel,
    private val saved: () -> Unit,
    private val dismiss: () -> Unit,
    private val name: MutableState<String>,
    private val modelId: MutableState<String>,
    private val base: MutableState<String>,
    private val key: MutableState<String>,
    private val format: MutableState<String>,
    private val context: MutableState<String>
) : suspend () -> Unit {
    override suspend fun invoke() {
        val result = model.operation("console/api/save_model", json(
            "name" to name.value,
            "model" to modelId.value,
            "base_url" to base.value,
            "api_key" to key.value,
            "api_format" to format.value,
            "context_window" to context.value,
            "request_timeout_seconds" to "600"
        ))
        // A reply without a true ok stops the save with the server's error, or with a built-in
        // message, before the lines below run.
        if (!result.optBoolean("ok")) throw IllegalArgumentException(result.optString("error", "模型配置失败"))
        // The key field is cleared only after a successful save. After that, saved runs first and
        // dismiss second.
        key.value = ""
        saved()
        dismiss()
    }
}
