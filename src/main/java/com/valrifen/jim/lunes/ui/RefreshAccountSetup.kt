package com.valrifen.jim.lunes.ui

import com.valrifen.jim.lunes.data.LunesViewModel

private suspend fun refreshAccountSetup(model: LunesViewModel) {
    model.refreshAccount()
}
