package com.valrifen.jim.lunes.data

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.util.Base64
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import java.io.ByteArrayOutputStream
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import org.json.JSONObject

class LunesViewModel(application: Application) : AndroidViewModel(application) {
    private val prefs = application.getSharedPreferences("lunes", Context.MODE_PRIVATE)
    private val secrets = SecureStore(application)
    val accountApi = LunesApi { accountToken }
    private val chats: SnapshotStateMap<String, ChatState> = mutableStateMapOf()
    internal val jobs = mutableMapOf<String, Job>()
    internal var githubVerifier = ""

    suspend fun savePhoto(uri: Uri) {
        val resolver = getApplication<Application>().contentResolver
        val data = withContext(Dispatchers.IO) {
            val original = resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } ?: error("Invalid image")
            // The limit is 4096 x 4096 pixels, and it is checked after the whole image has been
            // decoded.
            require(original.width * original.height <= 16_777_216) { "Image is too large. Use a photo smaller than 16 megapixels." }
            var size = 512; var quality = 84
            var output = ByteArrayOutputStream()
            // 先缩小边长，到最小边长后再降低 JPEG 质量，直到不超过 512 KB。
            while (true) {
                // The crop is a centred square no wider than the shorter edge. For example,
                // 1200x800 at size 512 gives side 512, left 344, top 144.
                val side = minOf(size, original.width, original.height)
                val left = (original.width - side) / 2
                val top = (original.height - side) / 2
                val source = android.graphics.Rect(left, top, left + side, top + side); val normalized = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888); val canvas = android.graphics.Canvas(normalized)
                canvas.drawColor(Color.TRANSPARENT)
                canvas.drawBitmap(original, source, android.graphics.Rect(0, 0, side, side), null)
                output = ByteArrayOutputStream()
                normalized.compress(Bitmap.CompressFormat.JPEG, quality, output)
                normalized.recycle()
                // The loop stops at 512,000 bytes or less. It also stops at the 64 px and
                // quality-40 floor, and keeps that last result whatever its size.
                if (output.size() <= 512_000 || (size <= 64 && quality <= 40)) break
                // The side shrinks by a quarter each pass (512, 384, 288, 216, 162, 121, 90, 67,
                // then 64). Only after that does quality drop by 8 from 84, so the last try is 64
                // px at quality 36.
                if (size > 64) size = maxOf(64, size * 3 / 4) else quality -= 8
            }
            output.toByteArray()
        }
        if (fixture) {
            setAvatarImage("data:image/jpeg;base64,${Base64.encodeToString(data, Base64.NO_WRAP)}")
            return
        }
        // The current revision is read first and sent back along with the existing emoji, so only
        // the image changes.
        val current = accountApi.request("api/me/avatar")
        accountApi.request("api/me/avatar", json("revision" to current.optInt("revision"), "emoji" to avatar, "image" to "data:image/jpeg;base64,${Base64.encodeToString(data, Base64.NO_WRAP)}"))
        refreshAccount()
    }

    suspend fun githubStart(): String {
        // Two UUIDs without hyphens make 64 hex characters. The value is kept here for the
        // complete call in githubCallback.
        githubVerifier = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "")
        return accountApi.request("api/auth/github/start", json("native_verifier" to githubVerifier)).getString("url")
    }

    fun githubCallback(uri: Uri) = perform {
        val failure = uri.getQueryParameter("error")
        require(failure.isNullOrBlank()) { Copy("GitHub 登录失败：$failure", "GitHub sign-in failed: $failure")[language] }
        require(uri.getQueryParameter("state").isNullOrBlank()) { Copy("GitHub 登录状态不匹配", "GitHub sign-in state did not match")[language] }
        accept(accountApi.request("api/auth/github/complete", json("native_code" to uri.getQueryParameter("code"), "native_verifier" to githubVerifier)))
        refreshAccount()
        val result = account ?: error(Copy("账户加载失败", "Account could not be loaded")[language])
        if (result.moonName.isBlank() || result.moonCode.isBlank()) {
            // The pending token is kept for completeGithub.
            githubPending = uri.getQueryParameter("pending_token").orEmpty()
            pendingIdentity = result.moonName
            navigate(SystemNavigationId.GitHubRegistration)
        } else {
            chooseInstance()?.let { connect(it) }
        }
    }

    fun completeGithub(name: String, password: String = "", binding: Boolean = false) = perform {
        // A password is sent only when binding; creating sends an empty one.
        accept(accountApi.request("api/auth/github/complete", json("pending_token" to githubPending, "action" to if (binding) "bind" else "create", "username" to name, "password" to if (binding) password else "")))
        githubPending = null
        refreshAccount()
        chooseInstance()?.let { connect(it) }
    }

    fun signOut() = perform {
        // The local sign-out runs even when the logout request throws, and the error still reaches
        // perform.
        try {
            if (!fixture) accountApi.request("api/auth/logout", JSONObject())
        } finally {
            signOutLocal()
        }
    }

    private fun signOutLocal() {
        jobs.values.forEach(Job::cancel)
        jobs.clear()
        secrets.clear()
        chats.clear()
        sessions = emptyList()
        tasks = emptyList()
        instances = emptyList()
        account = null
        instanceBase = ""
        selectedInstance = ""
        currentChat = null
        connection = WorkState.Idle
        onboarding = true
        // Only these keys are removed; other entries in "lunes" stay.
        prefs.edit().remove("account_cache").remove("instance_id").remove("instance_url").remove("instance_expires").remove("setup_complete").remove("avatar_image").apply()
    }

    fun enableFixture() {
        // Sample data is used only when no account secret is stored.
        if (!secrets.get("account").isBlank()) return
        fixture = true
        account = Account("fixture", "sample_user", "Sample")
        onboarding = false
        connection = WorkState.Complete
        // 预览用的示例数据，仅在未登录时启用。
        sessions = listOf(Conversation("default", "默认对话", ""), Conversation("preview", "整理今天的科技新闻", "今天 08:00", 4))
        tasks = listOf(json("id" to "preview-plan", "title" to "每天 8 点推送科技新闻", "kind" to "ai_schedule", "status" to "scheduled", "next_run" to "明天 08:00"))
        chats["default"] = ChatState(listOf(
            Message(role = "user", text = "帮我整理今天最值得关注的事"),
            Message(role = "assistant").consume(json("type" to "tool_start", "name" to "web_search", "call_id" to "one")).consume(json("type" to "tool_result", "name" to "web_search", "call_id" to "one", "ok" to true)).consume(json("type" to "delta", "text" to "今天先关注这三件事：\n\n1. **把重要的事放在前面**，留一段不被打断的时间。\n2. 我会继续盯着你关心的消息，有变化再告诉你。\n3. 剩下的安排可以晚一点，我们慢慢来。")),
        ), pending = true)
    }

    fun fixtureOptions(language: String?, appearance: String?, page: String?, chat: String?) {
        if (!fixture) return
        // A null value is never in the list, so !! only runs on a non-null value.
        if (language in listOf("zh", "en")) setLanguage(language!!)
        if (appearance in listOf("light", "dark", "system")) setAppearance(appearance!!)
        if (page != null) {
            // Names not in the list open "me" first, then get pushed as a page on top.
            navigate(if (page in listOf("chat", "tasks", "me", "search", "plugins", "library")) page else "me")
            if (page !in listOf("chat", "tasks", "me", "search", "plugins", "library")) push(page)
        }
        if (chat != null) openChat(chat)
    }

}
