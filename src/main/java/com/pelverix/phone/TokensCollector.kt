/*
 * Mirrors emitted auth tokens into the view model, loading data once tokens first appear.
 */
package com.pelverix.phone

import com.pelverix.shared.auth.AuthTokens
import kotlinx.coroutines.flow.FlowCollector

internal class TokensCollector(private val viewModel: HomeViewModel) : FlowCollector<AuthTokens?> {
    override suspend fun emit(latest: AuthTokens?) {
        // Checked before the overwrite; later token changes or a return to null trigger no reload.
        val justPaired = viewModel.tokens == null && latest != null
        viewModel.tokens = latest
        if (justPaired) {
            viewModel.loadInbox()
            viewModel.loadBriefing()
            viewModel.loadGoogleStatus()
        }
    }
}
