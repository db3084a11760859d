/*
 * Exposes the orchestrator's HTTP endpoints as suspend functions. Each public method picks an HTTP
 * method, a relative path, an optional JSON body, an optional bearer token and an envelope
 * serializer, then hands them to request or requestOrNull. Those run the blocking OkHttp call on
 * Dispatchers.IO, decode the envelope, and either return its data or throw ApiException. Tokens
 * are passed per call and never stored, so the calls need no particular order.
 */
package com.pelverix.shared.network

import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Dünner HTTP-Client für den Orchestrator.
 *
 * JSON-Bodies, Bearer-Token für geschützte Endpunkte, die Antwort ist immer ein
 * Envelope `{ success, data, error }`.
 */
class OrchestratorClient(
  // Basis-URL; der Client hängt `/health`, `/briefing/latest`, usw. an.
  private val baseUrl: String,
  private val client: OkHttpClient = OkHttpClient(),
) {
  /**
   * The same instance encodes request bodies and decodes responses; with explicitNulls off, null
   * properties are left out of encoded bodies and absent nullable fields decode as null.
   */
  private val json = Json {
    ignoreUnknownKeys = true // Tolerant gegen neu hinzugefügte Felder des Orchestrators.
    explicitNulls = false
  }
  private val jsonMedia = "application/json".toMediaType()

  /**
   * health, claim and refresh send no Authorization header; every other public method requires an
   * access token.
   */
  suspend fun health(): HealthData =
    request("GET", "health", serializer = Envelope.serializer(HealthData.serializer()))

  suspend fun claim(body: ClaimRequest): ClaimResponse =
    request(
      "POST",
      "pairing/claim",
      json.encodeToString(ClaimRequest.serializer(), body),
      serializer = Envelope.serializer(ClaimResponse.serializer()),
    )

  suspend fun initiate(accessToken: String): InitiateResponse =
    request(
      "POST",
      "pairing/initiate",
      bearer = accessToken,
      serializer = Envelope.serializer(InitiateResponse.serializer()),
    )

  suspend fun refresh(body: RefreshRequest): RefreshResponse =
    request(
      "POST",
      "auth/refresh",
      json.encodeToString(RefreshRequest.serializer(), body),
      serializer = Envelope.serializer(RefreshResponse.serializer()),
    )

  suspend fun capture(accessToken: String, body: CaptureRequest): InboxItem =
    request(
      "POST",
      "capture",
      json.encodeToString(CaptureRequest.serializer(), body),
      accessToken,
      serializer = Envelope.serializer(InboxItem.serializer()),
    )

  /**
   * The query string is built in a fixed order: limit, category, status, q. A blank category,
   * status or query is skipped, while limit is added whenever it is non-null, including 0. Only
   * the query text goes through URLEncoder. For example, limit=20, category="work" and query="a b"
   * give "inbox?limit=20&category=work&q=a+b".
   */
  suspend fun listInbox(accessToken: String, category: String? = null, status: String? = null, query: String? = null, limit: Int? = null): List<InboxItem> {
    val params = buildList {
      limit?.let { add("limit=$it") }
      if (!category.isNullOrBlank()) add("category=$category")
      if (!status.isNullOrBlank()) add("status=$status")
      if (!query.isNullOrBlank()) add("q=" + URLEncoder.encode(query, "UTF-8"))
    }
    // With no parameters the path stays "inbox" and gets no trailing "?".
    val path = if (params.isEmpty()) "inbox" else "inbox?" + params.joinToString("&")
    return request(
      "GET",
      path,
      bearer = accessToken,
      serializer = Envelope.serializer(ListSerializer(InboxItem.serializer())),
    )
  }

  suspend fun updateItem(accessToken: String, id: String, patch: InboxPatch): InboxItem =
    request(
      "PATCH",
      "inbox/$id",
      json.encodeToString(InboxPatch.serializer(), patch),
      accessToken,
      serializer = Envelope.serializer(InboxItem.serializer()),
    )

  /**
   * Only the id from the response is returned.
   */
  suspend fun deleteItem(accessToken: String, id: String): String =
    request(
      "DELETE",
      "inbox/$id",
      bearer = accessToken,
      serializer = Envelope.serializer(IdResponse.serializer()),
    ).id

  /** Erfolgreiche Antwort ohne Daten (noch kein Briefing) → null statt Fehler. */
  suspend fun latestBriefing(accessToken: String): Briefing? =
    requestOrNull(
      "GET",
      "briefing/latest",
      bearer = accessToken,
      serializer = Envelope.serializer(Briefing.serializer()),
    )

  suspend fun generateBriefing(accessToken: String): Briefing =
    request(
      "POST",
      "briefing/generate",
      bearer = accessToken,
      serializer = Envelope.serializer(Briefing.serializer()),
    )

  /**
   * Only the connected flag from the status payload is returned.
   */
  suspend fun googleStatus(accessToken: String): Boolean =
    request(
      "GET",
      "integrations/google/status",
      bearer = accessToken,
      serializer = Envelope.serializer(GoogleStatus.serializer()),
    ).connected

  /**
   * The auth code is wrapped in GoogleConnectRequest, and the reply is read with the same
   * GoogleStatus shape as the status call.
   */
  suspend fun connectGoogle(accessToken: String, authCode: String): Boolean =
    request(
      "POST",
      "integrations/google/connect",
      json.encodeToString(GoogleConnectRequest.serializer(), GoogleConnectRequest(authCode)),
      accessToken,
      serializer = Envelope.serializer(GoogleStatus.serializer()),
    ).connected

  /**
   * Wie [request], aber eine erfolgreiche Antwort ohne `data` (z.B. noch kein Briefing generiert)
   * liefert `null` statt einer Exception.
   */
  private suspend fun <T> requestOrNull(
    method: String,
    path: String,
    body: String? = null,
    bearer: String? = null,
    serializer: KSerializer<Envelope<T>>,
  ): T? = withContext(Dispatchers.IO) {
    val requestBody = bodyFor(method, body)
    val request = Request.Builder()
      .url(baseUrl.trimEnd('/') + "/$path")
      .method(method, requestBody)
      .apply { if (bearer != null) header("Authorization", "Bearer $bearer") }
      .build()

    client.newCall(request).execute().use { response ->
      val raw = response.body?.string().orEmpty()
      // A body that does not parse as the envelope, including an empty one, becomes BAD_RESPONSE
      // with the HTTP code and at most 200 characters of the body. Beyond that, the envelope's
      // success flag decides the outcome, not the HTTP status.
      val envelope = runCatching { json.decodeFromString(serializer, raw) }.getOrNull()
        ?: throw ApiException("BAD_RESPONSE", "HTTP ${response.code}: ${raw.take(200)}")
      // Error code and message fall back to "UNKNOWN" and "Fehler" when the envelope carries no
      // error.
      if (!envelope.success) throw ApiException(envelope.error?.code ?: "UNKNOWN", envelope.error?.message ?: "Fehler")
      // data may be null here, and the caller receives it as is.
      envelope.data
    }
  }

  private fun bodyFor(method: String, body: String?): RequestBody? {
    // A given body is always sent with the application/json media type.
    if (body != null) return body.toRequestBody(jsonMedia)
    // OkHttp verlangt für POST/PUT/PATCH immer einen (ggf. leeren) Body.
    return when (method) {
      "PUT", "POST", "PATCH" -> ByteArray(0).toRequestBody(null)
      else -> null
    }
  }

  /**
   * Builds and decodes exactly like requestOrNull, but treats a missing data field as a failure,
   * even when success is true.
   */
  private suspend fun <T> request(
    method: String,
    path: String,
    body: String? = null,
    bearer: String? = null,
    serializer: KSerializer<Envelope<T>>,
  ): T = withContext(Dispatchers.IO) {
    val requestBody = bodyFor(method, body)
    val request = Request.Builder()
      .url(baseUrl.trimEnd('/') + "/$path")
      .method(method, requestBody)
      .apply { if (bearer != null) header("Authorization", "Bearer $bearer") }
      .build()

    // use closes the response after the body has been read, whichever branch exits.
    client.newCall(request).execute().use { response ->
      val raw = response.body?.string().orEmpty()
      val envelope = runCatching { json.decodeFromString(serializer, raw) }.getOrNull()
        ?: throw ApiException("BAD_RESPONSE", "HTTP ${response.code}: ${raw.take(200)}")
      val data = envelope.data
      // On a successful envelope without data, error is usually absent, so this throws "UNKNOWN"
      // with "Unbekannter Fehler".
      if (!envelope.success || data == null) {
        throw ApiException(envelope.error?.code ?: "UNKNOWN", envelope.error?.message ?: "Unbekannter Fehler")
      }
      data
    }
  }
}
