/*
 * Wraps the activity as a function object that reads its ViewModelStore on each invocation, not
 * once at construction.
 */
package com.pelverix.phone

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

/**
 * Supplies [ComponentActivity.viewModelStore]
 * as the default [ViewModelStore]
 */
class ActivityStoreProducer(private val activity: ComponentActivity) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
