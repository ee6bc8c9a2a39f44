package com.valrifen.jim.lunes

import android.app.Application
import android.os.Looper
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.valrifen.jim.lunes.data.Instance
import com.valrifen.jim.lunes.data.LunesViewModel
import com.valrifen.jim.lunes.data.SecureStore
import com.valrifen.jim.lunes.data.WorkState
import com.valrifen.jim.lunes.stubs.AccountStub
import com.valrifen.jim.lunes.stubs.InstanceStub
import java.net.URI
import java.util.UUID
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf

/**
 * The two stand-ins, started once for the test JVM on loopback: the account service on the port
 * of BuildConfig.ACCOUNT_URL, the instance on free ports.
 */
object StandIns {
    val instance: InstanceStub by lazy { InstanceStub().start() }
    val account: AccountStub by lazy { AccountStub(URI(BuildConfig.ACCOUNT_URL).port, instance).start() }

    fun start() { account }

    /** A user name no earlier test took. */
    fun newName(prefix: String = "user") = prefix + "_" + UUID.randomUUID().toString().take(8)
}

val app: Application get() = ApplicationProvider.getApplicationContext()

/**
 * AndroidX keeps its view-model factory, made over the first test's Application, in a static
 * field; a later test's activity would build its model over that application's preferences. A
 * test that starts MainActivity resets it first.
 */
fun freshViewModelFactory() = ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").run { isAccessible = true; set(null, null) }

/**
 * FileProvider keeps each authority's roots, made over the first user's data directory, in a
 * static map, while each test has a new one. A test that makes or opens the app's content URIs
 * clears it first.
 */
fun freshFileProviderRoots() = (FileProvider::class.java.getDeclaredField("sCache").run { isAccessible = true; get(null) } as MutableMap<*, *>).clear()

/** Runs the main looper until condition holds, as the app's coroutines need it to. */
fun settle(timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out waiting" }
        Thread.sleep(10)
    }
}

/**
 * Registers a new account through the model and connects it to one of its instances (the hosted
 * one over relay unless lan), then finishes setup; the model's preferences and secrets are the
 * app's, so an activity started afterwards restores this state. It starts from a signed-out
 * device: an earlier account's stored secret would start a restore that races the new sign-in.
 */
fun signedInModel(lan: Boolean = false, password: String = "secret-pass-1"): LunesViewModel {
    StandIns.start()
    SecureStore(app).clear()
    val model = LunesViewModel(app)
    model.signIn(StandIns.newName(), password, register = true)
    settle { !model.loading && model.instances.isNotEmpty() }
    assertEquals(null, model.error)
    val target: Instance = model.instances.first { it.hosted != lan }
    model.perform { model.connect(target, lan) }
    settle { !model.loading && model.connection != WorkState.Connecting }
    assertEquals(WorkState.Complete, model.connection)
    model.completeSetup()
    return model
}
