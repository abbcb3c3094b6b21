/*
 * Returns the activity's ViewModelStore on demand, so ViewModels are scoped to that activity.
 */
package com.ellenex.app.ui.main

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ViewModelStoreProducer(private val activity: ComponentActivity) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
