/*
 * Draws one chat session as a scrolling message list, with a top bar of actions and a bottom
 * composer laid over it, all read from the shared view model for the given id. Several coroutines
 * run beside the layout. One polls the session state every 1.5 s to learn the permission mode and
 * pending actions, one bumps a counter to refresh usage while work runs, and two keep the list
 * pinned to the newest message. The following flag links them: a user drag or a tap on older
 * history clears it, and the jump-to-latest button sets it again. Dialog actions go through a
 * single confirm value that the alert at the end reads.
 */
package com.valrifen.jim.lunes.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.collectIsDraggedAsState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MenuDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import com.valrifen.jim.lunes.data.ChatState
import com.valrifen.jim.lunes.data.LunesViewModel
import com.valrifen.jim.lunes.data.WorkState
import com.valrifen.jim.lunes.data.json
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * State keyed by id (mode, following and the usage counter) and the effects keyed by id start over
 * when another session is shown, so one session's mode or scroll choice does not carry into the
 * next.
 */
@Composable
fun ConversationScreen(model: LunesViewModel, id: String) {
    // An id that is not in chats is drawn from a default ChatState rather than failing.
    val state = model.chats[id] ?: ChatState()
    val colors = LocalColors.current
    val context = LocalContext.current
    val reduceMotion = LocalReducedMotion.current
    val list = rememberLazyListState()
    val scope = rememberCoroutineScope()
    val backdrop = LocalBackdrop.current
    val density = LocalDensity.current
    val topInset = WindowInsets.statusBars.getTop(density)
    val clipboard = LocalClipboardManager.current
    val menu = remember { mutableStateOf(false) }
    val permissions = remember { mutableStateOf(false) }
    val confirm = remember { mutableStateOf<String?>(null) }
    val rename = remember { mutableStateOf("") }
    val mode = remember(id) { mutableStateOf("ask") }
    val following = remember(id) { mutableStateOf(true) }
    // Connecting, Working and Waiting all count as running. That flag switches the send button to
    // stop, disables loading older messages and drives the usage refresh loop.
    val running = listOf(WorkState.Connecting, WorkState.Working, WorkState.Waiting).contains(state.state)
    // This is the index of the newest message in the list. The avatar spacer sits at 0 and the
    // older-history button at 1 when hasMore, so with 3 messages and hasMore the messages hold 2
    // to 4 and this is 3 + 1 = 4. The loading row only appears with no messages and the error card
    // comes after them, so neither shifts it.
    val latestIndex = state.messages.size + if (state.hasMore) 1 else 0
    val usageRevision = remember(id) { mutableIntStateOf(0) }
    // The revision adds the tick counter to the work state's ordinal, so it changes on each tick
    // and also whenever the state changes. For example, counter 2 with ordinal 3 gives 5.
    val usage = remote(model, "api/client/usage", json("session_id" to id, "offset" to 0), revision = usageRevision.intValue + state.state.ordinal, fixture = json("debug" to true, "total" to json("credits" to 67.243)))
    // Refresh the usage figures every few seconds while the agent is running.
    LaunchedEffect(id, running) {
        // running is captured for this launch and never changes inside the loop. The loop ends
        // when a change of running cancels this effect and starts a new one, while model.fixture
        // is read on each pass.
        while (running && !model.fixture) {
            delay(5_000)
            usageRevision.intValue += 1
        }
    }
    // Passes the last message's text only when it is an assistant reply, and an empty string
    // otherwise, together with the running flag.
    StreamingFeedback(model, id, state.messages.lastOrNull()?.takeIf { it.role == "assistant" }?.text ?: "", running)
    val upload = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) {
        // Uploads at most 8 of the picked documents, one after another (the model runs one action at
        // a time and drops a call made while another runs). The rest are dropped.
        scope.launch { it.take(8).forEach { uri -> while (model.loading) delay(50); model.upload(id, uri) } }
    }
    // On the first load of a session this jumps straight to the newest message without animation.
    // It is keyed on loaded, so it fires once per load and not on every new message.
    LaunchedEffect(id, state.loaded) {
        if (state.loaded && state.messages.isNotEmpty()) list.scrollToItem(latestIndex)
    }
    // Keyed on the last message's text length and segment count, so each streamed chunk or new
    // segment re-runs this. It scrolls only while following is set and no scroll is in progress,
    // so it never fights a finger on the list.
    LaunchedEffect(state.messages.lastOrNull()?.text?.length, state.messages.lastOrNull()?.segments?.size) {
        if (following.value && !list.isScrollInProgress && state.messages.isNotEmpty()) list.animateScrollToItem(latestIndex)
    }
    // Only a drag by the user updates following, never a scroll that the code animates. It runs
    // when the drag starts and when it stops, but only the start updates following, from the last
    // visible index at that moment compared with latestIndex.
    val dragged = list.interactionSource.collectIsDraggedAsState()
    LaunchedEffect(dragged.value) {
        // For example, with latestIndex 4, a drag that starts while item 4 is visible keeps
        // following true. A drag that starts with item 2 as the last visible item turns it off. An
        // empty layout counts as index 0.
        if (dragged.value) following.value = (list.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0) >= latestIndex
    }
    // Poll the session state (permission mode and pending actions) until fixture data is in use.
    LaunchedEffect(id) {
        // Polls every 1.5 s for as long as this id is shown. Thrown errors are dropped, and the
        // poll simply tries again.
        while (true) {
            // Checked on every pass, so a switch to fixture data ends the polling loop at its next
            // wake-up.
            if (model.fixture) return@LaunchedEffect
            val response = runCatching {
                model.operation("api/client/state", json("session_id" to id, "device_id" to model.deviceID))
            }.getOrNull()
            if (response != null) {
                // The server's mode replaces the local one on every successful poll, and a
                // response without a mode reads as ask.
                mode.value = response.optString("mode", "ask")
                model.applyActions(id, response)
            }
            delay(1_500)
        }
    }
    Box(Modifier.fillMaxSize()) {
        // Top and bottom padding of 112 and 216 dp leave space under the top bar and the composer,
        // which this Box draws over the list.
        LazyColumn(
            Modifier
                .fillMaxSize()
                .then(backdrop?.let { Modifier.captureBackdrop(it) } ?: Modifier),
            state = list,
            contentPadding = PaddingValues(24.dp, 112.dp, 24.dp, 216.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp),
        ) {
            // Empty space of the same 179 dp height that is passed to ScrollAvatar, which draws
            // the avatar over the list.
            item(key = "avatar") { Spacer(Modifier.height(179.dp)) }
            if (state.hasMore)
                item(key = "older-history") {
                    // Clears following first, so the older messages added above do not trigger the
                    // auto-scroll to the latest. The button is disabled while work runs or while a
                    // load is already under way.
                    PressButton(
                        { following.value = false; model.perform { model.olderHistory(id) } },
                        Modifier.fillMaxWidth(),
                        enabled = !running && !state.loadingOlder,
                    ) {
                        Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                            if (state.loadingOlder) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                            else Text(copy("读取更早消息", "Load earlier messages"), color = colors.muted, fontSize = 13.sp)
                        }
                    }
                }
            // The loading row shows only before the first load and while no messages are cached.
            if (!state.loaded && state.messages.isEmpty())
                item {
                    Row(Modifier.fillMaxWidth().heightIn(min = 96.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
                        CircularProgressIndicator(Modifier.size(17.dp), color = LocalColors.current.muted, strokeWidth = 2.dp)
                        Spacer(Modifier.width(8.dp))
                        Text(copy("读取对话…", "Loading…"), color = LocalColors.current.muted, fontSize = 13.sp)
                    }
                }
            // Keyed by message id, so a message keeps its item state when older messages are
            // inserted before it.
            items(items = state.messages, key = { it.id }) { message ->
                val shape = RoundedCornerShape(18.dp, 18.dp, 18.dp, if (message.role == "user") 18.dp else 4.dp)
                // User messages are right-aligned bubbles. Other messages are skipped when failed
                // (a failed reply holds no segments and no attachments); the reply being streamed
                // is drawn as it grows, so a question or a permission request in it can be answered.
                if (message.role == "user") Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    Box(Modifier.widthIn(max = 320.dp).clip(shape).background(colors.ink).padding(horizontal = 12.dp, vertical = 6.dp)) {
                        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            // Shows the text of a user message, which carries no segments.
                            message.text.takeIf { it.isNotEmpty() }?.let { Text(it, color = colors.paper, fontSize = 17.sp) }
                            message.attachments.forEach { AttachmentContent(model, id, it) }
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 4.dp)) { CopyButton(message.text, colors.paper.copy(alpha = 0.6f)) }
                        }
                    }
                } else if (!(message.segments.isEmpty() && message.attachments.isEmpty())) Column(Modifier.widthIn(max = 576.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    MessageBubble(model, id, message, running, mode.value)
                }
            }
            // The error card is skipped when some message already holds an error segment with the
            // same text, so one error is not shown twice. Its retry sends a fixed follow-up
            // message through model.perform.
            if (state.error != null && !state.messages.any { m -> m.segments.any { it.kind == "error" && it.text == state.error } })
                item { ErrorCard(state.error) { model.perform { model.sendOnly(id, "继续") } } }
        }
        // The top offset is the status bar inset in dp less 8 dp, so a 24 dp inset gives 16 dp.
        ScrollAvatar(model, list, 179.dp, with(density) { topInset.toDp() } - 8.dp)
        Row(Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 24.dp, vertical = 12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            GlassIcon("chevron.left", copy("返回"), { model.back() })
            GlassIcon("square.and.pencil", copy("新对话"), { model.newChat() })
            Spacer(Modifier.weight(1f))
            Box {
                // The shield turns orange in full mode and uses the accent colour otherwise.
                GlassIcon("shield", copy("对话权限"), { permissions.value = true }, tint = if (mode.value == "full") Color(0xFFE98B2E) else colors.accent)
                DropdownMenu(permissions.value, { permissions.value = false }) {
                    // Ask applies at once and sets the local mode before the server call. Full
                    // control only sets confirm and waits for the dialog.
                    DropdownMenuItem(text = { Text(copy(checkMark("询问", mode.value == "ask"), checkMark("Ask", mode.value == "ask"))) }, onClick = { permissions.value = false; mode.value = "ask"; model.perform { model.operation("api/client/mode", json("session_id" to id, "mode" to "ask", "device_id" to model.deviceID)) } })
                    DropdownMenuItem(text = { Text(copy(checkMark("完全控制", mode.value == "full"), checkMark("Full Control", mode.value == "full"))) }, onClick = { permissions.value = false; confirm.value = "full" })
                }
            }
            Box {
                GlassIcon("ellipsis", copy("更多"), { menu.value = true })
                DropdownMenu(menu.value, { menu.value = false }) {
                    // Copies only tool and error segments, and skips messages that have none.
                    // Lines read "title: text", with the tool's name as title and kind used when
                    // it has none. Messages are separated by a blank line.
                    DropdownMenuItem(text = { Text(copy("复制工作日志", "Copy work log")) }, onClick = { menu.value = false; clipboard.setText(AnnotatedString(state.messages.mapNotNull { m -> m.segments.filter { it.kind.startsWith("tool_") || it.kind == "error" }.takeIf { it.isNotEmpty() }?.joinToString("\n") { "${it.event?.optString("name")?.ifBlank { null } ?: it.kind}: ${it.text}" } }.joinToString("\n\n"))) })
                    // About, copy conversation, rename, clear, archive and delete (not for the
                    // default session).
                    SessionActionsMenu(model, id, clipboard, state, menu, confirm, colors)
                }
            }
        }
        Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().widthIn(max = 760.dp).imePadding().navigationBarsPadding().padding(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            // Keeps the subagent tasks tied to this session, either as owner or by session id, and
            // leaves out those whose status is completed or cancelled. Only the first two get a
            // button.
            val tasks = model.tasks.filter { it.optString("kind") == "subagent" && (it.optString("owner_session") == id || it.optString("session_id") == id) && !listOf("completed", "cancelled").contains(it.optString("status")) }
            if (tasks.isNotEmpty()) GlassSurface(Modifier.fillMaxWidth(), Token.card) {
                Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    LIcon("person.2", Modifier, 17.dp)
                    tasks.take(2).forEach { task -> PressButton({ openTask(model, task) }, content = { Text(task.optString("title"), fontSize = 12.sp, overflow = TextOverflow.Ellipsis, maxLines = 1) }) }
                }
            }
            // Shown only after following was cleared. The tap sets following before animating, so
            // the streaming auto-scroll resumes afterwards.
            if (!following.value) Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                GlassIcon("arrow.down", copy("回到最新"), { scope.launch { following.value = true; list.animateScrollToItem(latestIndex) } })
            }
            if (state.attachments.isNotEmpty()) Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                state.attachments.forEach { attachment -> GlassSurface(Modifier, 18.dp) { Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) { LIcon(if (attachment.kind == "image") "photo" else "doc", Modifier, 16.dp); Text(attachment.name, Modifier.widthIn(max = 140.dp).padding(horizontal = 6.dp), fontSize = 12.sp, maxLines = 1); PressButton({ model.removeAttachment(id, attachment.id) }, content = { LIcon("xmark", Modifier, 16.dp) }) } } }
            }
            // The bar appears only while uploadProgress is non-null, and shows that value as its
            // progress.
            model.uploadProgress?.let { LinearProgressIndicator({ it }, Modifier.fillMaxWidth(), color = colors.accent) }
            if (usage.data?.optBoolean("debug") == true) Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // A missing total or credits value reads as 0.0. Locale.ROOT keeps the decimal
                // point a dot, so 67.243 prints as 67.243 Credits · Debug.
                val credits = usage.data?.optJSONObject("total")?.optDouble("credits") ?: 0.0
                GlassSurface(Modifier, 24.dp) { Row(Modifier.padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) { LIcon("chart.bar.xaxis", Modifier, 15.dp, colors.muted); Text(String.format(Locale.ROOT, "%.3f Credits · Debug", credits), color = colors.muted, fontSize = 12.sp) } }
            }
            GlassSurface(Modifier.fillMaxWidth(), 32.dp) {
                Row(Modifier.padding(horizontal = 12.dp, vertical = 10.dp).heightIn(min = Token.target), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The picker accepts any MIME type, and the launcher above handles the chosen
                    // files.
                    PressButton({ upload.launch(arrayOf("*/*")) }, Modifier.size(36.dp), content = { LIcon("plus", Modifier, 20.dp, colors.muted, copy("加入附件", "Add attachment")) })
                    // Enter on key-down without Shift sends and consumes the event. Shift+Enter
                    // and Enter key-up pass through, so Shift+Enter still inserts a newline. It
                    // previews the key, as the field itself takes Enter first as a newline.
                    BasicTextField(
                        state.draft,
                        { model.draft(id, it) },
                        Modifier.weight(1f).heightIn(24.dp, 120.dp).testTag("composer").onPreviewKeyEvent { event -> if (android.os.Build.VERSION.SDK_INT >= 34 && (event.type == KeyEventType.KeyDown || event.type == KeyEventType.KeyUp) && event.key == Key.Enter && event.isShiftPressed) false else if (event.type != KeyEventType.KeyDown || event.key != Key.Enter) false else if (event.isShiftPressed) false else { model.send(id); true } },
                        textStyle = TextStyle(color = colors.ink, fontSize = 17.sp),
                        maxLines = 5,
                        decorationBox = { field ->
                            Box {
                                // The placeholder shows only while the draft is empty, with the
                                // agent's name put in place of the default name.
                                if (state.draft.isEmpty()) Text(copy("交给 Lunes…", "Ask Lunes…").replace("Lunes", model.agentName), color = colors.muted, fontSize = 17.sp)
                                // The field is drawn after the placeholder, so typed text sits on
                                // top of it.
                                field()
                            }
                        },
                    )
                    SpeechButton(model, id)
                    // One button both sends and stops: with work running and a blank draft it
                    // stops, and otherwise it sends. It is enabled while running or with any draft
                    // text or attachment. For example, when idle with a blank draft and one
                    // attachment it sends, and when idle with nothing it is dimmed and disabled.
                    PressButton({ if (running && state.draft.isBlank()) model.stop(id) else model.send(id) }, Modifier.size(36.dp).clip(CircleShape).background(if (!running && state.draft.isBlank() && state.attachments.isEmpty()) colors.ink.copy(alpha = 0.1f) else colors.ink), enabled = running || state.draft.isNotBlank() || state.attachments.isNotEmpty(), content = { LIcon(if (running && state.draft.isBlank()) "stop.circle" else "arrow.up", Modifier, 19.dp, colors.paper, copy(if (running && state.draft.isBlank()) "停止" else "发送")) })
                }
            }
        }
    }
    // Holds the pending action. "rename" and "full" are handled explicitly, and any other value
    // (clear, archive, delete) is passed to changeSession as its operation.
    confirm.value?.let {
        // Each confirm button clears confirm before acting, which closes the dialog. Rename sends
        // the typed title, while full sets the local mode first and then tells the server. The
        // title and body text are chosen from the same value.
        AlertDialog(
            { confirm.value = null },
            { TextButton({ confirm.value = null; when (it) { "rename" -> model.changeSession(id, "rename", json("title" to rename.value)); "full" -> { mode.value = "full"; model.perform { model.operation("api/client/mode", json("session_id" to id, "mode" to "full", "device_id" to model.deviceID)) } }; else -> model.changeSession(id, it) } }) { Text(copy("确认", "Confirm")) } },
            dismissButton = { TextButton({ confirm.value = null }) { Text(copy("取消", "Cancel")) } },
            title = { Text(copy(if (it == "full") "允许完全控制？" else if (it == "rename") "重命名对话" else "确认此操作？")) },
            text = {
                if (it == "rename") LTextField(rename.value, { rename.value = it }, copy("对话名称"))
                else Text(copy(if (it == "full") "当前对话的工具可以直接执行。你随时可以切回询问模式。" else "聊天记录会保留用于记忆，列表中的操作不可撤销。"))
            },
        )
    }
}
