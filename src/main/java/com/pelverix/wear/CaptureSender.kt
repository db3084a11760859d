package com.pelverix.wear

import android.content.Context
import com.google.android.gms.wearable.Wearable
import kotlinx.coroutines.tasks.await

/**
 * Sends text from the watch to every connected node over the Wearable message API.
 */
object CaptureSender {
    const val PATH = "/capture"

    /** Returns how many connected nodes the text was sent to. */
    suspend fun send(context: Context, text: String): Int {
        // With no connected nodes the loop never runs and 0 is returned.
        val nodes = Wearable.getNodeClient(context).connectedNodes.await()
        val messages = Wearable.getMessageClient(context)
        var delivered = 0
        for (node in nodes) {
            // A failed send throws out of await, so the remaining nodes are skipped and no count
            // is returned.
            messages.sendMessage(node.id, PATH, text.toByteArray(Charsets.UTF_8)).await()
            delivered++
        }
        return delivered
    }
}
