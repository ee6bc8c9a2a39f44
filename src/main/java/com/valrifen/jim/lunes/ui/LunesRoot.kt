package com.valrifen.jim.lunes.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.valrifen.jim.lunes.R
import com.valrifen.jim.lunes.data.LunesViewModel

/**
 * Root of the app UI. Reads the window width to pick the layout, provides the shared
 * [Backdrop] through [LocalBackdrop] and shows a dialog for any pending view-model error.
 * All colors via [LocalColors].
 */
@Composable
fun LunesRoot(model: LunesViewModel) {
    val colors = LocalColors.current
    val reducedMotion = LocalReducedMotion.current
    // The brand intro is shown on launch unless the model runs on fixtures.
    var splash by remember { mutableStateOf(!model.fixture) }
    // The remember above reads fixture only on first composition. This effect, keyed on fixture,
    // hides the intro if fixture turns true later, and never shows it again.
    LaunchedEffect(model.fixture) { if (model.fixture) splash = false }
    // Icons-only sidebar toggle.
    var sidebarCompact by remember { mutableStateOf(false) }

    BoxWithConstraints(Modifier.fillMaxSize().background(colors.paper)) {
        // The breakpoints overlap: at 800dp the layout is both wide and a rail, at 1200dp wide
        // without a rail, and below 600dp narrow with a rail.
        val wide = maxWidth >= 600.dp
        val rail = maxWidth < 1000.dp

        /** Layer the blurred backdrop is recorded into; created once and shared
         * app-wide through [LocalBackdrop]. */
        val blurLayer = rememberGraphicsLayer()
        // Unkeyed remember builds the Backdrop once around the first layer, so it survives width
        // changes and every reader of LocalBackdrop shares it.
        val backdrop = remember { Backdrop(blurLayer) }
        CompositionLocalProvider(LocalBackdrop provides backdrop) {
            lunesRootContent(
                model, wide, rail, colors,
                sidebarCompact, { sidebarCompact = it },
                reducedMotion, backdrop,
                splash, { splash = it },
            )
        }

        // Errors are surfaced in a dismissable dialog, only once an account exists and
        // onboarding is finished.
        if (model.error != null && model.account != null && !model.onboarding) {
            // Dismissing and confirming both clear the error, so either one closes the dialog.
            AlertDialog(
                onDismissRequest = model::clearError,
                confirmButton = { TextButton(onClick = model::clearError) { Text(stringResource(R.string.action_accept)) } },
                title = { Text(stringResource(R.string.error_title)) },
                text = { Text(model.error ?: "") },
            )
        }
    }
}
