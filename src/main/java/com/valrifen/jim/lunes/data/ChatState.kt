/*
 * Snapshot of one chat's UI state. Every field has a default, so ChatState() is an empty, idle
 * chat that has not loaded.
 */
package com.valrifen.jim.lunes.data

data class ChatState(
    val messages: List<Message> = emptyList(),
    val draft: String = "",
    val attachments: List<Attachment> = emptyList(),
    val state: WorkState = WorkState.Idle,
    val error: String? = null,
    val loaded: Boolean = false,
    val unseen: Boolean = false,
    val hasMore: Boolean = false,
    val loadingOlder: Boolean = false,
)
