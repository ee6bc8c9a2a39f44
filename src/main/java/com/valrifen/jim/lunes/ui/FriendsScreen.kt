package com.valrifen.jim.lunes.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valrifen.jim.lunes.data.LunesViewModel
import com.valrifen.jim.lunes.data.json
import com.valrifen.jim.lunes.data.objects
import com.valrifen.jim.lunes.data.text as string
import org.json.JSONObject

// Lazy list content of the friends screen: the search field, the discoverable switch,
// the search results, the friend requests, the friends and the loading and error cards.
private fun LazyListScope.friendsScreenContent(
    matches: RemoteState,
    data: JSONObject?,
    state: RemoteState,
    query: MutableState<String>,
    model: LunesViewModel,
    revision: MutableIntState,
) {
    item { SettingsIntro("好友常驻") }
    item { SearchField(query.value, { query.value = it }, copy("账号或账户 ID")) }
    item {
        Card {
            SettingsRow(copy("允许通过账号搜索到我"), "person.crop.circle") {
                // A null data or a missing flag shows the switch as off.
                Switch(data?.optBoolean("discoverable") == true, { changeFriendSetting(model, revision, json("action" to "settings", "discoverable" to it)) })
            }
        }
    }
    // Search results show only while the query has non-blank text. The add target is the username,
    // or the identity ID when the username is blank.
    if (query.value.isNotBlank()) items(matches.data?.objects("items").orEmpty()) { friend ->
        FriendCard(friend, "添加") { model.changeFriends(json("action" to "send_friend_request", "target" to friend.string("username").ifBlank { friend.string("identity_id") }), done = { revision.intValue++ }) }
    }
    items(data?.objects("requests").orEmpty()) { request ->
        Card {
            Row(Modifier.fillMaxWidth().rowItem(), verticalAlignment = Alignment.CenterVertically) {
                Row(Modifier.weight(1f).clip(RoundedCornerShape(6.dp)).clickable { model.selectFriend(request.string("from_username")) }.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    val from = FriendAccount(request.string("from_username"), request.string("from_identity_id"))
                    FriendAvatar(from)
                    Spacer(Modifier.width(12.dp))
                    FriendAccountLabel(from, Modifier.weight(1f))
                }
                // Reject and accept check the same key built from the request ID, so both buttons
                // are enabled or disabled together.
                TextButton({ model.changeFriends(json("action" to "handle_friend_request", "request" to request.string("id"), "accept" to false), done = { revision.intValue++ }) }, enabled = requestAllowed("handle_friend_request_" + request.string("id"))) { Text("拒绝") }
                Button({ model.changeFriends(json("action" to "handle_friend_request", "request" to request.string("id"), "accept" to true), done = { revision.intValue++ }) }, enabled = requestAllowed("handle_friend_request_" + request.string("id"))) { Text("接受") }
            }
        }
    }
    // Removal always targets the username, with no identity ID fallback as adding has.
    items(data?.objects("items").orEmpty()) { friend ->
        FriendCard(friend, "移除", { model.selectFriend(friend.string("username")) }) { model.changeFriends(json("action" to "remove_friend", "target" to friend.string("username")), done = { revision.intValue++ }) }
    }
    // The spinner shows only before any data has arrived. A later reload keeps the old list on
    // screen.
    if (state.loading && data == null) item { Card { Box(Modifier.fillMaxWidth().padding(24.dp), Alignment.Center) { CircularProgressIndicator() } } }
    // Retry bumps revision the same way each action's done callback does.
    state.error?.let { value -> item { ErrorCard(value) { revision.intValue++ } } }
}

// The friends page: the account's friends and requests, and the accounts its search finds; both
// reload after each change.
@Composable
internal fun FriendsScreen(model: LunesViewModel) {
    val revision = remember { mutableIntStateOf(0) }
    val query = remember { mutableStateOf("") }
    val state = remote(model, "api/me/friends", null, true, revision.intValue)
    val matches = remote(model, "api/me/friends/search", json("query" to query.value.trim()), true, revision.intValue)
    PageList {
        item(content = ComposableSingletonsSettingsScreens.friendsHeading)
        friendsScreenContent(matches, state.data, state, query, model, revision)
    }
}

// One account's own page: the friend's switches, or the request from it with its agree and reject
// buttons; both reload the page through its revision.
@Composable
internal fun FriendScreen(model: LunesViewModel, username: String) {
    val revision = remember { mutableIntStateOf(0) }
    val state = remote(model, "api/me/friends", null, true, revision.intValue)
    val friend = state.data?.objects("items")?.firstOrNull { it.string("username") == username }
    val request = state.data?.objects("requests")?.firstOrNull { it.string("from_username") == username }
    PageList {
        // The card contents are called as members: the compiled classes don't answer the plain
        // function interface that Card would call them through.
        if (friend != null) item { Card { FriendsScreenSettings(friend, model, revision)(this) } }
        else if (request != null) item { Card { FriendsScreenUserCard(request, model, revision)(this) } }
        if (state.loading && state.data == null) item(content = ComposableSingletonsSettingsScreens.friendsPlaceholder)
        state.error?.let { value -> item { ErrorCard(value) { revision.intValue++ } } }
    }
}

// Sends one friends action to the account service; the page reloads once it is done.
internal fun changeFriendSetting(model: LunesViewModel, revision: MutableIntState, body: JSONObject) =
    model.changeFriends(body, done = { revision.intValue++ })

@Composable
private fun SettingsIntro(text: String) {
    Text(copy(text), color = LocalColors.current.muted, fontSize = 13.sp)
}

// One account in a card: its avatar, name and account ID, and one action; a friend's name opens
// its page.
@Composable
private fun FriendCard(friend: JSONObject, action: String, open: (() -> Unit)? = null, onClick: () -> Unit) {
    val account = FriendAccount(friend.string("username"), friend.string("identity_id"))
    Card {
        Row(Modifier.fillMaxWidth().rowItem(), verticalAlignment = Alignment.CenterVertically) {
            FriendAvatar(account)
            Spacer(Modifier.width(12.dp))
            FriendAccountLabel(account, Modifier.weight(1f).then(if (open == null) Modifier else Modifier.clip(RoundedCornerShape(6.dp)).clickable(onClick = open)))
            TextButton(onClick) { Text(copy(action)) }
        }
    }
}

private data class FriendAccount(val username: String, val identityId: String)

@Composable
private fun FriendAvatar(friend: FriendAccount) {
    Box(Modifier.size(36.dp).clip(CircleShape).background(LocalColors.current.mint), Alignment.Center) { Text(friend.username.take(1).uppercase()) }
}

@Composable
private fun FriendAccountLabel(friend: FriendAccount, modifier: Modifier) {
    Column(modifier) {
        Text(friend.username, fontSize = 17.sp)
        if (friend.identityId.isNotBlank()) Text(friend.identityId, color = LocalColors.current.muted, fontSize = 12.sp)
    }
}

private fun Modifier.rowItem() = padding(horizontal = 16.dp, vertical = 8.dp)

// A request's buttons are always enabled; perform drops a second action while one runs.
private fun requestAllowed(key: String) = true

// Opens the page of one account, a friend or the sender of a request.
private fun LunesViewModel.selectFriend(username: String) = push("friends/$username")
