/*
 * Lays out a card for a friend awaiting a reply: a row showing the username, then a padded row
 * holding agree and reject buttons. Each button's click handler is an action object built from the
 * same user, model and revision, so both buttons act on the same friend.
 */
package com.valrifen.jim.lunes.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valrifen.jim.lunes.data.LunesViewModel
import org.json.JSONObject

internal class FriendsScreenUserCard(
    private val user: JSONObject,
    private val model: LunesViewModel,
    private val revision: MutableIntState,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(column: ColumnScope) {
        // optString yields an empty string when username is absent, so the row still renders.
        val username = user.optString("username")
        SettingsRow(username, "person.2")
        Row(
            Modifier.padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(18.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // remember keeps each handler across recompositions and builds a new one only when
            // model or user changes. revision is passed in but is not a key.
            TextButton(
                onClick = remember(
                    model,
                    user
                ) { AcceptFriendAction(
                    user,
                    model,
                    revision
                ) },
                content = ComposableSingletonsSettingsScreens.agreeButtonText,
            )
            TextButton(
                onClick = remember(
                    model,
                    user
                ) { RejectFriendAction(
                    user,
                    model,
                    revision
                ) },
                content = ComposableSingletonsSettingsScreens.rejectButtonText,
            )
        }
    }
}
