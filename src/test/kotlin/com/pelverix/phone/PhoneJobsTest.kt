/*
 * Drives MainActivity through Compose test rules against a local Orchestrator server. Each test
 * checks both the screen and what reached the server. Each test starts unpaired, so most tests
 * pair first with phone.pair. Items from another device are seeded with captureElsewhere before
 * pairing, so the first inbox load already holds them. Assertions read server.requests,
 * server.claims and server.itemsOf to prove that a change on screen went through the server.
 * TokenRefreshTest shortens token life to 2 s to force the refresh-and-retry path.
 */
package com.pelverix.phone

import android.os.Build
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ActivityScenario
import com.pelverix.shared.network.CaptureRequest
import com.pelverix.shared.network.InboxPatch
import com.pelverix.shared.network.OrchestratorClient
import com.pelverix.testing.OrchestratorRule
import com.pelverix.testing.idleFor
import com.pelverix.testing.pair
import com.pelverix.testing.phoneRule
import com.pelverix.testing.phoneRules
import com.pelverix.testing.waitForNoText
import com.pelverix.testing.waitForRow
import com.pelverix.testing.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The phone jobs, each from the real MainActivity against the orchestrator stand-in. */
@RunWith(RobolectricTestRunner::class)
class PhoneJobsTest {
    private val orchestrator = OrchestratorRule()
    private val phone = phoneRule()
    /**
     * phoneRules puts the orchestrator rule outside the compose rule. The server is therefore
     * running and its URL property is set before MainActivity launches.
     */
    @get:Rule val rules = phoneRules(orchestrator, phone)

    /**
     * This is a getter because server is lateinit and is only assigned in the rule's before().
     */
    private val server get() = orchestrator.server

    @Test fun pairing() {
        // With an empty field the app shows its own message and sends nothing, which the empty
        // request list confirms.
        phone.onNodeWithText("Koppeln").performClick()
        phone.onNodeWithText("Bitte Pairing-Code eingeben.").assertExists()
        assertTrue(server.requests.isEmpty())

        phone.onNodeWithText("Pairing-Code").performTextInput("falsch")
        phone.onNodeWithText("Koppeln").performClick()
        phone.waitForText("Ungültiger oder bereits verwendeter Pairing-Code.")
        // The field shows the typed text uppercased, so it is found as FALSCH. Clearing it must
        // also remove the error.
        phone.onNodeWithText("FALSCH").performTextClearance()
        phone.onNodeWithText("Ungültiger", substring = true).assertDoesNotExist()

        // Surrounding spaces and lowercase must still pair. The server records each claim before
        // trimming, so the equality below requires the phone to send the trimmed, uppercased code
        // with Build.MODEL as its device name.
        phone.pair(" ${server.pairingCode.lowercase()} ")
        val claim = server.claims.last()
        assertEquals(listOf(server.pairingCode, Build.MODEL, "Phone"), listOf(claim.code, claim.deviceName, claim.platform))
    }

    @Test fun unpair() {
        phone.pair(server.pairingCode)
        phone.onNodeWithText("Entkoppeln").performClick()
        phone.waitForText("Handy koppeln")
        // Unpairing must go back to the pairing screen and delete the stored access token.
        assertNull(orchestrator.accessToken())
    }

    @Test @Config(qualifiers = "w400dp-h1000dp") // both rows on screen (no dialog here: robolectric#8460)
    fun inboxListsNewestFirstAndRefreshes() {
        // The two items are captured in this order, so Notiz zum Buch is the newer one.
        orchestrator.captureElsewhere("Milch kaufen", "Notiz zum Buch")
        phone.pair(server.pairingCode)
        phone.waitForText("Notiz zum Buch")
        // Milch kaufen is classed as a task (Aufgabe) and Notiz zum Buch as a note, so each label
        // must appear exactly once with the Phone source.
        phone.onAllNodesWithText("Aufgabe · Phone · 20", substring = true).assertCountEquals(1)
        phone.onAllNodesWithText("Notiz · Phone · 20", substring = true).assertCountEquals(1)
        // A smaller y is higher on screen, so the newer item must be drawn above the older one.
        val top = { text: String -> phone.onNodeWithText(text).fetchSemanticsNode().positionInRoot.y }
        assertTrue(top("Notiz zum Buch") < top("Milch kaufen"))

        // Loads are counted before the swipe so that a refresh can be told apart from the first
        // load.
        val loads = server.requests.count { it.startsWith("GET /inbox") }
        // Drags from the list's top to 300 px below its bottom over one second, as a pull to
        // refresh.
        phone.onNode(hasScrollToIndexAction()).performTouchInput { swipeDown(endY = bottom + 300, durationMillis = 1_000) }
        phone.waitUntil(10_000) { server.requests.count { it.startsWith("GET /inbox") } > loads }
    }

