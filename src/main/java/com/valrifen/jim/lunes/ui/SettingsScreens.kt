/*
 * Builds the settings home screen from the "settings" array of a bundled JSON asset. Each section
 * gets a title line and a card of rows, and tapping a row pushes that row's id onto the view
 * model.
 */
package com.valrifen.jim.lunes.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.valrifen.jim.lunes.data.LunesViewModel
import com.valrifen.jim.lunes.data.objects
import org.json.JSONObject

// Settings directory screen: reads its sections from a bundled JSON asset
// and lays them out as a lazy list of cards with rows.
@Composable fun SettingsDirectory(model: LunesViewModel) {
  val context = LocalContext.current
  // remember parses the asset only on first composition, not on every recomposition; a missing
  // asset or malformed JSON throws here.
  val sections = remember { context.assets.open("client-surface.json").bufferedReader().use { it.readText() }.let { JSONObject(it).objects("settings") } }
  PageList {
    item { Heading("我的", "") }
    sections.forEach { section ->
      item { Text(copy(section.optString("title"), section.optString("en")), color = LocalColors.current.muted, fontSize = 13.sp, fontWeight = FontWeight.Medium) }
      item {
        Card {
          // A separator is drawn before every row but the first, so three rows get two separators.
          section.objects("items").forEachIndexed { index, row ->
            if (index > 0) Separator()
            SettingsRow(copy(row.optString("title"), row.optString("en")), row.optString("native"), onClick = { model.push(row.optString("id")) })
          }
          // Exact title match: if the asset renames this section, the extra row silently
          // disappears.
          if (section.optString("title") == "使用偏好") {
            Separator()
            SettingsRow(copy("声音与触感"), "waveform", onClick = { model.push("feedback") })
          }
          if (section.optString("title") == "连接与通知") {
            Separator()
            SettingsRow(copy("通知与后台"), "bell", onClick = { model.push("notifications") })
          }
        }
      }
    }
  }
}
