package com.ellenex.app.ui.main

import android.widget.ImageView

import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult

import timber.log.Timber

/**
 * Coil listener that, once a poster loads, runs the activity transition chosen by effect from
 * currentView to nextView, then flips which poster slot counts as showing.
 */
class TransitionListener(
    private val effect: String,
    private val activity: MainActivity,
    private val currentView: ImageView,
    private val nextView: ImageView
) : ImageRequest.Listener {

    override fun onStart(request: ImageRequest) {
    }

    override fun onSuccess(request: ImageRequest, result: SuccessResult) {
        // Any unrecognized effect string gets the fade transition, the same as "fade".
        when (effect) {
            "fade" -> activity.fadeTransition(currentView, nextView)
            "slide" -> activity.slideTransition(currentView, nextView)
            "none" -> activity.instantTransition(currentView, nextView)
            else -> activity.fadeTransition(currentView, nextView)
        }

        // Update showingPrimaryPoster flag after successful transition
        activity.showingPrimaryPoster = !activity.showingPrimaryPoster
    }

    /**
     * On error the flag is not flipped and no transition runs, so the current view stays in place.
     */
    override fun onError(request: ImageRequest, result: ErrorResult) {
        Timber.e("Failed to load poster: ${result.throwable}")
    }

    /**
     * Cancellation also leaves the views and the flag unchanged.
     */
    override fun onCancel(request: ImageRequest) {
    }
}
