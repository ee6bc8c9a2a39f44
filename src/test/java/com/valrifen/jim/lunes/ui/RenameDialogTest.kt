/*
 * Renames a chat from its session menu under Robolectric. A signed-in model first creates a chat
 * and sends one message, so a finished session exists; then MainActivity is launched and its own
 * LunesViewModel opens that chat. The rename goes through the menu and its dialog, and the test
 * passes once that model's sessions carry the new title. scenario is set inside the test and
 * closed after it.
 */
package com.valrifen.jim.lunes.ui

import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.valrifen.jim.lunes.MainActivity
import com.valrifen.jim.lunes.app
import com.valrifen.jim.lunes.data.LunesViewModel
import com.valrifen.jim.lunes.data.WorkState
import com.valrifen.jim.lunes.freshViewModelFactory
import com.valrifen.jim.lunes.onAllNodesWithTagExists
import com.valrifen.jim.lunes.settle
import com.valrifen.jim.lunes.signedInModel
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// On the default screen: with a screen-size qualifier, a dialog holding a text field never goes
// idle under Robolectric.
@RunWith(RobolectricTestRunner::class)
class RenameDialogTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun freshFactory() = freshViewModelFactory()

    @After
    fun close() = scenario.close()

    @Test
    fun sessionMenuRenamesTheChatThroughItsDialog() {
        val setup = signedInModel()
        setup.newChat()
        val id = setup.currentChat!!
        setup.draft(id, "hello")
        setup.send(id)
        // The send must reach Complete before launching, so the session exists when the activity
        // starts.
        settle { setup.chats[id]?.state == WorkState.Complete }
        // A local lateinit so the onActivity lambda can assign it; it is the activity's model,
        // separate from setup.
        lateinit var model: LunesViewModel
        scenario = ActivityScenario.launch(Intent(app, MainActivity::class.java))
        scenario.onActivity { model = ViewModelProvider(it)[LunesViewModel::class.java] }
        settle(20_000) { model.connection == WorkState.Complete }
        // Moves the Compose clock past the brand intro that would otherwise take the first tap.
        compose.mainClock.advanceTimeBy(3_000)
        // onActivity runs openChat on the main thread.
        scenario.onActivity { model.openChat(id) }
        // The composer tag marks the chat screen as shown.
        compose.waitUntil(20_000) { compose.onAllNodesWithTagExists("composer") }
        compose.onNodeWithContentDescription("更多").performClick()
        compose.onNodeWithText("重命名").performClick()
        compose.onNode(hasSetTextAction() and hasText("对话名称")).performTextInput("周末计划")
        compose.onNodeWithText("Confirm").performClick()
        // Passes once this id's session in the activity's model carries the typed title.
        settle { model.sessions.any { it.id == id && it.title == "周末计划" } }
    }
}
