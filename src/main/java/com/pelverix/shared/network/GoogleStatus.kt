/*
 * Answer telling whether the user's Google account is connected.
 */
package com.pelverix.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class GoogleStatus(
    val connected: Boolean,
)
