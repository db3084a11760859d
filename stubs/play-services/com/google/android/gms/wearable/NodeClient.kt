// Stand-in for Google Play services' Wearable API (see Wearable.kt): lists the listener services
// that are created and not yet destroyed.
package com.google.android.gms.wearable

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/**
 * Lists in-process listener services, not paired devices as Play services does.
 */
class NodeClient internal constructor() {
    val connectedNodes: Task<List<Node>>
        get() = Tasks.forResult(WearableListenerService.connected.toList())
}
