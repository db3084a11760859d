/*
 * Queries the client for Google connection status using the given access token.
 */
package com.pelverix.phone

internal class GoogleStatusCall(private val viewModel: HomeViewModel) {
    suspend operator fun invoke(token: String): Boolean {
        return viewModel.client.googleStatus(token)
    }
}
