/*
 * Exercises chat work in LunesViewModel: a streamed reply and reloaded history, queued and held
 * turns with stop and recover, history or snapshots landing late, paging back through older
 * history, the attachment limit, and session renames, clears, archives and deletes. Replies from
 * StandIns.instance are expected to read "收到：" followed by the sent text, and holdTurns keeps a
 * turn running until releaseTurns. The helpers wait with settle: on loading for await and idle, on
 * the chat's state for chat.
 */
package com.valrifen.jim.lunes.data

import android.net.Uri
import androidx.lifecycle.viewModelScope
import com.valrifen.jim.lunes.StandIns
import com.valrifen.jim.lunes.app
import com.valrifen.jim.lunes.settle
import com.valrifen.jim.lunes.signedInModel
import java.io.File
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

private fun LunesViewModel.await(action: suspend () -> Unit) { perform(action); settle { !loading } }
/**
 * idle takes a plain call on the model rather than a suspending action, for methods such as
 * changeSession that start their own work; like await it waits until loading is false.
 */
private fun LunesViewModel.idle(call: LunesViewModel.() -> Unit) { call(); settle { !loading } }

/** Opens a new chat and sends text in it; the chat's id once the reply has streamed in. */
private fun LunesViewModel.chat(text: String): String {
    newChat()
    val id = currentChat!!
    draft(id, text)
    send(id)
    settle { chats[id]?.state == WorkState.Complete }
    return id
}

@RunWith(RobolectricTestRunner::class)
class ChatJobsTest {
    @Test
    fun sendStreamsOneReplyAndOpenChatLoadsTheHistory() {
        val model = signedInModel()
        val id = model.chat("hello there")
        val messages = model.chats[id]!!.messages
        assertEquals(listOf("user", "assistant"), messages.map { it.role })
        assertEquals("收到：hello there", messages[1].text)
        // A second model gets the chat only from the instance through openChat, so matching texts
        // show both turns were stored there.
        val again = LunesViewModel(app)
        settle { again.connection == WorkState.Complete }
        again.openChat(id)
        settle { again.chats[id]?.loaded == true }
        assertEquals(listOf("hello there", "收到：hello there"), again.chats[id]!!.messages.map { it.text })
    }

    @Test
    fun aQueuedSendWaitsStopEndsAndRecoverFollowsABusyTurn() {
        val model = signedInModel()
        model.newChat()
        val id = model.currentChat!!
        // Held turns keep running until releaseTurns; the finally block releases them so no later
        // test starts with turns held.
        StandIns.instance.holdTurns = true
        try {
            model.draft(id, "one")
            model.send(id)
            // Waits until the reply has begun streaming, so "two" is sent while "one" is still
            // running.
            settle { model.chats[id]!!.messages.last().text.isNotEmpty() }
            model.await { model.sendOnly(id, "two") }
            // A message sent during a running turn leaves the chat Waiting; stop then brings it
            // back to Idle.
            assertEquals(WorkState.Waiting, model.chats[id]!!.state)
            model.stop(id)
            settle { !model.loading }
            assertEquals(WorkState.Idle, model.chats[id]!!.state)
            // Sent while the instance holds its turn: recover streams it until it ends.
            model.await { model.sendOnly(id, "three") }
            // After sendOnly returns, a job is still active for the chat, following the held turn
            // until it is released.
            assertTrue(model.jobs[id]?.isActive == true)
            StandIns.instance.releaseTurns()
            settle { model.chats[id]!!.state == WorkState.Complete }
            assertEquals("收到：three", model.chats[id]!!.messages.last().text)
        } finally {
            StandIns.instance.releaseTurns()
        }
    }

