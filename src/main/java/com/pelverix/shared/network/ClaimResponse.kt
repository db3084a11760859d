/*
 * Serializable result holding access and refresh tokens, a UserRef and a device id; none has a
 * default, so decoding needs all four.
 */
package com.pelverix.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class ClaimResponse(
  val accessToken: String,
  val refreshToken: String,
  val user: UserRef,
  val deviceId: String,
)
