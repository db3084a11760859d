package com.pelverix.shared.network

import kotlinx.serialization.Serializable

/**
 * Every answer of the orchestrator: data on success, error otherwise.
 */
@Serializable
data class Envelope<T>(
    val success: Boolean,
    val data: T? = null,
    val error: ApiError? = null,
)
