/*
 * Holds a single access token string that kotlinx serialization can encode and decode.
 */
package com.pelverix.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class RefreshResponse(
    val accessToken: String
)
