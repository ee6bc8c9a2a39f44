package com.valrifen.jim.lunes.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.valrifen.jim.lunes.data.LunesViewModel
import com.valrifen.jim.lunes.data.json
import kotlinx.coroutines.delay
import org.json.JSONObject

// Connect button item of the plugin screen; enabled once a credential is entered and nothing is loading.
@Composable
internal fun LazyItemScope.pluginScreenButton(model: LunesViewModel, id: String, credential: MutableState<String>, email: MutableState<String>, write: MutableState<Boolean>, revision: MutableIntState) {
    // Keyed only on model and id; the fields are read at click time, so the current values are
    // sent.
    val onClick = remember(model, id) {
        {
            model.perform {
                pluginOperation(model, json("action" to "connect", "plugin" to id, "email" to email.value, "credential" to credential.value, "write" to write.value))
                // Clearing the credential and bumping revision run only if pluginOperation returns
                // without throwing.
                credential.value = ""
                revision.intValue += 1
            }
        }
    }
    MainButton(copy("连接"), enabled = credential.value.isNotBlank() && !model.loading, onClick = onClick)
}

// Starts a plugin operation and polls its job once a second, up to 300 times.
suspend fun pluginOperation(model: LunesViewModel, operation: JSONObject): JSONObject {
    var response = model.operation("console/api/plugins", json("action" to "start", "operation" to operation))
    // Roughly five minutes at one poll per second; the job itself may still be running when the
    // limit is hit.
    repeat(301) {
        // A response without a job object is returned as is; otherwise the job's state decides
        // success, failure or another poll. The last poll's response is examined too.
        val job = response.optJSONObject("job") ?: return response
        when (job.optString("state")) {
            "succeeded" -> return job.optJSONObject("result") ?: JSONObject()
            "failed" -> throw IllegalStateException(job.optString("error", "插件操作失败"))
        }
        if (it == 300) return@repeat
        delay(1000)
        response = model.operation("console/api/plugins", json("action" to "job", "id" to job.optString("id")))
    }
    throw IllegalStateException("插件仍在后台安装，请稍后刷新查看")
}
