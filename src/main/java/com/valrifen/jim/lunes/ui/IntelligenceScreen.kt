/*
 * Shows the intelligence settings page. It loads a settings object of groups through remote and
 * flattens it into a state map keyed "group.key". Switches, numeric rows and text fields are bound
 * to that map. Each edit goes through change, which updates the map at once and queues a set
 * request. Requests run one at a time under a shared mutex and carry an expected revision that
 * rises by one after each success. A failed save drops its key from the queue, shows its message
 * in a banner and bumps the model's detailRevision, and the banner's retry button resends whatever
 * is still queued.
 */
package com.valrifen.jim.lunes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valrifen.jim.lunes.data.LunesViewModel
import com.valrifen.jim.lunes.data.json
import com.valrifen.jim.lunes.data.strings
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

@Composable internal fun IntelligenceScreen(model: LunesViewModel) {
    val state = remote(model, "console/api/intelligence", json("action" to "get"))
    val settings = state.data?.optJSONObject("settings")
    val dispatcher = remember { Mutex() }
    val scope = rememberCoroutineScope()
    // Keyed on settings, so a newly loaded settings object resets the counter to the server's
    // revision, or to 0 when it is absent. Example: with revision 4 loaded, two successful saves
    // send expected_revision 4 and then 5, leaving the counter at 6.
    var revision by remember(settings) { mutableIntStateOf(state.data?.optInt("revision") ?: 0) }
    // Flattened "group.key" view of the setting groups
    val values = remember(settings) {
        // Example: {"dream": {"enabled": true}} becomes the entry "dream.enabled" -> true, and
        // groups that are not objects are skipped. The map is rebuilt whenever settings changes,
        // which discards local edits.
        mutableStateMapOf<String, Any>().also { map ->
            settings?.keys()?.forEach { group ->
                settings.optJSONObject(group)?.let { section -> section.keys().forEach { key -> map["$group.$key"] = section.opt(key) } }
            }
        }
    }
    // Holds the last job launched for each key. A new launch for that key replaces the stored job
    // and cancels it.
    val timers = remember { mutableMapOf<String, Job>() }
    // Holds the latest unsaved value per key, wrapped as {"value": v}. A finished request removes
    // the entry only if it is still the same wrapper it sent.
    val pending = remember { mutableMapOf<String, JSONObject>() }
    // Lists keys with a request launched but not yet finished. Such a key is not launched again,
    // so a newer value for it waits in pending.
    val inFlight = remember { mutableSetOf<String>() }
    // Set when a save is launched and cleared when any save finishes. The retry button polls it.
    var active by remember { mutableStateOf<String?>(null) }
    val saveError = remember { mutableStateOf<String?>(null) }
    // Records a setting locally and queues it for saving, one key at a time under the mutex
    fun change(group: String, name: String, value: Any) {
        val path = "$group.$name"
        values[path] = value
        pending[path] = json("value" to value)
        // Every call sweeps all pending keys in sorted order, so one edit can also launch saves
        // for other keys still waiting. Each launched save then queues on the mutex.
        pending.keys.sorted().forEach { key -> if (!inFlight.contains(key) && active != key) { inFlight += key; active = key; val update = pending[key] ?: return@forEach
            // The revision is read inside the lock, after any earlier save has already incremented
            // it.
            val run = scope.launch { dispatcher.withLock {
                try {
                    // Cleared before each request, so the banner reflects only the most recent
                    // request.
                    saveError.value = null
                    model.operation("console/api/intelligence", json("action" to "set", "key" to key, "value" to update.opt("value"), "expected_revision" to revision.toLong()))
                    revision += 1
                    // A newer edit made during the request stays pending for the next change.
                    pending.remove(key, update)
                } catch (error: Exception) {
                    // Runs in a separate coroutine on the screen scope. The failed value is
                    // dropped rather than kept for retry, and the message falls back to a fixed
                    // text when the exception has none.
                    scope.launch { model.detailRevision += 1 }
                    pending.remove(key)
                    saveError.value = error.message ?: "保存失败"
                } finally {
                    active = null
                    inFlight -= key
                }
            } }
            val pendingRun = timers.remove(key)
            timers[key] = run
            pendingRun?.cancel()
        } }
    }
    PageList {
        item { Heading("智能") }
        // The placeholder appears only while loading with no settings, so existing settings stay
        // on screen during later loads.
        if (state.loading && settings == null) item(content = ComposableSingletonsSettingsScreens.memoryPlaceholder)
        else {
            item { SectionHeader("全局") }
            // A switch reads as on only when the stored value is exactly true; a missing or
            // non-boolean value shows as off.
            item { Card { listOf("auto_save" to "自动记录", "auto_merge" to "合并相似记忆", "use_inferred" to "使用推测性记忆").forEachIndexed { i, (k, title) -> if (i > 0) Separator(); SettingsRow(copy(title), "brain", trailing = { Switch(values["intelligence.$k"] == true, { change("intelligence", k, it) }) }) } } }
            item { Card { LTextField(values["intelligence.strictness"]?.toString() ?: "balanced", { change("intelligence", "strictness", it) }, copy("严格程度"), false, false) } }
            item { SectionHeader("整理") }
            // Numbers are read through Number, so both integer and floating JSON values work. The
            // dream action goes through model.perform instead of the save queue.
            item { Card { SettingsRow(copy("启用梦境整理"), "sparkles", trailing = { Switch(values["dream.enabled"] == true, { change("dream", "enabled", it) }) }); Separator(); NumericRow(copy("每日自动整理上限"), (values["dream.daily_limit"] as? Number)?.toInt() ?: 0) { change("dream", "daily_limit", it) }; Separator(); SettingsRow(copy("现在整理一次"), "sparkles", onClick = { model.perform { model.operation("console/api/intelligence", json("action" to "dream")) } }) } }
            item { Card { Row(Modifier.padding(16.dp)) { SegmentStrip(listOf("idle" to copy("空闲时", "When idle"), "night" to copy("夜间", "At night"), "manual" to copy("手动", "Manual")), values["dream.timing"]?.toString() ?: "idle", { change("dream", "timing", it) }) }; Separator(); NumericRow(copy("空闲分钟"), (values["dream.idle_minutes"] as? Number)?.toInt() ?: 30, 5, 1440) { change("dream", "idle_minutes", it) }; Separator(); NumericRow(copy("最短间隔小时"), (values["dream.interval_hours"] as? Number)?.toInt() ?: 6, 1, 168) { change("dream", "interval_hours", it) };
                listOf("night_start" to "夜间开始", "night_end" to "夜间结束", "model" to "整理模型（留空继承）", "custom" to "整理提示词").forEach { (key, label) -> Separator(); LTextField(values["dream.$key"]?.toString() ?: "", { change("dream", key, it) }, copy(label), multiline = key != "custom") }
                // Splits on ASCII and full-width commas, trims each part and drops blanks: "a,
                // b，,c" saves ["a","b","c"].
                Separator(); LTextField((values["dream.channels"] as? JSONArray)?.strings()?.joinToString(", ") ?: "", { change("dream", "channels", JSONArray(it.split(',', '，').map { part -> part.trim() }.filter { part -> part.isNotBlank() })) }, copy("整理来源")) } }
            item { SectionHeader("视觉") }
            // Unlike the other switches, visible_only counts as on when it is missing.
            item { Card { SettingsRow(copy("仅截取可见窗口"), "camera", trailing = { Switch((values["vision.visible_only"] ?: true) == true, { change("vision", "visible_only", it) }) }) } }
            item { SectionHeader("提问") }
            item { Card { NumericRow(copy("提问程度"), (values["questions.degree"] as? Number)?.toInt() ?: 0) { change("questions", "degree", it) }; Separator(); SettingsRow(copy("根据反馈调整"), "brain", trailing = { Switch(values["questions.adaptive"] == true, { change("questions", "adaptive", it) }) }) } }
            // The topics field splits on newlines as well as both commas.
            item { Card { NumericRow(copy("最短间隔分钟"), (values["questions.min_interval_minutes"] as? Number)?.toInt() ?: 120, max = 10080) { change("questions", "min_interval_minutes", it) }; Separator(); LTextField((values["questions.disabled_topics"] as? JSONArray)?.strings()?.joinToString(", ") ?: "", { change("questions", "disabled_topics", JSONArray(it.split(',', '，', '\n').map { part -> part.trim() }.filter { part -> part.isNotBlank() })) }, copy("不再询问的主题")); Separator(); LTextField(values["questions.custom"]?.toString() ?: "", { change("questions", "custom", it) }, copy("提问偏好"), multiline = false) } }
        }
        // Shows the load error from remote, separate from the save banner below.
        if (state.error != null) item { Text(state.error, color = LocalColors.current.danger) }
        // The banner appears while saveError holds a message.
        saveError.value?.let { item { Card { Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) { Text(it, Modifier.weight(1f), color = LocalColors.current.danger); Button(onClick = { scope.launch {
            // Polls every 50 ms until no save launched by change is marked active.
            while(active != null) {
                kotlinx.coroutines.delay(50)
            }
            saveError.value = null
            // Resends the queued keys one by one in sorted order, within this coroutine, under the
            // mutex so that no other save runs meanwhile.
            dispatcher.withLock { pending.keys.sorted().forEach { key -> pending[key]?.let { update -> inFlight += key; active = key
                // A failed key is dropped as in change, but the loop goes on. Because each request
                // clears saveError first, the error stays set only when the last key fails.
                try { saveError.value = null; model.operation("console/api/intelligence", json("action" to "set", "key" to key, "value" to update.opt("value"), "expected_revision" to revision.toLong())); revision += 1; pending.remove(key, update) } catch (error: Exception) { scope.launch { model.detailRevision += 1 }; pending.remove(key); saveError.value = error.message ?: "保存失败" } finally { active = null; inFlight -= key } } } }
            // detailRevision is bumped only when that last request succeeded, just as a failure
            // bumps it.
            if (saveError.value == null) { dispatcher.withLock { scope.launch { model.detailRevision += 1 } } }
        } }) { Text("重试") } } } } }
    }
}
