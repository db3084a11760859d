/*
 * Opens a WebSocket to the backend and turns its JSON text frames into a cold flow of inbox live
 * events. Each collection of connect opens its own socket.
 */
package com.pelverix.shared.network

import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Konzumira `/ws?token=<jwt>` endpoint backend-a i
 * emituje InboxLiveEvent na backend live events (inbox.created/updated/deleted).
 */
class InboxSocket(
    private val baseUrl: String,
    private val client: OkHttpClient = OkHttpClient(),
) {
    private val json = Json { ignoreUnknownKeys = true }

    fun connect(accessToken: String): Flow<InboxLiveEvent> = callbackFlow {
        val wsUrl = baseUrl
            .replace("http", "ws")
            .trimEnd('/') + "/ws?token=$accessToken"
        val request = Request.Builder().url(wsUrl).build()

        val socket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                // Frames that fail to decode are skipped instead of failing the flow.
                val event = runCatching { json.decodeFromString(WsEvent.serializer(), text) }
                    .getOrNull() ?: return
                // Unknown types, or a type missing its item or id, emit nothing; trySend drops an
                // event the channel cannot take.
                when (event.type) {
                    "inbox.created", "inbox.updated" ->
                        event.item?.let { trySend(InboxLiveEvent.Upsert(it)) }
                    "inbox.deleted" ->
                        event.itemId?.let { trySend(InboxLiveEvent.Deleted(it)) }
                }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // Collectors receive this throwable as the flow's exception.
                close(t)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                close()
            }
        })
        // Suspends until collection stops, then cancels the socket.
        awaitClose { socket.cancel() }
    }
}
