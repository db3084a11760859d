/*
 * Shows a watch screen with one dictation button and a status line. Tapping the button starts the
 * platform speech recognizer. Its first result goes through CaptureSender to the connected nodes.
 * The shared status text follows each step: ready, nothing recognized, sending, sent, not
 * connected or error.
 */
package com.pelverix.wear.ui

import android.content.Intent
import android.speech.RecognizerIntent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.wear.compose.material.Button
import androidx.wear.compose.material.MaterialTheme
import androidx.wear.compose.material.Text
import com.pelverix.wear.CaptureSender
import kotlinx.coroutines.launch

@Composable
fun WearApp() {
    MaterialTheme {
        val context = LocalContext.current
        val scope = rememberCoroutineScope()
        // Each assignment to status recomposes the screen, so the Text below always shows the
        // latest step.
        var status by remember { mutableStateOf("Bereit") }

        val launcher = rememberLauncherForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
        ) { result ->
            val text = result.data
                ?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
            // A cancelled recognizer (no data), an empty result list or whitespace-only text all
            // end here without sending.
            if (text.isNullOrBlank()) {
                status = "Nichts erkannt"
                return@rememberLauncherForActivityResult
            }
            status = "Sende…"
            // Sending suspends, so it runs in the composition's scope, which is cancelled if
            // WearApp leaves the composition.
            scope.launch {
                status = try {
                    val phones = CaptureSender.send(context, text)
                    // send returns how many nodes got the message: 0 shows "not connected", while
                    // 1 or more echoes the text.
                    if (phones > 0) "➜ Handy: $text" else "Handy nicht verbunden"
                } catch (e: Exception) {
                    "Fehler: ${e.message}"
                }
            }
        }

        Column(
            modifier = Modifier.fillMaxSize().padding(12.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Button(onClick = { launcher.launch(speechIntent()) }) {
                Text("🎤 Diktieren")
            }
            Spacer(Modifier.height(8.dp))
            Text(status, textAlign = TextAlign.Center)
        }
    }
}

/**
 * Asks for free-form recognition and shows a short prompt on the recognizer screen.
 */
private fun speechIntent() = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
    putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
    putExtra(RecognizerIntent.EXTRA_PROMPT, "Sprich…")
}
