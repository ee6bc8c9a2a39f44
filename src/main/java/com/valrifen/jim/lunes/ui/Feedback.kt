/*
 * Vibrates briefly as streamed text grows. On each text change it compares the text with the last
 * value it saw, which resets when session changes. When active and both haptics preferences allow,
 * it plays one tick per appended character, capped at 32.
 */
package com.valrifen.jim.lunes.ui

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.valrifen.jim.lunes.data.LunesViewModel

@Composable
fun StreamingFeedback(model: LunesViewModel, session: String, text: String, active: Boolean) {
    val context = LocalContext.current
    var previous by remember(session) { mutableStateOf(text) }
    LaunchedEffect(text) {
        // Only a pure extension counts, so "ab" becoming "abcd" adds 2, while rewritten or
        // shortened text adds 0 and just resets the baseline.
        val added = if (text.startsWith(previous)) text.length - previous.length else 0
        previous = text
        if (!active || added <= 0 || !model.prefs.getBoolean("haptics", true)
            || !model.prefs.getBoolean("stream_haptics", true)
        ) return@LaunchedEffect
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator ?: return@LaunchedEffect
        // The default 0.25 scales to 63; clamping to 1..255 keeps every tick a valid, nonzero
        // amplitude.
        val strength = (model.prefs.getFloat("haptic_strength", 0.25f) * 255)
            .toInt()
            .coerceIn(1, 255)
        val pulses = added.coerceAtMost(32)
        if (vibrator.hasVibrator()) {
            // One short tick per added character: 4 ms on, 9 ms off.
            val timings = LongArray(pulses * 2) { index -> if (index % 2 == 0) 4L else 9L }
            val amplitudes = IntArray(pulses * 2) { index -> if (index % 2 == 0) strength else 0 }
            vibrator.vibrate(VibrationEffect.createWaveform(timings, amplitudes, -1))
        }
    }
}
