/*
 * Serializable code-and-message pair; both are required strings when kotlinx.serialization decodes
 * it.
 */
package com.pelverix.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class ApiError(
    val code: String,
    val message: String
)
