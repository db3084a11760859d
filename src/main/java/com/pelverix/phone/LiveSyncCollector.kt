/*
 * Feeds live inbox events from a flow into the view model's UI state.
 */
package com.pelverix.phone

import com.pelverix.shared.network.InboxLiveEvent
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class LiveSyncCollector(private val viewModel: HomeViewModel) : FlowCollector<InboxLiveEvent> {
    override suspend fun emit(value: InboxLiveEvent) {
        when (value) {
            is InboxLiveEvent.Upsert -> {
                // Upserts that fail the current filter are dropped rather than applied.
                if (viewModel.matchesFilter(value.item)) viewModel.applyUpsert(value.item)
            }

            is InboxLiveEvent.Deleted -> {
                // Deletions skip the filter check and remove every item with that id in one atomic
                // state update.
                viewModel._ui.update { state ->
                    state.copy(
                        items = state.items.filterNot { it.id == value.id },
                    )
                }
            }
        }
    }
}
