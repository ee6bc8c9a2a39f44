/*
 * Drives MainActivity under Robolectric through account creation, password sign-in, the GitHub
 * link flow, instance setup (relay, cloud and pairing code), the profile step, relaunch over
 * stored state and the splash, and checks both what the screen shows and the fields of
 * LunesViewModel. Before each test, StandIns is started and freshViewModelFactory is called. Each
 * test then launches through launch or githubActivity, which record the activity and a close
 * action that @After runs. Every wait goes through waitFor, which advances the compose clock one
 * frame per turn of settle until its condition holds. register and toInstances carry a new account
 * to the profile step and then to the instance chooser, and the setup tests build on them.
 */
package com.valrifen.jim.lunes.ui

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import com.valrifen.jim.lunes.MainActivity
import com.valrifen.jim.lunes.freshViewModelFactory
import com.valrifen.jim.lunes.StandIns
import com.valrifen.jim.lunes.app
import com.valrifen.jim.lunes.data.LunesViewModel
import com.valrifen.jim.lunes.data.WorkState
import com.valrifen.jim.lunes.onAllNodesWithTagExists
import com.valrifen.jim.lunes.onAllNodesWithTextExists
import com.valrifen.jim.lunes.settle
import com.valrifen.jim.lunes.signedInModel
import java.net.URL
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** The sign-in and setup screens, run from MainActivity against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class SignInScreensTest {
    /**
     * createEmptyComposeRule sets no content itself; it finds the compose roots of whichever
     * activity the test launches.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Runs before every test, so StandIns is started and freshViewModelFactory is called before
     * any activity is launched.
     */
    @Before
    fun standIns() {
        StandIns.start()
        freshViewModelFactory()
    }

    /**
     * Set by launch or githubActivity and null until then, so reading model before a launch
     * throws.
     */
    private var activity: MainActivity? = null
    /**
     * A getter, so every read asks the provider again; for the same activity the provider hands
     * back the same LunesViewModel, so all reads after a launch see one model.
     */
    private val model get() = ViewModelProvider(activity!!)[LunesViewModel::class.java]

    // An activity left running keeps its compose root, which the next test's rule would see too.
    private var close: () -> Unit = {}

    /**
     * Runs the close action saved by the last launch; the default no-op covers a test that ends
     * before launching anything.
     */
    @After
    fun closeActivity() = close()

    private fun launch() {
        val scenario = ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        close = scenario::close
        splashGone()
    }

    // settle runs the main looper, where the model's coroutines resume, and the compose clock moves
    // one frame a turn, for the splash and the screens' animations.
    private fun waitFor(condition: () -> Boolean) = settle(60_000) { compose.mainClock.advanceTimeByFrame(); condition() }
    /**
     * hasText without substring matching counts only nodes whose text is exactly "Lunes", so the
     * wait ends when the splash label is gone.
     */
    private fun splashGone() = waitFor { compose.onAllNodes(hasText("Lunes")).fetchSemanticsNodes().isEmpty() }
    private fun waitText(text: String) = waitFor { compose.onAllNodesWithTextExists(text) }
    private fun waitTag(tag: String) = waitFor { compose.onAllNodesWithTagExists(tag) }
    /**
     * Waits until the model stops loading, so the assertions that follow read a finished result
     * rather than one still in flight.
     */
    private fun settled() = waitFor { !model.loading }
    /**
     * The main screen counts as shown only when the node described "搜索" exists and the username
     * field has gone, so a screen that still shows the sign-in field does not pass.
     */
    private fun waitMain() = waitFor {
        compose.onAllNodes(hasContentDescription("搜索")).fetchSemanticsNodes().isNotEmpty() && !compose.onAllNodesWithTagExists("username")
    }

    /** Registers a new account on the sign-in screen; setup opens on its profile step. */
    private fun register(name: String = StandIns.newName()): String {
        launch()
        compose.onNodeWithTag("username").performTextInput(name)
        compose.onNodeWithTag("password").performTextInput("right-pass")
        compose.onNodeWithText("Register").performClick()
        // Waiting for the profile step's button and then for loading to end lets callers read the
        // account or tap "Save and continue" at once.
        waitText("Save and continue")
        settled()
        return name
    }

    /**
     * Precondition: the profile step is showing, as register leaves it.
     */
    private fun toInstances() {
        compose.onNodeWithText("Save and continue").performClick()
        waitText("Choose an instance")
    }

    @Test
    fun registerThenSignInWhereAWrongPasswordStays() {
        launch()
        val name = StandIns.newName()
        compose.onNodeWithTag("username").performTextInput(name)
        // Both actions need both fields.
        compose.onNodeWithText("Register").assertIsNotEnabled()
        compose.onNodeWithText("Sign in").assertIsNotEnabled()
        compose.onNodeWithTag("password").performTextInput("right-pass")
        compose.onNodeWithText("Register").performClick()
        waitText("Your profile")
        settled()
        assertEquals(name, model.account?.username)

        // Signs out through the model rather than the UI, then waits for the sign-in field to come
        // back.
        model.signOut()
        waitTag("username")
        compose.onNodeWithTag("username").performTextInput(name)
        compose.onNodeWithTag("password").performTextInput("wrong-pass")
        compose.onNodeWithText("Sign in").performClick()
        // After a wrong password the error tag appears while the Sign in button and a null account
        // remain.
        waitTag("error")
        compose.onNodeWithText("Sign in").assertExists()
        assertEquals(null, model.account)
        // The field is cleared first because performTextInput adds to the text already there.
        compose.onNodeWithTag("password").performTextClearance()
        compose.onNodeWithTag("password").performTextInput("right-pass")
        compose.onNodeWithText("Sign in").performClick()
        waitText("Your profile")
        assertEquals(name, model.account?.username)
    }

    /**
     * Taps the GitHub button, reads the link on the stand-in's page (signed in on GitHub as login)
     * and hands it back to the activity as Android delivers a link; returns the Custom Tab intent.
     */
    private fun github(controller: ActivityController<MainActivity>, login: String): Intent {
        compose.onNodeWithText("Sign in with GitHub").performClick()
        var tab: Intent? = null
        // Robolectric records started activities, and nextStartedActivity hands back the next one,
        // so the loop keeps the Custom Tab intent once the tap has fired it.
        waitFor { shadowOf(app).nextStartedActivity?.also { tab = it } != null }
        val page = tab!!.data.toString()
        val link = Regex("lunes://account\\?code=\\w+").find(URL("$page&login=$login").readText())!!.value
        // newIntent delivers the link as Android does to a running activity, which is why this
        // path builds the activity through an ActivityController.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        return tab!!
    }

    /**
     * Builds MainActivity through an ActivityController so that github can call newIntent on it;
     * close takes the activity back down through pause, stop and destroy.
     */
    private fun githubActivity() = Robolectric.buildActivity(MainActivity::class.java).setup().also { controller ->
        activity = controller.get()
        close = { controller.pause().stop().destroy() }
        splashGone()
    }

    @Test
    fun githubLinkSignsInThroughTheCompletionPage() {
        val login = StandIns.newName("gh")
        val tab = github(githubActivity(), login)
        // The extra marks the intent as built for a Custom Tab.
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION))
        assertTrue(tab.dataString!!.startsWith(StandIns.account.url + "github/authorize?state="))
        // A GitHub login no account has yet waits on the page that creates or binds one.
        waitText("Finish GitHub sign-in")
        compose.onNodeWithTag("username").performTextInput(login)
        compose.onNodeWithText("Create account").performClick()
        waitText("Your profile")
        assertEquals(login, model.account?.username)
    }

    @Test
    fun githubBindsAnExistingAccountWhichThenSignsInStraightAway() {
        val controller = githubActivity()
        val name = StandIns.newName()
        compose.onNodeWithTag("username").performTextInput(name)
        compose.onNodeWithTag("password").performTextInput("bind-pass")
        compose.onNodeWithText("Register").performClick()
        waitText("Your profile")
        settled()
        model.signOut()
        waitTag("username")

        val login = StandIns.newName("gh")
        github(controller, login)
        waitText("Finish GitHub sign-in")
        // Switches the completion page from creating an account to binding the one registered
        // above.
        compose.onNodeWithText("Bind an existing account").performClick()
        compose.onNodeWithTag("username").performTextInput(name)
        // Binding needs the account's password as well.
        compose.onNodeWithText("Bind account").assertIsNotEnabled()
        compose.onNodeWithTag("password").performTextInput("bind-pass")
        compose.onNodeWithText("Bind account").performClick()
        waitText("Your profile")
        settled()
        assertEquals(name, model.account?.username)

        // On the second pass the same GitHub login is already bound, so the link leads straight to
        // the profile step with no completion page.
        model.signOut()
        waitTag("username")
        github(controller, login)
        waitText("Your profile")
        assertEquals(name, model.account?.username)
    }

    @Test
    fun setupConnectsTheChosenInstanceOverRelay() {
        val name = register()
        toInstances()
        // The chooser lists the account's cloud instance beside its computer; tapping the computer
        // picks the instance that is not hosted.
        compose.onNodeWithText("$name 的云端实例").assertExists()
        compose.onNodeWithText("$name 的电脑").performClick()
        waitMain()
        assertEquals(model.instances.first { !it.hosted }.id, model.selectedInstance)
        assertEquals(WorkState.Complete, model.connection)
        // A relay connection gives an https base, unlike the http LAN base in the pairing test.
        assertTrue(model.instanceBase.startsWith("https://"))
    }

    @Test
    fun setupCreatesACloudInstanceAndConnects() {
        register()
        toInstances()
        // The cloud-name field is cleared first, because typing adds to whatever name it already
        // holds.
        compose.onNodeWithTag("cloud-name").performTextClearance()
        compose.onNodeWithTag("cloud-name").performTextInput("Spare cloud")
        compose.onNodeWithText("Create cloud instance").performClick()
        waitMain()
        val chosen = model.instances.first { it.id == model.selectedInstance }
        // Name and hosted flag are compared as one pair, so a single failure shows both.
        assertEquals("Spare cloud" to true, chosen.name to chosen.hosted)
        assertEquals(WorkState.Complete, model.connection)
    }

    /** Opens the scanner and hands the text to the callback the scanner gave its camera view. */
    private fun scan(text: String) {
        compose.onNodeWithText("Scan pairing code").performClick()
        waitText("Scan the Lunes code on your server")
        // The camera is an Android BarcodeView inside the compose tree, so it is found by walking
        // the view hierarchy, not the semantics tree.
        waitFor { views(activity!!.window.decorView).any { it is BarcodeView } }
        val camera = views(activity!!.window.decorView).filterIsInstance<BarcodeView>().single()
        // Reflection reads the private callback field that the scanner set on the view; calling
        // barcodeResult on it feeds in a decoded QR result without any camera frame.
        val callback = BarcodeView::class.java.getDeclaredField("callback").apply { isAccessible = true }.get(camera) as BarcodeCallback
        callback.barcodeResult(BarcodeResult(Result(text, null, null, BarcodeFormat.QR_CODE), null))
    }

    /**
     * Lists a view and all its descendants depth-first, the view itself coming before its
     * children.
     */
    private fun views(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    /**
     * expires is in seconds, matching System.currentTimeMillis() / 1000 in the test below.
     */
    private fun pairing(address: String, expires: Long) =
        JSONObject().put("kind", "lunes.pair").put("version", 1).put("address", address).put("expires", expires).toString()

    @Test
    fun pairingCodeConnectsTheMatchingInstance() {
        // Granted before any scan so the scanner screen can open its camera view.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        register()
        toInstances()
        compose.onNodeWithText("Scan pairing code").performClick()
        waitText("Scan the Lunes code on your server")
        // Opening the scanner and closing it again checks that closing leads back to the chooser.
        compose.onNodeWithContentDescription("关闭").performClick()
        waitText("Choose an instance")

        val self = model.instances.first { !it.hosted }
        // later is ten minutes ahead; the first scan's expiry, five seconds ago, is already past.
        val later = System.currentTimeMillis() / 1000 + 600
        scan(pairing(self.lanUrl, System.currentTimeMillis() / 1000 - 5))
        waitText("二维码已过期或无效")
        // A valid code whose address matches none of the account's instances.
        scan(pairing("https://127.0.0.1:9", later))
        waitText("这台服务器尚未绑定当前账号")
        scan(pairing(self.lanUrl, later))
        waitMain()
        assertEquals(self.id, model.selectedInstance)
        // Passing instanceBase as the message makes a failure print the base actually chosen.
        assertTrue(model.instanceBase, model.instanceBase.startsWith("http://"))
    }

    @Test
    fun profileStepSavesNameAndEmoji() {
        register()
        // Each field is cleared before typing, because performTextInput adds to the text already
        // there.
        compose.onNodeWithTag("display-name").performTextClearance()
        compose.onNodeWithTag("display-name").performTextInput("Ada")
        compose.onNodeWithTag("emoji").performTextClearance()
        compose.onNodeWithTag("emoji").performTextInput("🦊")
        toInstances()
        assertEquals("Ada" to "🦊", model.account?.displayName to model.avatar)
    }

    @Test
    fun relaunchOverStoredStateOpensTheMainScreen() {
        // signedInModel stores a signed-in, connected state before the activity starts, so launch
        // should skip sign-in.
        val name = signedInModel().account!!.username
        launch()
        waitMain()
        waitText(name)
        assertEquals(WorkState.Complete, model.connection)
    }

    @Test
    fun splashShowsAtLaunchAndGoesAway() {
        // With autoAdvance off the compose clock stands still, so the splash cannot leave before
        // it is checked at 500 ms.
        compose.mainClock.autoAdvance = false
        // launch() is not used here because it waits for the splash to go.
        close = ActivityScenario.launch(MainActivity::class.java)::close
        compose.mainClock.advanceTimeBy(500)
        compose.onNodeWithText("Lunes").assertExists()
        compose.mainClock.autoAdvance = true
        splashGone()
        waitTag("username")
    }
}
