/*
 * Drives the plugin market of MainActivity under Robolectric the way a person would: each test
 * signs in, reaches the market through openMarket or openPlugin, then taps, types and waits on
 * visible text. tap and await both wait through until, which idles the main looper on every poll
 * and gives up after 20 seconds. The model field is bound by openMarket, so tests read it only
 * after that call. Tests check the screen and also what the app or its servers now hold.
 */
package com.valrifen.jim.lunes.ui

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.valrifen.jim.lunes.MainActivity
import com.valrifen.jim.lunes.StandIns
import com.valrifen.jim.lunes.app
import com.valrifen.jim.lunes.data.LunesViewModel
import com.valrifen.jim.lunes.data.WorkState
import com.valrifen.jim.lunes.data.objects
import com.valrifen.jim.lunes.onAllNodesWithTextExists
import com.valrifen.jim.lunes.signedInModel
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class PluginsTest {
    /**
     * An empty rule starts no activity itself; it finds the Compose content of whatever activity
     * the test builds.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * The activity's own LunesViewModel, taken from ViewModelProvider, so it is the instance the
     * screen draws from; reading it before openMarket throws UninitializedPropertyAccessException.
     */
    private lateinit var model: LunesViewModel

    /** Signs in, starts MainActivity and taps Me, then 插件, as a person opens the market. */
    private fun openMarket(): ActivityController<MainActivity> {
        // Signing in before the activity is built lets it start with an account; the returned
        // model is not kept.
        signedInModel()
        // setup() takes the activity through create, start and resume, so its Compose content
        // exists before the first wait.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        model = ViewModelProvider(controller.get())[LunesViewModel::class.java]
        // The brand intro takes the first tap; wait until it has gone.
        until { model.connection == WorkState.Complete && !model.loading && compose.onAllNodes(hasText("Lunes")).fetchSemanticsNodes().isEmpty() }
        tap("Me")
        tap("插件")
        // Waiting for the search field's label confirms the market page has opened before callers
        // go on.
        await("搜索插件")
        return controller
    }

    /** Opens the market's 市场 tab, filters it by query and taps the plugin's card. */
    private fun openPlugin(query: String, name: String, heading: String): ActivityController<MainActivity> {
        val controller = openMarket()
        tap("市场")
        // Filtering first leaves fewer nodes carrying name, and tap clicks the first match.
        field("搜索插件").performTextInput(query)
        tap(name)
        await(heading)
        return controller
    }

    /** Waits, running the main looper that the app's requests finish on, until condition holds. */
    private fun until(condition: () -> Boolean) = compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    private fun await(text: String) = until { compose.onAllNodesWithTextExists(text) }

    /**
     * performScrollTo throws when no scrollable parent holds the node, so runCatching lets an
     * on-screen node be clicked anyway; waitForIdle lets the click's recomposition settle before
     * the next step.
     */
    private fun tap(text: String) {
        await(text)
        val node = compose.onAllNodesWithText(text).onFirst()
        runCatching { node.performScrollTo() }
        node.performClick()
        compose.waitForIdle()
    }

    /** The binding code the Telegram page shows. */
    private fun code(): String = compose.onAllNodesWithText("LUNES-", substring = true).fetchSemanticsNodes()
        .single().config[SemanticsProperties.Text].joinToString()

    /**
     * onNode fails if more than one editable node carries this label.
     */
    private fun field(label: String): SemanticsNodeInteraction = compose.onNode(hasSetTextAction() and hasText(label))

    @Test
    fun marketInstallsFiltersTogglesAndOpensAPlugin() {
        openMarket()
        tap("市场")
        await("OpenAI Docs")
        field("搜索插件").performTextInput("git")
        // Waiting for OpenAI Docs to vanish makes sure the git filter has applied before 安装 is
        // tapped.
        until { !compose.onAllNodesWithTextExists("OpenAI Docs") }
        tap("安装")
        await("使用")
        // A fresh install must show its switch on; onNode fails if the page has more than one
        // toggleable node.
        compose.onNode(isToggleable()).assertIsOn()
        tap("已安装")
        compose.onNodeWithContentDescription("github").assertExists()
        tap("工具")
        await("由插件 github 提供")
        tap("已安装")
        compose.onNode(isToggleable()).performClick()
        // assertIsOff throws until the switch updates, so runCatching turns it into a polled
        // condition.
        until { runCatching { compose.onNode(isToggleable()).assertIsOff() }.isSuccess }
        tap("工具")
        await("回复")
        // With the plugin off, its github tool line must leave the 工具 tab.
        until { !compose.onAllNodesWithTextExists("由插件 github 提供") }
        tap("已安装")
        tap("使用")
        await("Github")
        // 使用 must push plugin/github as the newest path.
        assertEquals("plugin/github", model.paths.last())
    }

    @Test
    fun gmailConnectsWithACredentialAfterTheAcknowledgementAndDisconnects() {
        openPlugin("gmail", "Gmail", "应用专用密码")
        field("Gmail 邮箱").performTextInput("me@example.com")
        field("应用专用密码").performTextInput("app-pass-1234")
        // Both fields are filled, yet 保存 stays disabled until 我已了解 is tapped.
        compose.onNodeWithText("保存").assertIsNotEnabled()
        tap("我已了解")
        tap("保存")
        await("断开连接")
        compose.onNodeWithText("已连接").assertExists()
        tap("断开连接")
        await("应用专用密码")
        compose.onNodeWithText("已连接").assertDoesNotExist()
    }

    @Test
    fun githubOpensTheConnectorPageAndTheLinkBackShowsItConnected() {
        val controller = openPlugin("git", "GitHub", "Connect with GitHub")
        // performClick returns the same interaction, so assertIsOn checks that switch right after
        // the click.
        compose.onNode(isToggleable()).performClick().assertIsOn()
        tap("Connect with GitHub")
        // peekNextStartedActivity looks without taking the intent; nextStartedActivity below takes
        // it.
        until { shadowOf(app).peekNextStartedActivity() != null }
        val page = shadowOf(app).nextStartedActivity.data.toString()
        assertTrue(page, page.startsWith(StandIns.account.url + "connectors/github/authorize"))
        // The browser opens the page, which connects and links back to the app.
        assertTrue(URL(page).readText().contains("lunes://connector?id=github"))
        // The link back from the browser reaches the running activity through newIntent, carrying
        // status=connected.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("lunes://connector?id=github&status=connected")))
        await("断开连接")
        // first throws if github is missing from the connector list; write must be true after the
        // switch was turned on.
        val github = runBlocking { model.operation("api/me/connectors", central = true) }.objects("items").first { it.optString("id") == "github" }
        assertTrue(github.optBoolean("write"))
    }

    @Test
    fun telegramBindsTheBotAndShowsABindingCode() {
        openPlugin("tele", "Telegram", "API Token")
        field("API Token").performTextInput("123456:bot-token")
        tap("我已了解")
        tap("绑定 Bot")
        await("LUNES-")
        val first = code()
        tap("生成绑定码")
        // The regex then wants LUNES- and exactly six word characters, e.g. LUNES-A1B2C3.
        until { code() != first }
        assertTrue(code().matches(Regex("LUNES-\\w{6}")))
    }

    @Test
    fun wechatShowsAQrCodeAndPollsUntilBound() {
        openPlugin("微", "微信", "获取绑定二维码")
        compose.onNodeWithText("未绑定").assertExists()
        tap("获取绑定二维码")
        await("Scan with WeChat to bind")
        compose.onNodeWithContentDescription("微信绑定二维码").assertExists()
        // Fetching the recorded scan URL acts as the scan; its body is ignored, and the page must
        // then show 已绑定.
        URL(StandIns.instance.lastWechatScan).readText()
        await("已绑定")
    }

    @Test
    fun documentsPluginInstallsFromItsPageAndDisconnects() {
        openPlugin("docs", "OpenAI Docs", "Openai-docs")
        tap("安装")
        await("断开连接")
        tap("断开连接")
        await("安装")
        compose.onNodeWithText("已连接").assertDoesNotExist()
    }
}
