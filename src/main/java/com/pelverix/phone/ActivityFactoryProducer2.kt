/*
 * Returns the activity's default ViewModelProvider.Factory when invoked, reading the property
 * again on every call.
 */
package com.pelverix.phone

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class ActivityFactoryProducer2(private val activity: ComponentActivity) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory {
        return activity.defaultViewModelProviderFactory
    }
}
