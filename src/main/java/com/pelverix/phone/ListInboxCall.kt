/*
 * Builds an inbox list request from the UI state's filters, sending a blank search as null and
 * capping results at 100.
 */
package com.pelverix.phone

import com.pelverix.shared.network.InboxItem

internal class ListInboxCall(private val viewModel: HomeViewModel, private val state: HomeUiState) {
    suspend operator fun invoke(token: String): List<InboxItem> {
        // When showDone is on, no status filter is sent; otherwise only "open" items are
        // requested.
        val status = if (state.showDone) null else "open"
        return viewModel.client.listInbox(
            accessToken = token,
            category = state.categoryFilter,
            status = status,
            query = state.search.ifBlank { null },
            limit = 100,
        )
    }
}
