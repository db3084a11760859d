package com.pelverix.phone

import android.widget.Toast
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.WearableListenerService
import com.pelverix.shared.auth.TokenStore
import com.pelverix.shared.network.ApiException
import com.pelverix.shared.network.CaptureRequest
import com.pelverix.shared.network.OrchestratorClient
import com.pelverix.shared.network.RefreshRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Receives captures sent by the Wear app as messages on [CAPTURE_PATH] and forwards them
 * to the orchestrator as "Watch"-origin items, refreshing the access token once if it
 * was rejected.
 */
class CaptureListenerService : WearableListenerService() {

    /**
     * SupervisorJob keeps one failed capture from cancelling the others still running in this
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val client by lazy { OrchestratorClient(BuildConfig.orchestratorUrl()) }
    private val store by lazy { TokenStore(applicationContext) }

    override fun onMessageReceived(event: MessageEvent) {
        if (event.path != CAPTURE_PATH) return
        val content = String(event.data, Charsets.UTF_8).trim()
        if (content.isEmpty()) return

        scope.launch {
            // With no stored tokens the capture is dropped without any request.
            val tokens = store.tokens.first() ?: return@launch
            // A failure, including a failed refresh, is not retried; a toast shows the text that
            // was not saved.
            runCatching { captureWithAuth(tokens.accessToken, tokens.refreshToken, content) }.onFailure {
                withContext(Dispatchers.Main) {
                    Toast.makeText(applicationContext, "Von der Uhr nicht erfasst: $content", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private suspend fun captureWithAuth(accessToken: String, refreshToken: String, content: String) {
        try {
            client.capture(accessToken, CaptureRequest(content, "Watch"))
        } catch (e: ApiException) {
            // Only a rejected token triggers a refresh; every other API error propagates
            // unchanged.
            if (e.code != "UNAUTHORIZED") throw e
            val refreshed = client.refresh(RefreshRequest(refreshToken))
            // Saved before retrying so later captures start with the new token; the refresh token
            // is kept.
            store.updateAccessToken(refreshed.accessToken)
            // Retried once only; a second rejection propagates.
            client.capture(refreshed.accessToken, CaptureRequest(content, "Watch"))
        }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        const val CAPTURE_PATH = "/capture"
    }
}
