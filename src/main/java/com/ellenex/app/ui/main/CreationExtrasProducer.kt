/*
 * Supplies ViewModel creation extras lazily, preferring a caller-given producer and falling back
 * to the activity's defaults when it is null.
 */
package com.ellenex.app.ui.main

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

class CreationExtrasProducer(
    private val extrasProducer: (() -> CreationExtras)?, // nullable
    private val activity: ComponentActivity
) : () -> CreationExtras {
    override fun invoke(): CreationExtras {
        // The activity's defaults are read on each call, not captured at construction.
        return extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
    }
}
