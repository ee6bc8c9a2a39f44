/*
 * Chooses the app's whole screen layout from the window width and the view-model state, then
 * switches between pages with animation. LunesRoot holds the splash flag and the sidebar toggle,
 * creates one Backdrop, and passes all of them to lunesRootContent along with the width flags.
 * lunesRootContent shows authentication or setup until an account exists and onboarding ends, and
 * after that the sidebar, the animated page and the chrome. The page comes from the last entry of
 * model.paths, then the current chat, then model.route. Errors appear as a dialog above everything
 * else, and only once the main UI is showing.
 */
package com.valrifen.jim.lunes.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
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
    // remember reads fixture only once, so this effect hides the intro if fixture becomes true
    // after the first composition.
    LaunchedEffect(model.fixture) { if (model.fixture) splash = false }
    // Icons-only sidebar toggle.
    var sidebarCompact by remember { mutableStateOf(false) }

    BoxWithConstraints(Modifier.fillMaxSize().background(colors.paper)) {
        // At 800dp both wide and rail are true, at 1200dp only wide is true, and at 400dp only
        // rail is true.
        val wide = maxWidth >= 600.dp
        val rail = maxWidth < 1000.dp

        /** Layer the blurred backdrop is recorded into; created once and shared
         * app-wide through [LocalBackdrop]. */
        val blurLayer = rememberGraphicsLayer()
        // There is no key here, so the same Backdrop wraps blurLayer for the whole life of this
        // composition.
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
            // It is declared after the content inside the same box, so it draws on top of the
            // page.
            AlertDialog(
                onDismissRequest = model::clearError,
                confirmButton = { TextButton(onClick = model::clearError) { Text(stringResource(R.string.action_accept)) } },
                title = { Text(stringResource(R.string.error_title)) },
                text = { Text(model.error ?: "") },
            )
        }
    }
}

/**
 * Everything [LunesRoot] shows inside its window box: the authentication and setup screens, or
 * the sidebar, the page and the chrome, then the halo and the brand intro over all of them.
 */
@Composable
private fun lunesRootContent(
    model: LunesViewModel,
    wideWindow: Boolean,
    rail: Boolean,
    colors: LunesColors,
    sidebarCompact: Boolean,
    setSidebarCompact: (Boolean) -> Unit,
    reducedMotion: Boolean,
    backdrop: Backdrop,
    splashShown: Boolean,
    setSplashShown: (Boolean) -> Unit,
) {
    // The window width alone is not enough. A 1200dp window still falls back to Rail or Compact
    // mode while signed out or during onboarding, and a 400dp window gives Rail mode.
    val wide = wideWindow && model.account != null && model.onboarding.not()
    CompositionLocalProvider(LocalNavigationMode provides when {
        wide -> NavigationMode.Wide
        rail -> NavigationMode.Rail
        else -> NavigationMode.Compact
    }) {
        if (model.account == null) AuthenticationScreen(model)
        else if (model.onboarding) SetupScreen(model)
        else {
            // The 12dp padding and gap apply only in wide mode, so narrow layouts fill the window
            // edge to edge.
            Row(Modifier.fillMaxSize().padding(if (wide) 12.dp else 0.dp), horizontalArrangement = Arrangement.spacedBy(if (wide) 12.dp else 0.dp), verticalAlignment = Alignment.Top) {
                // With rail true the sidebar stays compact whatever the toggle says, so the
                // callback only has a visible effect on windows of 1000dp and wider.
                if (wide) Sidebar(model, rail || sidebarCompact) { setSidebarCompact(!sidebarCompact) }
                // With paths ["task/42"] the key is "task/42". With no paths and a current chat it
                // is "conversation", and with neither it is model.route.
                val pageKey = model.paths.lastOrNull() ?: if (model.currentChat != null) "conversation" else model.route
                // weight(1f) gives the page whatever width the sidebar leaves. The clip and the
                // border share one shape, so the outline follows the rounded corners.
                val contentModifier = Modifier.weight(1f).fillMaxHeight().then(if (wide) Modifier.clip(RoundedCornerShape(Token.panel)).border(.8.dp, colors.line, RoundedCornerShape(Token.panel)) else Modifier)
                Box(contentModifier, contentAlignment = Alignment.TopStart) {
                    // Keyed on the string, so any change of key animates. On a 360px-wide page the
                    // new page enters from 30px to the right (360/12) while the old one leaves
                    // 22px to the left (-360/16). Reduced motion uses plain 100ms fades instead.
                    AnimatedContent(
                        targetState = pageKey,
                        modifier = Modifier.fillMaxSize(),
                        transitionSpec = {
                            if (reducedMotion) fadeIn(tween(100)) togetherWith fadeOut(tween(100))
                            else (fadeIn(tween(240)) + slideInHorizontally(spring(.92f, 171f)) { it / 12 }) togetherWith
                                    (fadeOut(tween(140)) + slideOutHorizontally(tween(240)) { -it / 16 })
                        },
                        label = "page"
                    ) { page ->
                        if (page == "conversation") ConversationScreen(model, model.currentChat ?: "default")
                        else {
                            // 非会话页的内容树被捕获到 backdrop 中;
                            // 树内不再提供 backdrop。
                            Box(captureBackdrop(Modifier.fillMaxSize(), backdrop), contentAlignment = Alignment.TopStart) {
                                CompositionLocalProvider(LocalBackdrop provides null) {
                                    // Exact names are matched before prefixes, and any key matched
                                    // by neither falls to SettingsDetail.
                                    when {
                                        page == "chat" -> ConversationDirectory(model)
                                        page == "tasks" -> TaskDirectory(model)
                                        page == "me" -> MeScreen(model)
                                        page == "search" -> SearchScreen(model)
                                        page == "settings" -> SettingsDirectory(model)
                                        page == "plugins" -> PluginMarket(model)
                                        // "library" gives the default "memories", and
                                        // "library/notes" gives "notes".
                                        page == "library" || page.startsWith("library/") -> LibraryScreen(model, page.substringAfter('/', "memories"))
                                        page.startsWith("task/") -> TaskScreen(model, page.substringAfter('/'))
                                        page.startsWith("document/") -> DocumentScreen(model, page.substringAfter('/'))
                                        page.startsWith("plugin/") -> PluginScreen(model, page.substringAfter('/'))
                                        else -> SettingsDetail(model, page)
                                    }
                                }
                            }
                        }
                    }
                    // The conversation page draws without either chrome bar. In non-wide mode the
                    // bottom bar is pinned to the lower edge of the page box.
                    if (pageKey != "conversation") {
                        TopChrome(model)
                        if (!wide) BottomChrome(model, Modifier.align(Alignment.BottomCenter))
                    }
                }
            }
            // It is enabled only when there is an open chat or a path to pop. Otherwise back
            // presses go to the system.
            BackHandler(enabled = model.currentChat != null || model.paths.isNotEmpty()) { model.back() }
        }
        // Drawn after every branch, so the halo also covers the authentication and setup screens.
        LoadingHalo(model)
        // Last in order, so the intro covers everything until its callback clears the flag held in
        // LunesRoot.
        if (splashShown) BrandSplash { setSplashShown(false) }
    }
}
