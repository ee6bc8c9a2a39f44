/*
 * Starts a GitHub connection on the server with the chosen write flag and opens the returned URL
 * in a Custom Tab.
 */
package com.valrifen.jim.lunes.ui

import android.content.Context
import android.net.Uri

import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.runtime.MutableState

import com.valrifen.jim.lunes.data.LunesViewModel
import com.valrifen.jim.lunes.data.json

internal suspend fun startGithubConnect(model: LunesViewModel, context: Context, write: MutableState<Boolean>) {
    val result = model.operation("api/me/connectors/github/start", json("write" to write.value, "native" to true), true)
    // getString throws if the response has no "url", so no tab opens.
    CustomTabsIntent.Builder().build().launchUrl(context, Uri.parse(result.getString("url")))
}
