/*
 * Fills a settings column for one friend with three rows: a name row, then the agent and status
 * switches, with a separator between rows. Both switches are handed the same user, model and
 * revision, so their changes go through the same path.
 */
package com.valrifen.jim.lunes.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import com.valrifen.jim.lunes.data.LunesViewModel
import com.valrifen.jim.lunes.data.str
import org.json.JSONObject

internal class FriendsScreenSettings(
    private val user: JSONObject,
    private val model: LunesViewModel,
    private val revision: MutableIntState,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(column: ColumnScope) {
        // Prefers the nickname and falls back to the username when str returns null for the
        // nickname key.
        val nickname = user.str("nickname") ?: user.optString("username")
        SettingsRow(nickname, "person.2")
        Separator()
        SettingsRow(
            copy("允许 Agent 互动"),
            "sparkles",
            trailing = { AllowAgentSwitch(user, model, revision)() },
        )
        Separator()
        SettingsRow(
            copy("共享在线状态"),
            "wifi",
            trailing = { ShareStatusSwitch(user, model, revision)() },
        )
    }
}
