/*
 * Shows a persona editor that loads persona JSON through remote, copies its fields into an
 * observable map, and saves the whole map back with model.operation once edits settle. Each edit
 * writes the map and bumps dirtyToken, which restarts the save effect. A failed save shows an
 * error card whose retry bumps the token again.
 */
package com.valrifen.jim.lunes.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valrifen.jim.lunes.data.LunesViewModel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import org.json.JSONObject

// The persona settings page: it loads the persona, keeps the edited values and saves them.
@Composable
internal fun PersonaScreen(model: LunesViewModel) {
    val state = remote(model, "console/api/persona")
    val persona = state.data?.optJSONObject("persona")
    // Keyed on persona, so a newly loaded persona replaces any local edits with a fresh map.
    val values = remember(persona) {
        mutableStateMapOf<String, Any>().apply {
            if (persona != null) persona.keys()?.forEach { key -> put(key, persona.opt(key)) }
        }
    }
    val revision = remember { mutableIntStateOf(0) }
    var dirtyToken by remember { mutableIntStateOf(0) }
    var error by remember { mutableStateOf<String?>(null) }
    // Each edit restarts this effect, so the values are saved 650 ms after the last change.
    LaunchedEffect(dirtyToken) {
        // Zero means nothing was edited yet, so the first composition does not send the loaded
        // values straight back.
        if (dirtyToken <= 0) return@LaunchedEffect
        delay(650)
        try {
            // Sends every field in the map, not just the one that changed.
            model.operation("console/api/persona", JSONObject(values.toMap()))
            error = null
        } catch (e: Exception) {
            // A new edit cancels this run during the delay or the call, and rethrowing stops that
            // cancellation from being shown as a save error.
            if (e is CancellationException) throw e
            error = e.message
        }
    }
    PageList {
        item(content = ComposableSingletonsSettingsScreens.preferenceHeading)
        // The placeholder shows only while loading with no persona, and a finished load without
        // one still shows the editors with defaults.
        if (persona == null && state.loading) {
            item(content = ComposableSingletonsSettingsScreens.preferencePlaceholder)
        } else {
            item {
                Card {
                    val address = values["address"]?.toString().orEmpty()
                    LTextField(address, remember(values) { { value -> values["address"] = value; dirtyToken += 1 } }, copy("如何称呼你"))
                    listOf("warmth" to "亲切程度", "humor" to "幽默程度", "verbosity" to "详细程度", "directness" to "直接程度", "initiative" to "主动程度", "emoji" to "表情使用").forEach { (key, label) ->
                        Separator()
                        Column(Modifier.padding(16.dp)) {
                            Text(copy(label), fontSize = 17.sp)
                            // A missing or non-numeric value shows as 50 until the slider is
                            // moved.
                            val current = (values[key] as? Number)?.toFloat() ?: 50f
                            // With 99 steps the range has 101 stops, one per whole number from 0
                            // to 100, so toInt loses nothing.
                            Slider(current, remember(values, key) { { value -> values[key] = value.toInt(); dirtyToken += 1 } }, valueRange = 0f..100f, steps = 99)
                        }
                    }
                }
            }
            item {
                Card {
                    LTextField(values["custom"]?.toString().orEmpty(), remember(values) { { value -> values["custom"] = value; dirtyToken += 1 } }, copy("自定义偏好"), multiline = true)
                }
            }
        }
        if (state.error != null) item { ErrorCard(state.error, remember(model) { { model.perform { model.restore() } } }) }
        // Retry only bumps the token, which saves the current values again after the usual delay.
        if (error != null) item { ErrorCard(error!!, remember { { dirtyToken += 1 } }) }
    }
}
