package com.valrifen.jim.lunes.ui

import android.content.Context
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import com.valrifen.jim.lunes.data.LunesViewModel

private suspend fun launchGithubLogin(context: Context, model: LunesViewModel) {
    val tab = CustomTabsIntent.Builder().build()
    tab.launchUrl(context, Uri.parse(model.githubStart()))
}
