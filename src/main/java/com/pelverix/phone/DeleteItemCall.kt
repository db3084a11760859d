/*
 * Deletes the pending item by id through the view model's client, using the given token.
 */
package com.pelverix.phone

import com.pelverix.shared.network.InboxItem

internal class DeleteItemCall(private val viewModel: HomeViewModel, private val pending: InboxItem) {
    suspend operator fun invoke(token: String): String {
        return viewModel.client.deleteItem(token, pending.id)
    }
}
