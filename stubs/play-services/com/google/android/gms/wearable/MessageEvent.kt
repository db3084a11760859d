// Stand-in for Google Play services' Wearable API (see Wearable.kt): a received message.
package com.google.android.gms.wearable

/**
 * Lacks the library's source node id and request id.
 */
interface MessageEvent {
    val path: String
    val data: ByteArray
}
