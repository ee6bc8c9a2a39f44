/*
 * Picks padding, arrangement and icon tint from the compact and selected flags, so one private
 * composable serves both sidebar widths.
 */
package com.valrifen.jim.lunes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Content of a sidebar item: one row with an icon and, when not compact, its title.

@Composable
private fun SidebarItem(compact: Boolean, icon: String, selected: Boolean, colors: LunesColors, title: String) {
    // Compact mode uses 8dp side padding and centers the lone icon; otherwise 12dp padding and a
    // 12dp gap separate icon and title.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = if (compact) 8.dp else 12.dp),
        horizontalArrangement = if (compact) Arrangement.Center else Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The title is passed as the content description, so the icon keeps an accessible label
        // even when compact mode hides the text.
        LIcon(icon, tint = if (selected) colors.accent else colors.ink, contentDescription = title, size = 20.dp)
        // weight(1f) gives the title all width left after the icon, and maxLines = 1 keeps long
        // titles from growing the row.
        if (!compact) Text(title, Modifier.weight(1f), fontWeight = FontWeight.Medium, fontSize = 15.sp, maxLines = 1)
    }
}
