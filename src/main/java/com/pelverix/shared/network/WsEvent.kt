/*
 * Event with a type string plus an optional inbox item or item id.
 */
package com.pelverix.shared.network

import kotlinx.serialization.Serializable

/**
 * Absent payload fields decode as null via their defaults.
 */
@Serializable
internal data class WsEvent(
    val type: String,
    val item: InboxItem? = null,
    val itemId: String? = null,
)
