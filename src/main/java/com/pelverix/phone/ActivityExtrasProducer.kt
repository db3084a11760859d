package com.pelverix.phone

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

/**
 * Default [CreationExtras] producer for [ComponentActivity].
 *
 * Falls back to the activity's default extras when no producer is given
 * or the producer returns none.
 */
class ActivityExtrasProducer(
    private val extrasProducer: (() -> CreationExtras?)?,
    private val activity: ComponentActivity
) : () -> CreationExtras {
    override fun invoke(): CreationExtras {
        return if (extrasProducer != null) {
            // The producer runs on every call and its result is not cached. A null result falls
            // through to the activity defaults, the same as having no producer.
            extrasProducer() ?: activity.defaultViewModelCreationExtras
        } else {
            activity.defaultViewModelCreationExtras
        }
    }
}
