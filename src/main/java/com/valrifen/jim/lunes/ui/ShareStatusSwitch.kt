/*
 * Draws the status-sharing switch for one friend, showing the stored share_status flag and routing
 * each toggle to ShareStatusChange.
 */
package com.valrifen.jim.lunes.ui

import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import com.valrifen.jim.lunes.data.LunesViewModel
import org.json.JSONObject

internal class ShareStatusSwitch(
    private val user: JSONObject,
    private val model: LunesViewModel,
    private val revision: MutableIntState,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // optBoolean reads a missing share_status as false. The handler object is remembered until
        // model or user changes.
        Switch(
            checked = user.optBoolean("share_status"),
            onCheckedChange = remember(
                model,
                user
            ) { ShareStatusChange(
                user,
                model,
                revision
            ) },
        )
    }
}
