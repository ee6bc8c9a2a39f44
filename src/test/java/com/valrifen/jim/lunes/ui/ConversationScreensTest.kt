/*
 * Drives MainActivity through Compose UI checks: the conversation list and reconnect, sending,
 * streaming, stop and retry, tool, question and approval cards, the permission mode, the session
 * menu, paging back, attachments, voice input, task chips and the unseen dot. Each test first
 * signs in and seeds chats on a separate model with signedInModel and seed, then launch starts the
 * activity on that stored state and takes its LunesViewModel. Model state is awaited with settle
 * and screen content with waitFor; close ends the scenario and resets StandIns.instance. Documents
 * answers the picker's addresses in the attachment test.
 */
package com.valrifen.jim.lunes.ui

import android.content.Intent
import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.swipeDown
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import org.robolectric.Robolectric
import com.valrifen.jim.lunes.data.json
import com.valrifen.jim.lunes.data.objects
import java.io.File
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.input.key.Key
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.valrifen.jim.lunes.MainActivity
import com.valrifen.jim.lunes.freshFileProviderRoots
import com.valrifen.jim.lunes.freshViewModelFactory
import com.valrifen.jim.lunes.StandIns
import com.valrifen.jim.lunes.app
import com.valrifen.jim.lunes.data.LunesViewModel
import com.valrifen.jim.lunes.data.WorkState
import com.valrifen.jim.lunes.onAllNodesWithTagExists
import com.valrifen.jim.lunes.onAllNodesWithTextExists
import com.valrifen.jim.lunes.settle
import com.valrifen.jim.lunes.signedInModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The fixed 400 by 900 dp screen decides which rows start on screen, and so how far the scroll and
 * swipe steps below must go.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class ConversationScreensTest {
    /**
     * An empty rule, because ActivityScenario launches MainActivity and the rule only reads and
     * drives its compose content.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Set only by launch; close checks isInitialized, since a test can fail before launching.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun freshFactory() = freshViewModelFactory()

    @After
    fun close() {
        if (::scenario.isInitialized) scenario.close()
        // Releasing held turns here as well means a failed test cannot leave turns held for the
        // next one.
        StandIns.instance.apply { releaseTurns(); failNextMessage = null; deltaDelayMs = 40; agentName = "Lunes"; tokenTtlSeconds = 3600 }
    }

    /** Starts MainActivity on the signed-in state setup left behind and returns its model once connected. */
    private fun launch(): LunesViewModel {
        lateinit var model: LunesViewModel
        scenario = ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java))
        // The model comes from ViewModelProvider on the activity, the one its screens use, so
        // model waits and screen checks see the same state.
        scenario.onActivity { model = ViewModelProvider(it)[LunesViewModel::class.java] }
        settle(20_000) { model.connection == WorkState.Complete }
        // Lets the brand intro play out; until then it covers the screen and takes the taps.
        compose.mainClock.advanceTimeBy(3_000)
        return model
    }

    /**
     * Waits on screen content through compose for up to 20 seconds; model state is waited on with
     * settle instead.
     */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(20_000, condition)
    private fun waitText(text: String) = waitFor { compose.onAllNodesWithTextExists(text) }

    /** The texts of the Android TextViews on screen, where Markwon draws message bodies. */
    private fun viewTexts(): List<String> {
        val texts = mutableListOf<String>()
        fun walk(view: View) {
            if (view is TextView) texts += view.text.toString()
            // Recurses through every nested ViewGroup, since the message TextViews sit deep inside
            // the window.
            if (view is ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
        }
        scenario.onActivity { walk(it.window.decorView) }
        return texts
    }

    /** Types text into the composer and sends it with the button. */
    private fun say(text: String) {
        compose.onNodeWithTag("composer").performTextInput(text)
        compose.onNodeWithContentDescription("发送").performClick()
    }

    /**
     * Waits on the chat's state rather than loading, defaulting to the open chat.
     */
    private fun done(model: LunesViewModel, id: String = model.currentChat!!) = settle { model.chats[id]?.state == WorkState.Complete }

    /**
     * Opens a new chat and sends each text in order, waiting for each reply, so n texts leave 2n
     * messages; returns the chat's id.
     */
    private fun LunesViewModel.seed(vararg texts: String): String {
        newChat()
        val id = currentChat!!
        texts.forEach { draft(id, it); send(id); done(this, id) }
        return id
    }

    /**
     * Opens the overflow menu by its "更多" description, then taps the item by its text.
     */
    private fun menu(item: String) {
        compose.onNodeWithContentDescription("更多").performClick()
        compose.onNodeWithText(item).performClick()
    }

    /** Opens the default conversation from the list. */
    private fun openDefault(): LunesViewModel {
        val model = launch()
        // The default chat's row is matched by the "Every day, with" prefix, which continues with
        // the agent name.
        compose.onNodeWithText("Every day, with", substring = true).performClick()
        waitFor { compose.onAllNodesWithTagExists("composer") }
        // Waits for the history as well as the composer, so each test begins from the loaded chat.
        settle { model.chats["default"]?.loaded == true }
        return model
    }

    @Test
    fun conversationListOpensChatsAndReconnects() {
        val setup = signedInModel()
        // The display name saved here shows in the greeting, "Hi, Ada.".
        setup.perform { setup.saveProfile("Ada", "🙂") }
        settle { !setup.loading }
        val other = setup.seed("plan the trip")
        // Set after setup, so the name shown comes from the launched model's own connection.
        StandIns.instance.agentName = "Mira"
        val model = launch()
        waitText("Hi, Ada.")
        waitText("Every day, with Mira")
        // A lost instance credential and a refused reconnect leave the connection failed.
        StandIns.instance.tokenTtlSeconds = -10
        StandIns.instance.expireTokens()
        // restore runs through perform as the screens do; with the credential gone and reconnects
        // refused, the connection ends Failed.
        model.perform { model.restore() }
        settle { model.connection == WorkState.Failed }
        // Taps 好 first, then brings 重新连接 into view; TTL goes back to 3600 before the tap so that
        // the reconnect succeeds.
        compose.onNodeWithText("好").performClick()
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("重新连接"))
        StandIns.instance.tokenTtlSeconds = 3600
        compose.onNodeWithText("重新连接").performClick()
        settle { model.connection == WorkState.Complete }
        // 新对话 opens a chat that is neither the default nor the seeded one, with no messages.
        compose.onNodeWithContentDescription("新对话").performClick()
        waitFor { compose.onAllNodesWithTagExists("composer") }
        assertTrue(model.currentChat !in listOf(null, "default", other))
        assertTrue(model.chats[model.currentChat!!]!!.messages.isEmpty())
        compose.onNodeWithContentDescription("返回").performClick()
        // The seeded chat's row is found by its first message and opens as the current chat.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("plan the trip"))
        compose.onNodeWithText("plan the trip").performClick()
        waitFor { compose.onAllNodesWithTagExists("composer") }
        assertEquals(other, model.currentChat)
        waitText("plan the trip")
    }

    /**
     * Opt-in for performKeyInput and pressKey.
     */
    @OptIn(ExperimentalTestApi::class)
    @Test
    fun sendStreamsOneMarkdownReplyStopsAndRetries() {
        signedInModel()
        val model = openDefault()
        val composer = compose.onNodeWithTag("composer")
        composer.performTextInput("hello **world**")
        compose.onNodeWithContentDescription("发送").performClick()
        // The user's text shows raw, while the reply is Markdown drawn into a TextView, so its
        // bold marks are gone in viewTexts; the list doubles as the failure message.
        waitText("hello **world**")
        settle { model.chats["default"]!!.state == WorkState.Complete }
        compose.waitForIdle()
        assertEquals(listOf("user", "assistant"), model.chats["default"]!!.messages.map { it.role })
        assertTrue(viewTexts().toString(), "收到：hello world" in viewTexts())
        // One copy button under the message and one under the reply.
        assertEquals(2, compose.onAllNodes(hasContentDescription("复制") or hasContentDescription("Copy")).fetchSemanticsNodes().size)
        // Enter sends as well.
        composer.performTextInput("second")
        composer.performKeyInput { pressKey(Key.Enter) }
        // Four messages: two turns of user text and reply.
        settle { model.chats["default"]!!.messages.size == 4 && model.chats["default"]!!.state == WorkState.Complete }
        assertEquals("second", model.chats["default"]!!.messages[2].text)
        // Stop ends a running turn.
        StandIns.instance.holdTurns = true
        composer.performTextInput("a long one")
        compose.onNodeWithContentDescription("发送").performClick()
        // With turns held the turn stays Working until 停止 stops it, returning the chat to Idle
        // with loading done.
        settle { model.chats["default"]!!.state == WorkState.Working }
        compose.onNodeWithContentDescription("停止").performClick()
        settle { model.chats["default"]!!.state == WorkState.Idle && !model.loading }
        StandIns.instance.releaseTurns()
        // A refused send shows the error card, whose retry sends again.
        StandIns.instance.failNextMessage = "instance refused"
        composer.performTextInput("third")
        compose.onNodeWithContentDescription("发送").performClick()
        waitText("instance refused")
        // The card sits at the end of the list; a swipe brings it up above the composer.
        compose.onNode(hasScrollToNodeAction()).performTouchInput { swipeUp() }
        compose.onNodeWithText("重试").performClick()
        // The retry is confirmed on the instance: a message with content 继续 reaches the default
        // history, then the error card goes.
        settle { StandIns.instance.history(model.selectedInstance, "default").any { it.optString("content") == "继续" } }
        waitFor { !compose.onAllNodesWithTextExists("instance refused") }
    }

    @Test
    fun toolRowsExpandAndChoiceCardsAreAnsweredThroughTheInstance() {
        signedInModel()
        val model = openDefault()
        // This text leads to a schedule tool row; tapping the row expands it to show 调用结果.
        say("提醒我喝水")
        done(model)
        compose.onNodeWithText("schedule").performClick()
        waitText("调用结果")
        // An /approve message brings an approval card, and 允许一次 approves it once.
        say("/approve clean up")
        waitText("允许一次")
        compose.onNodeWithText("允许一次").performClick()
        // The decision reaches the card through the api/client/state poll.
        waitText("已处理")
        done(model)
        // The reply's closing text shows the approval reached the turn.
        assertTrue(model.chats["default"]!!.messages.last().text.endsWith("已获允许并执行。"))
        say("/ask dinner")
        // /ask adds a user_question segment; the swipe lifts its options above the composer before
        // 简短回答 is tapped.
        settle { model.chats["default"]!!.messages.last().segments.any { it.kind == "user_question" } }
        compose.onNode(hasScrollToNodeAction()).performTouchInput { swipeUp() }
        compose.onNodeWithText("简短回答").performClick()
        // Two 已处理 marks now: the approval card and the question card.
        waitFor { compose.onAllNodesWithText("已处理").fetchSemanticsNodes().size == 2 }
        done(model)
        assertTrue(model.chats["default"]!!.messages.last().text.endsWith("你选择了「简短回答」。"))
        // A stale question card, left by a stopped turn, shows that its answer failed.
        say("/ask lunch")
        settle { model.chats["default"]!!.messages.last().segments.any { it.kind == "user_question" } }
        // The turn is stopped while its question is open, so answering 详细回答 afterwards fails.
        compose.onNodeWithContentDescription("停止").performClick()
        settle { model.chats["default"]!!.state == WorkState.Idle && !model.loading }
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("详细回答")).performTouchInput { swipeUp() }
        compose.onNodeWithText("详细回答").performClick()
        waitText("真实处理失败，请稍后重试")
        // A stale approval card, left by a stopped turn, decides its own request.
        say("/approve rotate the api keys")
        settle { model.chats["default"]!!.messages.last().segments.any { it.kind == "permission_request" } }
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("将在 shell 中执行：rotate the api keys"))
        compose.onNodeWithContentDescription("停止").performClick()
        settle { model.chats["default"]!!.state == WorkState.Idle && !model.loading }
        // A live approval arrives while the stale one is still on screen, so decline must tell the
        // two apart by their text.
        say("/approve send the March invoice")
        settle { model.chats["default"]!!.messages.last().segments.any { it.kind == "permission_request" } }
        decline("rotate the api keys")
        // The stale card's decline is recorded in the instance's history under its own title, and
        // only the live request is still pending in actions.
        settle { serverState(model).objects("history").any { it.optString("title").endsWith("rotate the api keys") && it.optString("decision") == "decline" } }
        assertEquals(listOf("允许 Lunes 执行：send the March invoice"), serverState(model).objects("actions").map { it.optString("title") })
        decline("send the March invoice")
        done(model)
    }

    /** Taps 拒绝 on the approval card that says what is to be done. */
    private fun decline(what: String) {
        // Matches the 拒绝 button whose sibling names this command, so the right card is hit when
        // several are shown.
        val button = hasText("拒绝") and hasAnySibling(hasText("将在 shell 中执行：$what"))
        // Brought into the list, then swiped up above the composer.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(button).performTouchInput { swipeUp() }
        compose.onNode(button).performClick()
    }

    /**
     * Blocks on api/client/state for the default session through the model; the mode, history and
     * actions fields of the reply feed the checks.
     */
    private fun serverState(model: LunesViewModel) = runBlocking { model.operation("api/client/state", json("session_id" to "default")) }
    private fun serverMode(model: LunesViewModel) = serverState(model).optString("mode")

    @Test
    fun shieldSwitchesToFullControlOnlyAfterConfirmAndBack() {
        signedInModel()
        val model = openDefault()
        compose.onNodeWithContentDescription("对话权限").performClick()
        // Choosing Full Control alone leaves the instance in "ask"; only Confirm switches it to
        // "full".
        compose.onNodeWithText("Full Control").performClick()
        assertEquals("ask", serverMode(model))
        compose.onNodeWithText("Confirm").performClick()
        settle { serverMode(model) == "full" }
        compose.onNodeWithContentDescription("对话权限").performClick()
        // Reopened, the picker marks Full Control with a check; Ask then switches back with no
        // confirm step.
        waitText("Full Control ✓")
        compose.onNodeWithText("Ask").performClick()
        settle { serverMode(model) == "ask" }
    }

    @Test
    fun sessionMenuCopiesClearsArchivesAndDeletes() {
        val setup = signedInModel()
        // Seeds two chats; the first text leads to a schedule tool call, which the work log
        // copies.
        val id = setup.seed("提醒我交报告")
        val second = setup.seed("second chat")
        val model = launch()
        compose.onNodeWithText("提醒我交报告").performClick()
        waitFor { compose.onAllNodesWithTagExists("composer") }
        val clipboard = app.getSystemService(ClipboardManager::class.java)!!
        fun clip() = clipboard.primaryClip!!.getItemAt(0).text.toString()
        menu("Copy work log")
        assertEquals("schedule: 已创建任务「提醒我交报告」", clip())
        menu("复制对话")
        // The conversation copy starts with the user text, a blank line, then the reply.
        assertTrue(clip(), clip().startsWith("提醒我交报告\n\n收到：提醒我交报告"))
        menu("关于本会话")
        // 关于本会话 pushes a models/session path for this chat; back pops it.
        assertEquals("models/session/$id", model.paths.last())
        model.back()
        menu("清空对话")
        compose.onNodeWithText("Confirm").performClick()
        // A confirmed clear empties the chat here and its history on the instance.
        settle { model.chats[id]?.messages?.isEmpty() == true && !model.loading }
        assertTrue(StandIns.instance.history(model.selectedInstance, id).isEmpty())
        menu("归档")
        compose.onNodeWithText("Confirm").performClick()
        // A confirmed archive closes the chat and drops it from the list; 删除 then does the same
        // for the second chat.
        settle { model.currentChat == null && model.sessions.none { it.id == id } }
        compose.onNodeWithText("second chat").performClick()
        menu("删除")
        compose.onNodeWithText("Confirm").performClick()
        settle { model.currentChat == null && model.sessions.none { it.id == second } }
        compose.onNodeWithText("Every day, with", substring = true).performClick()
        compose.onNodeWithContentDescription("更多").performClick()
        waitText("清空对话")
        // The default chat's menu offers 清空对话 but no 删除.
        assertTrue(compose.onAllNodesWithText("删除").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun earlierMessagesPageBackAndFollowLatestReturns() {
        // No delay between deltas, so eleven seeded turns finish quickly.
        StandIns.instance.deltaDelayMs = 0
        val setup = signedInModel()
        // Texts "note 01" to "note 11" make 22 messages; the chat's row is named by the first.
        setup.seed(*Array(11) { "note %02d".format(it + 1) })
        val model = launch()
        compose.onNodeWithText("note 01").performClick()
        // The opened chat loads the newest 20 and reports more.
        settle { model.chats[model.currentChat!!]?.hasMore == true }
        val id = model.currentChat!!
        assertEquals(20, model.chats[id]!!.messages.size)
        val list = compose.onNode(hasScrollToNodeAction())
        list.performScrollToNode(hasText("Load earlier messages"))
        list.performTouchInput { swipeDown() }
        compose.onNodeWithText("Load earlier messages").performClick()
        // The two oldest messages arrive and hasMore turns false, so "note 01" is on screen.
        settle { model.chats[id]!!.messages.size == 22 && !model.chats[id]!!.hasMore }
        waitText("note 01")
        // Scrolled away from the end, the follow-latest button brings it back.
        compose.onNodeWithContentDescription("回到最新").performClick()
        // The button is gone once the list is back at the end, where "note 11" shows.
        waitFor { !compose.onAllNodes(hasContentDescription("回到最新")).fetchSemanticsNodes().isNotEmpty() }
        waitText("note 11")
    }

    @Test
    fun attachmentsUploadAsRemovableChipsAndOpenFromTheMessage() {
        freshFileProviderRoots()
        signedInModel()
        val model = openDefault()
        // Registers Documents under the "documents" authority, so each content address reports its
        // last segment as the display name; registerInputStream gives each its bytes.
        Robolectric.setupContentProvider(Documents::class.java, "documents")
        val uris = listOf("notes.txt" to "plain words", "photo.png" to "not really a png").map { (name, body) ->
            Uri.parse("content://documents/$name").also { shadowOf(app.contentResolver).registerInputStream(it, body.byteInputStream()) }
        }
        // Add attachment starts a picker for a result, answered by hand with both addresses in
        // clipData.
        compose.onNodeWithContentDescription("Add attachment").performClick()
        scenario.onActivity { activity ->
            val picker = shadowOf(activity).nextStartedActivityForResult
            val data = Intent().apply { clipData = ClipData.newRawUri("", uris[0]).apply { addItem(ClipData.Item(uris[1])) } }
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, data)
        }
        // The picks upload one after another: the screen waits on its clock, the model on the looper.
        settle { compose.mainClock.advanceTimeBy(50); model.chats["default"]!!.attachments.size == 2 && !model.loading }
        waitText("photo.png")
        // The clickable sibling of the photo.png chip removes it, so only notes.txt goes with the
        // message.
        compose.onNode(hasClickAction() and hasAnySibling(hasText("photo.png"))).performClick()
        waitFor { !compose.onAllNodesWithTextExists("photo.png") }
        say("see the file")
        done(model)
        assertEquals(listOf("notes.txt"), model.chats["default"]!!.messages.first { it.role == "user" }.attachments.map { it.name })
        compose.onNodeWithText("notes.txt").performScrollTo().performClick()
        // Tapping the file in the message starts ACTION_VIEW with text/plain, and the file it
        // points to in cacheDir holds the uploaded words.
        settle { shadowOf(app).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        val view = shadowOf(app).nextStartedActivity
        assertEquals("text/plain", view.type)
        assertEquals("plain words", File(app.cacheDir, view.data!!.lastPathSegment!!).readText())
    }

    @Test
    fun micAsksForTheRecorderAndPutsWhatWasHeardIntoTheDraft() {
        signedInModel()
        // A resolvable RecognitionService lets the screen create a SpeechRecognizer.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(RecognitionService.SERVICE_INTERFACE), ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "speech"; name = "Recognizer" } })
        val model = openDefault()
        compose.onNodeWithTag("composer").performTextInput("remind me")
        compose.onNodeWithContentDescription("语音输入").performClick()
        scenario.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            // The mic asks only for RECORD_AUDIO; the grant and its result are delivered to the
            // activity by hand.
            assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        compose.waitForIdle()
        val heard = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("to call mum")) }
        val recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        shadowOf(recognizer).triggerOnResults(heard)
        // What was heard is added after the typed draft, with one space between.
        settle { model.chats["default"]!!.draft == "remind me to call mum" }
        // Leaving the chat releases its recognizer.
        compose.onNodeWithContentDescription("返回").performClick()
        compose.waitForIdle()
        // Leaving the chat destroys the recognizer it created.
        assertTrue(shadowOf(recognizer).isDestroyed)
    }

    @Test
    fun usageTaskChipsAndTheUnseenDot() {
        val setup = signedInModel()
        val other = setup.seed("first words")
        val model = openDefault()
        // This message starts a task; after the reply the usage line "Credits · Debug" shows.
        say("开一个子任务 research")
        done(model)
        waitText("Credits · Debug")
        // The chip shows once the task list that follows the reply has been read.
        waitFor { compose.onAllNodes(hasText("开一个子任务 research") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText("开一个子任务 research") and hasClickAction()).performClick()
        // The chip opens a task path; back returns to the chat, and 返回 to the list.
        assertTrue(model.paths.last().startsWith("task/task_"))
        model.back()
        compose.onNodeWithContentDescription("返回").performClick()
        // A held turn in another chat: its row spins, and once it finishes unseen it shows the dot.
        compose.onNodeWithText("first words").performClick()
        // The held turn runs in the other chat; back on the list, its row shows an indeterminate
        // spinner.
        StandIns.instance.holdTurns = true
        say("slow one")
        settle { model.chats[other]!!.state == WorkState.Working }
        compose.onNodeWithContentDescription("返回").performClick()
        // The second argument searches the unmerged tree.
        waitFor { compose.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate), true).fetchSemanticsNodes().isNotEmpty() }
        StandIns.instance.releaseTurns()
        // Finished while its chat was not open, the chat is marked unseen, and its spinner goes.
        settle { model.chats[other]!!.unseen && model.chats[other]!!.state == WorkState.Complete }
        waitFor { compose.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate), true).fetchSemanticsNodes().isEmpty() }
    }
}

/** A document picker's provider: it names each document by the last part of its address. */
class Documents : ContentProvider() {
    override fun onCreate() = true
    /**
     * Returns one row holding only DISPLAY_NAME, whatever projection or selection is asked for.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