    @Test fun capture() {
        phone.pair(server.pairingCode)
        phone.onNodeWithText("Gedanke…").performTextInput("Termin beim Arzt um 9 Uhr")
        phone.onNodeWithText("Erfassen").performClick()
        // The server classes text containing termin or " uhr" as event, which is shown as Termin.
        // The stored category is checked last.
        phone.waitForText("Termin · Phone", substring = true)
        phone.onAllNodesWithText("Termin beim Arzt um 9 Uhr").assertCountEquals(1) // the row, not the field
        assertEquals("event", server.itemsOf(server.userId).single().category)
    }

    @Test fun searchFiltersThroughServer() {
        orchestrator.captureElsewhere("Milch kaufen", "Brot backen")
        phone.pair(server.pairingCode)
        phone.waitForText("Brot backen")
        phone.onNodeWithText("Suchen…").performTextInput("MILCH")
        // Advancing 300 ms lets the app's wait after typing run out so that the query is sent. The
        // q=MILCH check shows the text goes out exactly as typed.
        phone.idleFor(300)
        phone.waitForNoText("Brot backen")
        phone.onNodeWithText("Milch kaufen").assertExists()
        assertTrue(server.requests.any { it.startsWith("GET /inbox") && "q=MILCH" in it })
    }

    @Test fun categoryChips() {
        orchestrator.captureElsewhere("Milch kaufen", "Idee für ein Spiel")
        phone.pair(server.pairingCode)
        phone.waitForText("Idee für ein Spiel")
        // The Aufgabe chip must keep only tasks. Alle brings the idea back, and waitForRow scrolls
        // the list to find it.
        phone.onNodeWithText("Aufgabe").performClick()
        phone.waitForNoText("Idee für ein Spiel")
        phone.onNodeWithText("Milch kaufen").assertExists()
        phone.onNodeWithText("Alle").performClick()
        phone.waitForRow("Idee für ein Spiel")
    }

    @Test fun tickDoneThenShowDone() {
        orchestrator.captureElsewhere("Milch kaufen")
        phone.pair(server.pairingCode)
        phone.waitForText("Milch kaufen")
        // Ticking the toggle next to the text must hide the open row and set status done on the
        // server.
        rowPart(isToggleable(), "Milch kaufen").performClick()
        phone.waitForNoText("Milch kaufen")
        assertEquals("done", server.itemsOf(server.userId).single().status)

        // With done items shown the row returns, and its toggle must be on.
        phone.onNodeWithText("Erledigte anzeigen").performClick()
        phone.waitForText("Milch kaufen")
        rowPart(isToggleable(), "Milch kaufen").assertIsOn()
    }

    @Test fun edit() {
        orchestrator.captureElsewhere("Milch kaufen")
        phone.pair(server.pairingCode)
        phone.waitForText("Milch kaufen")
        phone.onNodeWithText("Bearbeiten").performClick()
        // Cancelling must close the dialog without saving anything.
        phone.onNodeWithText("Abbrechen").performClick()
        phone.onNodeWithText("Eintrag bearbeiten").assertDoesNotExist()

        phone.onNodeWithText("Bearbeiten").performClick()
        phone.onNodeWithText("Text").performTextClearance()
        phone.onNodeWithText("Text").performTextInput("Hafermilch kaufen")
        // Idee can also match a node outside the dialog, so the ancestor matcher picks the edit
        // dialog's category choice.
        phone.onNode(hasText("Idee") and hasAnyAncestor(isDialog())).performClick()
        phone.onNodeWithText("Speichern").performClick()
        phone.waitForText("Idee · Phone", substring = true)
        phone.onNodeWithText("Hafermilch kaufen").assertExists()
        val item = server.itemsOf(server.userId).single()
        assertEquals("Hafermilch kaufen" to "idea", item.content to item.category)
    }

