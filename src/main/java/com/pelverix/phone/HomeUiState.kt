/*
 * Gathers inbox items, the text input, search and category filter, the done toggle, busy flags, an
 * error, the item being edited or pending deletion, and the briefing into one immutable value.
 */
package com.pelverix.phone

import com.pelverix.shared.network.Briefing
import com.pelverix.shared.network.InboxItem

/**
 * As a data class, an update is made with copy(), which keeps every field not named.
 */
data class HomeUiState(
    val items: List<InboxItem> = emptyList(),
    val input: String = "",
    val search: String = "",
    val categoryFilter: String? = null,
    val showDone: Boolean = false,
    val loading: Boolean = false,
    val submitting: Boolean = false,
    val error: String? = null,
    val editing: InboxItem? = null,
    val pendingDelete: InboxItem? = null,
    val briefing: Briefing? = null,
    val briefingBusy: Boolean = false,
    val googleConnected: Boolean = false,
    val googleBusy: Boolean = false,
)
