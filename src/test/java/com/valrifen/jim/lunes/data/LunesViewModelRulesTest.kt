/*
 * Checks LunesViewModel rules by calling them directly and reading fields at once, with no settle
 * waits: how an execution snapshot maps onto a chat, which instance chooseInstance picks, and how
 * accept treats tokens and a change of account. JUnit builds a new test object per test, so each
 * test starts from a new model.
 */
package com.valrifen.jim.lunes.data

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LunesViewModelRulesTest {
    private val model = LunesViewModel(ApplicationProvider.getApplicationContext())

    /**
     * Wraps one execution under "latest": id "7", the given status, assistant_seq 4, the trace
     * events and result "fin".
     */
    private fun execution(status: String, vararg trace: org.json.JSONObject) =
        json("latest" to json("id" to "7", "status" to status, "assistant_seq" to 4, "trace" to JSONArray(trace.toList()), "result" to "fin"))

    @Test
    fun applyExecutionProjectsTheTurnAndItsState() {
        model.chats["s"] = ChatState(state = WorkState.Working)
        // A running execution sets Working and shows the trace's delta text as the turn's message;
        // waiting_child maps to Waiting.
        model.applyExecution("s", execution("running", json("type" to "delta", "text" to "partial")))
        assertEquals(WorkState.Working, model.chats["s"]!!.state)
        assertEquals(listOf("partial"), model.chats["s"]!!.messages.map { it.text })
        model.applyExecution("s", execution("waiting_child", json("type" to "delta", "text" to "partial")))
        assertEquals(WorkState.Waiting, model.chats["s"]!!.state)
        // The finished turn replaces the running one in place; no chat is open, so it is unseen.
        model.applyExecution("s", execution("completed"))
        val chat = model.chats["s"]!!
        assertEquals(WorkState.Complete, chat.state)
        // The finished turn's id is "turn-" plus the execution id, and its text comes from result
        // rather than from the trace.
        assertEquals(listOf("turn-7"), chat.messages.map { it.id })
        assertEquals("fin", chat.messages.single().text)
        assertTrue(chat.unseen)
        // "t" had no ChatState before; applyExecution creates one.
        model.applyExecution("t", execution("failed"))
        assertEquals(WorkState.Failed, model.chats["t"]!!.state)
        // A finished execution with no turn message is not appended.
        assertTrue(model.chats["t"]!!.messages.isEmpty())
        assertFalse(model.chats["t"]!!.unseen)
    }

    @Test
    fun chooseInstancePrefersTheSelectedOneThenTheOnlyOne() = runBlocking {
        model.enableFixture()
        val first = model.createCloud("one")
        assertEquals(first, model.chooseInstance()?.id)
        val second = model.createCloud("two")
        // Two instances and none selected: chooseInstance returns null; connecting to one selects
        // it.
        assertNull(model.chooseInstance())
        model.connect(model.instances.first { it.id == second })
        assertEquals(second, model.chooseInstance()?.id)
    }

    @Test
    fun acceptTakesOnlyLongTokensAndResetsForAnotherAccount() {
        // A five-character token throws IllegalArgumentException and sets no account; 32
        // characters are accepted.
        assertThrows(IllegalArgumentException::class.java) {
            model.accept(json("token" to "short", "id" to "a", "username" to "ann"))
        }
        assertNull(model.account)
        model.accept(json("token" to "t".repeat(32), "id" to "a", "username" to "ann"))
        assertEquals("ann", model.account?.username)
        // A new account starts in onboarding until completeSetup ends it.
        assertTrue(model.onboarding)
        model.completeSetup()
        model.chats["x"] = ChatState()
        // The same account signing in again keeps its state; another account drops it.
        model.accept(json("token" to "u".repeat(32), "id" to "a", "username" to "ann"))
        assertFalse(model.onboarding)
        // A different id resets onboarding and empties chats; a 40-character token is accepted
        // too.
        model.accept(json("token" to "v".repeat(40), "id" to "b", "username" to "bob"))
        assertTrue(model.onboarding)
        assertTrue(model.chats.isEmpty())
        assertEquals("bob", model.account?.username)
    }
}
