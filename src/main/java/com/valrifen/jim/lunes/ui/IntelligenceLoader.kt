/*
 * Asks the server for the latest intelligence revision, marks every pending key as ready, then
 * passes the shared set, map, mutex, job holder and error state to drain. Any failure other than
 * cancellation is shown through saveError rather than thrown to the caller.
 */
package com.valrifen.jim.lunes.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.valrifen.jim.lunes.data.LunesViewModel
import com.valrifen.jim.lunes.data.json
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import java.util.concurrent.CancellationException

private class IntelligenceLoader(
    private val model: LunesViewModel,
    private val ready: MutableSet<String>,
    private val pending: MutableMap<String, Any>,
    private val revision: MutableIntState,
    private val scope: CoroutineScope,
    private val saver: MutableState<Job?>,
    private val mutex: Mutex,
    private val saveError: MutableState<String?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(launchScope: CoroutineScope) {
        try {
            val latest = model.operation("console/api/intelligence", json("action" to "get"))
            // optInt falls back to the current value, so a reply with no revision field, with the
            // current revision at 7, leaves it at 7.
            revision.intValue = latest.optInt("revision", revision.intValue)
            // Every pending key becomes ready once the latest revision is known.
            ready.addAll(pending.keys)
            drain(scope, saver, mutex, ready, pending, model, revision, saveError)
        } catch (error: Exception) {
            // Cancellation stays silent, so stopping the coroutine does not show up as a save
            // error.
            if (error !is CancellationException) {
                saveError.value = error.message
            }
        }
    }
}
