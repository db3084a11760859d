/*
 * Immutable pairing-screen state; every change produces a new copy.
 */
package com.pelverix.phone

data class PairingUiState(
    val paired: Boolean = false,
    val userId: String? = null,
    val code: String = "",
    val loading: Boolean = false,
    val error: String? = null,
)
