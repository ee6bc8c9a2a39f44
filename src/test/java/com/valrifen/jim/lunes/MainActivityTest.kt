/*
 * Robolectric tests that start MainActivity and check its first screens and its handling of links.
 * Before each test the shared view-model factory is reset, so the activity builds its model over
 * this test's Application. Two tests launch through ActivityScenario, which close() ends after
 * each test, and poll the Compose tree before asserting. The third drives the activity through a
 * Robolectric controller and reads its view model directly.
 */
package com.valrifen.jim.lunes

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.valrifen.jim.lunes.data.LunesViewModel
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun freshFactory() = freshViewModelFactory()

    /**
     * Only ActivityScenario launches set scenario, so the controller-based test leaves it null and
     * nothing is closed.
     */
    @After
    fun close() { scenario?.close() }

    private fun launch(intent: Intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)) {
        scenario = ActivityScenario.launch<MainActivity>(intent)
    }

    @Test
    fun signedOutStartShowsTheSignInScreen() {
        launch()
        // Polls up to 10 000 ms because the sign-in fields appear only after the activity
        // composes.
        compose.waitUntil(10_000) { compose.onAllNodesWithTagExists("username") }
        compose.onNodeWithTag("password").assertExists()
        compose.onNodeWithText("Sign in").assertExists()
    }

    @Test
    fun fixtureStartShowsTheSampleConversations() {
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
            .putExtra("ui_fixture", true).putExtra("ui_language", "zh")
        launch(intent)
        compose.waitUntil(10_000) { compose.onAllNodesWithTextExists("整理今天的科技新闻") }
        compose.onNodeWithText("默认对话").assertExists()
    }

    @Test
    fun connectorLinkBumpsTheDetailRevision() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The activity's ViewModelStore returns the same model the activity uses, so its counter
        // reflects the intent.
        val model = ViewModelProvider(controller.get())[LunesViewModel::class.java]
        val before = model.detailRevision
        // The link back from the connector page arrives as a new intent, as Android delivers it.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("lunes://connector?id=github")))
        // One link raises the counter by exactly one.
        assertEquals(before + 1, model.detailRevision)
    }
}
