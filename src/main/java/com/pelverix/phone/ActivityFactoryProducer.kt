/*
 * Wraps the activity as a function object, so the factory is read when the function is invoked
 * rather than captured at construction.
 */
package com.pelverix.phone

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

/**
 * Supplies [ComponentActivity.defaultViewModelProviderFactory]
 * as the default [ViewModelProvider.Factory]
 */
class ActivityFactoryProducer(private val activity: ComponentActivity) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
