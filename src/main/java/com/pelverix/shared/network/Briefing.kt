/*
 * Serializable briefing record; createdAt stays a plain String, so nothing here parses dates.
 */
package com.pelverix.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class Briefing(
    val id: String,
    val userId: String,
    val content: String,
    val createdAt: String
)
