package com.valrifen.jim.lunes.ui

import androidx.compose.runtime.MutableState
import com.valrifen.jim.lunes.data.LunesViewModel

private suspend fun createCloudInstance(
    model: LunesViewModel,
    name: String,
    cloudId: MutableState<String>,
    cloudState: MutableState<String>
) {
    cloudId.value = model.createCloud(name)
    cloudState.value = "queued"
}
