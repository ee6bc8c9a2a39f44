/*
 * Forwards each collected JSON event to model.consume, paired with the fixed id and the reply
 * message's id.
 */
package com.valrifen.jim.lunes.data

import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

/** 把推送来的每个事件交给 consume，归到对应的回复消息上 */
class ReplyCollector(
    private val model: LunesViewModel,
    private val id: String,
    private val reply: Message,
) : FlowCollector<JSONObject> {
    override suspend fun emit(value: JSONObject) {
        model.consume(id, reply.id, value)
    }
}
