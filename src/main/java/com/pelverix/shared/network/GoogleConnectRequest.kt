/*
 * Request body with the Google authorization code to connect.
 */
package com.pelverix.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class GoogleConnectRequest(
    val authCode: String,
)
