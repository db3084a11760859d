/*
 * Supplies ViewModel creation extras on demand, preferring the optional caller producer over the
 * activity's defaults.
 */
package com.pelverix.phone

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

class CreationExtrasProducer(private val extrasProducer: (() -> CreationExtras?)?, private val activity: ComponentActivity):
    () -> CreationExtras {
        override fun invoke(): CreationExtras {
            // A missing producer or a null result falls through to the default.
            extrasProducer?.invoke()?.let { return it }
            return activity.defaultViewModelCreationExtras
        }
}
