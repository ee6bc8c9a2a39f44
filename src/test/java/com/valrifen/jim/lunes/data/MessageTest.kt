/*
 * Covers how Message turns stream events into segments and rebuilds stored messages. consume
 * returns a Message, so events are applied by chaining calls, and Message.history builds one from
 * a stored record's content, seq, attachments and trace, replaying the trace into segments.
 */
package com.valrifen.jim.lunes.data

import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MessageTest {
    private fun assistant() = Message(role = "assistant")

    @Test
    fun toolResultReplacesItsStartByCallIdOrName() {
        // Three starts: search "one", search "two", and read with no call id. The result for "one"
        // replaces the first by call id; read's result, lacking a call id, replaces the third by
        // name; write "three" matches no start and is appended, giving four segments.
        val message = assistant()
            .consume(json("type" to "tool_start", "name" to "search", "call_id" to "one", "arguments" to "q"))
            .consume(json("type" to "tool_start", "name" to "search", "call_id" to "two"))
            .consume(json("type" to "tool_start", "name" to "read"))
            .consume(json("type" to "tool_result", "name" to "search", "call_id" to "one", "ok" to true))
            .consume(json("type" to "tool_result", "name" to "read"))
            .consume(json("type" to "tool_result", "name" to "write", "call_id" to "three"))
        assertEquals(listOf("tool_result", "tool_start", "tool_result", "tool_result"), message.segments.map { it.kind })
        // The result keeps the arguments of its start when it carries none.
        assertEquals("q", message.segments[0].event?.optString("arguments"))
        // The search start with call id "two" is untouched, since the first result matched by id,
        // not by name.
        assertEquals("two", message.segments[1].event?.optString("call_id"))
    }

    @Test
    fun roundsKeepBodiesApartAndFinalSpeaksOnlyWithoutBody() {
        // Deltas "a" and "b" merge into one body, so the first final is dropped; model_start opens
        // a new round, and there a final with no body adds "spoken" as a body. message.text joins
        // the bodies: "ab" + "spoken".
        val message = assistant()
            .consume(json("type" to "delta", "text" to "a"))
            .consume(json("type" to "delta", "text" to "b"))
            .consume(json("type" to "final", "speak" to "ignored"))
            .consume(json("type" to "model_start"))
            .consume(json("type" to "tool_start", "name" to "search"))
            .consume(json("type" to "final", "speak" to "spoken"))
        assertEquals(listOf("body", "tool_start", "body"), message.segments.map { it.kind })
        assertEquals("ab", message.segments[0].text)
        assertEquals("spoken", message.segments[2].text)
        assertEquals("abspoken", message.text)
        // After model_start a delta does not merge into the previous round's body.
        val split = assistant().consume(json("type" to "delta", "text" to "x")).consume(json("type" to "model_start"))
            .consume(json("type" to "delta", "text" to "y")).consume(json("type" to "delta", "text" to "z"))
            .consume(json("type" to "model_start")).consume(json("type" to "reasoning_summary", "text" to "s"))
            .consume(json("type" to "reasoning_summary", "text" to "t"))
        // Within the new round, later deltas and summaries merge into its first segment.
        assertEquals(listOf("x", "yz", "st"), split.segments.map { it.text })
    }

    @Test
    fun historyReplaysTraceAndAttachmentsWithoutRepeats() {
        val file = json("id" to "f1", "name" to "a.txt", "kind" to "file")
        // A user record keeps seq 3 and its one attachment.
        val user = Message.history(json("seq" to 3, "role" to "user", "content" to "hi", "attachments" to JSONArray().put(file)))
        assertEquals("hi", user.text)
        assertEquals(3, user.seq)
        assertEquals(listOf("f1"), user.attachments.map { it.id })
        // No seq gives null; the same attachment twice is kept once; with no body in the trace,
        // the stored content becomes a body after the tool_start.
        val reply = Message.history(json("role" to "assistant", "content" to "done", "trace" to JSONArray()
            .put(json("type" to "attachment", "attachment" to file))
            .put(json("type" to "attachment", "attachment" to file))
            .put(json("type" to "tool_start", "name" to "search"))))
        assertNull(reply.seq)
        assertEquals(1, reply.attachments.size)
        assertEquals(listOf("tool_start", "body"), reply.segments.map { it.kind })
        assertEquals("done", reply.text)
        // With body text in the trace the stored content is not spoken again.
        val spoken = Message.history(json("role" to "assistant", "content" to "done", "trace" to JSONArray()
            .put(json("type" to "delta", "text" to "streamed"))))
        assertEquals("streamed", spoken.text)
    }
}
