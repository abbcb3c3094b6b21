/*
 * Starts two coroutines in the receiver scope that run until it is cancelled. One passes every
 * display state to the activity; the other only logs non-null config updates.
 */
package com.ellenex.app.ui.main

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import timber.log.Timber

fun CoroutineScope.observeViewModel(activity: MainActivity) {
    launch {
        activity.viewModel.displayState.collect { state ->
            activity.updateDisplay(state)
        }
    }
    launch {
        activity.viewModel.config.collect { cfg ->
            cfg?.let { Timber.d("Config updated: display_duration=${it.displayDuration}") }
        }
    }
}
