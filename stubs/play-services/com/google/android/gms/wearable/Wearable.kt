// Stand-in for Google Play services' Wearable API, a host program these machines lack: watch and
// phone share one process here, and each created WearableListenerService is a connected node.
package com.google.android.gms.wearable

import android.content.Context

/**
 * Ignores the context and makes a new client on every call.
 */
object Wearable {
    fun getNodeClient(context: Context): NodeClient = NodeClient()

    fun getMessageClient(context: Context): MessageClient = MessageClient()
}
