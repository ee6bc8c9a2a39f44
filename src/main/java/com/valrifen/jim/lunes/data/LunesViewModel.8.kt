package com.valrifen.jim.lunes.data

import android.app.Application
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.runtime.mutableStateMapOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.UUID

class LunesViewModel(application: Application) : AndroidViewModel(application) {
    private val accountApi = LunesApi { accountBase(application) }

    val chats = mutableStateMapOf<String, ChatState>()

    fun upload(id: String, uri: android.net.Uri) = perform {
        val resolver = getApplication<Application>().contentResolver
        val name = resolver.query(uri, null, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)) else null
        } ?: "attachment"
        // The content stream is read off the main thread. The whole file is held in memory before
        // upload.
        val bytes = withContext(Dispatchers.IO) { requireNotNull(resolver.openInputStream(uri)).use { it.readBytes() } }
        uploadProgress = 0f
        try {
            // The limit check sits inside try, so a rejected ninth attachment still resets
            // uploadProgress in finally.
            if ((chats[id]?.attachments?.size ?: 0) >= 8) throw IllegalArgumentException("一次最多 8 个附件")
            // Progress writes are posted to viewModelScope so state changes happen there, whatever
            // thread the callback runs on.
            val file = instanceApi().upload(id, name, bytes) { value -> viewModelScope.launch { uploadProgress = value } }
            val current = chats[id] ?: ChatState()
            // Attachments are re-read from chats after the upload suspends, so the new file is
            // appended to the latest list.
            chats[id] = current.copy(attachments = (chats[id]?.attachments ?: emptyList()) + file)
        } finally {
            uploadProgress = null
        }
    }

    fun removeAttachment(id: String, file: String) {
        val current = chats[id] ?: return
        chats[id] = current.copy(attachments = current.attachments.filterNot { it.id == file })
    }

    fun applyActions(session: String, snapshot: JSONObject) {
        // With associateBy the last entry wins, so an "actions" item replaces a "history" item
        // with the same id.
        val byId = (snapshot.objects("history") + snapshot.objects("actions")).associateBy { item -> item.optString("id") }
        val current = chats[session] ?: return
        chats[session] = current.copy(messages = current.messages.map { message ->
            message.copy(segments = message.segments.map { segment ->
                if (segment.kind != "permission_request") return@map segment
                val action = segment.event?.optJSONObject("action") ?: return@map segment
                val fresh = byId[action.optString("id")] ?: return@map segment
                // The event is copied before put, so the original event JSONObject is left
                // unchanged.
                segment.copy(event = JSONObject(segment.event.toString()).put("action", fresh))
            })
        })
    }

    suspend fun createCloud(name: String): String {
        if (fixture) {
            val id = UUID.randomUUID().toString()
            instances = instances + Instance(id, name, "", "", true)
            return id
        }
        val created = accountApi.request("api/hosting/instances", json("name" to name.trim()))
        refreshAccount()
        return created.getString("id")
    }

    suspend fun saveProfile(name: String, emoji: String) {
        if (fixture) {
            account = account?.copy(name = name)
            avatar = emoji
            return
        }
        accountApi.request("api/me/profile", json("display_name" to name))
        val current = accountApi.request("api/me/avatar")
        // The current revision is sent back. The stored image is kept only when the emoji is
        // unchanged and an image exists.
        accountApi.request("api/me/avatar", json("emoji" to emoji, "revision" to current.optInt("revision"), "image" to (if (emoji == avatar && avatarImage.isNotBlank()) avatarImage else null)))
        refreshAccount()
    }

}
