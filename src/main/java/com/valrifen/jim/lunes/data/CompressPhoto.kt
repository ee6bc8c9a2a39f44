/*
 * Decodes the image at uri in two passes: the first reads only its size, the second decodes at a
 * reduced sample size. The bitmap is then cropped and scaled to a 512 square, and re-encoded at
 * falling quality until it fits. Throws if the image cannot be read or is still too large.
 */
package com.valrifen.jim.lunes.data

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream

/**
 * 客户端压缩头像：居中裁成正方形并缩到 512×512，JPEG 质量渐降使结果 ≤256KB。
 * 读取/解码/编码均在 IO 调度上进行，避免阻塞主线程。
 */
suspend fun compressPhoto(resolver: ContentResolver, uri: Uri): ByteArray = withContext(Dispatchers.IO) {
    // 先量尺寸算 inSampleSize，避免把大图整张解出进内存。
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
    val decodeOpts = BitmapFactory.Options().apply {
        var s = 1
        // Halves the decode until the longest side is at most 2048; for example, 5000 gives 2500
        // and then 1250, so inSampleSize becomes 4.
        while (maxOf(bounds.outWidth, bounds.outHeight) / s > 2048) s *= 2
        inSampleSize = s
    }
    val decoded = resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, decodeOpts) }
        ?: error("图片无法读取")
    // 居中裁成正方形（头像语义：切中心），再缩到 512²。
    val side = minOf(decoded.width, decoded.height)
    // Example: 1200×800 gives side 800, x offset 200, y offset 0.
    val square = Bitmap.createBitmap(decoded, (decoded.width - side) / 2, (decoded.height - side) / 2, side, side)
    val target = 512
    val scaled = Bitmap.createScaledBitmap(square, target, target, true)
    val fmt = Bitmap.CompressFormat.JPEG
    val out = ByteArrayOutputStream()
    var q = 85
    // Tries qualities 85, 75, …, 25, which is seven attempts at most; q drops to 15 after the last
    // one.
    do {
        out.reset(); scaled.compress(fmt, q, out); q -= 10
    } while (out.size() > 256 * 1024 && q >= 25)
    require(out.size() <= 256 * 1024) { "头像压缩失败" }
    out.toByteArray()
}
