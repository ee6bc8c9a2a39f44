/*
 * Shows a list of JSON entries as a swipeable, wrapping carousel of stacked cards, each opening
 * the entry's document when pressed. The pager starts on the middle of three copies of the
 * entries, and an effect keyed on the settled page snaps it back there after a swipe. Every page
 * index is reduced modulo the entry count, both to pick the card's entry and to build the page
 * counter.
 */
package com.valrifen.jim.lunes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valrifen.jim.lunes.data.LunesViewModel
import org.json.JSONObject

// Memory cards pager: each page shows a stack of cards with the entry's title, preview and
// memory count, followed by a page counter.
@Composable
internal fun MemoryCards(model: LunesViewModel, entries: List<JSONObject>) {
    // The entries are laid out three times so the pager can wrap around; once it settles outside
    // the middle copy it jumps back to the same entry in the middle copy.
    val pagerState = rememberPagerState(
        initialPage = entries.size,
        pageCount = { if (entries.size == 1) 1 else entries.size * 3 }
    )
    // Keying on settledPage makes the jump run only once a swipe has come to rest, not during the
    // drag.
    LaunchedEffect(pagerState.settledPage) {
        // With 4 entries the middle copy is pages 4–7, so settling on page 9 scrolls to 4 + 9 % 4
        // = 5, which shows the same second entry; a single entry has only one page and is skipped.
        if (entries.size > 1 && (pagerState.settledPage < entries.size || pagerState.settledPage >= entries.size * 2)) {
            pagerState.scrollToPage(entries.size + (pagerState.settledPage % entries.size))
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        HorizontalPager(state = pagerState, pageSpacing = 16.dp) { page ->
            val entry = entries[page % entries.size]
            Box(Modifier.fillMaxWidth().height(270.dp), contentAlignment = Alignment.TopStart) {
                // These two empty cards sit behind the real one, narrower and shifted further
                // down, to draw the stack; the 270dp box leaves room for the 238dp card plus the
                // 17dp offset.
                Card(Modifier.fillMaxWidth().height(238.dp).padding(horizontal = 18.dp).offset(y = 17.dp)) {}
                Card(Modifier.fillMaxWidth().height(238.dp).padding(horizontal = 9.dp).offset(y = 9.dp)) {}
                // The route is built from the entry's id, and only the front card responds to
                // presses.
                PressButton(onClick = { model.push("document/${entry.optString("id")}") }) {
                    Card(Modifier.fillMaxWidth().height(238.dp)) {
                        Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
                            LIcon("square.stack.3d.up", size = 24.dp, tint = LocalColors.current.accent)
                            Text(entry.optString("title"), fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
                            Text(entry.optString("preview"), color = LocalColors.current.muted, maxLines = 3, fontSize = 15.sp)
                            Text("${entry.optInt("memory_count")} ${copy("条记忆", "memories")}", color = LocalColors.current.muted, fontSize = 12.sp)
                        }
                    }
                }
            }
        }
        // The counter is 1-based within one copy, so page 5 of 4 entries reads "2 / 4".
        Text("${(pagerState.currentPage % entries.size) + 1} / ${entries.size}", color = LocalColors.current.muted, fontSize = 12.sp)
    }
}
