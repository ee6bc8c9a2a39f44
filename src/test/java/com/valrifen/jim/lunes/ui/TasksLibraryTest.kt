/*
 * Runs MainActivity under Robolectric over an account that is already signed in and checks the
 * task directory, a task page, search, the library and the document editor. Each test seeds the
 * instance before launch through signedInModel, say and direct instance API calls. launch then
 * takes the activity's LunesViewModel, waits for it to connect and waits for the splash to leave.
 * Text checks use exact matching on the unmerged semantics tree, while Markdown, drawn in Android
 * TextViews, is read by walking the view tree. @After closes the scenario so no compose root is
 * left for the next test.
 */
package com.valrifen.jim.lunes.ui

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.valrifen.jim.lunes.MainActivity
import com.valrifen.jim.lunes.freshViewModelFactory
import com.valrifen.jim.lunes.app
import com.valrifen.jim.lunes.data.LunesViewModel
import com.valrifen.jim.lunes.data.WorkState
import com.valrifen.jim.lunes.data.json
import com.valrifen.jim.lunes.onAllNodesWithTextExists
import com.valrifen.jim.lunes.settle
import com.valrifen.jim.lunes.signedInModel
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// A screen tall enough for the task page and the library. Not for the document test: with a size
// qualifier, Robolectric never settles a dialog holding a text field (robolectric#8460).
private const val TALL = "w400dp-h1000dp"

