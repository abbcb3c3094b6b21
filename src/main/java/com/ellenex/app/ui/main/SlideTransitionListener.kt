/*
 * When a slide-out ends, hides the outgoing view and resets its horizontal offset so it is back in
 * place for reuse.
 */
package com.ellenex.app.ui.main

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

class SlideTransitionListener(
    private val current: View
) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        current.visibility = View.INVISIBLE
        current.translationX = 0f
    }
}
