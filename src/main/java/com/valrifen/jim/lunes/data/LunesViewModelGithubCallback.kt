package com.valrifen.jim.lunes.data

import android.net.Uri
import java.io.IOException

suspend fun LunesViewModel.githubCallback(uri: Uri) {
    val code = uri.getQueryParameter("code") ?: throw IOException("GitHub 登录未完成")
    val response = accountApi.request(
        "api/auth/github/exchange",
        json(
            "code" to code,
            "verifier" to githubVerifier
        )
    )
    // A pending token means login is not finished yet: the verifier is dropped and no account is
    // accepted.
    if (response.has("pending_token")) {
        githubPending = response.getString("pending_token")
        githubVerifier = ""
        return
    }
    accept(response)
    refreshAccount()
    chooseInstance()?.let { connect(it) }
    githubVerifier = ""
}
