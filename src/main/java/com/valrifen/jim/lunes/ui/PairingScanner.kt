/*
 * Full-screen QR scanner for pairing. It asks for camera permission once, on first composition,
 * and only after permission is granted does it add a QR-only BarcodeView, start one decode and
 * resume the camera. The decoded text goes to receive. The camera pauses when permission state
 * changes or when the screen leaves composition. A canvas draws a square scan frame over the
 * preview, with close and torch buttons above it and a hint at the bottom.
 */
package com.valrifen.jim.lunes.ui

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.google.zxing.BarcodeFormat
import com.google.zxing.ResultPoint
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.DefaultDecoderFactory

@Composable
fun PairingScanner(close: () -> Unit, receive: (String) -> Unit) {
    val context = LocalContext.current
    var allowed by remember { mutableStateOf(false) }
    var torch by remember { mutableStateOf(false) }
    // Remembered so that recompositions reuse one view, and the decoder factory limits detection
    // to QR codes.
    val camera = remember { BarcodeView(context).apply { decoderFactory = DefaultDecoderFactory(listOf(BarcodeFormat.QR_CODE)) } }
    val request = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { allowed = it }
    LaunchedEffect(Unit) { request.launch(Manifest.permission.CAMERA) }
    // Keyed on allowed, so the effect reruns once permission flips to true. onDispose pauses the
    // camera both on that key change and when the screen leaves composition.
    DisposableEffect(allowed) {
        if (allowed) {
            // decodeSingle reports one result and then stops decoding, so receive is called once
            // per start of this effect.
            camera.decodeSingle(object : BarcodeCallback { override fun barcodeResult(result: BarcodeResult) { receive(result.text) }; override fun possibleResultPoints(points: MutableList<ResultPoint>) {} })
            camera.resume()
        }
        onDispose { camera.pause() }
    }
    Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.TopStart) {
        // Without permission the preview is never added, and only the black background and the
        // frame show.
        if (allowed) AndroidView(factory = { camera }, modifier = Modifier.fillMaxSize())
        // Corner brackets of the centred square scan frame
        Canvas(Modifier.fillMaxSize()) {
            // The frame is 72% of the width. For example, a width of 1000 px gives side 720 and x
            // 140, and y centres the frame vertically.
            val side = size.width * 0.72f
            val x = (size.width - side) / 2f
            val y = (size.height - side) / 2f
            val line = 26.dp.toPx()
            // Each corner is paired with a sign vector that points its two strokes inward.
            // Top-right (-1, 1) draws left and down.
            val corners = listOf(
                Offset(x, y) to Offset(1f, 1f), Offset(x + side, y) to Offset(-1f, 1f),
                Offset(x, y + side) to Offset(1f, -1f), Offset(x + side, y + side) to Offset(-1f, -1f),
            )
            corners.forEach { (start, dir) ->
                drawLine(Color.White, start, start + Offset(line * dir.x, 0f), 4.dp.toPx())
                drawLine(Color.White, start, start + Offset(0f, line * dir.y), 4.dp.toPx())
            }
        }
        Row(Modifier.fillMaxWidth().statusBarsPadding().padding(24.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            GlassIcon("xmark", copy("关闭"), close, tint = Color.White)
            // The torch flag lives only in this composable, and each tap toggles it and pushes the
            // new value to the camera.
            GlassIcon("bolt.shield", copy("手电筒", "Flashlight"), { torch = !torch; camera.setTorch(torch) }, tint = Color.White)
        }
        Text(copy("扫描服务器上的 Lunes 二维码", "Scan the Lunes code on your server"), Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(bottom = 64.dp), color = Color.White)
    }
}
