package com.valrifen.jim.lunes.ui

import com.valrifen.jim.lunes.data.Instance
import com.valrifen.jim.lunes.data.LunesViewModel

private suspend fun connectInstanceAndComplete(model: LunesViewModel, instance: Instance) {
    model.connect(instance)
    model.completeSetup()
}
