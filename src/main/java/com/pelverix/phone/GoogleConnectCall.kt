/*
 * Passes the held Google auth code and access token to the client's connect call.
 */
package com.pelverix.phone

internal class GoogleConnectCall(private val viewModel: HomeViewModel, private val authCode: String) {
    suspend operator fun invoke(token: String): Boolean {
        return viewModel.client.connectGoogle(token, authCode)
    }
}
