/*
 * Wraps one refresh token string in a kotlinx-serializable value for encoding.
 */
package com.pelverix.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class RefreshRequest(
    val refreshToken: String
)
