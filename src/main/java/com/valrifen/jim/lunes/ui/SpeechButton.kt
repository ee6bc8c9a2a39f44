/*
 * A Compose microphone button that dictates speech into a chat session's draft through the
 * platform SpeechRecognizer, plus a small error card with a retry row. The recognizer is created
 * once per session, preferring on-device recognition on Android S and later. A tap asks for
 * RECORD_AUDIO, and only a granted result starts listening. Partial and final transcripts are
 * appended to the draft captured at start and written back through model.draft. The listening flag
 * is shared by the listener, the toggle and the icon, and disposal on a session change detaches,
 * cancels and destroys the recognizer.
 */
package com.valrifen.jim.lunes.ui

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valrifen.jim.lunes.data.LunesViewModel
import java.util.Locale

@Composable
internal fun SpeechButton(model: LunesViewModel, session: String) {
    val context = LocalContext.current
    var listening by remember { mutableStateOf(false) }
    // Prefer on-device recognition when the platform offers it.
    val recognizer = remember(session) {
        // With no recognition service the recognizer is null, which disables the button and turns
        // every recognizer call into a no-op.
        if (!SpeechRecognizer.isRecognitionAvailable(context)) {
            null
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            SpeechRecognizer.isOnDeviceRecognitionAvailable(context)
        ) {
            SpeechRecognizer.createOnDeviceSpeechRecognizer(context)
        } else {
            SpeechRecognizer.createSpeechRecognizer(context)
        }
    }
    // Draft text present when listening started; transcripts are appended to it.
    var prefix by remember { mutableStateOf("") }
    // Keyed on recognizer so the lambda never calls a recognizer that was destroyed on a session
    // change. The draft is snapshotted here, so with draft "Hello " and transcript "world" the
    // result is "Hello world".
    val start = remember(model, session, recognizer) {
        {
            prefix = model.chats[session]?.draft ?: ""
            listening = true
            recognizer?.startListening(
                Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                    .putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
                    .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag())
            )
            // Makes the lambda's type () -> Unit, since the safe call alone yields Unit?.
            Unit
        }
    }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) start()
    }
    // Each new recognizer gets its own listener. onEndOfSpeech and onError clear listening so the
    // icon returns to the mic even when no result arrives.
    DisposableEffect(session, recognizer) {
        recognizer?.setRecognitionListener(object : RecognitionListener {
            override fun onReadyForSpeech(params: Bundle?) {}
            override fun onBeginningOfSpeech() {}
            override fun onRmsChanged(rmsdB: Float) {}
            override fun onBufferReceived(buffer: ByteArray?) {}
            override fun onEndOfSpeech() { listening = false }
            override fun onEvent(eventType: Int, params: Bundle?) {}
            override fun onError(error: Int) { listening = false }
            override fun onResults(results: Bundle?) {
                listening = false
                // Replaces the draft with prefix plus the final text, overwriting the last partial
                // result.
                voiceTranscript(results, prefix)?.let { model.draft(session, it) }
            }
            override fun onPartialResults(partialResults: Bundle?) {
                // Each partial result is joined to the same prefix, so successive partials replace
                // one another in the draft rather than piling up.
                voiceTranscript(partialResults, prefix)?.let { model.draft(session, it) }
            }
        })
        onDispose {
            recognizer?.setRecognitionListener(null)
            recognizer?.cancel()
            // The recognizer is remembered per session, so it is not used again: its service
            // connection is released.
            recognizer?.destroy()
            listening = false
        }
    }
    // Starting always goes through the permission launcher, so listening begins only from its
    // callback when the grant is reported as true.
    val toggle = remember(recognizer, permission) {
        {
            if (listening) {
                // Stopping only ends audio capture; the listener stays attached, so results that
                // still arrive are written to the draft.
                recognizer?.stopListening()
                listening = false
            } else {
                permission.launch(Manifest.permission.RECORD_AUDIO)
            }
        }
    }
    // The 32dp button shows a stop icon in the accent colour while listening and a muted mic
    // otherwise.
    PressButton(
        onClick = toggle,
        modifier = Modifier.size(32.dp),
        enabled = recognizer != null
    ) {
        LIcon(
            name = if (listening) "stop.circle" else "mic",
            size = 19.dp,
            tint = if (listening) LocalColors.current.accent else LocalColors.current.muted,
            contentDescription = copy("语音输入")
        )
    }
}

// The best recognized text appended to the draft that was there when listening started; null
// when the recognizer returned no text.
private fun voiceTranscript(results: Bundle?, prefix: String): String? =
    results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()?.takeIf { it.isNotBlank() }
        ?.let { text -> if (prefix.isBlank()) text else "${prefix.trimEnd()} $text" }

/**
 * Shows the message in the danger colour above a retry row that calls retry when tapped.
 */
@Composable
fun ErrorCard(message: String, retry: () -> Unit) {
    Card {
        Text(
            text = message,
            modifier = Modifier.padding(16.dp),
            color = LocalColors.current.danger,
            fontSize = 14.sp
        )
        SettingsRow(copy("重试"), "arrow.clockwise", onClick = retry)
    }
}
