/*
 * Wraps a single id string as a kotlinx-serializable reference value.
 */
package com.pelverix.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class UserRef(
    val id: String
)
