/*
 * Exercises the account side of LunesViewModel: registration and password sign-in, the GitHub link
 * flow, account refresh, relay and LAN connections, restoring and renewing credentials, cloud
 * creation, profile and photo saving, sign-out, foreground handling and fixture mode. Each test
 * drives a model through its public calls, then waits with settle on loading, connection or
 * account before asserting. The secrets property reads what was persisted, so stored credentials
 * are checked apart from in-memory state. The tests that set agentName or tokenTtlSeconds on
 * StandIns.instance put the defaults back in finally blocks.
 */
package com.valrifen.jim.lunes.data

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import com.valrifen.jim.lunes.StandIns
import com.valrifen.jim.lunes.app
import com.valrifen.jim.lunes.settle
import com.valrifen.jim.lunes.signedInModel
import java.io.File
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Runs one action through perform, as the screens do, and waits for it to end. */
private fun LunesViewModel.await(action: suspend () -> Unit) { perform(action); settle { !loading } }

@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    @Before
    fun standIns() = StandIns.start()

    /**
     * A getter, so every read builds a new SecureStore over app; indexing it with "account" or
     * "instance" yields the stored credential string, which sign-out leaves empty.
     */
    private val secrets get() = SecureStore(app)

    @Test
    fun registerThenSignInAndAWrongPasswordFails() {
        val name = StandIns.newName()
        val first = LunesViewModel(app)
        // With register = true one call creates the account and signs in, so username is set
        // without a separate sign-in.
        first.signIn(name, "right-pass", register = true)
        settle { !first.loading }
        assertEquals(name, first.account?.username)
        first.signOut()
        // Waiting on account == null as well as !loading ties the wait to sign-out having cleared
        // the account, not only to loading dropping.
        settle { !first.loading && first.account == null }

        val second = LunesViewModel(app)
        second.signIn(name, "wrong-pass", register = false)
        settle { !second.loading }
        assertNull(second.account)
        assertNotNull(second.error)
        second.signIn(name, "right-pass", register = false)
        settle { !second.loading }
        assertEquals(name, second.account?.username)
        assertEquals(2, second.instances.size)
    }

    @Test
    fun githubSignInCreatesBindsAndSignsInABoundIdentity() {
        val model = LunesViewModel(app)
        fun github(login: String) {
            var page = ""
            model.await { page = model.githubStart() }
            // Appending "&login=" assumes the page address already has a query; the first matching
            // link is taken, and !! fails the test if there is none.
            val link = Regex("lunes://account\\?code=\\w+").find(URL("$page&login=$login").readText())!!.value
            model.githubCallback(Uri.parse(link))
            settle { !model.loading }
        }
        val owner = StandIns.newName()
        model.signIn(owner, "owner-pass", register = true)
        settle { !model.loading }
        val bound = StandIns.newName("gh")
        github(bound)
        // An identity tied to no account stops at githubPending instead of signing in.
        assertNotNull(model.githubPending)
        // binding = true with the owner's password ties the pending identity to that existing
        // account and clears githubPending.
        model.completeGithub(owner, "owner-pass", binding = true)
        settle { !model.loading }
        assertNull(model.githubPending)
        github(StandIns.newName("gh"))
        val created = StandIns.newName()
        model.completeGithub(created)
        settle { !model.loading }
        assertEquals(created, model.account?.username)
        // The bound identity now signs in to its account without a pending step.
        github(bound)
        assertNull(model.githubPending)
        // The model was signed in as created, yet the bound identity lands on owner: the binding
        // picks the account, not the current session.
        assertEquals(owner, model.account?.username)
    }

    @Test
    fun refreshAccountReadsNameInstancesDefaultAndAvatar() {
        val model = signedInModel()
        val other = model.instances.first { it.id != model.selectedInstance }
        runBlocking {
            // These writes go straight through accountApi, bypassing the model, so only
            // refreshAccount can bring them into its fields. The avatar write sends back the
            // revision just read from the same endpoint.
            model.accountApi.request("api/profile", json("display_name" to "Ana", "default_instance" to other.id))
            val revision = model.accountApi.request("api/me/avatar").getInt("revision")
            model.accountApi.request("api/me/avatar", json("emoji" to "🦊", "revision" to revision))
        }
        model.await { model.refreshAccount() }
        assertEquals("Ana", model.account?.displayName)
        assertEquals(2, model.instances.size)
        assertEquals(other.id, model.chooseInstance()?.id)
        assertEquals("🦊", model.avatar)
    }

    @Test
    fun connectOverRelayFillsTheNavigation() {
        val model = signedInModel()
        assertTrue(model.instanceBase.startsWith("https://127.0.0.1"))
        assertTrue(model.sessions.any { it.id == "default" })
        assertEquals("Lunes", model.agentName)
    }

    @Test
    fun connectOverLanStoresTheCredentialAndFillsTheNavigation() {
        StandIns.instance.agentName = "Robin"
        try {
            val model = signedInModel(lan = true)
            assertTrue(model.instanceBase.startsWith("http://127.0.0.1"))
            assertTrue(secrets["instance"].length >= 32)
            assertEquals("Robin", model.agentName)
            // A task created directly through instanceApi shows in model.tasks only after
            // refreshNavigation reads it back.
            runBlocking { model.instanceApi().request("api/tasks", json("title" to "water the plants", "kind" to "todo")) }
            model.await { model.refreshNavigation() }
            assertEquals(listOf("water the plants"), model.tasks.map { it.optString("title") })
            assertTrue(model.sessions.any { it.id == "default" })
        } finally {
            StandIns.instance.agentName = "Lunes"
        }
    }

    @Test
    fun restoreReconnectsRenewsAnExpiringCredentialAndRetriesAfter401() {
        val first = signedInModel()
        val token = secrets["instance"]
        // Built with no sign-in call, this model restores from the stored credentials: the same
        // account id, and an unchanged token, so a credential far from expiry is reused as is.
        val restored = LunesViewModel(app)
        settle { restored.connection == WorkState.Complete }
        assertEquals(first.account?.id, restored.account?.id)
        assertEquals(token, secrets["instance"])
        try {
            // Tokens issued from here on live 120 s; the restored model connected earlier, so only
            // the credential issued during the retry is short-lived.
            StandIns.instance.tokenTtlSeconds = 120
            // The instance forgets its tokens: the next request reconnects once and is retried.
            StandIns.instance.expireTokens()
            restored.openChat("default")
            settle { restored.chats["default"]?.loaded == true }
            assertNull(restored.chats["default"]?.error)
            val renewed = secrets["instance"]
            assertNotEquals(token, renewed)
            // That credential expires within five minutes, so the next start renews it first.
            val again = LunesViewModel(app)
            settle { again.connection == WorkState.Complete }
            assertNotEquals(renewed, secrets["instance"])
        } finally {
            StandIns.instance.tokenTtlSeconds = 3600
        }
    }

    @Test
    fun createCloudThenConnectToIt() {
        val model = signedInModel()
        var id = ""
        // Both calls share one perform, so the wait covers creating and connecting; connect finds
        // the new instance by the id createCloud returned.
        model.await { id = model.createCloud("Second cloud"); model.connect(model.instances.first { it.id == id }) }
        assertNull(model.error)
        assertEquals(3, model.instances.size)
        assertEquals(id, model.selectedInstance)
        assertEquals(WorkState.Complete, model.connection)
    }

    @Test
    fun saveProfileThenAPhotoAsJpeg() {
        val model = signedInModel()
        model.await { model.saveProfile("Ana", "🦊") }
        assertEquals("Ana", model.account?.displayName)
        assertEquals("🦊", model.avatar)
        val photo = File.createTempFile("photo", ".png")
        photo.outputStream().use { Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        model.await { model.savePhoto(Uri.fromFile(photo)) }
        assertNull(model.error)
        assertTrue(model.avatarImage.startsWith("data:image/jpeg;base64,"))
        val jpeg = Base64.decode(model.avatarImage.substringAfter(','), Base64.DEFAULT)
        // The stored JPEG decodes 400 pixels wide from a 600-wide source, so savePhoto resized the
        // image before saving it; the emoji avatar stays beside it.
        assertEquals(400, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size).width)
        assertEquals("🦊", model.avatar)
    }

    @Test
    fun signOutClearsEverythingEvenWhenLogoutFails() {
        val model = signedInModel()
        // Another device revokes this one, so the logout request is refused.
        runBlocking {
            // Finds this device's own session by its current flag and revokes it, so the logout
            // request signOut sends later is refused.
            val own = model.accountApi.request("api/me/sessions").objects("sessions").first { it.optBoolean("current") }
            model.accountApi.request("api/me/sessions", json("action" to "revoke", "id" to own.getString("id")))
        }
        model.signOut()
        settle { !model.loading }
        // The refused logout still sets error, yet account, sessions, instance address,
        // connection, both secrets and the cached account are all cleared.
        assertNotNull(model.error)
        assertNull(model.account)
        assertTrue(model.sessions.isEmpty() && model.instanceBase.isEmpty())
        assertEquals(WorkState.Idle, model.connection)
        assertEquals("" to "", secrets["account"] to secrets["instance"])
        assertFalse(model.prefs.contains("account_cache"))
    }

    @Test
    fun foregroundRefreshesOrRestores() {
        val model = signedInModel()
        // While the model is marked as in the background, a message goes to a new "elsewhere"
        // session; it must show once foreground(true) runs.
        model.foreground(false)
        runBlocking { model.instanceApi().request("api/sessions/elsewhere/message", json("text" to "from another device")) }
        model.foreground(true)
        settle { model.sessions.any { it.id == "elsewhere" } }
        // With the connection marked lost, the next foreground(true) reconnects instead of only
        // refreshing, and the error is cleared.
        model.showError("lost", connectionLost = true)
        model.foreground(true)
        settle { model.connection == WorkState.Complete }
        assertNull(model.error)
    }

    @Test
    fun fixtureOnlyWithoutAStoredAccount() {
        val model = signedInModel()
        // With an account signed in, enableFixture does nothing, and fixtureOptions leaves
        // language at "system".
        model.enableFixture()
        assertFalse(model.fixture)
        model.fixtureOptions("en", "dark", "tasks", null)
        assertEquals("system", model.language)
        model.signOut()
        settle { !model.loading }
        model.enableFixture()
        assertTrue(model.fixture)
        assertTrue(model.sessions.any { it.id == "preview" })
        model.fixtureOptions("en", "dark", "wifi", null)
        // Signed out, fixture mode turns on; with "wifi" the route becomes "me" and paths holds
        // only "wifi".
        assertEquals(listOf("en", "dark", "me", "wifi"), listOf(model.language, model.appearance, model.route, model.paths.single()))
    }
}
