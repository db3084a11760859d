package com.pelverix.phone

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.pelverix.shared.auth.AuthTokens
import com.pelverix.shared.auth.TokenStore
import com.pelverix.shared.network.ApiException
import com.pelverix.shared.network.InboxItem
import com.pelverix.shared.network.InboxSocket
import com.pelverix.shared.network.OrchestratorClient
import com.pelverix.shared.network.RefreshRequest
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Zustaendig fuer: Inbox anzeigen, Inhalte per Text einreichen, Briefing und
 * Google-Anbindung.
 *
 * Bei UNAUTHORIZED wird das Access-Token einmal erneuert und der Aufruf
 * wiederholt.
 */
class HomeViewModel(
    internal val client: OrchestratorClient,
    private val store: TokenStore,
    private val socket: InboxSocket,
) : ViewModel() {

    internal val _ui = MutableStateFlow(HomeUiState())
    val ui: StateFlow<HomeUiState> = _ui.asStateFlow()

    internal var tokens: AuthTokens? = null
    private var deleteJob: Job? = null
    private var searchJob: Job? = null
    private var inboxLoads = 0

    init {
        viewModelScope.launch {
            // Only the first tokens after none (pairing) load inbox, briefing and Google status; an
            // access-token update just stores the new token.
            store.tokens.collect(TokensCollector(this@HomeViewModel))
        }
        observeLiveSync()
    }

    fun onInputChange(value: String) {
        _ui.update { it.copy(input = value, error = null) }
    }

    fun submit() {
        // Blank input is ignored without a state change. The input is cleared only after the
        // server accepted it.
        val content = _ui.value.input.trim()
        if (content.isEmpty()) return
        viewModelScope.launch {
            _ui.update { it.copy(submitting = true, error = null) }
            try {
                withAuth { t -> SubmitCaptureCall(this@HomeViewModel, content)(t) }
                _ui.update { it.copy(input = "", submitting = false) }
                loadInbox()
            } catch (e: Exception) {
                _ui.update { it.copy(submitting = false, error = errorMessage(e)) }
            }
        }
    }

    // ── Such-Bar (debounced 300 ms) ────────────────────────
    fun onSearchChange(value: String) {
        _ui.update { it.copy(search = value) }
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            // Each keystroke cancels the pending job, so the inbox loads only after 300 ms without
            // input.
            delay(300)
            loadInbox()
        }
    }

    // ── Kategorie-Filter (null = alle) ─────────────────────
    fun setCategoryFilter(category: String?) {
        _ui.update { it.copy(categoryFilter = category) }
        loadInbox()
    }

    // ── "Auch erledigte anzeigen" ──────────────────────────
    fun toggleShowDone() {
        _ui.update { it.copy(showDone = !it.showDone) }
        loadInbox()
    }

    fun loadInbox() {
        val load = ++inboxLoads
        viewModelScope.launch {
            _ui.update { it.copy(loading = true) }
            try {
                // Filter state is read once, when the load starts.
                val s = _ui.value
                val items = withAuth { t -> ListInboxCall(this@HomeViewModel, s)(t) }
                // Only the newest load sets the list; an older, slower answer is dropped.
                if (load != inboxLoads) return@launch
                _ui.update {
                    it.copy(
                        items = items,
                        loading = false,
                        error = null,
                    )
                }
            } catch (e: Exception) {
                // On failure the previous items stay visible.
                _ui.update { it.copy(loading = false, error = errorMessage(e)) }
            }
        }
    }

    fun loadBriefing() {
        viewModelScope.launch {
            try {
                val b = withAuth { t -> LatestBriefingCall(this@HomeViewModel)(t) }
                _ui.update { it.copy(briefing = b) }
            } catch (_: Exception) {
                // Fehler beim Laden des Briefings werden ignoriert
            }
        }
    }

    fun generateBriefing() {
        viewModelScope.launch {
            _ui.update { it.copy(briefingBusy = true) }
            try {
                val b = withAuth { t -> GenerateBriefingCall(this@HomeViewModel)(t) }
                _ui.update { it.copy(briefing = b, briefingBusy = false) }
            } catch (e: Exception) {
                _ui.update { it.copy(briefingBusy = false, error = errorMessage(e)) }
            }
        }
    }

    // ── Google-Anbindung ───────────────────────────────────
    fun loadGoogleStatus() {
        viewModelScope.launch {
            try {
                val connected = withAuth { t -> GoogleStatusCall(this@HomeViewModel)(t) }
                _ui.update { it.copy(googleConnected = connected) }
            } catch (_: Exception) {
                // Fehler beim Laden des Status werden ignoriert
            }
        }
    }

    /** Sendet den one-time Authorization-Code an das Backend und laedt nach
     *  erfolgreicher Anbindung das Briefing neu. */
    fun onGoogleAuthCode(authCode: String) {
        viewModelScope.launch {
            _ui.update { it.copy(googleBusy = true) }
            try {
                val connected = withAuth { t -> GoogleConnectCall(this@HomeViewModel, authCode)(t) }
                _ui.update { it.copy(googleConnected = connected, googleBusy = false) }
                loadBriefing()
            } catch (e: Exception) {
                _ui.update { it.copy(googleBusy = false, error = errorMessage(e)) }
            }
        }
    }

    // ── Item-Aktionen ───────────────────────────────────────
    fun toggleDone(item: InboxItem) {
        // Any status other than "done" becomes "done".
        val newStatus = if (item.status == "done") "open" else "done"
        viewModelScope.launch {
            try {
                val updated = withAuth { t -> ToggleDoneUpdate(this@HomeViewModel, item, newStatus)(t) }
                applyUpsert(updated)
            } catch (e: Exception) {
                _ui.update { it.copy(error = errorMessage(e)) }
            }
        }
    }

    // ── Inline-Edit (Stift): Content + Kategorie ────────────
    fun startEdit(item: InboxItem) {
        _ui.update { it.copy(editing = item) }
    }

    fun cancelEdit() {
        _ui.update { it.copy(editing = null) }
    }

    fun saveEdit(content: String, category: String) {
        val item = _ui.value.editing ?: return
        viewModelScope.launch {
            try {
                val updated = withAuth { t -> UpdateItemCall(this@HomeViewModel, item, content, category)(t) }
                applyUpsert(updated)
                _ui.update { it.copy(editing = null) }
            } catch (e: Exception) {
                // The editor closes even when saving fails; the error is shown instead.
                _ui.update { it.copy(error = errorMessage(e), editing = null) }
            }
        }
    }

    // ── Delete mit Undo ─────────────────────────────────────
    fun requestDelete(item: InboxItem) {
        // A new delete request ends the previous undo window; the previous delete is still sent
        // when its own timer runs out.
        // Sofort ausblenden (optimistisch) und das Undo-Fenster starten.
        _ui.update {
            it.copy(
                items = it.items.filterNot { x -> x.id == item.id },
                pendingDelete = item,
            )
        }
        deleteJob = viewModelScope.launch {
            delay(4000)
            // Undo cancels this job while its item is pending, so the item is sent as it was hidden.
            try {
                withAuth { t -> DeleteItemCall(this@HomeViewModel, item)(t) }
            } catch (_: Exception) {
                // serverseitig gescheitert -> Eintrag wieder einblenden
                applyUpsert(item)
            } finally {
                // Clears the undo window once the server call has finished, whether it succeeded
                // or failed, unless a later delete holds it.
                _ui.update { if (it.pendingDelete == item) it.copy(pendingDelete = null) else it }
            }
        }
    }

    fun undoDelete() {
        deleteJob?.cancel()
        val pending = _ui.value.pendingDelete ?: return
        // Restores the item only if it matches the current filters.
        applyUpsert(pending) // zurueck in die Liste (Ort nach createdAt)
        _ui.update { it.copy(pendingDelete = null) }
    }

    /**
     * Verbindet sich mit dem Backend-WebSocket und uebernimmt Live-Events
     * direkt in die Liste. Nach Verbindungsende oder Fehler wird nach 3 s neu
     * verbunden.
     */
    private fun observeLiveSync() {
        viewModelScope.launch {
            while (true) {
                // Tokens are read again on every pass, so a reconnect uses the latest access
                // token. While unpaired, the loop only waits and checks again.
                val t = tokens
                if (t != null) {
                    try {
                        // Each live event is applied to the list in place. The collect returns when
                        // the connection ends, and the loop then waits before reconnecting.
                        socket.connect(t.accessToken).collect(LiveSyncCollector(this@HomeViewModel))
                    } catch (_: Throwable) {
                        // Verbindung fehlgeschlagen: nach kurzer Pause neu verbinden.
                    }
                }
                // Once viewModelScope is cancelled, this delay throws and the loop ends.
                delay(3_000)
            }
        }
    }

    /**
     * Prueft, ob ein Item zu den aktuellen Filtern (Kategorie, Status, Suche)
     * passt, damit lokale Aenderungen sofort richtig einsortiert werden.
     */
    internal fun matchesFilter(item: InboxItem): Boolean {
        val s = _ui.value
        if (s.categoryFilter != null && item.category != s.categoryFilter) return false
        // Default ("Auch erledigte anzeigen" aus): nur offene Items
        if (!s.showDone && item.status != "open") return false
        return s.search.isBlank() ||
            item.content.contains(s.search, ignoreCase = true)
    }

    internal fun applyUpsert(item: InboxItem) {
        _ui.update {
            val without = it.items.filterNot { x -> x.id == item.id }
            // An item that no longer fits the filters, for example one marked done while done
            // items are hidden, is dropped from the list instead of updated.
            if (!matchesFilter(item)) return@update it.copy(items = without)
            // Drop the old copy first so each id appears only once, then sort newest first by
            // createdAt.
            val inserted = (listOf(item) + without).sortedWith(CreatedAtDescending())
            it.copy(items = inserted)
        }
    }

    /**
     * Retries at most once. Only an UNAUTHORIZED ApiException triggers a refresh; any other error,
     * a failing refresh, or a second UNAUTHORIZED goes to the caller. Without tokens it throws
     * IllegalStateException, which callers show as a network error.
     */
    private suspend fun <T> withAuth(block: suspend (accessToken: String) -> T): T {
        val current = tokens ?: throw IllegalStateException("Nicht gekoppelt")
        return try {
            block(current.accessToken)
        } catch (e: ApiException) {
            if (e.code != "UNAUTHORIZED") throw e
            val refreshed = client.refresh(RefreshRequest(current.refreshToken))
            store.updateAccessToken(refreshed.accessToken)
            // Update the local copy right away so later calls in this ViewModel use the new access
            // token without waiting for the store.
            tokens = current.copy(accessToken = refreshed.accessToken)
            block(refreshed.accessToken)
        }
    }

    /**
     * ApiException messages are shown as they are; all other errors get the network prefix.
     */
    private fun errorMessage(e: Exception): String =
        (e as? ApiException)?.message ?: "Netzwerkfehler: ${e.message}"

    class Factory(
        private val client: OrchestratorClient,
        private val store: TokenStore,
        private val socket: InboxSocket,
    ) : ViewModelProvider.Factory {
        /**
         * Always builds a HomeViewModel, whatever class is requested.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            HomeViewModel(client, store, socket) as T
    }
}
