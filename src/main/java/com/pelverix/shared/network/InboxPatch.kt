/*
 * Serializable set of optional inbox fields, each null when not given.
 */
package com.pelverix.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class InboxPatch(
    val content: String? = null,
    val category: String? = null,
    val status: String? = null
)
