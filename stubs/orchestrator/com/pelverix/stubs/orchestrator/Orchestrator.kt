// Stand-in for the orchestrator backend, which is not part of this tree: a small working server on
// loopback (okhttp's MockWebServer with its WebSocket upgrade), state in memory, written from what
// OrchestratorClient and InboxSocket call. Start by hand: see README ("The orchestrator stand-in").
package com.pelverix.stubs.orchestrator

import com.pelverix.shared.network.Briefing
import com.pelverix.shared.network.CaptureRequest
import com.pelverix.shared.network.ClaimRequest
import com.pelverix.shared.network.GoogleConnectRequest
import com.pelverix.shared.network.InboxItem
import com.pelverix.shared.network.InboxPatch
import com.pelverix.shared.network.RefreshRequest
import java.net.InetAddress
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.HttpUrl
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class Orchestrator(private val tokenTtlMillis: Long = 15 * 60_000L) : Dispatcher() {
    private class Fail(val status: Int, val code: String, message: String) : Exception(message)

    private val json = Json { ignoreUnknownKeys = true }
    private val server = MockWebServer()
    private val pairingCodes = mutableMapOf<String, String>() // code -> userId
    private val accessTokens = mutableMapOf<String, Pair<String, Long>>() // token -> userId, expiry
    private val refreshTokens = mutableMapOf<String, String>() // token -> userId
    private val items = mutableListOf<InboxItem>()
    private val briefings = mutableListOf<Briefing>()
    private val googleConnected = mutableSetOf<String>()
    private val sockets = mutableMapOf<WebSocket, String>() // socket -> userId
    private var lastCreated = 0L

    /** What was asked ("GET /inbox?limit=100", …; "GET /ws" once the socket is open) and which
     *  devices claimed a code, in order. */
    val requests = java.util.concurrent.CopyOnWriteArrayList<String>()
    val claims = java.util.concurrent.CopyOnWriteArrayList<ClaimRequest>()

    /** The user made at start and the one-time code that pairs a device with it. */
    val userId = newId()
    val pairingCode = newPairingCode(userId)

    /** Starts on loopback (port 0: any free one) and returns the base URL. */
    fun start(port: Int = 0): String {
        server.dispatcher = this
        server.start(InetAddress.getLoopbackAddress(), port)
        return server.url("/").toString()
    }

    fun stop() = server.shutdown()

    @Synchronized fun itemsOf(userId: String): List<InboxItem> = items.filter { it.userId == userId }

    override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this) {
        val url = request.requestUrl!!
        val path = url.encodedPath.trim('/')
        try {
            if (path == "ws") return openSocket(user(url.queryParameter("token")))
            requests += "${request.method} ${request.path}"
            ok(route(request.method!!, path, url, request))
        } catch (e: Fail) {
            envelope(e.status, buildJsonObject {
                put("success", false)
                put("error", buildJsonObject { put("code", e.code); put("message", e.message) })
            })
        } catch (e: Exception) {
            envelope(400, buildJsonObject {
                put("success", false)
                put("error", buildJsonObject { put("code", "BAD_REQUEST"); put("message", "Ungültige Anfrage") })
            })
        }
    }

    private fun route(method: String, path: String, url: HttpUrl, request: RecordedRequest): JsonElement? {
        val body = request.body.readUtf8()
        fun <T> read(serializer: KSerializer<T>) = json.decodeFromString(serializer, body)
        fun caller() = user(request.getHeader("Authorization")?.removePrefix("Bearer "))
        return when ("$method $path".replace(Regex("^(PATCH|DELETE) inbox/.+"), "$1 inbox/{id}")) {
            "GET health" -> buildJsonObject { put("status", "ok"); put("service", "orchestrator") }
            "POST pairing/claim" -> claim(read(ClaimRequest.serializer()))
            "POST pairing/initiate" -> buildJsonObject { put("code", newPairingCode(caller())) }
            "POST auth/refresh" -> {
                val owner = refreshTokens[read(RefreshRequest.serializer()).refreshToken] ?: unauthorized()
                buildJsonObject { put("accessToken", newAccessToken(owner)) }
            }
            "POST capture" -> capture(caller(), read(CaptureRequest.serializer()))
            "GET inbox" -> inbox(caller(), url)
            "PATCH inbox/{id}" -> patch(item(caller(), path), read(InboxPatch.serializer()))
            "DELETE inbox/{id}" -> {
                val item = item(caller(), path)
                items.remove(item)
                publish(item.userId, buildJsonObject { put("type", "inbox.deleted"); put("itemId", item.id) })
                buildJsonObject { put("id", item.id) }
            }
            "GET briefing/latest" -> briefings.lastOrNull { it.userId == caller() }?.let { encode(Briefing.serializer(), it) }
            "POST briefing/generate" -> encode(Briefing.serializer(), generateBriefing(caller()))
            "GET integrations/google/status" -> googleStatus(caller())
            "POST integrations/google/connect" -> {
                val owner = caller()
                if (read(GoogleConnectRequest.serializer()).authCode.isBlank()) {
                    throw Fail(400, "INVALID_AUTH_CODE", "Kein Google-Autorisierungscode.")
                }
                googleConnected += owner
                googleStatus(owner)
            }
            else -> throw Fail(404, "NOT_FOUND", "Unbekannter Endpunkt: $method /$path")
        }
    }

    private fun claim(req: ClaimRequest): JsonElement {
        claims += req
        val owner = pairingCodes.remove(req.code.trim().uppercase())
            ?: throw Fail(400, "INVALID_CODE", "Ungültiger oder bereits verwendeter Pairing-Code.")
        val refresh = newId()
        refreshTokens[refresh] = owner
        return buildJsonObject {
            put("accessToken", newAccessToken(owner))
            put("refreshToken", refresh)
            put("user", buildJsonObject { put("id", owner) })
            put("deviceId", newId())
        }
    }

    private fun capture(owner: String, req: CaptureRequest): JsonElement {
        val content = req.content.trim()
        if (content.isEmpty()) throw Fail(400, "EMPTY_CONTENT", "Der Inhalt ist leer.")
        val item = InboxItem(newId(), owner, content, classify(content), req.source, "open", newTimestamp())
        items += item
        return changed(item, "inbox.created")
    }

    private fun inbox(owner: String, url: HttpUrl): JsonElement {
        val category = url.queryParameter("category")
        val status = url.queryParameter("status")
        val q = url.queryParameter("q")
        val limit = url.queryParameter("limit")?.toInt() ?: Int.MAX_VALUE
        val list = items.filter {
            it.userId == owner && (category == null || it.category == category) &&
                (status == null || it.status == status) && (q == null || it.content.contains(q, ignoreCase = true))
        }.sortedByDescending { it.createdAt }.take(limit)
        return encode(ListSerializer(InboxItem.serializer()), list)
    }

    private fun patch(item: InboxItem, p: InboxPatch): JsonElement {
        val updated = item.copy(
            content = p.content?.trim() ?: item.content,
            category = p.category ?: item.category,
            status = p.status ?: item.status,
        )
        items[items.indexOf(item)] = updated
        return changed(updated, "inbox.updated")
    }

    private fun generateBriefing(owner: String): Briefing {
        val open = items.filter { it.userId == owner && it.status == "open" }.sortedByDescending { it.createdAt }
        val content = buildString {
            append(if (open.isEmpty()) "Keine offenen Einträge." else "${open.size} offene Einträge:")
            open.forEach { append("\n• ").append(it.content) }
            append(if (owner in googleConnected) "\nGoogle Kalender verbunden." else "\nGoogle Kalender nicht verbunden.")
        }
        return Briefing(newId(), owner, content, newTimestamp()).also { briefings += it }
    }

    private fun googleStatus(owner: String) = buildJsonObject { put("connected", owner in googleConnected) }

    private fun item(owner: String, path: String): InboxItem =
        items.firstOrNull { it.id == path.substringAfter('/') && it.userId == owner }
            ?: throw Fail(404, "NOT_FOUND", "Eintrag nicht gefunden.")

    private fun user(token: String?): String {
        val (owner, expiry) = accessTokens[token] ?: unauthorized()
        if (System.currentTimeMillis() >= expiry) unauthorized()
        return owner
    }

    private fun unauthorized(): Nothing = throw Fail(401, "UNAUTHORIZED", "Nicht angemeldet oder Token abgelaufen.")

    private fun changed(item: InboxItem, type: String): JsonElement {
        val encoded = encode(InboxItem.serializer(), item)
        publish(item.userId, buildJsonObject { put("type", type); put("item", encoded) })
        return encoded
    }

    private fun publish(owner: String, event: JsonObject) {
        sockets.filterValues { it == owner }.keys.forEach { it.send(event.toString()) }
    }

    private fun openSocket(owner: String) = MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(this@Orchestrator) { sockets[webSocket] = owner }
            requests += "GET /ws"
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            synchronized(this@Orchestrator) { sockets.remove(webSocket) }
            webSocket.close(code, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            synchronized(this@Orchestrator) { sockets.remove(webSocket) }
        }
    })

    private fun <T> encode(serializer: KSerializer<T>, value: T) = json.encodeToJsonElement(serializer, value)

    private fun ok(data: JsonElement?) = envelope(200, buildJsonObject {
        put("success", true)
        if (data != null) put("data", data)
    })

    private fun envelope(status: Int, body: JsonObject) =
        MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun newAccessToken(owner: String) =
        newId().also { accessTokens[it] = owner to System.currentTimeMillis() + tokenTtlMillis }

    /** A new one-time code that pairs a device with the given user. */
    @Synchronized fun newPairingCode(owner: String): String =
        UUID.randomUUID().toString().filter { it.isLetterOrDigit() }.take(6).uppercase()
            .also { pairingCodes[it] = owner }

    private fun newId() = UUID.randomUUID().toString()

    /** ISO-8601 with milliseconds, strictly increasing, so that text order is time order. */
    private fun newTimestamp(): String {
        lastCreated = maxOf(System.currentTimeMillis(), lastCreated + 1)
        return ISO.format(Instant.ofEpochMilli(lastCreated))
    }

    companion object {
        private val ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

        /** A small keyword rule: event, task or idea when a keyword fits, note otherwise. */
        fun classify(content: String): String {
            val text = content.lowercase()
            fun has(vararg words: String) = words.any { it in text }
            return when {
                has("termin", "meeting", "treffen", " uhr", "kalender") -> "event"
                has("kaufen", "erledigen", "anrufen", "muss", "todo", "abgeben") -> "task"
                has("idee", "vielleicht", "könnte", "was wäre") -> "idea"
                else -> "note"
            }
        }
    }
}

/** `-Dorchestrator.port` (default 8080), `-Dorchestrator.tokenTtlSeconds` (default 900). */
fun main() {
    val ttl = System.getProperty("orchestrator.tokenTtlSeconds", "900").toLong() * 1000
    val orchestrator = Orchestrator(ttl)
    val url = orchestrator.start(System.getProperty("orchestrator.port", "8080").toInt())
    println("Orchestrator stand-in: $url")
    println("Pairing code: ${orchestrator.pairingCode}")
    Thread.currentThread().join()
}
