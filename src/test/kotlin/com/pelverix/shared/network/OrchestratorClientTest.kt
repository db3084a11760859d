/*
 * Calls OrchestratorClient directly against a fresh local Orchestrator for each test. It checks
 * health and initiate, and checks that error envelopes arrive as ApiException carrying the
 * server's code and message.
 */
package com.pelverix.shared.network

import com.pelverix.stubs.orchestrator.Orchestrator
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The library's calls with no caller in the apps, and its error path (in Robolectric's
 *  sandbox like every test here: android.os.Build is on the class path only as Robolectric's). */
@RunWith(RobolectricTestRunner::class)
class OrchestratorClientTest {
    private val server = Orchestrator()
    /**
     * start() binds a free loopback port and returns the base URL that the client uses.
     */
    private val client = OrchestratorClient(server.start())

    @After fun stop() = server.stop()

    @Test fun healthAndInitiate() = runBlocking {
        assertEquals(HealthData("ok", "orchestrator"), client.health())
        val token = client.claim(ClaimRequest(server.pairingCode, "Test", "Phone")).accessToken
        // The code from initiate must differ from the start code and must pair a second device
        // with the same user.
        val code = client.initiate(token).code
        assertNotEquals(server.pairingCode, code)
        assertEquals(server.userId, client.claim(ClaimRequest(code, "Uhr", "Watch")).user.id)
    }

    @Test fun errorEnvelopeThrowsServersCodeAndMessage() {
        val e = assertThrows(ApiException::class.java) {
            runBlocking { client.claim(ClaimRequest("NOPE", "Test", "Phone")) }
        }
        assertEquals("INVALID_CODE" to "Ungültiger oder bereits verwendeter Pairing-Code.", e.code to e.message)
        val unauthorized = assertThrows(ApiException::class.java) { runBlocking { client.initiate("unknown") } }
        assertEquals("UNAUTHORIZED", unauthorized.code)
    }
}
