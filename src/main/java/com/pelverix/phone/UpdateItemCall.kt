/*
 * Patches an existing item's content and category through the client and returns the updated item.
 */
package com.pelverix.phone

import com.pelverix.shared.network.InboxItem
import com.pelverix.shared.network.InboxPatch

internal class UpdateItemCall(
    private val viewModel: HomeViewModel,
    private val editing: InboxItem,
    private val content: String,
    private val category: String,
) {
    suspend operator fun invoke(token: String): InboxItem {
        // Content is trimmed before sending; category goes as given.
        return viewModel.client.updateItem(
            accessToken = token,
            id = editing.id,
            patch = InboxPatch(content = content.trim(), category = category),
        )
    }
}
