/*
 * Tests the watch's dictation together with the phone's CaptureListenerService in one sandbox. The
 * watch MainActivity sends over the Wearable message client, and the service forwards /capture
 * text to the local Orchestrator with the stored tokens. Results are judged by items whose source
 * is Watch, by counted refresh requests and by toasts. The service's work is not tracked by
 * Compose idling, so the tests poll with eventually.
 */
package com.pelverix.wear

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.speech.RecognizerIntent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.wearable.Wearable
import com.pelverix.phone.CaptureListenerService
import com.pelverix.shared.auth.AuthTokens
import com.pelverix.testing.OrchestratorRule
import com.pelverix.testing.phoneRules
import com.pelverix.testing.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowToast

/** The watch's dictation, the Wearable link and the phone's CaptureListenerService. */
@RunWith(RobolectricTestRunner::class)
class WatchLinkTest {
    private val orchestrator = OrchestratorRule()
    private val watch = createEmptyComposeRule()
    /**
     * The empty compose rule launches no activity, so phoneRules only starts the server here, and
     * launchWear starts the watch activity.
     */
    @get:Rule val rules = phoneRules(orchestrator, watch)

    private val server get() = orchestrator.server
    private var phone: ServiceController<CaptureListenerService>? = null

    /** The phone's service, created as the system creates it: a connected node from then on. */
    private fun connectPhone() = Robolectric.buildService(CaptureListenerService::class.java).create()
        .also { phone = it }.get()

    /**
     * phone stays null in tests that never connect, which is how a watch ends up without a phone.
     */
    @After fun disconnectPhone() { phone?.destroy() }

    private fun send(path: String, text: String) {
        // Sends to the service's own id, as a watch would. connectPhone must have run first.
        Wearable.getMessageClient(ApplicationProvider.getApplicationContext())
            .sendMessage(phone!!.get().id, path, text.toByteArray())
    }

    private fun watchItems() = server.itemsOf(server.userId).filter { it.source == "Watch" }.map { it.content }

    /**
     * Polls every 20 ms and fails after 10 s.
     */
    private fun eventually(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) { check(System.currentTimeMillis() < end) { "timed out" }; Thread.sleep(20) }
    }

    @Test fun phoneForwardsWatchCaptureRefreshingOnce() {
        // An invalid access token stored with a valid refresh token. The first capture must
        // refresh exactly once and save the new token.
        orchestrator.storeTokens(accessToken = "abgelaufen")
        connectPhone()
        send("/capture", "  Milch kaufen ")
        eventually { watchItems() == listOf("Milch kaufen") }
        assertEquals(1, server.requests.count { it == "POST /auth/refresh" })
        eventually { orchestrator.accessToken() != "abgelaufen" }

        // Now both tokens are bad, so the refresh fails and the service must show a toast naming
        // the lost text.
        runBlocking { orchestrator.store.save(AuthTokens("abgelaufen", "ungültig", server.userId)) }
        send("/capture", "Brot backen")
        // Idling the main looper on each pass lets a posted toast appear.
        eventually { shadowOf(Looper.getMainLooper()).idle(); ShadowToast.getTextOfLatestToast() == "Von der Uhr nicht erfasst: Brot backen" }
    }

    @Test fun phoneSendsNothingForBlankOtherPathOrNoTokens() {
        connectPhone()
        send("/capture", "Ohne Tokens")
        // The pause gives any send time to happen before the empty request list is checked.
        Thread.sleep(300)
        assertTrue(server.requests.isEmpty())
        orchestrator.storeTokens()
        // Blank text and another path must be dropped. Once Gültig arrives, it must be the only
        // watch item and the only capture request.
        send("/capture", "   ")
        send("/other", "Anderer Pfad")
        send("/capture", "Gültig")
        eventually { watchItems().isNotEmpty() }
        assertEquals(listOf("Gültig"), watchItems())
        assertEquals(1, server.requests.count { it == "POST /capture" })
    }

    @Test fun dictationReachesOrchestratorThroughPhone() {
        orchestrator.storeTokens()
        connectPhone()
        launchWear().use { scenario ->
            answerRecognizer(scenario, Activity.RESULT_OK, "Termin um 10 Uhr")
            watch.waitForText("➜ Handy: Termin um 10 Uhr")
            eventually { watchItems() == listOf("Termin um 10 Uhr") }
        }
    }

    @Test fun dictationWithoutPhoneOrSpeech() {
        launchWear().use { scenario ->
            answerRecognizer(scenario, Activity.RESULT_OK, "Hallo")
            watch.waitForText("Handy nicht verbunden")
            answerRecognizer(scenario, Activity.RESULT_CANCELED, null)
            watch.waitForText("Nichts erkannt")
        }
        assertTrue(server.requests.isEmpty())
    }

    /** Taps the button and answers the speech recognizer's intent as the recognizer would. */
    private fun answerRecognizer(scenario: ActivityScenario<MainActivity>, resultCode: Int, text: String?) {
        watch.onNodeWithText("🎤 Diktieren").performClick()
        scenario.onActivity { activity ->
            val started = shadowOf(activity).nextStartedActivityForResult
            assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started.intent.action)
            val data = text?.let { Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(it)) }
            shadowOf(activity).receiveResult(started.intent, resultCode, data)
        }
    }
}
