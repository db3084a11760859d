/*
 * Orders inbox items newest first by comparing createdAt with the arguments swapped.
 */
package com.pelverix.phone

import com.pelverix.shared.network.InboxItem

internal class CreatedAtDescending : Comparator<InboxItem> {
    override fun compare(a: InboxItem, b: InboxItem): Int {
        return compareValues(b.createdAt, a.createdAt)
    }
}
