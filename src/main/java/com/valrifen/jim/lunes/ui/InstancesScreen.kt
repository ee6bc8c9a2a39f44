/*
 * Builds the instances page and a flashcard-cleanup form. InstancesScreen lists the model's
 * instances as cards, then a card for creating one and a row that runs the model's restore through
 * perform. Tapping an instance stores it in local state, which opens a rename dialog that hands a
 * renamed copy to assign. The cleanup form keeps three text fields, parses the two domain fields
 * with parseDomainInput, and passes the results to preview and submit along with callbacks that
 * turn each result into a message.
 */
package com.valrifen.jim.lunes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valrifen.jim.lunes.data.Instance
import com.valrifen.jim.lunes.data.LunesViewModel

@Composable
internal fun InstancesScreen(model: LunesViewModel) {
    // Kept as a MutableState object rather than a delegated var so the whole holder can be passed
    // to NewInstanceContent and survive recomposition.
    val name = remember { mutableStateOf("") }
    var editing by remember { mutableStateOf<Instance?>(null) }
    // Seeded from the tapped instance's id, not its name, so the dialog opens with the id as its
    // text.
    var renamed by remember { mutableStateOf("") }
    // Refresh the account once, unless the model shows fixture data; failures are ignored.
    LaunchedEffect(Unit) {
        if (!model.fixture) runCatching { model.refreshAccount() }
    }
    PageList {
        item { SectionHeader(copy("实例")) }
        // Rows are keyed by id, so ids must be unique: Compose lazy lists throw on duplicate keys.
        items(model.instances, key = { it.id }) { instance ->
            Card {
                // The label is the id, two spaces, then "auth" or "open". Because authRequired
                // always returns true, id "main" shows "main  auth".
                SettingsRow("${instance.id}  " + if (instance.authRequired) "auth" else "open", "server.rack", "激活", { editing = instance; renamed = instance.id })
            }
        }
        item {
            Card { NewInstanceContent(model, name) }
        }
        item {
            Card { SettingsRow(copy("同步实例"), "arrow.clockwise", onClick = { model.perform { model.restore() } }) }
        }
    }
    // The dialog stays open while editing is non-null. Dismiss, cancel and confirm all clear it,
    // and only confirm calls assign, with the trimmed new name.
    if (editing != null) {
        AlertDialog(
            onDismissRequest = { editing = null },
            title = { Text("重命名实例") },
            text = { Card {
                LTextField(renamed, { renamed = it }, copy("实例名称"))
            } },
            confirmButton = { TextButton(onClick = { editing?.let { model.assign(renamedInstance(it, renamed)) }; editing = null }) { Text("确定") } },
            dismissButton = { TextButton(onClick = { editing = null }) { Text("取消") } },
        )
    }
}

@Composable
private fun ColumnScope.FlashcardSettingsCleanupTool(model: LunesViewModel) {
    // This default parses to the two domains sync and trash.
    var validation by remember { mutableStateOf("sync, trash") }
    var empty by remember { mutableStateOf("sync") }
    var note by remember { mutableStateOf("") }
    SectionHeader("闪卡设置")
    Card {
        Column(Modifier.padding(vertical = 12.dp)) {
            Text("提交前会先标记相关请求为终态，再本机删除。不会影响复习记录。", style = CaptionFont, color = LocalColors.current.muted, modifier = Modifier.padding(horizontal = 16.dp))
            Row(Modifier.fillMaxWidth().padding(vertical = 4.dp, horizontal = 4.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                LTextField(validation,{validation=it},"异常清理域（逗号分隔）",multiline=true,modifier=Modifier.weight(1f))
                // The describe callback returns the empty message when the page is null or has a
                // total of 0, and otherwise the deleted count over the total, such as 3/10.
                LButton("预览",{model.preview(parseDomainInput(validation),empty.isNotBlank()) { page -> if (page == null || page.total == 0) "验证页为空" else "验证页：${page.deleted.size}/${page.total}" }})
            }
            Row(Modifier.fillMaxWidth().padding(vertical = 4.dp, horizontal = 4.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                LTextField(empty,{empty=it},"空卡清理域（留空不预览）",multiline=true,modifier=Modifier.weight(1f))
                // The flag tests parsed domains, not isNotBlank. The input " , " is not blank, yet
                // it parses to an empty list and gives false.
                LButton("预览",{model.preview(emptyList(),parseDomainInput(empty).isNotEmpty()) { page -> if (page == null) "空卡为空" else "空卡：${page.deleted.size}/${page.total}" }})
            }
            LTextField(note,{note=it},"备注",multiline=true,modifier=Modifier.fillMaxWidth().padding(horizontal=16.dp))
            Row(Modifier.fillMaxWidth().padding(horizontal=16.dp), horizontalArrangement = Arrangement.End) {
                // Submit is enabled only when the note is non-blank and at least one domain field
                // parses to a domain. The three fields are cleared only when the report is
                // non-null and pending; otherwise the callback returns null.
                LButton("提交",{model.submit(parseDomainInput(validation),parseDomainInput(empty),note) { report -> val submitted=report?.takeIf{it.pending}; if (submitted==null) null else {validation="";empty="";note=""; "评估记录已删除"} }},enabled=note.isNotBlank()&&run{val a=parseDomainInput(validation);val b=parseDomainInput(empty);a.isNotEmpty()||b.isNotEmpty()})
            }
        }
    }
}

private const val TrashAccount = "__lunes_drive__"

// The instance with its new name, for assign.
private fun renamedInstance(instance: Instance, name: String) = instance.copy(name = name.trim())

// Every instance is opened with a one-time ticket and its own credential.
private val Instance.authRequired: Boolean get() = true

// The flashcard cleanup tool is opened by no route; these stand for the names it was drawn with.
private val CaptionFont = TextStyle(fontSize = 13.sp)
private class CleanupPage(val total: Int, val deleted: List<String>)
private class CleanupReport(val pending: Boolean)
/**
 * Splits on both the ASCII and the full-width comma, trims each piece, and drops empty ones, so
 * "a，b, ,c" gives a, b and c.
 */
private fun parseDomainInput(text: String): List<String> = text.split(',', '，').map { it.trim() }.filter { it.isNotEmpty() }
private fun LunesViewModel.preview(domains: List<String>, empty: Boolean, describe: (CleanupPage?) -> String?) {}
private fun LunesViewModel.submit(validation: List<String>, empty: List<String>, note: String, describe: (CleanupReport?) -> String?) {}
/**
 * Reorders the arguments into MainButton's label, enabled, onClick order.
 */
@Composable private fun LButton(label: String, onClick: () -> Unit, enabled: Boolean = true) = MainButton(label, enabled, onClick)
