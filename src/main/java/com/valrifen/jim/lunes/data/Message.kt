package com.valrifen.jim.lunes.data

import java.util.UUID

import org.json.JSONObject

data class Message(
  val id: String = UUID.randomUUID().toString(),
  val role: String,
  val text: String = "",
  val segments: List<Segment> = emptyList(),
  val attachments: List<Attachment> = emptyList(),
  val seq: Int? = null,
  val justSent: Boolean = false,
  // Segment index where the current model round begins; set by model_start.
  val roundStart: Int = 0,
  // Set by model_start; keeps new text from merging into the previous round's last segment.
  val roundBoundary: Boolean = false,
) {
  companion object {
    // History rebuild: non-user bubbles replay their trace events, then a final carrying the content.
    fun history(j: JSONObject): Message {
      val role = j.optString("role")
      // The random suffix keeps ids unique even when seq repeats or is missing.
      var m = Message(
        id = "history-${j.optInt("seq", 0)}-${UUID.randomUUID()}",
        role = role,
        text = if (role == "user") j.optString("content") else "",
        attachments = j.objects("attachments").map { Attachment.from(it) },
        seq = if (j.has("seq")) j.optInt("seq") else null,
      )
      if (role != "user") {
        for (e in j.objects("trace")) {
          m = m.consume(e)
        }
        // The closing final speaks the stored content only if the trace left no body text in the
        // last round.
        m = m.consume(json("type" to "final", "speak" to j.optString("content")))
      }
      return m
    }
  }

  /**
   * Returns a new Message per event; unrecognised types return this unchanged.
   */
  fun consume(event: JSONObject): Message {
    val type = event.optString("type")
    val text = event.optString("text")
    return when (type) {
      // tool_result replaces its paired tool_start segment, or is appended when no start matches.
      "tool_result" -> {
        // The latest matching start wins; match by call_id when the result has one, otherwise by
        // tool name.
        val i = segments.indexOfLast {
          it.kind == "tool_start" &&
            if (event.has("call_id")) it.event?.optString("call_id") == event.optString("call_id")
            else it.event?.optString("name") == event.optString("name")
        }
        val s = segments.toMutableList()
        if (i >= 0) {
          val start = s[i]
          // Keep the start's arguments when the result carries none.
          if (!event.has("arguments")) {
            // This writes into the incoming event object itself.
            event.put("arguments", start.event?.opt("arguments"))
          }
          s[i] = start.copy(kind = type, event = event)
        } else {
          s.add(Segment(kind = type, event = event))
        }
        Message(id, role, this.text, s, attachments, seq, justSent, roundStart, roundBoundary)
      }
      "error" -> if (
        segments.any { it.kind == "error" && it.text == text }
      ) this else appendSegment(type, text, event)
      "attachment" -> {
        val attachment = event.optJSONObject("attachment")?.let(Attachment::from)
          ?: return this
        // An attachment whose id is already present is ignored.
        if (attachments.any { it.id == attachment.id }) {
          this
        } else {
          Message(
            id,
            role,
            this.text,
            segments,
            attachments + attachment,
            seq,
            justSent,
            roundStart,
            roundBoundary,
          )
        }
      }
      "reasoning_summary" -> {
        val previous = segments.lastOrNull()
        // Consecutive summaries merge into one segment unless model_start has set the round
        // boundary.
        if (!roundBoundary && previous != null && previous.kind == type) {
          val s = segments.dropLast(1).toMutableList()
          s.add(previous.copy(text = previous.text + text))
          return Message(
            id,
            role,
            this.text,
            s,
            attachments,
            seq,
            justSent,
            roundStart,
            roundBoundary,
          )
        }
        appendSegment(type, text, event)
      }
      // Model commentary streams as body, same as delta.
      "delta", "commentary", "commentary_delta" -> append(text)
      "final" -> {
        // An error already presented by its own event is not spoken again.
        if (event.optBoolean("error_presented")) {
          this
        } else {
          // Speak the final only when the current round produced no body text.
          val hasBody = segments.drop(roundStart).any { it.kind == "body" }
          // Only segments from roundStart on count; with roundStart 3 and five segments, indexes 3
          // and 4 are checked.
          if (hasBody) this else append(event.optString("speak"))
        }
      }
      "model_start" -> Message(
        id,
        role,
        this.text,
        segments,
        attachments,
        seq,
        justSent,
        segments.size,
        true,
      )
      "user_question_answered" -> {
        val question = event.optJSONObject("question")
        // Every segment whose question id matches is rewritten with the answered question.
        val updated = segments.map {
          if (
            it.event?.optJSONObject("question")?.optString("id") == question?.optString("id")
          ) {
            it.copy(event = json("type" to "user_question", "question" to question))
          } else it
        }
        Message(
          id,
          role,
          this.text,
          updated,
          attachments,
          seq,
          justSent,
          roundStart,
          roundBoundary,
        )
      }
      "tool_start", "user_question", "ui", "permission_request", "execution_queue" -> appendSegment(type, text, event)
      else -> this
    }
  }

  private fun append(delta: String): Message {
    // An empty delta leaves the message, including its segments, untouched.
    if (delta.isEmpty()) return this
    val previous = segments.lastOrNull()
    val next = if (!roundBoundary && previous?.kind == "body") {
      val s = segments.dropLast(1).toMutableList()
      s.add(previous.copy(text = previous.text + delta))
      s
    } else segments + Segment(kind = "body", text = delta)
    // text accumulates every body delta across rounds, however the segments are split. The new
    // segment opens the round, so later text merges into it.
    return Message(
      id,
      role,
      this.text + delta,
      next,
      attachments,
      seq,
      justSent,
      roundStart,
      false,
    )
  }

  /**
   * These segments never merge, so each event gets its own segment.
   */
  private fun appendSegment(kind: String, text: String, event: JSONObject) = Message(
    id,
    role,
    this.text,
    segments + Segment(kind = kind, text = text, event = event),
    attachments,
    seq,
    justSent,
    roundStart,
    false,
  )

}
