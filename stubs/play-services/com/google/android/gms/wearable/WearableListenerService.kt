// Stand-in for Google Play services' Wearable API (see Wearable.kt): a created service is a
// connected node until it is destroyed.
package com.google.android.gms.wearable

import android.app.Service
import android.content.Intent
import android.os.IBinder
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Each instance is itself a node, unlike in Play services, and onBind returns null where Play
 * services returns a binder.
 */
abstract class WearableListenerService : Service(), Node {
    override val id: String = UUID.randomUUID().toString()

    open fun onMessageReceived(event: MessageEvent) {}

    override fun onCreate() {
        super.onCreate()
        connected += this
    }

    override fun onDestroy() {
        connected -= this
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    internal companion object {
        val connected = CopyOnWriteArrayList<WearableListenerService>()
    }
}
