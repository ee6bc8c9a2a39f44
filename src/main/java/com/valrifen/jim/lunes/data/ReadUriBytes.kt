/*
 * Reads a content Uri fully into memory in 64 KB chunks, returning an empty array when the
 * resolver opens no stream.
 */
package com.valrifen.jim.lunes.data

import android.content.ContentResolver
import android.net.Uri
import java.io.ByteArrayOutputStream

suspend fun readUriBytes(resolver: ContentResolver, uri: Uri): ByteArray =
    resolver.openInputStream(uri)?.use { input ->
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(64 * 1024)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            // Checked before each write, so a chunk that would pass 64 MB throws
            // IllegalArgumentException.
            require(out.size() + read <= 64 * 1024 * 1024) { "文件最大 64 MB" }
            out.write(buffer, 0, read)
        }
        out.toByteArray()
    } ?: ByteArray(0)
