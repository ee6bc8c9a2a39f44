/*
 * Collects JSON values from a flow and passes each one to the view model's applyExecution, always
 * paired with the id fixed at construction.
 */
package com.valrifen.jim.lunes.data

import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

class RecoverCollector(
    private val model: LunesViewModel,
    private val id: String
) : FlowCollector<JSONObject> {
    override suspend fun emit(value: JSONObject) {
        model.applyExecution(id, value)
    }
}
