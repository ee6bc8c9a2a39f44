/*
 * Passes an upload progress value straight into the view model's uploadProgress.
 */
package com.valrifen.jim.lunes.data

fun reportUploadProgress(model: LunesViewModel, value: Float) {
    model.uploadProgress = value
}
