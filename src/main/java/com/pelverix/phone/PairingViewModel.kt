/*
 * Pairs the device: the user types a code, pair claims it through the client, and the returned
 * tokens are saved to the store. Paired status and user id are never set directly here; they
 * follow the store's token flow collected in init, so saving or clearing tokens updates the UI.
 */
package com.pelverix.phone

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import com.pelverix.shared.auth.AuthTokens
import com.pelverix.shared.auth.TokenStore
import com.pelverix.shared.network.ApiException
import com.pelverix.shared.network.ClaimRequest
import com.pelverix.shared.network.OrchestratorClient

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class PairingViewModel(
    private val client: OrchestratorClient,
    private val store: TokenStore,
) : ViewModel() {

    private val _ui = MutableStateFlow(PairingUiState())
    val ui: StateFlow<PairingUiState> = _ui.asStateFlow()

    init {
        viewModelScope.launch {
            // Runs for the ViewModel's lifetime; null tokens mean unpaired, so unpair only has to
            // clear the store.
            store.tokens.collect { tokens ->
                _ui.update { it.copy(paired = tokens != null, userId = tokens?.userId) }
            }
        }
    }

    fun onCodeChange(value: String) {
        // Normalizes input, e.g. " ab12 " becomes "AB12", and drops any stale error as soon as the
        // user edits.
        _ui.update { it.copy(code = value.uppercase().trim(), error = null) }
    }

    fun pair(deviceName: String) {
        // The code is read before launching, so edits made while the request runs don't change
        // what is claimed.
        val code = _ui.value.code
        if (code.isBlank()) {
            _ui.update { it.copy(error = "Bitte Pairing-Code eingeben.") }
            return
        }
        viewModelScope.launch {
            _ui.update { it.copy(loading = true, error = null) }
            try {
                val res = client.claim(ClaimRequest(code = code, deviceName = deviceName, platform = "Phone"))
                // Saving the tokens lets the collector in init switch paired to true; this block
                // only clears loading and the entered code.
                store.save(AuthTokens(res.accessToken, res.refreshToken, res.user.id))
                _ui.update { it.copy(loading = false, code = "") }
            } catch (e: ApiException) {
                _ui.update { it.copy(loading = false, error = e.message) }
            } catch (e: Exception) {
                _ui.update { it.copy(loading = false, error = "Netzwerkfehler: ${e.message}") }
            }
        }
    }

    fun clearError() {
        _ui.update { it.copy(error = null) }
    }

    fun unpair() {
        viewModelScope.launch { store.clear() }
    }

    class Factory(
        private val client: OrchestratorClient,
        private val store: TokenStore,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            PairingViewModel(client, store) as T
    }
}
