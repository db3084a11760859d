/*
 * Returns the activity's ViewModelStore on each call, reading it fresh rather than caching it.
 */
package com.pelverix.phone

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ViewModelStoreProducer(private val activity: ComponentActivity): () -> ViewModelStore {
    override fun invoke(): ViewModelStore {
        return activity.viewModelStore
    }
}
