/*
 * Reads loading results from state.data and state.error and connection details from the view
 * model, and adds them as items to the given LazyListScope; the retry action calls back into the
 * model.
 */
package com.valrifen.jim.lunes.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valrifen.jim.lunes.data.LunesViewModel
import com.valrifen.jim.lunes.data.WorkState
import com.valrifen.jim.lunes.data.objects

// Fills the settings detail page list: the connection card with the instance base,
// one item per service, and a retry card when loading failed.
private fun settingsDetailPageList(
    state: RemoteState,
    model: LunesViewModel,
    scope: LazyListScope,
) {
    scope.item { Spacer(Modifier.height(8.dp)) }
    scope.item {
        Card {
            SettingsRow(
                copy("实例连接"),
                "network",
                copy(if (model.connection == WorkState.Complete) "已连接" else "暂未连接"),
            )
            Text(
                model.instanceBase,
                Modifier.padding(16.dp),
                color = LocalColors.current.muted,
                fontSize = 12.sp,
            )
        }
    }
    // When data is null, the list is empty and no service rows appear.
    val services = state.data?.objects("services") ?: emptyList()
    // Each row shows the service's "name" field; optString does not throw when the field is
    // missing.
    scope.items(services) { service ->
        Text(service.optString("name"), Modifier.padding(16.dp))
    }
    // Added after the service rows, so rows and the error card can show together.
    if (state.error != null) {
        scope.item {
            // Keyed on model, the retry lambda stays the same across recompositions; it runs
            // restore inside perform.
            ErrorCard(state.error, remember(model) { { model.perform { model.restore() } } })
        }
    }
}
