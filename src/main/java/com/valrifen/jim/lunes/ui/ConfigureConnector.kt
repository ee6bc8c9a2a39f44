/*
 * Posts a connector's settings, then clears the typed credential and bumps the revision counter
 * that observers of this state watch.
 */
package com.valrifen.jim.lunes.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.valrifen.jim.lunes.data.LunesViewModel
import com.valrifen.jim.lunes.data.json

internal suspend fun configureConnector(model: LunesViewModel, id: String, email: MutableState<String>, credential: MutableState<String>, write: MutableState<Boolean>, revision: MutableIntState) {
    // The "gmail" id sends an email and password; any other id sends the credential as "token".
    val body = if (id == "gmail") json("email" to email.value, "password" to credential.value, "write" to write.value)
    else json("token" to credential.value, "write" to write.value)
    model.operation("api/me/connectors/${id}/configure", body, true)
    credential.value = ""
    revision.intValue = revision.intValue + 1
}
