/*
 * Draws a search field's inner row: icon, a single-line input filling the free width, and a clear
 * control. The caller owns the text: typing and clearing both go out through onValue, and the
 * field shows only what comes back as value. The caller's FocusRequester is attached to the input
 * so focus can be moved there.
 */
package com.valrifen.jim.lunes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Glass surface content of SearchField: search icon, text input with hint, and a clear button.
@Composable
internal fun BoxScope.SearchFieldBody(focus: FocusRequester, value: String, onValue: (String) -> Unit, hint: String) {
    Row(Modifier.padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        LIcon("magnifyingglass", size = 18.dp, tint = LocalColors.current.muted)
        // The hint appears only while value is exactly empty, and is drawn before inner() so the
        // text and cursor sit over it.
        BasicTextField(value, onValue, Modifier.weight(1f).focusRequester(focus), textStyle = TextStyle(color = LocalColors.current.ink, fontSize = 16.sp), singleLine = true, cursorBrush = SolidColor(LocalColors.current.accent), decorationBox = { inner ->
            Box { if (value.isEmpty()) Text(hint, color = LocalColors.current.muted, fontSize = 16.sp); inner() }
        })
        // isNotBlank means a value of "  " shows neither hint nor clear button; clearing sends ""
        // through the same onValue path as typing.
        if (value.isNotBlank()) PressButton(onClick = { onValue("") }) { LIcon("xmark", size = 14.dp) }
    }
}
