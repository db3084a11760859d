/*
 * Serializable payload carrying a code plus device name, platform and an optional push token that
 * defaults to null.
 */
package com.pelverix.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class ClaimRequest(
  val code: String,
  val deviceName: String,
  val platform: String,
  val pushToken: String? = null,
)
