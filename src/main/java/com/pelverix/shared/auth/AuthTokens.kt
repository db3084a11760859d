/*
 * Holds the access token, refresh token and user id as one value.
 */
package com.pelverix.shared.auth

data class AuthTokens(val accessToken: String, val refreshToken: String, val userId: String)
