/*
 * Switches the session's policy to full for this device, with confirmed set to true, then records
 * full in mode.
 */
package com.valrifen.jim.lunes.ui

import androidx.compose.runtime.MutableState

import com.valrifen.jim.lunes.data.LunesViewModel
import com.valrifen.jim.lunes.data.json

internal suspend fun setFullPolicy(model: LunesViewModel, id: String, mode: MutableState<String>) {
                                model.operation(
                                    "api/client/policy",
                                    json("session_id" to id, "device_id" to model.deviceID, "mode" to "full", "confirmed" to true)
                                )
                                // Runs only if operation returned without throwing, so on failure
                                // mode keeps its old value.
                                mode.value = "full"
                            }
