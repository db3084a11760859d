/*
 * Serializable content and source strings; neither has a default, so decoding needs both.
 */
package com.pelverix.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class CaptureRequest(
    val content: String,
    val source: String
)
