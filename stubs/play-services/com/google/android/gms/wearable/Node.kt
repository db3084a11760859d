// Stand-in for Google Play services' Wearable API (see Wearable.kt): a connected device.
package com.google.android.gms.wearable

/**
 * Lacks the library's display name and nearby flag.
 */
interface Node {
    val id: String
}
