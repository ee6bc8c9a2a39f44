/*
 * Draws a full-width search input, at least 52dp tall, inside a rounded glass surface and, when
 * autofocus is set, requests keyboard focus for it shortly after it appears.
 */
package com.valrifen.jim.lunes.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

@Composable
fun SearchField(
    value: String,
    onValue: (String) -> Unit,
    hint: String,
    modifier: Modifier = Modifier,
    autofocus: Boolean = false,
) {
    // Remembered so the requester that gets focused is the same one passed to the body across
    // recompositions.
    val focus = remember { FocusRequester() }
    // Give the field a moment to be laid out before asking for focus.
    LaunchedEffect(autofocus) {
        // The effect is keyed on autofocus only, so changes to value never re-run it or request
        // focus again.
        if (autofocus) {
            delay(180)
            focus.requestFocus()
        }
    }
    GlassSurface(
        modifier = modifier.fillMaxWidth().heightIn(min = 52.dp),
        radius = 24.dp,
    ) {
        SearchFieldBody(focus, value, onValue, hint)
    }
}
