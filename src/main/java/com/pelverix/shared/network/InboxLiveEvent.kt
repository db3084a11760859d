/*
 * Live inbox changes: an item to insert or replace, or a removed id.
 */
package com.pelverix.shared.network

sealed interface InboxLiveEvent {
    data class Upsert(val item: InboxItem) : InboxLiveEvent
    data class Deleted(val id: String) : InboxLiveEvent
}