@RunWith(RobolectricTestRunner::class)
class TasksLibraryTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun freshFactory() = freshViewModelFactory()

    // A scenario left open keeps its compose root, and the next test would find its nodes.
    @After
    fun close() = scenario.close()

    /** Sends text to the default chat through the model and waits for the agent's turn (and any task it files). */
    private fun LunesViewModel.say(text: String) {
        // The task count before sending is the baseline that the wait compares against.
        val before = tasks.size
        draft("default", text)
        send("default")
        // A message starting with "记住" waits only for the chat turn to complete; any other also
        // waits for a new task. For example, say("提醒我交报告") with one task already filed waits until
        // tasks.size reaches 2.
        settle { chats["default"]?.state == WorkState.Complete && (text.startsWith("记住") || tasks.size > before) }
    }

    /** A signed-in model whose instance has a memory "我喜欢蓝色" (session "default"). */
    private fun seeded() = signedInModel().apply { say("记住 我喜欢蓝色") }

    /** Starts MainActivity (signed in and connected by the model before it) and hands back its model. */
    private fun launch(): LunesViewModel {
        var model: LunesViewModel? = null
        // onActivity runs on the main thread and keeps the activity's model, which the settle
        // below then polls.
        scenario = ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java))
            .onActivity { model = ViewModelProvider(it)[LunesViewModel::class.java] }
        // Waits for the model to report the connection complete before any screen check.
        settle { model!!.connection == WorkState.Complete }
        // The brand splash (its label is exactly "Lunes") takes taps until it has gone.
        compose.waitUntil(10_000) { !exact("Lunes") && compose.onAllNodesWithTextExists("Tasks") }
        return model!!
    }

    /**
     * useUnmergedTree also finds labels merged into a parent node, and hasText matches only the
     * exact text.
     */
    private fun exact(text: String) = compose.onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(text: String) = compose.waitUntil(10_000) { exact(text) }

    private fun gone(text: String) = compose.waitUntil(10_000) { !exact(text) }

    /**
     * Waits for the label, then taps its first match, since a label can show in more than one
     * node.
     */
    private fun tap(text: String) { waitFor(text); compose.onAllNodesWithText(text).onFirst().performClick() }

    /**
     * Replaces the text of the one node that accepts text input; onNode fails if more than one
     * such node exists.
     */
    private fun type(text: String) = compose.onNode(hasSetTextAction()).performTextReplacement(text)

    /** Whether Markdown (drawn in an Android TextView) shows text. */
    private fun markdownShows(text: String): Boolean {
        // Gathers the text of every TextView under a view, depth-first.
        fun View.texts(): List<String> = when (this) {
            is TextView -> listOf(this.text.toString())
            is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
            else -> emptyList()
        }
        var found = false
        // onActivity runs the walk on the main thread; a match is any TextView whose text contains
        // the given string.
        scenario.onActivity { activity -> found = activity.window.decorView.texts().any { text in it } }
        return found
    }

    @Test @Config(qualifiers = TALL)
    fun taskDirectoryFiltersOpensATaskAndDraftsANewOne() {
        // Seeds one daily reminder and one one-off reminder before the activity starts.
        signedInModel().apply { say("每天 8:30 提醒我喝水"); say("提醒我交报告") }
        val model = launch()
        compose.onNodeWithText("Tasks").performClick()
        waitFor("每天 8:30 提醒我喝水")
        // The opening view shows the daily task but neither the one-off task nor the empty state.
        assertTrue(!exact("提醒我交报告") && !exact("暂无任务"))
        tap("提醒")
        waitFor("提醒我交报告")
        gone("每天 8:30 提醒我喝水")
        // This filter has no tasks, so its empty state shows.
        tap("关注")
        waitFor("暂无任务")
        tap("提醒")
        tap("提醒我交报告")
        // "时区" only shows once the task page is open.
        waitFor("时区")
        compose.onNodeWithContentDescription("返回").performClick()
        compose.onNodeWithContentDescription("新建事项").performClick()
        compose.waitForIdle()
        // The new-item button leaves a prefilled draft in the current chat.
        assertEquals("帮我创建一个计划事项：", model.chats[model.currentChat!!]?.draft)
    }

    @Test @Config(qualifiers = TALL)
    fun taskPageShowsItsRunsPausesResumesAndDeletes() {
        val seed = signedInModel().apply { say("每天 7:15 提醒我跑步") }
        val task = seed.tasks.single()
        // Runs the task once through the API so its page has a completed run to show.
        runBlocking { seed.instanceApi().request("api/tasks/${task.optString("id")}/run", JSONObject()) }
        val model = launch()
        compose.onNodeWithText("Tasks").performClick()
        tap("每天 7:15 提醒我跑步")
        waitFor("completed")
        // The timezone and next run come from the task JSON, so the page is checked against the
        // values the instance returned.
        for (value in listOf("scheduled", task.optString("timezone"), task.optString("next_run"), "已执行：每天 7:15 提醒我跑步")) waitFor(value)
        // The run's output is drawn as Markdown in a TextView, which only the view-tree walk can
        // read.
        compose.waitUntil(10_000) { markdownShows("已执行：每天 7:15 提醒我跑步") }
        assertTrue(markdownShows("每天 7:15 提醒我跑步"))
        tap("暂停")
        waitFor("paused")
        tap("继续")
        waitFor("scheduled")
        waitFor("暂停")
        tap("删除事项")
        waitFor("删除这个事项？")
        tap("删除")
        waitFor("暂无任务")
        assertTrue(model.paths.isEmpty() && model.tasks.isEmpty())
    }

    @Test @Config(qualifiers = TALL)
    fun searchNarrowsByScopeAndOpensChatsTasksAndMemories() {
        seeded().say("待办 买蓝色墨水")
        val model = launch()
        compose.onNodeWithContentDescription("搜索").performClick()
        waitFor("Search everything")
        // A query that matches nothing shows the empty state first.
        type("没有这个词")
        waitFor("没有找到内容")
        type("蓝色")
        for (title in listOf("默认对话", "待办 买蓝色墨水", "我喜欢蓝色")) waitFor(title)
        // Narrowing to this scope hides the chat and the task but keeps the memory.
        tap("记忆")
        gone("待办 买蓝色墨水")
        gone("默认对话")
        tap("我喜欢蓝色")
        // Opening a memory pushes a document path with the "mem:" prefix.
        compose.waitUntil(10_000) { model.paths.lastOrNull()?.startsWith("document/mem:") == true }
        compose.onNodeWithContentDescription("返回").performClick()
        // The query is typed again after each return before the next scope is chosen.
        type("蓝色")
        tap("任务")
        gone("我喜欢蓝色")
        tap("待办 买蓝色墨水")
        waitFor("时区")
        assertEquals("task/" + model.tasks.single().optString("id"), model.paths.last())
        compose.onNodeWithContentDescription("返回").performClick()
        type("蓝色")
        tap("默认对话")
        compose.waitUntil(10_000) { model.currentChat == "default" }
    }

    @Test @Config(qualifiers = TALL)
    fun libraryListsMemoriesRulesAndFilesAndAFileOpensItsDocument() {
        val seed = seeded()
        runBlocking {
            // Seeds a rule and an uploaded text file, so each library tab has an entry.
            seed.instanceApi().request("api/client/library_update", json("id" to "rule:style", "title" to "写作风格", "content" to "先写结论"))
            seed.instanceApi().upload("default", "notes.txt", "# 笔记\n\n周五开会".toByteArray()) {}
        }
        val model = launch()
        tap("Me")
        tap("记忆")
        waitFor("1 memories")
        waitFor("默认对话")
        tap("规则")
        waitFor("写作风格")
        tap("文件")
        waitFor("notes.txt")
        // A query that matches no file shows the empty state before the real filter is typed.
        type("zzz")
        waitFor("没有找到内容")
        type("notes")
        tap("notes.txt")
        compose.waitUntil(10_000) { markdownShows("周五开会") }
        assertTrue(model.paths.last().startsWith("document/file:"))
    }

    @Test
    fun documentEntryIsEditedAndShownAgainAfterSaving() {
        seeded()
        // Pushing the path opens the memory document of session "default" directly, without going
        // through the screens.
        launch().push("document/memory:default")
        tap("我喜欢蓝色")
        waitFor("Edit")
        type("我喜欢绿色")
        tap("Save")
        waitFor("我喜欢绿色")
        gone("我喜欢蓝色")
    }
}
