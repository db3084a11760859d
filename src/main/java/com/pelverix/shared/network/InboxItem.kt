/*
 * Serializable inbox record whose status falls back to "open" when absent from decoded input or
 * omitted in construction.
 */
package com.pelverix.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class InboxItem(
    val id: String,
    val userId: String,
    val content: String,
    val category: String,
    val source: String,
    val status: String = "open",
    val createdAt: String,
)
