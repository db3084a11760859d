/*
 * Scaffolding shared by the phone and watch tests. OrchestratorRule runs a local Orchestrator for
 * each test and hands out tokens and items for its one user. The ComposeTestRule extensions wait
 * for text, pair through the screen and advance the looper clock. phoneRules orders setup so that
 * the server and its URL property come before the activity. Every wait gives up after 10 s.
 */
package com.pelverix.testing

import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.pelverix.phone.MainActivity
import com.pelverix.shared.auth.TokenStore
import com.pelverix.shared.auth.AuthTokens
import com.pelverix.shared.network.CaptureRequest
import com.pelverix.shared.network.ClaimRequest
import com.pelverix.shared.network.ClaimResponse
import com.pelverix.shared.network.OrchestratorClient
import com.pelverix.stubs.orchestrator.Orchestrator
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.robolectric.Shadows.shadowOf

/** Starts the orchestrator stand-in, points the app's URL setting at it and clears stored tokens. */
class OrchestratorRule(private val tokenTtlMillis: Long = 60_000) : ExternalResource() {
    lateinit var server: Orchestrator
    lateinit var url: String

    /**
     * A getter, so every use builds a new TokenStore on the application context.
     */
    val store get() = TokenStore(ApplicationProvider.getApplicationContext())

    override fun before() {
        server = Orchestrator(tokenTtlMillis)
        url = server.start()
        // This must be set before the rule chain launches the activity.
        System.setProperty("orchestrator.url", url)
        // Each test starts unpaired, whatever an earlier test saved.
        runBlocking { store.clear() }
    }

    override fun after() = server.stop()

    /** Another device of the same user, paired with a fresh code. */
    fun claim(): ClaimResponse = runBlocking {
        // Each call uses a newly made code, so it can run any number of times, always for the user
        // made at server start.
        OrchestratorClient(url).claim(ClaimRequest(server.newPairingCode(server.userId), "Test", "Phone"))
    }

    fun captureElsewhere(vararg contents: String) {
        val token = claim().accessToken
        // Items are captured one after another through a second device's token, so later arguments
        // are newer.
        runBlocking { contents.forEach { OrchestratorClient(url).capture(token, CaptureRequest(it, "Phone")) } }
    }

    /** Stores tokens of a paired device, as pairing does; [accessToken] replaces the valid one. */
    fun storeTokens(accessToken: String? = null) {
        val claimed = claim()
        // A given access token, such as an invalid one, is saved with a valid refresh token so
        // that the refresh path is forced.
        runBlocking { store.save(AuthTokens(accessToken ?: claimed.accessToken, claimed.refreshToken, claimed.user.id)) }
    }

    /**
     * Null when no tokens are stored, as after unpairing.
     */
    fun accessToken() = runBlocking { store.tokens.first()?.accessToken }
}

/** The orchestrator stand-in around the real MainActivity. */
fun phoneRules(orchestrator: OrchestratorRule, phone: ComposeTestRule): RuleChain = RuleChain.outerRule(orchestrator).around(phone)

fun phoneRule() = createAndroidComposeRule<MainActivity>()

@OptIn(ExperimentalTestApi::class)
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntilAtLeastOneExists(hasText(text, substring = substring), 10_000)

@OptIn(ExperimentalTestApi::class)
fun ComposeTestRule.waitForNoText(text: String) = waitUntilDoesNotExist(hasText(text), 10_000)

/** Waits until the inbox list has a row with the text, scrolling the list to it. */
fun ComposeTestRule.waitForRow(text: String) = waitUntil(10_000) {
    // A missing list or an absent row both throw. That counts as not yet, so the wait goes on.
    runCatching { onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text)) }.isSuccess
}

/** Pairs through the pairing screen with the given code and waits for the home screen. */
fun ComposeTestRule.pair(code: String) {
    onNodeWithText("Pairing-Code").performTextInput(code)
    onNodeWithText("Koppeln").performClick()
    // Inbox on screen marks the home screen after a successful pairing.
    waitForText("Inbox")
}

/** Lets the main looper's clock run, for the app's delays (search pause, undo window). */
fun ComposeTestRule.idleFor(millis: Long) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    // waitForIdle then lets Compose settle after the timers that fired.
    waitForIdle()
}
