/*
 * Draws the agent switch for one friend, showing the stored allow_agent flag and routing each
 * toggle to AllowAgentChange.
 */
package com.valrifen.jim.lunes.ui

import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import com.valrifen.jim.lunes.data.LunesViewModel
import org.json.JSONObject

internal class AllowAgentSwitch(
    private val user: JSONObject,
    private val model: LunesViewModel,
    private val revision: MutableIntState,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // optBoolean reads a missing allow_agent as false. The handler is remembered and rebuilt
        // only when model or user changes, since revision is not one of the keys.
        Switch(
            checked = user.optBoolean("allow_agent"),
            onCheckedChange = remember(
                model,
                user
            ) { AllowAgentChange(
                user,
                model,
                revision
            ) },
        )
    }
}
