/*
 * Downloads a resource on the IO dispatcher, writes it into the app cache, and asks another app to
 * view it through a FileProvider URI with read permission granted. The cache name joins the path's
 * hex hash with the bare file name, so reopening one path overwrites one file.
 */
package com.valrifen.jim.lunes.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import com.valrifen.jim.lunes.data.LunesViewModel
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun openPrivateFile(
    context: Context,
    model: LunesViewModel,
    path: String,
    name: String,
    mime: String = ""
) {
    val uri = withContext(Dispatchers.IO) {
        val bytes = model.instanceApi().download(path)
        val safeName = name.substringAfterLast('/').substringAfterLast('\\').ifBlank { "file" }
        val target = File(
            context.cacheDir,
            "resource-${path.hashCode().toUInt().toString(16)}-$safeName"
        )
        target.writeBytes(bytes)
        FileProvider.getUriForFile(context, "${context.packageName}.files", target)
    }
    // An empty mime falls back to the type for the lowercased extension, else octet-stream.
    val resolvedMime = mime.ifBlank {
        MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(name.substringAfterLast('.', "").lowercase(Locale.ROOT))
            ?: "application/octet-stream"
    }
    val intent = Intent(Intent.ACTION_VIEW)
        .setDataAndType(uri, resolvedMime)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    try {
        context.startActivity(intent)
    } catch (_: ActivityNotFoundException) {
        // Reaches the caller as an IllegalStateException whose message names the file.
        error("当前设备没有可以打开此格式的应用：$name")
    }
}
