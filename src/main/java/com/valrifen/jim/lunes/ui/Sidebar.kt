/*
 * Renders the app's side navigation column. When compact is true it shrinks to an icon-only rail.
 * Sidebar reads route, account and connection from the shared LunesViewModel and sends taps back
 * through navigate, push and the toggle callback. Each navigation row hands its icon-and-label
 * layout to sidebarItemContent, which hides the label under the same compact flag.
 */
package com.valrifen.jim.lunes.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valrifen.jim.lunes.data.LunesViewModel
import com.valrifen.jim.lunes.data.WorkState

// Sidebar: header, navigation list, profile entry and connection status.
@Composable
internal fun Sidebar(model: LunesViewModel, compact: Boolean, toggle: () -> Unit) {
    val colors = LocalColors.current
    // The column is 82dp wide when compact and 220dp otherwise. statusBarsPadding keeps the header
    // below the system status bar.
    Column(Modifier.width(if (compact) 82.dp else 220.dp).fillMaxHeight().statusBarsPadding().padding(horizontal = 8.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Row(Modifier.fillMaxWidth().height(54.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (!compact) { Logo(24.dp); Text("lunes", Modifier.weight(1f), fontSize = 22.sp, fontWeight = FontWeight.SemiBold) }
            // This button stays visible in both modes, so the user can always switch back out of
            // the compact rail.
            GlassIcon("sidebar.left", copy(if(compact) "显示侧栏" else "收起侧栏"), toggle)
        }
        // Each triple holds a route key, a label and an icon name. The key is both what navigate
        // receives and what model.route is compared with, so a row is highlighted only when the
        // route equals that exact string.
        listOf(Triple("chat", copy("对话", "Chat"), "bubble.left.and.bubble.right"), Triple("tasks", copy("任务", "Tasks"), "checklist"), Triple("plugins", copy("插件", "Plugins"), "sparkles.rectangle.stack"), Triple("library", copy("资料", "Library"), "books.vertical"), Triple("settings", copy("设置", "Settings"), "gearshape"), Triple("search", copy("搜索", "Search"), "magnifyingglass")).forEach { (key,label,icon) ->
            val selected = model.route == key
            // clip comes before background so the mint fill of the selected row follows the 12dp
            // rounded corners. Unselected rows stay transparent.
            PressButton({ model.navigate(key) }, Modifier.fillMaxWidth().height(Token.target).clip(RoundedCornerShape(12.dp)).background(if(selected) colors.mint else Color.Transparent)) {
                sidebarItemContent(compact, icon, selected, colors, label)
            }
        }
        // The weighted spacer takes all leftover height, which pins the profile entry and the
        // status row to the bottom.
        Spacer(Modifier.weight(1f))
        // Profile opens through push rather than navigate and has no route key, so it never gets
        // the selected highlight. With no account, an empty name is shown.
        PressButton({ model.push("profile") }, Modifier.fillMaxWidth().heightIn(min=Token.target)) { Row(Modifier.padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) { Avatar(model, 32.dp); if (!compact) Text(model.account?.displayName.orEmpty(), Modifier.weight(1f), fontSize = 14.sp, maxLines=1, overflow=TextOverflow.Ellipsis) } }
        // Only WorkState.Complete counts as connected. Every other state shows the slashed icon
        // and the not-connected text.
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) { LIcon(if(model.connection == WorkState.Complete) "wifi" else "wifi.slash",Modifier,16.dp,colors.muted); if(!compact) Text(copy(if(model.connection == WorkState.Complete) "已连接" else "未连接"),color=colors.muted,fontSize=12.sp) }
    }
}
@Composable
private fun sidebarItemContent(compact:Boolean,icon:String,selected:Boolean,colors:LunesColors,title:String){
    // In compact mode the horizontal padding drops to zero and the icon is centred. The icon is
    // tinted accent when selected and ink otherwise. The title also goes to LIcon, and that is the
    // only place it reaches when compact hides the Text.
    Row(Modifier.fillMaxSize().padding(horizontal=if(compact) 0.dp else 10.dp), verticalAlignment=Alignment.CenterVertically, horizontalArrangement=if(compact) Arrangement.Center else Arrangement.spacedBy(8.dp)){LIcon(icon,Modifier,18.dp,if(selected) colors.accent else colors.ink,title); if(!compact) Text(title,fontSize=14.sp)}
}
