/*
 * Holds a service name and its status string, serializable with kotlinx.serialization.
 */
package com.pelverix.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class HealthData(
    val status: String,
    val service: String,
)
