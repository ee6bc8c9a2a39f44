package com.valrifen.jim.lunes.data

import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * Asks about the open chat, or default when none; failures yield null, cancellation propagates.
 */
suspend fun LunesViewModel.loadStatus(api: LunesApi): JSONObject? {
    return runCatching {
        api.request(
            "api/client/status",
            json(
                "device_id" to deviceID,
                "session_id" to (currentChat ?: "default")
            )
        )
    }.onFailure { if (it is CancellationException) throw it }.getOrNull()
}
