/*
 * Holds one status change for an inbox item so it can run later with an access token, sending a
 * patch that sets only the status.
 */
package com.pelverix.phone

import com.pelverix.shared.network.InboxItem
import com.pelverix.shared.network.InboxPatch

// Hilfs-Closure fuer "Erledigt markieren" im Home.
internal class ToggleDoneUpdate(
    private val homeViewModel: HomeViewModel,
    private val item: InboxItem,
    private val newStatus: String,
) {
    suspend operator fun invoke(token: String): InboxItem =
        homeViewModel.client.updateItem(
            token,
            item.id,
            InboxPatch(status = newStatus),
        )
}
