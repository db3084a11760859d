/*
 * Wraps a single string id as a kotlinx-serializable payload.
 */
package com.pelverix.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class IdResponse(
    val id: String,
)
