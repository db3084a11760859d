package com.pelverix.phone

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

/**
 * Default [CreationExtras] producer for [ComponentActivity].
 *
 * Falls back to the activity's default extras when no producer is given
 * or the producer returns none.
 */
@Suppress("LocalVariableName")
class ActivityExtrasProducer(
    private val extrasProducer: (() -> CreationExtras?)?,
    private val activity: ComponentActivity
) : () -> CreationExtras {
    override fun invoke(): CreationExtras {
        val _extrasProducer = extrasProducer
        return if (_extrasProducer != null) {
            // The producer runs on every call and its result is not cached. A null result falls
            // through to the activity defaults, the same as having no producer.
            val _extras = _extrasProducer()
            if (_extras != null) {
                _extras
            } else {
                activity.defaultViewModelCreationExtras
            }
        } else {
            activity.defaultViewModelCreationExtras
        }
    }
}
