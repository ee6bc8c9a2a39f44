package com.valrifen.jim.lunes.ui

import com.valrifen.jim.lunes.data.LunesViewModel
import org.json.JSONObject

private suspend fun completeQrSetup(raw: String, model: LunesViewModel) {
    require(raw.toByteArray().size <= 4_096) { "" }
    val payload = JSONObject(raw)
    require(payload.optString("kind") == "lunes.pair" && payload.optInt("version") == 1 && payload.optDouble("expires") > System.currentTimeMillis() / 1000.0) { "二维码已过期或无效" }
    val url = payload.getString("address").trimEnd(*charArrayOf())
    model.refreshAccount()
    val instance = model.instances.firstOrNull { it.publicUrl.trimEnd(*charArrayOf()) == url || it.lanUrl.trimEnd(*charArrayOf()) == url }
        ?: error("这台服务器尚未绑定当前账号，请先在服务端完成绑定")
    model.connect(instance, !instance.hosted && instance.lanUrl.trimEnd(*charArrayOf()) == url)
    model.completeSetup()
}
