package com.valrifen.jim.lunes.ui

import com.valrifen.jim.lunes.data.LunesViewModel

/**
 * Loads the history for id first, then recovers that session.
 */
internal suspend fun loadAndRecover(model: LunesViewModel, id: String) {
        model.loadHistory(id)
        model.recover(id)
    }
