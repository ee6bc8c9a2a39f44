/*
 * Sends the chosen policy mode for session id and this device, with no confirmed flag.
 */
package com.valrifen.jim.lunes.ui

import androidx.compose.runtime.MutableState

import com.valrifen.jim.lunes.data.LunesViewModel
import com.valrifen.jim.lunes.data.json

internal suspend fun setPolicyMode(model: LunesViewModel, id: String, value: String, mode: MutableState<String>) {
                            model.operation("api/client/policy", json("session_id" to id, "device_id" to model.deviceID, "mode" to value))
                            // Mirrored only after the request returns, so a thrown error leaves
                            // mode unchanged.
                            mode.value = value
                        }
