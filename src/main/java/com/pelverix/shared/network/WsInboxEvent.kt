/*
 * Describes a serializable event: a type string plus an optional inbox item.
 */
package com.pelverix.shared.network

import kotlinx.serialization.Serializable

@Serializable
private data class WsInboxEvent(val type: String, val item: InboxItem? = null)
