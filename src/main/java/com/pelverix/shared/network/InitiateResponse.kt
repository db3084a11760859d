package com.pelverix.shared.network

import kotlinx.serialization.Serializable

/**
 * A new one-time pairing code for the signed-in user.
 */
@Serializable
data class InitiateResponse(
    val code: String,
)
