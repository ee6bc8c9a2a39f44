/*
 * Exercises the Me tab and the settings pages of MainActivity under Robolectric by tapping visible
 * text, then checks both the screen and the state behind it. launch signs in only when no model
 * exists yet, starts the activity through ActivityScenario and binds model and activity to it.
 * tap, toggle and field act on semantics nodes and then wait through until, which idles the main
 * looper on every poll for up to 20 seconds. instance and accountApi read data back, so assertions
 * check what was saved, not only what is drawn.
 */
package com.valrifen.jim.lunes.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.valrifen.jim.lunes.BuildConfig
import com.valrifen.jim.lunes.MainActivity
import com.valrifen.jim.lunes.freshFileProviderRoots
import com.valrifen.jim.lunes.freshViewModelFactory
import com.valrifen.jim.lunes.app
import com.valrifen.jim.lunes.data.LunesApi
import com.valrifen.jim.lunes.data.LunesViewModel
import com.valrifen.jim.lunes.data.SecureStore
import com.valrifen.jim.lunes.data.WorkState
import com.valrifen.jim.lunes.data.json
import com.valrifen.jim.lunes.data.objects
import com.valrifen.jim.lunes.onAllNodesWithTagExists
import com.valrifen.jim.lunes.onAllNodesWithTextExists
import com.valrifen.jim.lunes.signedInModel
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2200dp")
class SettingsScreensTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var model: LunesViewModel
    /**
     * Set by launch; used to read started activities, permission requests and the window's view
     * tree.
     */
    private lateinit var activity: Activity

    /** Signs a new account in, starts MainActivity and waits until it is connected. */
    private fun launch(): ActivityScenario<MainActivity> {
        // Only the first launch in a test signs in, so a relaunch keeps the same account;
        // friendRequest sets model first, so launch reuses the account it made.
        if (!::model.isInitialized) signedInModel()
        freshViewModelFactory()
        val scenario = ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java))
        // Both fields are replaced on every launch, from the main thread.
        scenario.onActivity { activity = it; model = ViewModelProvider(it)[LunesViewModel::class.java] }
        until { model.connection == WorkState.Complete && !model.loading }
        // The brand intro covers the screen for its first seconds.
        compose.mainClock.advanceTimeBy(3_000)
        return scenario
    }

    /** Waits, running the main looper that the app's requests finish on, until condition holds. */
    private fun until(condition: () -> Boolean) = compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    private fun show(text: String) = until { compose.onAllNodesWithTextExists(text) }

    /**
     * With last set, the last matching node is clicked, for a label shown more than once; after
     * the click it waits for model.loading to clear.
     */
    private fun tap(text: String, last: Boolean = false) {
        show(text)
        compose.onAllNodesWithText(text).let { if (last) it.onLast() else it.onFirst() }.apply { runCatching { performScrollTo() } }.performClick()
        until { !model.loading }
    }

    /** Me, then 设置, then the rows named. */
    private fun settings(vararg rows: String) {
        // Rows are tapped in order, each on the page the previous one opened, e.g. Appearance and
        // language, then 界面语言, then 简体中文.
        tap("Me"); tap("设置"); rows.forEach(::tap)
    }

    /**
     * Replaces the text of the index-th editable node in tree order; with dialog set, only fields
     * inside a dialog count, so 0 is the dialog's first field even when the page behind it has
     * fields too.
     */
    private fun field(index: Int, text: String, dialog: Boolean = false) {
        val matcher = if (dialog) hasSetTextAction() and hasAnyAncestor(isDialog()) else hasSetTextAction()
        compose.onAllNodes(matcher)[index].performTextReplacement(text)
    }

    private fun toggle(index: Int) {
        compose.onAllNodes(isToggleable())[index].performClick()
        until { !model.loading }
    }

    /**
     * Blocks the test thread on model.operation, with body left null when none is given.
     */
    private fun instance(path: String, body: JSONObject? = null) = runBlocking { model.operation(path, body) }

    @Test
    fun meShowsTheProfileCardAndItsTilesAndRowsPushTheirPages() {
        launch()
        tap("Me")
        val name = model.account!!.username
        show("@$name")
        compose.onNodeWithText(name).assertExists()
        compose.onNodeWithText(model.avatar).assertExists()
        // Each label must push its route as the newest path; back, run on the UI thread, pops it
        // before the next label.
        for ((label, route) in listOf("记忆" to "library/memories", "文件" to "library/files", "规则" to "library/rules", "好友" to "friends", "插件" to "plugins", "设置" to "settings", "@$name" to "profile")) {
            tap(label)
            assertEquals(route, model.paths.last())
            compose.runOnUiThread { model.back() }
        }
        tap("Tasks")
        // Tasks changes model.route rather than pushing a path.
        assertEquals("tasks", model.route)
    }

    @Test
    @Config(qualifiers = "w1000dp-h800dp")
    fun theSidebarOfAWideWindowNavigatesTheSameRoutes() {
        launch()
        // At 1000 dp wide the sidebar's English entries are tapped; each must switch model.route
        // itself.
        compose.onAllNodesWithText("Settings").onFirst().performClick()
        until { model.route == "settings" }
        show("Account and security")
        compose.onAllNodesWithText("Tasks").onFirst().performClick()
        until { model.route == "tasks" }
    }

    @Test
    fun profileSavesNameAndEmojiAndUploadsAPickedPhoto() {
        freshFileProviderRoots()
        launch()
        tap("Me"); tap("@${model.account!!.username}")
        show("显示名称")
        // Field 0 takes the display name and field 1 the emoji, by their order on the page.
        field(0, "Ada Lovelace"); field(1, "🦊")
        tap("保存")
        until { model.account?.displayName == "Ada Lovelace" && model.avatar == "🦊" }
        compose.runOnUiThread { model.back() }
        show("Ada Lovelace")
        // The photo: the avatar opens GetContent, and a picker hands the file back as a content URI.
        tap("@${model.account!!.username}")
        compose.onAllNodesWithText("🦊").onFirst().performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        val file = File(app.cacheDir, "photo.png")
        // A 900 by 600 PNG; the saved image must still come back as a JPEG data URL.
        file.outputStream().use { Bitmap.createBitmap(900, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The picker's answer is RESULT_OK with the file's content URI from the
        // com.valrifen.jim.lunes.files authority.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(FileProvider.getUriForFile(app, "com.valrifen.jim.lunes.files", file)))
        until { model.avatarImage.startsWith("data:image/jpeg;base64,") && !model.loading }
        // The server must hold exactly the model's image string and keep the emoji beside it.
        val stored = runBlocking { model.accountApi.request("api/me/avatar") }
        assertEquals(model.avatarImage, stored.getString("image"))
        assertEquals("🦊", stored.getString("emoji"))
    }

    @Test
    fun eachSettingsRowOpensItsPage() {
        launch()
        tap("Me"); tap("设置")
        // Each pair is a row label and the id it must push as the last path; the label is the
        // assertion message.
        for ((row, id) in listOf("Profile" to "profile", "Account and security" to "security", "Instances" to "instances", "Models" to "models", "Intelligence" to "intelligence", "Persona" to "persona", "Friends" to "friends", "Appearance and language" to "appearance", "Time zone" to "timezone", "声音与触感" to "feedback", "Connection" to "connection", "WeChat" to "wechat", "通知与后台" to "notifications", "Usage" to "usage", "Announcements" to "announcements", "Updates" to "updates", "Privacy" to "privacy", "Archived chats" to "archives")) {
            tap(row)
            assertEquals(row, id, model.paths.lastOrNull())
            // No settings page may show this placeholder sentence.
            assertTrue(!compose.onAllNodesWithTextExists("这个设置页的信息架构已经恢复。"))
            compose.runOnUiThread { model.back() }
            until { model.paths.last() == "settings" }
        }
    }

    @Test
    fun preferencesChangeTheAppAndAreKept() {
        val first = launch()
        // After 简体中文 the labels are Chinese, so later taps use 时区 and the page title reads 外观与语言.
        settings("Appearance and language", "界面语言", "简体中文")
        show("外观与语言")
        tap("界面外观"); tap("深色")
        assertEquals("dark", model.appearance)
        compose.runOnUiThread { model.back() }
        tap("时区"); tap("跟随设备时区")
        // 跟随设备时区 must send the JVM's default zone id to the instance.
        assertEquals(java.util.TimeZone.getDefault().id, instance("api/client/timezone").getString("timezone"))
        compose.runOnUiThread { model.back() }
        tap("声音与触感")
        toggle(0)
        // Sets the first slider to 0.75 through SetProgress; the defaults in the wait (true and
        // 0f) make it pass only once both values are really written.
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[0].performSemanticsAction(SemanticsActions.SetProgress) { it(0.75f) }
        until { !model.prefs.getBoolean("haptics", true) && model.prefs.getFloat("haptic_strength", 0f) == 0.75f }
        compose.runOnUiThread { model.back() }
        tap("通知与后台"); tap("允许系统通知")
        // Robolectric records the request, which must ask for POST_NOTIFICATIONS alone.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        toggle(0)
        until { !model.prefs.getBoolean("completion_notifications", true) }
        // A restart keeps the language and the appearance.
        first.close()
        // model is already set, so this launch does not sign in again and the same account comes
        // back.
        launch()
        show("我的")
        assertEquals("zh" to "dark", model.language to model.appearance)
    }

    @Test
    fun securityShowsTheAccountChangesThePasswordAndSignsOut() {
        val scenario = launch()
        val name = model.account!!.username
        settings("Account and security")
        show(name)
        show("This device")
        // Sign-in with secret-pass-2 below only works if this pair changed the password.
        field(0, "secret-pass-1"); field(1, "secret-pass-2")
        tap("修改密码", last = true)
        assertEquals(null, model.error)
        tap("退出登录"); tap("退出")
        until { model.account == null && compose.onAllNodesWithTagExists("username") }
        // A separate LunesApi, outside the app, signs in as name with the new password; a token in
        // the answer proves the change.
        val login = runBlocking { LunesApi(BuildConfig.ACCOUNT_URL, { "" }, true).request("api/auth/login", json("username" to name, "password" to "secret-pass-2")) }
        assertTrue(login.has("token"))
        scenario.close()
    }

    // Robolectric loops on a text field in a dialog in a window wider than 320dp (its issue 8460).
    @Test
    @Config(qualifiers = "w320dp-h1600dp")
    fun instancesAreRenamedCreatedAndSynced() {
        launch()
        settings("Instances")
        val target = model.instances.first()
        // An instance row reads as its id, two spaces and auth.
        tap("${target.id}  auth")
        field(0, "Workshop", dialog = true)
        tap("确定")
        until { model.instances.any { it.id == target.id && it.name == "Workshop" } }
        // With the dialog closed, field 0 is the page's create field.
        field(0, "Cloud two")
        tap("Create cloud instance")
        until { model.instances.any { it.name == "Cloud two" } }
        tap("同步实例")
        // Sync must leave the connection Complete with no error.
        assertEquals(WorkState.Complete to null, model.connection to model.error)
    }

    @Test
    @Config(qualifiers = "w320dp-h1600dp")
    fun modelsAreSelectedAddedEditedRemovedAndInherited() {
        launch()
        settings("Models")
        show("Stand-in echo")
        tap("添加模型接口")
        field(0, "mine", true); field(1, "gpt-x", true); field(2, "https://models.example/v1", true); field(3, "sk-1", true)
        tap("保存")
        show("gpt-x")
        tap("mine")
        until { instance("console/api/models?scope=default").optString("selected") == "mine" }
        // Any clickable node under the row that shows mine, i.e. its menu.
        val menu = hasClickAction() and hasAnyAncestor(hasText("mine"))
        // A reload that lands after a change gives the row a new, closed menu, even between opening
        // it and tapping an item: open and tap are one step, tried again until its dialog shows.
        fun choose(item: String) = until {
            // Returns true once a dialog exists; otherwise one try clicks item if shown or else
            // opens the menu, and let { false } keeps polling, so a throw from a stale node just
            // means another try.
            compose.onAllNodes(isDialog()).fetchSemanticsNodes().isNotEmpty() || runCatching {
                if (compose.onAllNodesWithTextExists(item)) compose.onAllNodesWithText(item).onFirst().performClick()
                else compose.onAllNodes(menu)[0].performSemanticsAction(SemanticsActions.OnClick)
            }.let { false }
        }
        choose("Edit")
        // In the edit dialog field 1 holds the model id, gpt-x turning into gpt-y.
        field(1, "gpt-y", true)
        tap("保存")
        show("gpt-y")
        tap("继承实例默认")
        until { instance("console/api/models?scope=default").optBoolean("inherited") }
        choose("Remove")
        // Index 1 picks the second clickable node in the removal dialog, which confirms it.
        compose.onAllNodes(hasClickAction() and hasAnyAncestor(isDialog()))[1].performClick()
        until { instance("console/api/models?scope=default").getJSONArray("models").length() == 1 }
        until { !compose.onAllNodesWithTextExists("gpt-y") }
    }

    @Test
    fun intelligenceAndPersonaSaveTheirChanges() {
        launch()
        settings("Intelligence")
        show("自动记录")
        val before = instance("console/api/intelligence", json("action" to "get")).getInt("revision")
        toggle(0); toggle(3)
        compose.onAllNodesWithText("+")[0].performClick()
        until {
            val state = instance("console/api/intelligence", json("action" to "get"))
            // Two switches and one + are three saves, each raising revision by one, so it must
            // reach before + 3, with daily_limit at 4.
            state.getInt("revision") == before + 3 && state.getJSONObject("settings").getJSONObject("dream").getInt("daily_limit") == 4
        }
        val settings = instance("console/api/intelligence", json("action" to "get")).getJSONObject("settings")
        // The first switch must have turned auto_save off and the fourth turned dream on.
        assertEquals(false to true, settings.getJSONObject("intelligence").getBoolean("auto_save") to settings.getJSONObject("dream").getBoolean("enabled"))
        // A second edit made before the first one's save has run is sent with a change made after
        // that save has returned (the switch flips until one is).
        fun strictness() = instance("console/api/intelligence", json("action" to "get")).getJSONObject("settings").getJSONObject("intelligence").getString("strictness")
        val field = compose.onNode(hasSetTextAction() and hasText("balanced")).fetchSemanticsNode()
        // Both texts are set in one UI-thread block, so loose is typed before the save of strict
        // can return.
        compose.runOnUiThread { listOf("strict", "loose").forEach { field.config[SemanticsActions.SetText].action!!(AnnotatedString(it)) } }
        until { strictness() == "strict" }
        // Each poll flips the first switch, making a change after that save; loose must then be
        // saved with it.
        until { compose.onAllNodes(isToggleable())[0].performClick(); strictness() == "loose" }
        compose.runOnUiThread { model.back() }
        tap("Persona")
        show("如何称呼你")
        field(0, "Captain")
        // A slider value of 80f must be saved as warmth 80.
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[0].performSemanticsAction(SemanticsActions.SetProgress) { it(80f) }
        until { instance("console/api/persona").getJSONObject("persona").let { it.getString("address") == "Captain" && it.getInt("warmth") == 80 } }
    }

    /**
     * A second account, made through the model and kept by its own account token, sends a friend
     * request to this test's account; its name and its API.
     */
    private fun friendRequest(): Pair<String, LunesApi> {
        val other = signedInModel()
        // Read before the next sign-in, the account entry still holds the other account's token.
        val token = SecureStore(app)["account"]
        val otherApi = LunesApi(BuildConfig.ACCOUNT_URL, { token }, true)
        // Setting model here makes launch skip signing in and reuse this account, the one the
        // request targets.
        model = signedInModel()
        runBlocking { otherApi.request("api/me/friends", json("action" to "send_friend_request", "target" to model.account!!.username)) }
        return other.account!!.username to otherApi
    }

    @Test
    fun friendsAreFoundAddedAcceptedAndRemoved() {
        val (friend, otherApi) = friendRequest()
        // The other account makes itself discoverable through its own API.
        runBlocking { otherApi.request("api/me/friends", json("action" to "settings", "discoverable" to true)) }
        launch()
        tap("Me"); tap("好友")
        show(friend)
        // The first switch turns this account's discoverable setting on.
        toggle(0)
        until { runBlocking { model.accountApi.request("api/me/friends") }.getBoolean("discoverable") }
        tap("接受")
        show("移除")
        tap("移除")
        until { !compose.onAllNodesWithTextExists(friend) }
        field(0, friend)
        tap("添加")
        // Adding the removed friend by name must leave exactly one request waiting for that
        // account.
        until { runBlocking { otherApi.request("api/me/friends") }.getJSONArray("requests").length() == 1 }
    }

    @Test
    fun aRequestsSenderOpensItsPageWhereAgreeingShowsTheFriendsSwitches() {
        val friend = friendRequest().first
        launch()
        tap("Me"); tap("好友")
        tap(friend)
        assertEquals("friends/$friend", model.paths.last())
        tap("同意")
        show("允许 Agent 互动")
        // A friend without a nickname is shown by the username.
        show(friend)
        toggle(0)
        // The single friend must now allow agent interaction after the first switch.
        until { runBlocking { model.accountApi.request("api/me/friends") }.objects("items").single().optBoolean("allow_agent") }
        // The friend's name in the list opens the same page.
        compose.runOnUiThread { model.back() }
        tap(friend)
        assertEquals("friends/$friend", model.paths.last())
    }

    @Test
    fun aboutPagesShowTheirContentAndArchivesRestoreAndDelete() {
        launch()
        // Two sessions, kept and gone, each get one message and are archived.
        for (id in listOf("kept", "gone")) {
            instance("api/sessions/$id/message", json("text" to "plan $id"))
            instance("api/sessions/$id/change", json("operation" to "archive"))
        }
        settings("Usage")
        // Without a chat, the page sums every session of the instance: two turns.
        until { compose.onAllNodes(hasText("2") and hasAnySibling(hasText("Turns")), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        compose.runOnUiThread { model.back() }
        tap("Connection"); show("中继连接")
        compose.runOnUiThread { model.back() }
        tap("Announcements"); show("Lunes stand-in servers")
        compose.runOnUiThread { model.back() }
        tap("Updates"); show("Lunes Android")
        compose.runOnUiThread { model.back() }
        tap("Privacy"); show("隐私政策")
        // The policy text sits in Android views rather than Compose nodes, so texts walks the
        // decor view.
        until { texts(activity.window.decorView).any { it.contains("Lunes sends your account details") } }
        // After switching to zh the row is labeled 隐私 and the policy appears in Chinese.
        compose.runOnUiThread { model.back(); model.updateLanguage("zh") }
        tap("隐私"); show("隐私政策")
        until { texts(activity.window.decorView).any { it.contains("Lunes 只把你的账户信息") } }
        compose.runOnUiThread { model.back() }
        tap("归档对话")
        show("plan kept"); show("plan gone")
        compose.onAllNodesWithText("恢复")[0].performClick()
        // Restoring one leaves a single 恢复 button, for the other archive.
        until { compose.onAllNodesWithText("恢复").fetchSemanticsNodes().size == 1 }
        // Counts how many of kept and gone are in the active session list.
        fun active() = instance("api/sessions").getJSONArray("sessions").let { list -> (0 until list.length()).count { list.getJSONObject(it).getString("id") in listOf("kept", "gone") } }
        assertEquals(1, active())
        tap("永久删除")
        // Deleting the last archive empties the archived list and leaves the active count at 1.
        until { instance("api/sessions?archived=1").getJSONArray("sessions").length() == 0 }
        assertEquals(1, active())
    }

    /**
     * Collects TextView texts depth-first: groups flatten their children in order, other views add
     * nothing.
     */
    private fun texts(view: View): List<String> =
        if (view is TextView) listOf(view.text.toString()) else if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) } else emptyList()
}
