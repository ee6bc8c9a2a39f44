/*
 * Saves edits to intelligence settings one field at a time through the view model's console
 * operation. change stores each value under a "section.key" id, both in the map the UI reads and
 * in pending. It then marks the id ready, either at once or after a pause. drain keeps a single
 * saver coroutine that empties ready under the mutex. Each request carries the current revision as
 * expected_revision, and the revision the server returns is kept for the next request.
 */
package com.valrifen.jim.lunes.ui

import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.valrifen.jim.lunes.data.LunesViewModel
import com.valrifen.jim.lunes.data.json
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import java.util.concurrent.CancellationException

private fun revisionOf(revision: MutableIntState): Int =
    revision.intValue

private fun setRevision(revision: MutableIntState, value: Int) {
    revision.intValue = value
}

private fun saveErrorOf(saveError: MutableState<String?>): String? =
    saveError.value

private fun setSaveError(saveError: MutableState<String?>, message: String?) {
    saveError.value = message
}

private fun saverOf(saver: MutableState<Job?>): Job? =
    saver.value

private fun setSaver(saver: MutableState<Job?>, job: Job?) {
    saver.value = job
}

internal fun drain(
    scope: CoroutineScope,
    saver: MutableState<Job?>,
    mutex: Mutex,
    ready: MutableSet<String>,
    pending: MutableMap<String, Any>,
    model: LunesViewModel,
    revision: MutableIntState,
    saveError: MutableState<String?>
) {
    // Only one saver runs at a time; ids that become ready while it is active are picked up by its
    // while loop.
    if (saverOf(saver)?.isActive == true) return
    setSaver(saver, scope.launch {
        mutex.withLock {
            while (ready.isNotEmpty()) {
                val id = ready.first()
                ready.remove(id)
                // An id with no pending value has already been saved and is skipped.
                val value = pending[id] ?: continue
                // The limit of 2 splits only at the first dot, so "memory.a.b" gives section
                // "memory" and key "a.b".
                val (section, key) = id.split('.', limit = 2)
                try {
                    val payload = model.operation("console/api/intelligence", json(
                        "action" to "update",
                        "section" to section,
                        "changes" to json(key to value),
                        "expected_revision" to revisionOf(revision)
                    ))
                    // If the response has no revision field, the current revision is kept.
                    setRevision(revision, payload.optInt("revision", revisionOf(revision)))
                    // The entry is removed only if the value was not changed during the request,
                    // so a newer edit stays pending.
                    if (pending[id] == value) pending.remove(id)
                    setSaveError(saveError, null)
                } catch (error: Exception) {
                    // Cancellation is rethrown so that a cancelled coroutine stops rather than
                    // being shown as a save error.
                    if (error is CancellationException) throw error
                    setSaveError(saveError, error.message)
                    // A failed save stops this drain; its id and the remaining ids wait for the
                    // next change.
                    ready += id
                    break
                }
            }
        }
    })
}

private fun change(
    values: SnapshotStateMap<String, Any>,
    pending: MutableMap<String, Any>,
    timers: MutableMap<String, Job>,
    scope: CoroutineScope,
    ready: MutableSet<String>,
    saver: MutableState<Job?>,
    mutex: Mutex,
    model: LunesViewModel,
    revision: MutableIntState,
    saveError: MutableState<String?>,
    section: String,
    key: String,
    value: Any
) {
    val id = "$section.$key"
    values[id] = value
    pending[id] = value
    // Each new edit to an id restarts its debounce timer.
    timers.remove(id)?.cancel()
    if (value is String || value is JSONArray) {
        // Text and list values wait for editing to settle before they are saved.
        timers[id] = scope.launch {
            // This runs only after 650 ms pass with no further edit to the same id.
            delay(650); ready += id
            drain(scope, saver, mutex, ready, pending, model, revision, saveError)
        }
    } else {
        ready += id
        drain(scope, saver, mutex, ready, pending, model, revision, saveError)
    }
}

@Composable
private fun MemorySwitch(values: SnapshotStateMap<String, Any>, field: Pair<String, String>, pending: MutableMap<String, Any>, timers: MutableMap<String, Job>, scope: CoroutineScope, ready: MutableSet<String>, mutex: Mutex, model: LunesViewModel, revision: MutableIntState, saver: MutableState<Job?>, saveError: MutableState<String?>) {
    // The switch is on only when the stored value is exactly true; a missing or non-Boolean value
    // shows it off.
    Switch(values["memory.${field.first}"] == true, remember(values, pending, timers, scope, ready, mutex, model, revision, field) { { value: Boolean -> change(values, pending, timers, scope, ready, saver, mutex, model, revision, saveError, "memory", field.first, value) } })
}
