/*
 * Renders a WeChat binding screen driven by two local states, a revision counter and the latest QR
 * response. The status request is keyed on revision, so bumping it refetches status. Requesting a
 * QR stores the response, which starts a polling effect keyed on its id. When a poll reports
 * bound, the QR is cleared and revision bumped, so the status row refreshes.
 */
package com.valrifen.jim.lunes.ui

import android.util.Base64
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.valrifen.jim.lunes.data.LunesViewModel
import com.valrifen.jim.lunes.data.json
import kotlinx.coroutines.delay
import org.json.JSONObject

// Shows the WeChat binding status, a QR code that polls for binding, and a model entry.
@Composable
fun WechatContent(model: LunesViewModel) {
    // Both a bound poll result and the error card's retry increment this to force a new status
    // request.
    var revision by remember { mutableIntStateOf(0) }
    var qr by remember { mutableStateOf<JSONObject?>(null) }
    val status = remote(model, "api/client/wechat_status", JSONObject(), revision = revision)
    val context = LocalContext.current

    // Keyed on the QR id, so a new QR restarts polling and clearing qr cancels it; 90 polls at 2
    // seconds give about three minutes.
    LaunchedEffect(qr?.optString("id")) {
        val id = qr?.optString("id") ?: return@LaunchedEffect
        // Poll every 2 seconds, up to 90 times, until the QR code is bound.
        repeat(90) {
            delay(2_000)
            // A thrown poll becomes null, so that attempt is skipped and the loop keeps going.
            val result = runCatching {
                model.operation("api/client/wechat_poll", json("id" to id, "verify" to ""))
            }.getOrNull()
            if (result?.optString("status") == "bound") {
                qr = null
                revision += 1
                return@LaunchedEffect
            }
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        // Remembered per model so the click lambda stays the same object across recompositions.
        val requestQr = remember(model) {
            { model.perform { qr = model.operation("api/client/wechat_qr", JSONObject()) } }
        }
        val openPush = remember(model) { { model.push("models/wechat") } }
        Card {
            SettingsRow(
                copy("绑定状态"),
                "bubble.left",
                copy(if (status.data?.optBoolean("bound") == true) "已绑定" else "未绑定")
            )
            Separator()
            SettingsRow(copy("获取绑定二维码"), "qrcode", onClick = requestQr)
            Separator()
            SettingsRow(copy("微信模型"), "cpu", onClick = openPush)
        }
        qr?.let { value ->
            val image = value.optString("image")
            // Keeps the text after the first comma, or the whole string if there is none; if
            // decoding throws, the raw string goes to AsyncImage.
            val data = runCatching { Base64.decode(image.substringAfter(','), Base64.DEFAULT) }
                .getOrNull()
            AsyncImage(
                model = data ?: image,
                contentDescription = copy("微信绑定二维码"),
                modifier = Modifier.size(260.dp)
            )
            Text(
                copy("使用微信扫码完成绑定", "Scan with WeChat to bind"),
                color = LocalColors.current.muted,
                fontSize = 14.sp
            )
        }
        // Retry increments revision, which reruns the status request.
        status.error?.let {
            ErrorCard(it) { revision += 1 }
        }
    }
}
