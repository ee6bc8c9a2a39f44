package com.valrifen.jim.lunes.data

import com.valrifen.jim.lunes.StandIns
import com.valrifen.jim.lunes.app
import com.valrifen.jim.lunes.settle
import com.valrifen.jim.lunes.signedInModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    @Before
    fun standIns() = StandIns.start()

    @Test
    fun registerThenSignInAndAWrongPasswordFails() {
        val name = StandIns.newName()
        val first = LunesViewModel(app)
        first.signIn(name, "right-pass", register = true)
        settle { !first.loading }
        assertEquals(name, first.account?.username)
        first.signOut()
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
    fun connectOverRelayFillsTheNavigation() {
        val model = signedInModel()
        assertTrue(model.instanceBase.startsWith("https://127.0.0.1"))
        assertTrue(model.sessions.any { it.id == "default" })
        assertEquals("Lunes", model.agentName)
    }
}