    @Test @Config(qualifiers = "w400dp-h1000dp") // the second row clear of the snackbar
    fun deleteWithUndo() {
        orchestrator.captureElsewhere("Milch kaufen", "Brot backen")
        phone.pair(server.pairingCode)
        phone.waitForText("Brot backen")

        // Löschen is the delete control's content description. Deleting shows a Gelöscht snackbar
        // with Rückgängig to restore the row.
        rowPart(hasContentDescription("Löschen"), "Brot backen").performClick()
        phone.waitForText("Gelöscht")
        phone.onNodeWithText("Rückgängig").performClick()
        phone.waitForRow("Brot backen")
        // Moving the clock past the 4 s window shows that the undone delete was never sent later.
        phone.idleFor(4_000)
        assertEquals(2, server.itemsOf(server.userId).size)

        rowPart(hasContentDescription("Löschen"), "Brot backen").performClick()
        phone.waitForNoText("Brot backen")
        phone.onNodeWithText("Gelöscht").assertExists()
        // A second delete within the first one's 4 s, then undone: the first is still sent.
        rowPart(hasContentDescription("Löschen"), "Milch kaufen").performClick()
        phone.waitForNoText("Milch kaufen")
        phone.onNodeWithText("Rückgängig").performClick()
        phone.waitForRow("Milch kaufen")
        assertEquals(2, server.itemsOf(server.userId).size)
        // Right after the undo nothing has been sent yet. Once the first delete's window passes,
        // only Brot backen is removed and Milch kaufen remains.
        phone.idleFor(4_000)
        phone.waitUntil(10_000) { server.itemsOf(server.userId).size == 1 }
        assertEquals("Milch kaufen", server.itemsOf(server.userId).single().content)
    }

    @Test fun briefing() {
        orchestrator.captureElsewhere("Milch kaufen")
        phone.pair(server.pairingCode)
        // Before any briefing exists a placeholder text shows. Erzeugen has the server build one
        // from the open items, and the button then reads Aktualisieren.
        phone.waitForText("Noch kein Briefing", substring = true)
        phone.onNodeWithText("Erzeugen").performClick()
        phone.waitForText("1 offene Einträge:\n• Milch kaufen", substring = true)
        phone.onNodeWithText("Aktualisieren").assertExists()
    }

    @Test fun googleConnectSurvivesRestart() {
        phone.pair(server.pairingCode)
        phone.onNodeWithText("Google verbinden").performClick()
        phone.waitForText("Google ✓")
        // The second launch reuses the tokens saved in the first one, so it opens on the home
        // screen without pairing again.
        phone.activityRule.scenario.close()
        ActivityScenario.launch(MainActivity::class.java).use { phone.waitForText("Google ✓") }
    }

    @Test fun liveSyncFromAnotherClient() {
        phone.pair(server.pairingCode)
        phone.idleFor(3_000) // the live-sync loop connects on its next pass
        // The server records GET /ws only once a socket is open, so this waits until the live link
        // is up.
        phone.waitUntil(10_000) { "GET /ws" in server.requests }
        val loads = server.requests.count { it.startsWith("GET /inbox") }
        val client = OrchestratorClient(orchestrator.url)
        // A second device of the same user, whose changes must reach the phone.
        val token = orchestrator.claim().accessToken

        val item = runBlocking { client.capture(token, CaptureRequest("Von woanders", "Phone")) }
        phone.waitForText("Von woanders")
        runBlocking { client.updateItem(token, item.id, InboxPatch(content = "Woanders geändert")) }
        phone.waitForText("Woanders geändert")
        runBlocking { client.deleteItem(token, item.id) }
        phone.waitForNoText("Woanders geändert")
        // The inbox load count is unchanged, so all three changes arrived through the socket and
        // not through a reload.
        assertEquals(loads, server.requests.count { it.startsWith("GET /inbox") })
    }

    /**
     * Finds a row's control, such as its toggle or delete button, through a sibling that carries
     * the row's text.
     */
    private fun rowPart(part: SemanticsMatcher, text: String) = phone.onNode(part and hasAnySibling(hasText(text)))
}

/** Access tokens live 2 s here; after that a job refreshes once and retries. */
@RunWith(RobolectricTestRunner::class)
class TokenRefreshTest {
    private val orchestrator = OrchestratorRule(tokenTtlMillis = 2_000)
    private val phone = phoneRule()
    @get:Rule val rules = phoneRules(orchestrator, phone)

    @Test fun expiredTokenIsRefreshedAndTheCallRetried() {
        val server = orchestrator.server
        phone.pair(server.pairingCode)
        val first = orchestrator.accessToken()
        // Sleeping past the 2 s lifetime lets the stored access token expire while the phone
        // idles.
        Thread.sleep(2_100)
        val refreshes = server.requests.count { it == "POST /auth/refresh" }
        phone.onNodeWithText("Gedanke…").performTextInput("Nach Ablauf erfasst")
        phone.onNodeWithText("Erfassen").performClick()
        phone.waitForText("Notiz · Phone", substring = true)
        // Exactly one refresh served the capture, and the saved token must be replaced afterwards.
        assertEquals(refreshes + 1, server.requests.count { it == "POST /auth/refresh" })
        phone.waitUntil(10_000) { orchestrator.accessToken() != first }
    }
}
