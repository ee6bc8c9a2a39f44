package com.valrifen.jim.lunes.data

import org.json.JSONObject

suspend fun LunesViewModel.changeSession(id: String, action: String, values: JSONObject) {
    // The default session can only be cleared; deleting or archiving it is rejected before any
    // request is sent.
    if (id == "default" && action in listOf("delete", "archive")) {
        throw IllegalArgumentException("默认对话只能清空")
    }
    values.put("operation", action)
    val api = instanceApi()
    api.request("api/sessions/$id/change", values)
    if (action in listOf("delete", "archive")) {
        jobs.remove(id)?.cancel()
        chats.remove(id)
        currentChat = null
    }
    if (action in listOf("clear", "edit_message", "delete_message", "delete_messages")) {
        loadHistory(id)
    }
    refreshNavigation()
    detailRevision += 1
}