    @Test
    fun aHistoryLoadOrSnapshotThatLandsAfterASendStartedKeepsTheNewTurn() {
        val first = signedInModel()
        val id = first.chat("one")
        settle { first.jobs[id] == null }
        // Reopened on a new start: the history request is out when the send starts connecting.
        val model = LunesViewModel(app)
        settle { model.connection == WorkState.Complete }
        // openChat and send come back to back, so the history answer arrives after the send has
        // begun; the assertion below shows the late history kept the new turn.
        model.openChat(id)
        model.draft(id, "two")
        model.send(id)
        settle { model.chats[id]!!.state == WorkState.Complete && model.jobs[id] == null }
        assertEquals(listOf("two", "收到：two"), model.chats[id]!!.messages.takeLast(2).map { it.text })
        // Back in the app with the chat open: the snapshot of "two" lands after "three" started.
        model.viewModelScope.launch { model.recover(id) }
        model.draft(id, "three")
        model.send(id)
        settle { model.chats[id]!!.state == WorkState.Complete && model.jobs[id] == null }
        assertEquals(listOf("two", "收到：two", "three", "收到：three"), model.chats[id]!!.messages.takeLast(4).map { it.text })
    }

    @Test
    fun olderHistoryPagesBackKeepingTheLoadedMessages() {
        val model = signedInModel()
        // Eleven messages, each answered, make 22 history entries; the wait ends when the last
        // reply is in the instance's history.
        runBlocking { repeat(11) { model.instanceApi().request("api/sessions/long/message", json("text" to "line $it")) } }
        settle { StandIns.instance.history(model.selectedInstance, "long").lastOrNull()?.optString("content") == "收到：line 10" }
        model.openChat("long")
        settle { model.chats["long"]?.loaded == true && model.chats["long"]?.state == WorkState.Complete }
        val loaded = model.chats["long"]!!.messages
        // The first load holds the newest 20 of the 22; olderHistory adds the two before them.
        assertEquals(20, loaded.size)
        model.olderHistory("long")
        settle { model.chats["long"]!!.messages.size == 22 && !model.chats["long"]!!.loadingOlder }
        val all = model.chats["long"]!!.messages
        assertEquals((1..22).toList(), all.map { it.seq })
        // The messages loaded first keep their ids as the last 20, and seq runs 1 to 22, so
        // nothing was reloaded or duplicated.
        assertEquals(loaded.map { it.id }, all.drop(2).map { it.id })
        assertEquals(false, model.chats["long"]!!.hasMore)
    }

    @Test
    fun uploadUpToEightAttachmentsAndRemoveOne() {
        val model = signedInModel()
        model.newChat()
        val id = model.currentChat!!
        val file = Uri.fromFile(File.createTempFile("note", ".txt").apply { writeText("a note") })
        // Eight uploads of the same file each succeed; the ninth sets error, leaves the count at 8
        // and clears uploadProgress.
        repeat(8) { model.upload(id, file); settle { !model.loading } }
        assertNull(model.error)
        val files = model.chats[id]!!.attachments
        assertEquals(8, files.size)
        model.upload(id, file)
        settle { !model.loading }
        assertNotNull(model.error)
        assertEquals(8, model.chats[id]!!.attachments.size)
        assertNull(model.uploadProgress)
        model.removeAttachment(id, files[0].id)
        // Removing by id takes effect at once, with no wait, and keeps the other attachments in
        // order.
        assertEquals(files.drop(1), model.chats[id]!!.attachments)
    }

    @Test
    fun changeSessionRenamesClearsArchivesDeletesButOnlyClearsTheDefault() {
        val model = signedInModel()
        val id = model.chat("plan a trip")
        model.idle { changeSession(id, "rename", json("title" to "Trip")) }
        assertEquals("Trip", model.sessions.first { it.id == id }.title)
        model.idle { changeSession(id, "clear") }
        assertTrue(model.chats[id]!!.messages.isEmpty())
        model.idle { changeSession(id, "archive") }
        assertTrue(model.sessions.none { it.id == id } && id !in model.chats)
        fun archived() = runBlocking { model.instanceApi().request("api/sessions?archived=1") }.objects("sessions").map { it.getString("id") }
        assertEquals(listOf(id), archived())
        model.idle { confirmDeleteSession(id, "Trip") }
        assertEquals(emptyList<String>(), archived())
        // The default session refuses archive with an error, while clearing it succeeds and leaves
        // error null.
        model.idle { changeSession("default", "archive") }
        assertNotNull(model.error)
        model.idle { changeSession("default", "clear") }
        assertNull(model.error)
    }
}
