package com.valrifen.jim.lunes.data

/** 按 id 恢复回复 */
suspend fun recoverReply(model: LunesViewModel, id: String) {
    // Only delegates; what recovery does is decided entirely by the view model's recover.
    model.recover(id)
}
