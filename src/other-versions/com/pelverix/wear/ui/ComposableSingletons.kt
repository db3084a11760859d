/*
 * Holds the composable lambdas for a Wear OS screen that starts the system speech recognizer and
 * passes what it hears on for handling. The main lambda keeps a status text in remembered state
 * and shows it through WearAppSpeechContent inside a Scaffold with the time text. A tap launches
 * the recognizer, and the activity result comes back to the remembered callback, which hands a
 * non-empty phrase, the status state and the context to WearAppSpeechResult in a coroutine.
 */
package com.pelverix.wear.ui

import android.app.Activity
import android.content.Intent
import android.speech.RecognizerIntent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.wear.compose.material.Scaffold
import androidx.wear.compose.material.TimeText
import kotlinx.coroutines.launch
import androidx.compose.runtime.rememberCoroutineScope

internal object ComposableSingletons {
    object WearAppKt {
        /**
         * The Scaffold below reuses this one lambda instance as its timeText slot.
         */
        internal val timeText: @Composable () -> Unit = { TimeText() }
        internal val lambda_2: @Composable (RowScope.() -> Unit) = { WearAppLambda2() }
        internal val lambda_3: @Composable () -> Unit = {
            val context = LocalContext.current
            val scope = rememberCoroutineScope()
            val status = remember { mutableStateOf("Tippen zum Erfassen") }
            // Hands the first recognized phrase, trimmed, to a coroutine; empty results are ignored.
            val onResult = remember(scope, context) {
                { result: ActivityResult ->
                    if (result.resultCode == Activity.RESULT_OK) {
                        // A cancelled or failed recognition never reaches this point, and a
                        // missing extra or an empty result list gives null.
                        val spoken = result.data
                            ?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                            ?.firstOrNull()
                            ?.trim()

                        if (!spoken.isNullOrEmpty()) {
                            // The coroutine runs in the composition's scope, so it is cancelled if
                            // this lambda leaves the composition. Status is passed as the mutable
                            // state object, not as its current value.
                            scope.launch {
                                WearAppSpeechResult(spoken, status, context)
                            }
                        }
                    }
                }
            }
            val speechLauncher = rememberLauncherForActivityResult(
                contract = ActivityResultContracts.StartActivityForResult(),
                onResult = onResult
            )

            Scaffold(
                timeText = timeText,
                content = {
                    WearAppSpeechContent(
                        onSpeechClick = {
                            speechLauncher.launch(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH))
                        },
                        status = status.value
                    )
                }
            )
        }
    }
}
