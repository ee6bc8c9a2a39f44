/*
 * Hosts the Compose UI backed by one activity-scoped LunesViewModel and feeds incoming intents
 * into it. Both onCreate and onNewIntent apply debug fixture extras first and then handle any
 * lunes deep link, so a fixture is set up before a callback reaches the model. Start and stop
 * lifecycle events report the foreground state to the model.
 */
package com.valrifen.jim.lunes

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.valrifen.jim.lunes.data.LunesViewModel
import com.valrifen.jim.lunes.ui.LunesRoot
import com.valrifen.jim.lunes.ui.LunesTheme

class MainActivity : ComponentActivity() {
    private val model: LunesViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        configureFixture(intent)
        handle(intent)
        // Tell the model whether the app is in the foreground.
        lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) model.foreground(true)
            if (event == Lifecycle.Event.ON_STOP) model.foreground(false)
        })
        setContent { LunesTheme(model) { LunesRoot(model) } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls see this deep link, not the launch
        // intent.
        setIntent(intent)
        configureFixture(intent)
        handle(intent)
    }

    private fun configureFixture(intent: Intent) {
        // Fixture extras are ignored in release builds even when present.
        if (BuildConfig.DEBUG && intent.getBooleanExtra("ui_fixture", false)) {
            model.enableFixture()
            model.fixtureOptions(
                intent.getStringExtra("ui_language"),
                intent.getStringExtra("ui_theme"),
                intent.getStringExtra("ui_page"),
                intent.getStringExtra("ui_chat"),
            )
        }
    }

    private fun handle(intent: Intent) {
        // Intents without a data URI, such as a plain launcher start, stop here.
        val uri = intent.data ?: return
        if (uri.scheme == "lunes" && uri.host == "account") model.githubCallback(uri)
        if (uri.scheme == "lunes" && uri.host == "connector") model.connectorReturned()
    }
}
