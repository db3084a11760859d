// Stand-in for Google Play services' Wearable API (see Wearable.kt): hands a message to the node's
// onMessageReceived.
package com.google.android.gms.wearable

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.atomic.AtomicInteger

/**
 * Calls the listener at once on the caller's thread, unlike Play services, which sends to another
 * device.
 */
class MessageClient internal constructor() {
    fun sendMessage(nodeId: String, path: String, data: ByteArray): Task<Int> {
        val node = WearableListenerService.connected.firstOrNull { it.id == nodeId }
            ?: return Tasks.forException(IllegalStateException("Node $nodeId not connected"))
        node.onMessageReceived(object : MessageEvent {
            override val path = path
            override val data = data
        })
        return Tasks.forResult(requestIds.incrementAndGet())
    }

    private companion object {
        val requestIds = AtomicInteger()
    }
}
